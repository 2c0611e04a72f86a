package com.example.vkcontactcenter

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import backend.BackendStandIn
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the app under Robolectric against a backend stand-in started for each test. */
@RunWith(RobolectricTestRunner::class)
abstract class ScreenTest {
    lateinit var backend: BackendStandIn
    lateinit var session: String
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * The same preference file and keys as the activity uses, so values written here are what the
     * activity reads.
     */
    val prefs get() = app.getSharedPreferences("vk_contact_center", Context.MODE_PRIVATE)
    val api get() = ContactCenterApi(backend.url)

    @Before
    fun startBackend() {
        backend = BackendStandIn()
        prefs.edit().putString("server_url", backend.url).apply()
    }

    @After
    fun stopBackend() = backend.stop()

    /**
     * setup drives the activity through create, start and resume, so onCreate's calls start here.
     */
    fun launch(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /** Signs in at the stand-in and keeps the session as the screen does. */
    fun keepSession() {
        session = api.loginWithVkToken("vk-token").sessionToken
        prefs.edit().putString("session_token", session).apply()
    }

    /** Opens the screen with a kept session, once its version line and communities are in. */
    fun launchSignedIn(intent: Intent? = null): MainActivity {
        keepSession()
        val screen = launch(intent)
        // The version check finishes first. The wait for the communities then makes sure the list
        // has loaded too.
        screen.waitForStatus("Доступна новая версия 1.2")
        waitUntil("communities") { screen.communityLabels().isNotEmpty() }
        return screen
    }

    /**
     * Checks the condition every 20 ms for up to 10 seconds, idling the main looper between checks
     * so that results posted from the IO dispatcher get applied.
     */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    fun MainActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    fun MainActivity.communityLabels(): List<String> {
        val spinner = findViewById<Spinner>(R.id.communities)
        return (0 until spinner.count).map { spinner.getItemAtPosition(it).toString() }
    }
    /**
     * The failure message records the status as it was when the wait began.
     */
    fun MainActivity.waitForStatus(expected: String) = waitUntil("status \"$expected\", was \"${text(R.id.status)}\"") {
        text(R.id.status) == expected
    }

    /** The text of every visible view on the screen, the way a person reads it. */
    fun screenText(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { screenText(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString())
        else -> emptyList()
    }
}
