package com.valvivik.ui

import android.content.Intent
import com.valvivik.ValviVikApp

/**
 * Logs the user out, starts `LoginActivity` in a fresh task
 * (FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK) and finishes `activity`.
 */
class LogoutCoroutine(
    private val app: ValviVikApp,
    private val activity: MainActivity,
) {

    fun run() {
        // The session is cleared before the login screen is started.
        app.authManager.logout()

        activity.startActivity(Intent(activity, LoginActivity::class.java).apply {
            // CLEAR_TASK drops every activity in the task, so Back cannot return to this screen;
            // it only works together with NEW_TASK.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        activity.finish()
    }
}
