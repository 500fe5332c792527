/*
 * Exception that carries an integer statusCode alongside its message text.
 */
package uk.zalnoria.corecontrol.api

class CoreApiException(
    val statusCode: Int,
    message: String,
) : Exception(message)
