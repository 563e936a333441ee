package io.vallelin.xlog.data

/**
 * [Device] class, the phone and app that the logs and exceptions come from.
 */
data class Device(val manufacturer: String,
                  val model: String,
                  val osVersion: Int,
                  val appId: String)
