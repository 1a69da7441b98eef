/*
 * Sign-in screen that goes straight to the main screen when a session already exists, and
 * otherwise shows a login form. Submitting checks the fields in order, builds a base URL from the
 * fixed constant or from the typed host plus the default port, then calls AuthApi.login in a
 * coroutine. On success it stores the tokens, sets up rider components and moves on; on failure it
 * re-enables the form and shows the message. setLoading locks the form while the request runs.
 */
package com.valvivik.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.valvivik.ValviVikApp
import com.valvivik.auth.AuthApi
import com.valvivik.auth.AuthManager
import com.valvivik.auth.LoginResult
import com.valvivik.databinding.ActivityLoginBinding
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    lateinit var authManager: AuthManager
    private lateinit var authApi: AuthApi

    companion object {
        private const val PREFS_NAME = "racebox_interceptor_prefs"
        private const val DEFAULT_PORT = 8080
        private const val APP_BASE_URL = "https://rider-portal.example"

        // A fixed base URL means the server field is hidden and not asked for
        private val isProductionBuild: Boolean
            get() = APP_BASE_URL.isNotBlank()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // authManager must be set before the logged-in check below, because that check is what
        // decides whether a layout is needed at all.
        authManager = (application as ValviVikApp).authManager

        // Returning early leaves binding uninitialized, so any later call that touches binding
        // would throw UninitializedPropertyAccessException on this path.
        if (authManager.isLoggedIn()) {
            startMainActivity()
            return
        }

        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (isProductionBuild) {
            binding.layoutServer.visibility = android.view.View.GONE
        } else {
            val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Restores the host that attemptLogin saved under "tcp_host", or leaves the field
            // empty if none was saved.
            binding.editServer.setText(prefs.getString("tcp_host", "") ?: "")
        }

        setupUI()
    }

    private fun setupUI() {
        binding.btnLogin.setOnClickListener { attemptLogin() }

        // Returning true consumes the Done action; other actions return false so the keyboard
        // keeps its default handling.
        binding.editPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                attemptLogin()
                true
            } else false
        }

        binding.txtCreateAccount.setOnClickListener {
            val url = if (isProductionBuild) {
                "${APP_BASE_URL}/rider/register"
            } else {
                val host = binding.editServer.text?.toString()?.trim() ?: ""
                if (host.isBlank()) {
                    Toast.makeText(this, "Enter server address first", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                "https://$host:$DEFAULT_PORT/rider/register"
            }
            // The catch covers devices with no app that can handle a VIEW intent for the URL.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                Toast.makeText(this, "Could not open browser", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Fields are checked as server, then email, then password, and the first failure stops the
     * attempt. Each field that passes has its old error cleared. The password is not trimmed, but
     * a whitespace-only password still fails isBlank.
     */
    private fun attemptLogin() {
        val email = binding.editEmail.text?.toString()?.trim() ?: ""
        val password = binding.editPassword.text?.toString() ?: ""

        val baseUrl: String
        if (isProductionBuild) {
            baseUrl = APP_BASE_URL
        } else {
            val host = binding.editServer.text?.toString()?.trim() ?: ""
            if (host.isBlank()) {
                binding.layoutServer.error = "Server address is required"
                return
            }
            binding.layoutServer.error = null
            baseUrl = "https://$host:$DEFAULT_PORT"
            // The host is saved before email and password are checked, so it is kept even when
            // those checks or the login fail.
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("tcp_host", host).apply()
        }

        if (email.isBlank()) {
            binding.layoutEmail.error = "Email is required"
            return
        }
        binding.layoutEmail.error = null

        if (password.isBlank()) {
            binding.layoutPassword.error = "Password is required"
            return
        }
        binding.layoutPassword.error = null

        // A new AuthApi is built on each attempt so that an edited host takes effect.
        authApi = AuthApi(baseUrl)

        setLoading(true)
        hideError()

        // lifecycleScope cancels the request if the activity is destroyed before it finishes.
        lifecycleScope.launch {
            when (val result = authApi.login(email, password)) {
                is LoginResult.Success -> {
                    // Tokens are stored before the rider components are set up and before
                    // navigating away.
                    authManager.storeTokens(result.accessToken, result.refreshToken)
                    (application as ValviVikApp).initializeRiderComponents()
                    startMainActivity()
                }
                is LoginResult.InvalidCredentials -> {
                    setLoading(false)
                    showError(result.message)
                }
                is LoginResult.Error -> {
                    setLoading(false)
                    showError(result.message)
                }
            }
        }
    }

    /**
     * The button becomes INVISIBLE rather than GONE, so the layout does not shift while the
     * spinner is shown.
     */
    fun setLoading(loading: Boolean) {
        binding.btnLogin.isEnabled = !loading
        binding.btnLogin.visibility = if (loading) android.view.View.INVISIBLE else android.view.View.VISIBLE
        binding.progressLogin.visibility = if (loading) android.view.View.VISIBLE else android.view.View.GONE
        binding.editServer.isEnabled = !loading
        binding.editEmail.isEnabled = !loading
        binding.editPassword.isEnabled = !loading
    }

    fun showError(message: String) {
        binding.txtError.text = message
        binding.txtError.visibility = android.view.View.VISIBLE
    }

    private fun hideError() {
        binding.txtError.visibility = android.view.View.GONE
    }

    fun startMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish removes this screen from the back stack, so Back does not return to the login
        // form.
        finish()
    }
}
