package com.ixtarex.majorityreport.data

/**
 * A generic class that holds either a value or an error.
 */
sealed class Result<out R> {

    data class Success<out T>(val data: T?) : Result<T>()
    data class Error(val exception: Exception) : Result<Nothing>()
}

/**
 * Returns the non-null data of a [Result.Success], otherwise [fallback].
 */
fun <T> Result<T>.successOr(fallback: T): T {
    // Returns fallback for an Error and for a Success whose data is null.
    return (this as? Result.Success<T>)?.data ?: fallback
}
