package com.valvivik.ui

import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.valvivik.ValviVikApp

/**
 * Observes logout events and navigates back to the login screen.
 */
internal class LogoutEventsObserver(
    private val app: ValviVikApp,
    private val activity: MainActivity
) {
    /**
     * Each emitted event repeats the redirect. This suspends for as long as logoutEvent is
     * collected.
     */
    suspend fun observe() {
        // Observe logout events and return to login screen
        app.authManager.logoutEvent.collect {
            Log.i("MainActivity", "Logout event received, returning to login screen")
            Toast.makeText(activity, "Session expired, please log in again", Toast.LENGTH_LONG).show()
            
            val intent = Intent(activity, LoginActivity::class.java).apply {
                // NEW_TASK plus CLEAR_TASK removes every activity in the task, so Back cannot
                // return to screens from the expired session.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            activity.startActivity(intent)
            activity.finish()
        }
    }
}
