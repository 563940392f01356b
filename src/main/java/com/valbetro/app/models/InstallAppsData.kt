/*
 * Mutable container of ten string properties, each initially empty, with no behavior of its own.
 */
package com.valbetro.app.models

class InstallAppsData {
    var appLabel = ""
    var packageName = ""
    var version = ""
    var features = ""
    var permissions = ""
    var andVersion = ""
    var path = ""
    var Tex = ""
    var installed = ""
    var lastModify = ""
}
