/*
 * Loads billing status on the IO dispatcher, stores the billing data and plan list on the
 * activity, then renders the plans into the dialog's column; on failure it shows the error
 * message, or a fixed fallback text, as a status instead.
 */
package com.example.vkcontactcenter

import android.app.AlertDialog
import android.widget.EditText
import android.widget.LinearLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ShowBillingDialogCoroutine(
    private val activity: MainActivity,
    private val planColumn: LinearLayout,
    private val emailInput: EditText,
    private val dialog: AlertDialog
) {
    suspend operator fun invoke() {
        runCatching {
            withContext(Dispatchers.IO) {
                LoadBillingStatusBlock(activity)()
            }
        }.onSuccess {
            // Both fields are set before rendering, so renderBillingPlans and any later reads see
            // the freshly loaded plans.
            activity.billingStatus = it.billing
            activity.billingPlans = it.plans
            activity.renderBillingPlans(planColumn, emailInput, dialog, it.plans)
        }.onFailure { error ->
            activity.status(error.message ?: "Не удалось загрузить тарифы")
        }
    }
}
