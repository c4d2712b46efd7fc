/*
 * Declares the logging contract that BaseLogger and IAdditionalLogger implement: a tag query plus
 * verbose, debug, info, warn and error methods, each returning an Int.
 */
package info.zalvirex.passport.common

interface ILogger {
    fun tag(): String?
    fun v(tag: String, message: String?): Int
    fun v(tag: String, message: String?, throwable: Throwable): Int
    fun d(tag: String, message: String?): Int
    fun d(tag: String, message: String?, throwable: Throwable): Int
    fun i(tag: String, message: String?): Int
    fun i(tag: String, message: String?, throwable: Throwable): Int
    fun w(tag: String, message: String?): Int
    /**
     * Only warn and error have a throwable-only form; the other levels take a throwable only
     * together with a possibly null message.
     */
    fun w(tag: String, throwable: Throwable): Int
    fun w(tag: String, message: String?, throwable: Throwable): Int
    fun e(tag: String, message: String?): Int
    fun e(tag: String, throwable: Throwable): Int
    fun e(tag: String, message: String?, throwable: Throwable): Int
}
