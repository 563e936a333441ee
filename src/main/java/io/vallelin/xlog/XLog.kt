/*
 * Keeps one built Dagger graph and routes each report two ways: d stores a log row through the
 * repository, and w stores an exception row. The repository does the storing and sending on its
 * executor, not on the reporting thread.
 */
package io.vallelin.xlog

import android.content.Context
import android.util.Log

import io.vallelin.xlog.di.component.DaggerXLogComponent
import io.vallelin.xlog.di.component.XLogComponent

/**
 * Log tag of the library.
 */
private const val TAG = "XLog"

/**
 * [XLog] object, the entry point of the logging library: a throwable reported here is printed,
 * stored in xlog's database and sent to the log service by the [io.vallelin.xlog.data.LogRepository].
 *
 * Until [init] builds the graph, reports are only printed.
 */
object XLog {

    const val LEVEL_DEBUG = "debug"
    const val LEVEL_WARN = "warn"

    /**
     * Volatile so that reports on any thread see the graph once init sets it; while it is null,
     * the ?. calls below skip storing.
     */
    @Volatile
    private var component: XLogComponent? = null

    /**
     * Builds xlog's graph; the app calls it once it starts, with the log service's address.
     */
    @JvmStatic
    fun init(context: Context, logServiceUrl: String): XLogComponent {
        val xLogComponent = DaggerXLogComponent.builder()
                .context(context.applicationContext)
                .logServiceUrl(logServiceUrl)
                .build()
        // A second init replaces the graph, so later reports go to the new repository and the old
        // graph's singletons are no longer reached from here.
        component = xLogComponent
        return xLogComponent
    }

    /**
     * A debug report: kept as a log row and sent with the stored logs as one batch.
     */
    @JvmStatic
    fun d(throwable: Throwable) {
        Log.d(TAG, throwable.toString(), throwable)
        component?.logRepository()?.saveLog(LEVEL_DEBUG, throwable)
    }

    /**
     * A warning: kept as an exception row and sent with the stored exceptions, encoded.
     */
    @JvmStatic
    fun w(throwable: Throwable) {
        Log.w(TAG, throwable)
        component?.logRepository()?.saveException(LEVEL_WARN, throwable)
    }
}
