/*
 * Robolectric tests of the login screen against AppHost's fake server, each starting from
 * AppHost.reset. signInWith builds a new LoginActivity, fills in both fields, clicks login and
 * returns the activity. Results are read from the next activity started on the application shadow,
 * from the auth manager's login state, from the error views and from the server's log lines.
 */
package com.valvivik.ui

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.valvivik.R
import com.valvivik.AppHost
import com.valvivik.AppHost.waitUntil
import com.valvivik.auth.AuthApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Before
    fun setUp() = AppHost.reset()

    private fun signInWith(email: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.editEmail).setText(email)
        activity.findViewById<EditText>(R.id.editPassword).setText(password)
        activity.findViewById<View>(R.id.btnLogin).performClick()
        return activity
    }

    @Test
    fun launcherIsTheLoginScreenWithItsFields() {
        val app = AppHost.app
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The package's launch intent must resolve to LoginActivity, so the manifest's launcher
        // entry is checked as well.
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)

        val activity = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        for (id in listOf(R.id.editEmail, R.id.editPassword, R.id.btnLogin, R.id.txtCreateAccount)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        }
        // The server field starts hidden while the other login views are visible.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutServer).visibility)
    }

    @Test
    fun signingInStoresTokensAndOpensTheMainScreen() {
        signInWith(AppHost.EMAIL, AppHost.PASSWORD)
        var next: android.content.Intent? = null
        // nextStartedActivity removes the intent from Robolectric's queue when it is read. It is
        // therefore captured into next inside the wait rather than read a second time.
        waitUntil { shadowOf(AppHost.app).nextStartedActivity?.also { next = it } != null }

        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        assertTrue(AppHost.app.authManager.isLoggedIn())
        assertTrue(AppHost.server.log().any { it.contains("login ok") })
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        val activity = signInWith(AppHost.EMAIL, "wrong")
        val error = activity.findViewById<TextView>(R.id.txtError)
        // The error appears only after the server answers, so the test waits for it to become
        // visible.
        waitUntil { error.visibility == View.VISIBLE }

        assertEquals("Invalid email or password", error.text.toString())
        assertTrue(!AppHost.app.authManager.isLoggedIn())
    }

    @Test
    fun aServerHostTheUserSetIsReachedOverHttps() {
        // A bare host name with no scheme is given https.
        assertTrue(AuthApi.getEffectiveServerUrl("auth-server.example").startsWith("https://"))
    }

    @Test
    fun blankEmailShowsTheFieldErrorWithoutARequest() {
        // A whitespace-only email counts as blank. The field error is shown, no activity starts,
        // and the server logs no login line.
        val activity = signInWith("  ", AppHost.PASSWORD)

        assertEquals("Email is required", activity.findViewById<TextInputLayout>(R.id.layoutEmail).error)
        assertNull(shadowOf(AppHost.app).nextStartedActivity)
        assertTrue(AppHost.server.log().none { it.contains("login") })
    }
}
