/*
 * Outcome of loading riders: a fresh list, a cached list, unauthorized, or an error message.
 */
package com.valvivik.rider

sealed class LoadRidersResult {
    data class Success(val riders: List<Rider>) : LoadRidersResult()
    data class Cached(val riders: List<Rider>) : LoadRidersResult()
    data object Unauthorized : LoadRidersResult()
    data class Error(val message: String) : LoadRidersResult()

    /**
     * Success and Cached give their riders; Unauthorized and Error give an empty list.
     */
    fun toList(): List<Rider> {
        return when (this) {
            is Success -> riders
            is Cached -> riders
            is Unauthorized -> emptyList()
            is Error -> emptyList()
        }
    }
}
