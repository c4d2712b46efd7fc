/*
 * Writes log messages to Android logcat under a fixed tag, dropping any message below the
 * configured level; verbose and debug go straight to Log, warnings and errors pass through
 * Sentry's logcat adapter, and any other level writes nothing.
 */
package com.vk.api.sdk.utils.log

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter

class DefaultApiLogger(
    override var logLevel: Lazy<Logger.LogLevel>,
    override val tag: String
) : Logger {

    override fun log(level: LogLevel, msg: String?, err: Throwable?) {
        if(checkLevel(level)) return
        when (level) {
            LogLevel.VERBOSE -> Log.v(tag, msg, err)
            LogLevel.DEBUG -> Log.d(tag, msg, err)
            LogLevel.WARNING -> {
                SentryLogcatAdapter.w(tag, msg, err)
            }
            LogLevel.ERROR -> {
                SentryLogcatAdapter.e(tag, msg, err)
            }
            else -> {}
        }
    }

    private fun checkLevel(messageLevel: LogLevel): Boolean {
        // Ordinal is declaration order, so a message is skipped when its level is declared before
        // the configured one.
        return logLevel.value.ordinal > messageLevel.ordinal
    }

}
