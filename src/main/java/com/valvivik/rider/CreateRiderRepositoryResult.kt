/*
 * Repository outcome of creating a rider: the created Rider, unauthorized, or an error message.
 */
package com.valvivik.rider

sealed class CreateRiderRepositoryResult {
    data class Success(val rider: Rider) : CreateRiderRepositoryResult()
    data object Unauthorized : CreateRiderRepositoryResult()
    data class Error(val message: String) : CreateRiderRepositoryResult()
}
