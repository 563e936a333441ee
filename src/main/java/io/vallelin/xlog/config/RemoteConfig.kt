/*
 * One shared instance per graph; batchSize is volatile, so a change shows on the executor's next
 * send, and it stays 100 until then.
 */
package io.vallelin.xlog.config

import javax.inject.Inject
import javax.inject.Singleton

/**
 * [RemoteConfig] class, the settings of the library that the log service may change: how many
 * stored rows go in one request.
 */
@Singleton
class RemoteConfig @Inject constructor() {

    @Volatile
    var batchSize = 100
}
