/*
 * Bundles a billing status result with a community list and a blocked flag.
 */
package com.example.vkcontactcenter

private data class BillingLoadResult(
    val billingResult: BillingStatusResult,
    val communities: List<Community>,
    val blocked: Boolean,
)
