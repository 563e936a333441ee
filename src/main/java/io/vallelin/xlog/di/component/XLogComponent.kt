/*
 * Dagger generates DaggerXLogComponent from this interface; XLog.init builds it and reads
 * logRepository from it. The other accessors expose the graph's singletons, one instance of each
 * per built component.
 */
package io.vallelin.xlog.di.component

import android.content.Context

import dagger.BindsInstance
import dagger.Component

import io.vallelin.xlog.data.LogRepository
import io.vallelin.xlog.di.module.LOG_SERVICE_URL
import io.vallelin.xlog.di.module.PersistenceModule
import io.vallelin.xlog.di.module.XLogModule
import io.vallelin.xlog.network.LogRemoteSource
import io.vallelin.xlog.network.exception.ObjectEncoder
import io.vallelin.xlog.persistence.XLogDb
import io.vallelin.xlog.persistence.exceptionlog.ExceptionLogDao
import io.vallelin.xlog.persistence.log.LogDao

import javax.inject.Named
import javax.inject.Singleton

/**
 * [XLogComponent] dagger component, xlog's graph: built from the [PersistenceModule] and the
 * [XLogModule] with the app's context and the log service's address.
 */
@Singleton
@Component(modules = [PersistenceModule::class, XLogModule::class])
interface XLogComponent {

    fun database(): XLogDb

    fun exceptionLogDao(): ExceptionLogDao

    fun logDao(): LogDao

    fun exceptionsEncoder(): ObjectEncoder

    fun logRepository(): LogRepository

    fun logRemoteSource(): LogRemoteSource

    /**
     * Both instances must be bound before build, which fails otherwise; the address is bound under
     * LOG_SERVICE_URL so the module's Retrofit receives it.
     */
    @Component.Builder
    interface Builder {

        @BindsInstance
        fun context(context: Context): Builder

        @BindsInstance
        fun logServiceUrl(@Named(LOG_SERVICE_URL) logServiceUrl: String): Builder

        fun build(): XLogComponent
    }
}
