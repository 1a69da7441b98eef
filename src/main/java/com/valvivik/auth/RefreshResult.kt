package com.valvivik.auth

/**
 * Result of a token refresh attempt.
 */
sealed class RefreshResult {
    /**
     * Refresh successful. Contains new access token.
     */
    data class Success(val accessToken: String) : RefreshResult()

    /**
     * Refresh token is expired or invalid. User must re-login.
     */
    data object TokenExpired : RefreshResult()

    /**
     * Other error.
     */
    data class Error(val message: String) : RefreshResult()
}
