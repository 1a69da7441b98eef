/*
 * Authenticates against the server with JSON over HTTP. login trades an email and password for an
 * access token and a refresh token, and refresh trades a refresh token for a new access token.
 * Both post to a path under baseUrl through one shared OkHttpClient on the IO dispatcher. Each
 * maps the HTTP status to a result object, and any exception inside the try becomes an Error
 * result instead of propagating. getEffectiveServerUrl in the companion chooses the baseUrl that
 * callers pass in.
 */
package com.valvivik.auth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * HTTP client for authentication server communication.
 */
class AuthApi(private val baseUrl: String) {
    
    companion object {
        /**
         * Build the effective server URL from user-configured host.
         * Falls back to the default server URL, or to the emulator host address
         * (10.0.2.2) if no default is set.
         */
        fun getEffectiveServerUrl(userConfiguredHost: String): String {
            return if (userConfiguredHost.isNotBlank()) {
                // User has configured a specific host - use it
                "https://$userConfiguredHost:8080"
            } else if (DEFAULT_SERVER_URL.isNotBlank()) {
                DEFAULT_SERVER_URL
            } else {
                EMULATOR_FALLBACK_URL
            }
        }
        
        const val EMULATOR_FALLBACK_URL = "http://10.0.2.2:8080"
        
        /**
         * Default server URL for production.
         */
        val DEFAULT_SERVER_URL: String = "https://auth-server.example"
    }
    
    /**
     * Each instance builds its own client, and connect, read and write each time out after 30
     * seconds. A timeout throws, and the catch turns it into an Error result.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
    
    private val jsonMediaType = "application/json".toMediaType()
    
    /**
     * Login with email and password.
     */
    suspend fun login(email: String, password: String): LoginResult = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject().apply {
                put("email", email)
                put("password", password)
            }
            
            val request = Request.Builder()
                .url("$baseUrl/api/auth/login")
                .post(json.toString().toRequestBody(jsonMediaType))
                .build()
            
            // execute() blocks the thread, which is why the whole body runs inside
            // withContext(Dispatchers.IO).
            val response = client.newCall(request).execute()
            
            when (response.code) {
                200 -> {
                    // If access_token or refresh_token is missing, getString throws JSONException,
                    // and the outer catch reports it as a "Network error".
                    val body = response.body?.string()
                    if (body != null) {
                        val responseJson = JSONObject(body)
                        LoginResult.Success(
                            accessToken = responseJson.getString("access_token"),
                            refreshToken = responseJson.getString("refresh_token")
                        )
                    } else {
                        LoginResult.Error("Empty response")
                    }
                }
                // Both 401 and 403 mean bad credentials. The server's "detail" field is used when
                // the body is JSON, otherwise "Invalid credentials" is used. For example,
                // {"detail":"Account locked"} gives InvalidCredentials("Account locked").
                401, 403 -> {
                    val errorBody = response.body?.string()
                    val message = try {
                        JSONObject(errorBody ?: "{}").optString("detail", "Invalid credentials")
                    } catch (e: Exception) {
                        "Invalid credentials"
                    }
                    LoginResult.InvalidCredentials(message)
                }
                else -> {
                    response.close()
                    // This message carries the code and the reason phrase, for example "Login
                    // failed: 500 Internal Server Error".
                    LoginResult.Error("Login failed: ${response.code} ${response.message}")
                }
            }
        } catch (e: Exception) {
            // Connection failures, timeouts and malformed JSON all end here, and a null e.message
            // is printed as "null".
            LoginResult.Error("Network error: ${e.message}")
        }
    }
    
    /**
     * Refresh access token using refresh token.
     */
    suspend fun refresh(refreshToken: String): RefreshResult = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject().apply {
                put("refresh_token", refreshToken)
            }
            
            val request = Request.Builder()
                .url("$baseUrl/api/auth/refresh")
                .post(json.toString().toRequestBody(jsonMediaType))
                .build()
            
            val response = client.newCall(request).execute()
            
            // Only 401 maps to TokenExpired. A 403 or any other non-200 code becomes Error, unlike
            // login, where 403 counts as invalid credentials.
            when (response.code) {
                200 -> {
                    val body = response.body?.string()
                    if (body != null) {
                        // Success needs only access_token, and if it is missing the exception
                        // falls into the catch as a "Network error".
                        val responseJson = JSONObject(body)
                        RefreshResult.Success(
                            accessToken = responseJson.getString("access_token")
                        )
                    } else {
                        RefreshResult.Error("Empty response")
                    }
                }
                401 -> RefreshResult.TokenExpired.also { response.close() }
                else -> RefreshResult.Error("Refresh failed: ${response.code} ${response.message}").also { response.close() }
            }
        } catch (e: Exception) {
            RefreshResult.Error("Network error: ${e.message}")
        }
    }
}
