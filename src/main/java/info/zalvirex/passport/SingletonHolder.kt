/*
 * Lazily creates one instance with double-checked locking. The volatile field gives a lock-free
 * fast path after creation, and only the first call's argument is used.
 */
package info.zalvirex.passport

/**
 * Простое хранилище ленивого одиночки.
 */
open class SingletonHolder<out T: Any, in A>(creator: (A) -> T) {

    private var creator: ((A) -> T)? = creator

    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        val check = instance
        if (check != null) {
            return check
        }

        return synchronized(this) {
            val check2 = instance
            if (check2 != null) {
                check2
            } else {
                val created = creator!!.invoke(arg)
                instance = created
                // Dropping the creator lets whatever it captured be garbage collected.
                creator = null
                created
            }
        }
    }

}
