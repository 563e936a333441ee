/*
 * Invoked after the service refused a batch with 400. It deletes the rows held in the shared Ref
 * by primary key, and any failure goes to XLog instead of being thrown.
 */
package io.vallelin.locs.xdk.work.workers.tech

import io.vallelin.common.utils.SafeActionUtils
import kotlin.jvm.internal.Ref

internal class DeleteRefusedSignals(private val helper: TechSignalWorkerHelper,
                                    private val signalEntities: Ref.ObjectRef<*>) :
        () -> Unit {

    override fun invoke() {

        SafeActionUtils.tryCatchThrowable {
            // The element is read when invoke runs, so it must hold the list by then.
            helper.db.signalDao().deleteAll(signalEntities.element as List<SignalEntity>)
        }

    }
}
