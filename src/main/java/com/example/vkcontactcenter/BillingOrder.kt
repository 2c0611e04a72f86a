/*
 * Immutable record of an order's plan code, day count, rouble amount, status and payment link.
 */
package com.example.vkcontactcenter

data class BillingOrder(
    val id: Long,
    val planCode: String,
    val days: Int,
    val amountRub: Int,
    val status: String,
    val paymentUrl: String,
)
