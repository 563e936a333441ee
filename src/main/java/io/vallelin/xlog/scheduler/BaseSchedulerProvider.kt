/*
 * Abstracts the scheduler that requests run on, so an implementation can supply another one.
 */
package io.vallelin.xlog.scheduler

import io.reactivex.Scheduler

/**
 * [BaseSchedulerProvider] interface, the schedulers the requests run on.
 */
interface BaseSchedulerProvider {

    fun io(): Scheduler
}
