package com.belvalin.app.data

/**
 * The outcome of an API call: the value, or the HTTP status (0 when there is none), the server's
 * error code and a message for the user.
 */
sealed class ApiResult<out T> {
    data class Ok<out T>(val value: T) : ApiResult<T>()
    data class Err(val status: Int, val code: String?, val message: String) : ApiResult<Nothing>()
}
