/*
 * Adapts a cash-out record to TransactionToDisplay, turning its date, status, image and amount
 * into list strings.
 */
package com.valbetro.app.models

import com.valbetro.app.AppConstants
import com.valbetro.app.interfaces.TransactionToDisplay
import java.util.Date

/**
 * JvmName renames amount's getter so it does not clash with getAmount(): String.
 */
class CashOut(var dateTime: Date?, var status: String, @get:JvmName("getAmountValue") var amount: Float, var appImage: String, var is_waived: Boolean) : TransactionToDisplay {

    private val formattedDate: String
        private get() = AppConstants.format.format(dateTime)

    override fun getDate(): String {
        return formattedDate
    }

    override fun getName(): String {
        return status
    }

    override fun getImage(): String {
        return appImage
    }

    override fun getAmount(): String {
        // Two decimals after RM, so 12.5 gives "RM 12.50".
        return "RM " + String.format("%.2f", amount)
    }

    // Entries without a date act as section headings
    override fun isHeading(): Boolean {
        return dateTime == null
    }

    override fun isWaived(): Boolean {
        return is_waived
    }
}
