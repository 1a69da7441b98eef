/*
 * Rider creation outcome: the new Rider, unauthorized, or an error with its message.
 */
package com.valvivik.rider

sealed class CreateRiderResult {
    data class Success(val rider: Rider) : CreateRiderResult()
    data object Unauthorized : CreateRiderResult()
    data class Error(val message: String) : CreateRiderResult()
}
