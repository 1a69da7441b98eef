package com.valvivik.auth

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences

import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.util.Locale

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

import org.json.JSONObject

/**
 * Manages authentication tokens with secure storage.
 * Uses EncryptedSharedPreferences which stores data in an encrypted file
 * and protects the encryption key in the Android Keystore.
 */
class AuthManager(context: Context) {

    companion object {
        private const val TAG = "AuthManager"
        private const val PREFS_NAME = "auth_secure_prefs"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val MASTER_KEY_ALIAS = "_androidx_security_master_key_"
    }

    // Flow per notifiche di logout
    private val _logoutEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * No replay is kept, so an event emitted while nothing collects is lost. The one-slot buffer
     * lets the non-suspending tryEmit in triggerLogout succeed while a collector is still busy.
     */
    val logoutEvent: SharedFlow<Unit> = _logoutEvent

    /**
     * Built in the constructor, so the keystore check, any wipe, the retry and the fallback all
     * run before the first token call.
     */
    private val prefs: SharedPreferences = createEncryptedPrefs(context)

    /**
     * Clears all encrypted prefs files and master keys.
     */
    private fun clearEncryptedPrefsCompletely(context: Context) {
        // 1. Delete all auth-related prefs files
        try {
            val sharedPrefsDir = File(context.applicationInfo.dataDir, "shared_prefs")
            if (sharedPrefsDir.exists()) {
                Log.i(TAG, "Scanning shared_prefs directory...")
                sharedPrefsDir.listFiles()?.forEach { file ->
                    Log.d(TAG, "  Found file: ${file.name}")
                    val fileName = file.name.lowercase(Locale.ROOT)
                    // This is a substring match on lowercased names, so any prefs file whose name
                    // contains one of these words is deleted, not only PREFS_NAME.xml.
                    if (fileName.contains(PREFS_NAME.lowercase(Locale.ROOT)) ||
                        fileName.contains("androidx") ||
                        fileName.contains("security") ||
                        fileName.contains("crypto") ||
                        fileName.contains("tink") ||
                        fileName.contains("keyset") ||
                        fileName.contains("master")
                    ) {
                        // Deleted through the context, so its in-memory copy (with the stale keyset)
                        // goes too and the retry starts from an empty file.
                        val deleted = context.deleteSharedPreferences(file.name.removeSuffix(".bak").removeSuffix(".xml"))
                        Log.i(TAG, "Deleted prefs file: ${file.name} (success=$deleted)")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clean shared_prefs directory", e)
        }

        // 2. Also delete any related Keystore entries
        try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            Log.i(TAG, "Scanning Android Keystore...")
            
            // List all keys and delete those related to our prefs
            val aliasesToDelete = mutableListOf<String>()
            val aliases = keyStore.aliases()
            while (aliases.hasMoreElements()) {
                val alias = aliases.nextElement()
                Log.d(TAG, "  Found key: $alias")
                val aliasLower = alias.lowercase(Locale.ROOT)
                // PREFS_NAME is not matched here. MASTER_KEY_ALIAS is caught by "androidx",
                // "security" and "master".
                if (aliasLower.contains("androidx") ||
                    aliasLower.contains("security") ||
                    aliasLower.contains("crypto") ||
                    aliasLower.contains("tink") ||
                    aliasLower.contains("keyset") ||
                    aliasLower.contains("master")
                ) {
                    aliasesToDelete.add(alias)
                }
            }
            for (alias in aliasesToDelete) {
                try {
                    keyStore.deleteEntry(alias)
                    Log.i(TAG, "Deleted Keystore entry: $alias")
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to delete Keystore entry: $alias", e)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clean Keystore entries", e)
        }
    }

    /**
     * Creates encrypted SharedPreferences with persistence verification.
     *
     * - Detects a stale keystore state on startup (reinstall) and resets it
     * - Writes a marker file after creation to track "initialized" state
     * - On creation failure, wipes and retries, or falls back to unencrypted
     */
    private fun createEncryptedPrefs(context: Context): SharedPreferences {
        val markerFile = File(context.filesDir, ".auth_initialized")

        // === STARTUP VERIFICATION ===
        // Check if keystore state is consistent with our marker file
        try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            val masterKeyExists = keyStore.containsAlias(MASTER_KEY_ALIAS)

            // The master key alias is present but the marker in filesDir is missing. Keys and
            // prefs files are wiped before any EncryptedSharedPreferences is opened, so creation
            // starts from nothing.
            if (masterKeyExists && !markerFile.exists()) {
                // Master key exists but we didn't complete initialization
                // This happens after app reinstall - the encrypted prefs use stale keys
                Log.w(TAG, "Reinstall detected (master key exists but no marker file), clearing stale keys")
                clearEncryptedPrefsCompletely(context)

            }
        } catch (e: Exception) {
            Log.e(TAG, "Error checking keystore state", e)
        }

        // === PRIMARY INITIALIZATION PATH ===
        return try {
            val prefs = createEncryptedPrefsInternal(context, PREFS_NAME)
            // If this was a fresh start (no marker), create it now
            if (!markerFile.exists()) {
                // If createNewFile throws here, the outer catch handles it like a creation failure
                // and wipes keys and prefs.
                markerFile.createNewFile()
                Log.i(TAG, "EncryptedSharedPreferences created successfully (first launch)")
            } else {
                Log.i(TAG, "EncryptedSharedPreferences loaded successfully")
            }
            prefs
        } catch (e: Exception) {
            Log.w(TAG, "EncryptedSharedPreferences creation failed, wiping and retrying", e)

            // Clean up everything
            clearEncryptedPrefsCompletely(context)
            // The marker is removed along with the wiped keys, and only written again once the
            // retry succeeds.
            markerFile.delete()

            // Retry once with clean slate
            try {
                val prefs = createEncryptedPrefsInternal(context, PREFS_NAME)
                markerFile.createNewFile()  // Mark as initialized after success
                Log.i(TAG, "EncryptedSharedPreferences successfully recreated after wipe")
                prefs
            } catch (retryEx: Exception) {
                Log.e(TAG, "EncryptedSharedPreferences recreation failed, using unencrypted fallback", retryEx)
                // This is a separate file from PREFS_NAME, so tokens written to the encrypted file
                // are not visible here and isLoggedIn returns false until tokens are stored again.
                context.getSharedPreferences(PREFS_NAME + "_fallback", Context.MODE_PRIVATE)
            }
        }
    }

    /**
     * Internal method to create EncryptedSharedPreferences.
     */
    @Throws(IOException::class, GeneralSecurityException::class)
    private fun createEncryptedPrefsInternal(context: Context, prefsName: String): SharedPreferences {
        // No alias is passed, so the library default is used. The startup check looks for that key
        // under MASTER_KEY_ALIAS.
        val keyGenParameterSpec = androidx.security.crypto.MasterKey.Builder(context)
            .setKeyScheme(androidx.security.crypto.MasterKey.KeyScheme.AES256_GCM)
            .build()

        return EncryptedSharedPreferences.create(
            context,
            prefsName,
            keyGenParameterSpec,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }


    /**
     * Deletes a Keystore entry by alias.
     */
    private fun deleteKeystoreEntry(alias: String) {
        try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias)
                Log.i(TAG, "Deleted Keystore entry: $alias")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to delete Keystore entry: $alias", e)
        }
    }

    /**
     * Deletes a SharedPreferences XML file.
     */
    private fun deletePrefsFile(context: Context, prefsName: String) {
        try {
            val prefsDir = File(context.applicationInfo.dataDir, "shared_prefs")
            val prefsFile = File(prefsDir, "$prefsName.xml")
            if (prefsFile.exists()) {
                prefsFile.delete()
                Log.i(TAG, "Deleted prefs file: ${prefsFile.name}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to delete prefs file: $prefsName", e)
        }
    }

    /**
     * Stores both access and refresh tokens.
     */
    fun storeTokens(accessToken: String, refreshToken: String) {
        // apply writes to disk in the background. Reads made straight after see the new values.
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .apply()
    }

    /**
     * Sets (or updates) just the access token.
     */
    fun setAccessToken(token: String?) {
        // Putting null removes the key, so getAccessToken then returns null.
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, token)
            .apply()
    }

    /**
     * Sets (or updates) just the refresh token.
     */
    fun setRefreshToken(token: String?) {
        prefs.edit()
            .putString(KEY_REFRESH_TOKEN, token)
            .apply()
    }

    /**
     * Gets the access token.
     */
    fun getAccessToken(): String? {
        return prefs.getString(KEY_ACCESS_TOKEN, null)
    }

    /**
     * Gets the refresh token.
     */
    fun getRefreshToken(): String? {
        return prefs.getString(KEY_REFRESH_TOKEN, null)
    }

    /**
     * Clears all stored tokens (logout).
     */
    fun clearTokens() {
        prefs.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .apply()
    }

    /**
     * Checks if user is logged in (has stored tokens).
     */
    fun isLoggedIn(): Boolean {
        val accessToken = getAccessToken()
        val refreshToken = getRefreshToken()
        // Both tokens must be non-blank. An access token alone does not count as logged in.
        return !accessToken.isNullOrBlank() && !refreshToken.isNullOrBlank()
    }

    /**
     * Checks if the access token is expired or will expire soon.
     * @param marginSeconds Consider expired if this many seconds remaining (default 5 minutes)
     * @return true if token is expired or expiring within marginSeconds
     */
    fun isTokenExpiredOrExpiringSoon(marginSeconds: Long = 300): Boolean {
        val token = getAccessToken() ?: return true
        
        try {
            // JWT format: header.payload.signature
            val parts = token.split(".")
            if (parts.size != 3) {
                Log.w(TAG, "Invalid JWT format")
                return true
            }
            
            // Decode payload (base64url)
            val payload = parts[1]
            // JWT segments are base64url without padding, which is why these flags are used.
            val decodedBytes = Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            val decodedPayload = String(decodedBytes, Charsets.UTF_8)
            
            val json = JSONObject(decodedPayload)
            // A missing or non-numeric exp yields 0 and is treated as expired.
            val exp = json.optLong("exp", 0L)
            
            if (exp == 0L) {
                Log.w(TAG, "JWT has no exp claim")
                return true
            }
            
            // exp is in epoch seconds. For example, exp = now + 240 with the default margin of 300
            // gives 240 < 300, so the token is refreshed four minutes before it lapses. An
            // already-expired token gives a negative remainder and also returns true.
            val now = System.currentTimeMillis() / 1000
            val secondsRemaining = exp - now
            
            Log.d(TAG, "Token expires in ${secondsRemaining}s (margin: ${marginSeconds}s)")
            
            return secondsRemaining < marginSeconds
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing JWT expiry", e)
            return true  // Assume expired on error to be safe
        }
    }

    /**
     * Reference to the auth API for refreshing tokens.
     */
    private var authApi: AuthApi? = null

    /**
     * Sets the AuthApi instance for token refresh.
     */
    fun setAuthApi(api: AuthApi) {
        authApi = api
    }

    /**
     * Attempts to refresh the access token using the stored refresh token.
     * If refresh succeeds, updates stored access token and returns the new token.
     * If refresh fails (token expired), triggers logout.
     *
     * @return New access token if successful, null otherwise
     */
    suspend fun refreshAccessToken(): String? {
        // The property is read once into a local, so the null check still holds when refresh is
        // called.
        val api = authApi
        if (api == null) {
            Log.e(TAG, "refreshAccessToken: AuthApi not set")
            return null
        }

        val refreshToken = getRefreshToken()
        if (refreshToken.isNullOrBlank()) {
            Log.w(TAG, "refreshAccessToken: No refresh token available")
            // With no refresh token there is nothing to retry, so tokens are cleared and a logout
            // event is emitted.
            triggerLogout()
            return null
        }

        return when (val result = api.refresh(refreshToken)) {
            is RefreshResult.Success -> {
                // Only the access token is replaced. The stored refresh token is kept.
                setAccessToken(result.accessToken)
                Log.i(TAG, "Access token refreshed successfully")
                result.accessToken
            }
            is RefreshResult.TokenExpired -> {
                Log.w(TAG, "Refresh token expired, logging out")
                triggerLogout()
                null
            }
            is RefreshResult.Error -> {
                // Unlike TokenExpired, tokens are kept here, so a later call can try the refresh
                // again.
                Log.e(TAG, "Token refresh error: ${result.message}")
                null
            }
        }
    }

    /**
     * Ensures the access token is valid, refreshing if necessary.
     *
     * @return Valid access token, or null if not logged in or refresh failed
     */
    suspend fun ensureValidToken(): String? {
        if (!isLoggedIn()) {
            Log.w(TAG, "ensureValidToken: Not logged in")
            return null
        }

        if (isTokenExpiredOrExpiringSoon()) {
            Log.i(TAG, "Token expired or expiring soon, refreshing proactively...")
            // If the refresh fails this returns null, not the old access token.
            return refreshAccessToken()
        }

        return getAccessToken()
    }

    /**
     * Logs out the user by clearing all tokens.
     */
    fun logout() {
        // This clears tokens without emitting logoutEvent. Only triggerLogout notifies collectors.
        clearTokens()
    }

    /**
     * Clears the tokens and emits a logout event.
     */
    private fun triggerLogout() {
        clearTokens()
        // The result of tryEmit is ignored. The tokens are already cleared whether or not the
        // event is delivered.
        _logoutEvent.tryEmit(Unit)
    }
}
