package info.zalvirex.passport

import io.sentry.android.core.SentryLogcatAdapter

/**
 * Синглтон хранилища всяческой оперативной информации для быстрого многопоточного доступа к данным.
 */
class RAMStorage {

    companion object {

        private val tag: String get() = "RAMStorage"

        /**
         * One map shared by the whole process through the companion; every call locks on it.
         */
        private val map = mutableMapOf<String, Any?>()

        operator fun contains(key: String) = synchronized(map) { map.containsKey(key) }

        operator fun contains(value: Any?) = synchronized(map) { map.containsValue(value) }

        operator fun get(key: String) = synchronized(map) { map[key] }

        /**
         * Returns null and logs a warning both for a missing key and for a value of another type;
         * a stored null counts as missing.
         */
        fun <T : Any> get(key: String, clazz: Class<T>): T? = synchronized(map) {
            if (clazz.isInstance(map[key])) {
                clazz.cast(map[key])
            } else {
                SentryLogcatAdapter.w(tag, "Error cast for $key")
                null
            }

        }

        fun put(key: String, value: Any?) =
            synchronized(map) {
                // Overwriting is allowed; it only logs a warning.
                if (contains(key)) {
                    SentryLogcatAdapter.w(tag, "Rewrite value for $key")
                }
                map[key] = value
            }

        fun remove(key: String) = synchronized(map) { map.remove(key) }

        fun clear() = synchronized(map) { map.clear() }

    }

}
