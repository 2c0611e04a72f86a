/*
 * Describes a plan by code, length in days, rouble price and title.
 */
package com.example.vkcontactcenter

data class BillingPlan(
    val code: String,
    val days: Int,
    val amountRub: Int,
    val title: String,
) {
    /**
     * The label shows only days and price, so days 30 and amountRub 990 give "30 дней · 990 ₽".
     */
    override fun toString(): String = "$days дней · $amountRub ₽"
}
