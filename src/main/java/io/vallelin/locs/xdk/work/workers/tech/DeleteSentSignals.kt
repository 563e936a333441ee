/*
 * Invoked after the service took a batch. It deletes the same rows by primary key, and any failure
 * goes to XLog instead of out of the worker.
 */
package io.vallelin.locs.xdk.work.workers.tech

import io.vallelin.common.utils.SafeActionUtils
import kotlin.jvm.internal.Ref

internal class DeleteSentSignals(private val helper: TechSignalWorkerHelper,
                                 private val signalEntities: Ref.ObjectRef<*>) :
        () -> Unit {

    override fun invoke() {

        SafeActionUtils.tryCatchThrowable {
            // Only the List type is checked at runtime; a null element fails this cast.
            helper.db.signalDao().deleteAll(signalEntities.element as List<SignalEntity>)
        }

    }
}
