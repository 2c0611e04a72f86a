/*
 * Pairs the user's billing status with the list of plans on offer.
 */
package com.example.vkcontactcenter

data class BillingStatusResult(
    val billing: BillingStatus,
    val plans: List<BillingPlan>,
)
