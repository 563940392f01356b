/*
 * Singleton holding a shared APIClass, null until init stores App.getApi's result.
 */
package com.valbetro.app.api

import com.valbetro.app.App

object API {
    var api: APIClass? = null

    fun init(app: App) {
        api = App.getApi(app)
    }
}
