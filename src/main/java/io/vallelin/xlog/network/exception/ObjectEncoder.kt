/*
 * Declares the one conversion of any non-null object into the string form that gets sent.
 */
package io.vallelin.xlog.network.exception

/**
 * [ObjectEncoder] interface, turns an object into the string that is sent.
 */
interface ObjectEncoder {

    fun encode(input: Any): String
}
