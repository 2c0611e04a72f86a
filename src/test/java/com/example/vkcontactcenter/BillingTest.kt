package com.example.vkcontactcenter

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class BillingTest : ScreenTest() {
    /**
     * Lists the view and all of its descendants, depth first.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /** Opens the plan dialog: its e-mail field and its plan buttons. */
    private fun openPlans(screen: MainActivity): Pair<EditText, List<Button>> {
        screen.click(R.id.plans)
        // This status comes from the billing status message, so once it shows, the plans have been
        // rendered.
        screen.waitForStatus("Пробный период закончился: выберите тариф")
        val dialogViews = views(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)
        // Only buttons whose text has a price count, which leaves out the dialog's cancel button.
        return dialogViews.filterIsInstance<EditText>().single() to dialogViews.filterIsInstance<Button>().filter { "₽" in it.text }
    }

    @Test
    fun planDialogListsPlansAndOpensTheOrdersPaymentPage() {
        val screen = launchSignedIn()
        val (email, plans) = openPlans(screen)
        assertEquals(listOf("30 дней · 299 ₽", "90 дней · 799 ₽", "365 дней · 2990 ₽"), plans.map { it.text.toString() })
        assertNull(screen.billingStatus!!.daysLeft)
        email.setText("op@example.com")
        plans[1].performClick()
        screen.waitForStatus("Заказ №1 создан: оплатите его на открывшейся странице")
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        val page = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("${backend.url}/pay/1", page.dataString)
        // A fresh dialog starts with a blank field, so this checks that it gets refilled from the
        // billing status with the e-mail given for the order.
        assertEquals("op@example.com", openPlans(screen).first.text.toString())
    }

    @Test
    fun refusedEmailShowsTheServerMessage() {
        val screen = launchSignedIn()
        val (email, plans) = openPlans(screen)
        email.setText("not-an-email")
        plans[0].performClick()
        screen.waitForStatus("Укажите верный e-mail")
        // A failed order does not dismiss the dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }
}
