package com.valvivik.auth

/**
 * Result of a login attempt.
 */
sealed class LoginResult {
    /**
     * Login successful. Contains access token and refresh token.
     */
    data class Success(val accessToken: String, val refreshToken: String) : LoginResult()

    /**
     * Invalid credentials.
     */
    data class InvalidCredentials(val message: String) : LoginResult()

    /**
     * Other error.
     */
    data class Error(val message: String) : LoginResult()
}
