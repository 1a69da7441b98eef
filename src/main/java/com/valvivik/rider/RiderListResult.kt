/*
 * Outcomes of listing riders: the list, an expired login, or an error message.
 */
package com.valvivik.rider

sealed class RiderListResult {
    data class Success(val riders: List<Rider>) : RiderListResult()
    data object Unauthorized : RiderListResult()
    data class Error(val message: String) : RiderListResult()
}
