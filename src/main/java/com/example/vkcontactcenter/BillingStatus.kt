/*
 * Immutable snapshot of subscription state: access and paywall flags, trial and paid dates kept as
 * strings, email, reminder stage and message.
 */
package com.example.vkcontactcenter

/**
 * Because daysLeft is nullable, an absent count stays distinct from zero days left.
 */
data class BillingStatus(
    val active: Boolean,
    val state: String,
    val accessUntil: String,
    val trialStartedAt: String,
    val trialEndsAt: String,
    val paidUntil: String,
    val email: String,
    val daysLeft: Int?,
    val reminderStage: String,
    val paywallRequired: Boolean,
    val message: String,
)
