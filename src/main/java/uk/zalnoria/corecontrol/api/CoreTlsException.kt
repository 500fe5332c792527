/*
 * Exception with only a message; it adds nothing beyond Exception.
 */
package uk.zalnoria.corecontrol.api

class CoreTlsException(message: String) : Exception(message)
