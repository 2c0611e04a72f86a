/*
 * Fetches the billing status and plans for the activity's current session token in one suspend
 * call.
 */
package com.example.vkcontactcenter

internal class LoadBillingStatusBlock(
    private val activity: MainActivity
) {
    suspend operator fun invoke(): BillingStatusResult =
        activity.api.loadBillingStatus(activity.sessionToken)
}
