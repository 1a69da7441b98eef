package com.valvivik

import android.app.Activity
import android.content.Intent
import android.os.BatteryManager
import android.widget.Button
import android.widget.EditText
import com.valvivik.AppHost.screenshot
import com.valvivik.AppHost.waitUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): opens the launcher activity as a user would, with the stand-in
 * server, signs in with its account and saves each screen shown under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
class StartApp {
    @Test
    fun run() {
        AppHost.reset()
        val app = AppHost.app
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val login = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        screenshot(login, "1-login")

        login.findViewById<EditText>(R.id.editEmail).setText(AppHost.EMAIL)
        login.findViewById<EditText>(R.id.editPassword).setText(AppHost.PASSWORD)
        login.findViewById<Button>(R.id.btnLogin).performClick()
        var next: Intent? = null
        waitUntil { shadowOf(app).nextStartedActivity?.also { next = it } != null }

        AppHost.grantPermissions()
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        AppHost.service()
        val main = Robolectric.buildActivity(Class.forName(next!!.component!!.className) as Class<Activity>, next).setup().get()
        AppHost.deliverStartCommands()
        waitUntil { AppHost.server.log().any { it.contains("hello") } }
        screenshot(main, "2-main")
    }
}
