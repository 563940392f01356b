/*
 * Display strings and heading/waived flags that each transaction list entry must supply.
 */
package com.valbetro.app.interfaces

interface TransactionToDisplay {
    fun getName(): String
    fun getAmount(): String
    fun getDate(): String
    fun getImage(): String
    fun isHeading(): Boolean
    fun isWaived(): Boolean
}
