/*
 * Creates a billing order from the chosen plan's code and the given email, using the activity's
 * current session token.
 */
package com.example.vkcontactcenter

internal class CreateBillingOrderBlock(
    private val activity: MainActivity,
    private val plan: BillingPlan,
    private val email: String
) {
    suspend operator fun invoke(): BillingOrder =
        activity.api.createBillingOrder(activity.sessionToken, plan.code, email)
}
