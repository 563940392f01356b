/*
 * Lifecycle observer that only stores an optional no-argument callback.
 */
package com.valbetro.app.utils.extensions

import androidx.lifecycle.LifecycleObserver

internal class PermissionObserver : LifecycleObserver {

    /**
     * Starts null until a caller assigns it.
     */
    var onResumeCallback: (() -> Unit)? = null
}
