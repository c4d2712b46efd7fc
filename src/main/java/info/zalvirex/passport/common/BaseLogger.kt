/*
 * Implements ILogger by writing each message to the Android log first and then passing the same
 * resolved tag and arguments to an optional IAdditionalLogger. Verbose, debug and info go straight
 * to Log, while warn and error go through SentryLogcatAdapter. Every method returns the value from
 * the platform or adapter call, and the additional logger's result is ignored.
 */
package info.zalvirex.passport.common

import android.util.Log

import io.sentry.android.core.SentryLogcatAdapter

/**
 * Logger that writes to logcat (warnings and errors through Sentry) and forwards
 * every message to an optional additional logger.
 */
class BaseLogger @JvmOverloads constructor(private val additionalLogger: IAdditionalLogger? = null) : ILogger {

    /**
     * Fixed tag that, when non-null, replaces the tag argument of every logging call for both
     * outputs; while it is null, each call uses its own tag argument.
     */
    var tag: String? = null

    /**
     * Returns only the fixed tag, or null when none is set, never a per-call tag.
     */
    override fun tag(): String? = tag

    override fun v(tag: String, message: String?): Int {
        // Resolved once so logcat and the additional logger see the same tag; for example, with
        // tag set to "Auth", v("Net", msg) is logged under "Auth" in both places.
        val tg = this.tag ?: tag
        val result = Log.v(tg, message)
        additionalLogger?.v(tg, message)
        // The additional logger runs after logcat, so if it throws, the message is already written
        // but this result is never returned.
        return result
    }

    override fun v(tag: String, message: String?, throwable: Throwable): Int {
        val tg = this.tag ?: tag
        val result = Log.v(tg, message, throwable)
        additionalLogger?.v(tg, message, throwable)
        return result
    }

    override fun d(tag: String, message: String?): Int {
        val tg = this.tag ?: tag
        val result = Log.d(tg, message)
        additionalLogger?.d(tg, message)
        return result
    }

    override fun d(tag: String, message: String?, throwable: Throwable): Int {
        val tg = this.tag ?: tag
        val result = Log.d(tg, message, throwable)
        additionalLogger?.d(tg, message, throwable)
        return result
    }

    override fun i(tag: String, message: String?): Int {
        val tg = this.tag ?: tag
        val result = Log.i(tg, message)
        additionalLogger?.i(tg, message)
        return result
    }

    override fun i(tag: String, message: String?, throwable: Throwable): Int {
        val tg = this.tag ?: tag
        val result = Log.i(tg, message, throwable)
        additionalLogger?.i(tg, message, throwable)
        return result
    }

    override fun w(tag: String, message: String?): Int {
        val tg = this.tag ?: tag
        val result = SentryLogcatAdapter.w(tg, message)
        additionalLogger?.w(tg, message)
        return result
    }

    /**
     * The throwable-only warning is forwarded in the same form to both the adapter and the
     * additional logger.
     */
    override fun w(tag: String, throwable: Throwable): Int {
        val tg = this.tag ?: tag
        val result = SentryLogcatAdapter.w(tg, throwable)
        additionalLogger?.w(tg, throwable)
        return result
    }

    override fun w(tag: String, message: String?, throwable: Throwable): Int {
        val tg = this.tag ?: tag
        val result = SentryLogcatAdapter.w(tg, message, throwable)
        additionalLogger?.w(tg, message, throwable)
        return result
    }

    override fun e(tag: String, message: String?): Int {
        val tg = this.tag ?: tag
        val result = SentryLogcatAdapter.e(tg, message)
        additionalLogger?.e(tg, message)
        return result
    }

    override fun e(tag: String, throwable: Throwable): Int {
        val tg = this.tag ?: tag
        // The adapter gets its message-and-throwable form here, while the additional logger still
        // receives the throwable-only overload.
        val result = SentryLogcatAdapter.e(tg, "", throwable)
        additionalLogger?.e(tg, throwable)
        return result
    }

    override fun e(tag: String, message: String?, throwable: Throwable): Int {
        val tg = this.tag ?: tag
        val result = SentryLogcatAdapter.e(tg, message, throwable)
        additionalLogger?.e(tg, message, throwable)
        return result
    }
}
