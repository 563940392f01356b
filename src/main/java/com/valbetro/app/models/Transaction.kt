/*
 * Wraps one charge, with its date, app name, amount, app image and waived flag, behind
 * TransactionToDisplay so a list can render it. The overridden getters turn the stored values into
 * display strings.
 */
package com.valbetro.app.models

import com.valbetro.app.AppConstants
import com.valbetro.app.interfaces.TransactionToDisplay
import java.util.Date

class Transaction(dateTime: Date?, appName: String, amount: Float, appImage: String, is_waived: Boolean) :TransactionToDisplay{
    var dateTime: Date?
    var appName: String
    private var amount: Float
    var appImage: String
    private var is_waived: Boolean
    /**
     * Returns the raw float for arithmetic; getAmount returns the formatted text instead.
     */
    fun getAmountValue(): Float {
        return amount
    }

    fun setAmount(amount: Float) {
        this.amount = amount
    }

    fun is_waived(): Boolean {
        return is_waived
    }

    fun set_waived(is_waived: Boolean) {
        this.is_waived = is_waived
    }

    private val formattedDate: String
        /**
         * Recomputed on each read from the current dateTime through the shared
         * AppConstants.format, so it follows later changes to dateTime.
         */
        private get() = AppConstants.format.format(dateTime)

    override fun getDate(): String {
        return formattedDate
    }

    override fun getName(): String {
        return appName
    }

    override fun getImage(): String {
        return appImage
    }

    override fun getAmount(): String {
        // Always two decimals after an RM prefix; for example, 12.5 becomes RM 12.50.
        return "RM " + String.format("%.2f", amount)
    }

    // Entries without a date are shown as section headings.
    override fun isHeading(): Boolean {
        return dateTime == null
    }

    override fun isWaived(): Boolean {
        return is_waived
    }

    init {
        this.dateTime = dateTime
        this.appName = appName
        this.amount = amount
        this.appImage = appImage
        this.is_waived = is_waived
    }
}
