/*
 * Supplies RxJava's io scheduler, whose thread pool grows with demand and reuses idle threads.
 */
package io.vallelin.xlog.scheduler

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

/**
 * [SchedulerProvider] class, RxJava's own schedulers.
 */
class SchedulerProvider : BaseSchedulerProvider {

    override fun io(): Scheduler = Schedulers.io()
}
