package io.vallelin.common.utils

import java.util.concurrent.TimeUnit

/**
 * True once maxTime, in timeUnit, has passed since lastTime (milliseconds since the epoch).
 */
fun isOverMaxTime(lastTime: Long, maxTime: Long, timeUnit: TimeUnit): Boolean =
        System.currentTimeMillis() - lastTime >= timeUnit.toMillis(maxTime)
