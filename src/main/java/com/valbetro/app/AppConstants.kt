/*
 * Holds process-wide mutable state that screens share, such as app lists, the current selection
 * and one-time flags, together with action string constants and a shared date format.
 */
package com.valbetro.app

import com.valbetro.app.models.AppModel
import java.text.SimpleDateFormat
import java.util.Locale

object AppConstants {
    var apps :  ArrayList<AppModel> = ArrayList()
    var apps_new :  ArrayList<AppModel> = ArrayList()
    var apps_installed :  ArrayList<AppModel> = ArrayList()
    /**
     * A value of -1 means that nothing is selected.
     */
    var selectedPosition: Int = -1
    var selectedAppPackage = ""
    var profile_already_open  = false
    var notificationClick = false
    var redirectAlreadyDone = false

    /**
     * hh is the 12-hour field with no AM/PM marker, so 13:05 prints as 01:05.
     */
    val format = SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US)

    const val PROFILE_UPDATE_ACTION =  "PROFILE_UPDATE"
    const val NAME_UPDATE_ACTION =  "NAME_UPDATED"
    const val EMAIL_UPDATE_ACTION =  "EMAIL_UPDATED"
    const val PACKAGE_CHANGE_ACTION =  "PACKAGE_CHANGE"

    const val STARTED_FROM_BACKGROUND = "STARTED_FROM_BACKGROUND"

}
