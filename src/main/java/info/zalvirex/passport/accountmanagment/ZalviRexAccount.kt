package info.zalvirex.passport.accountmanagment

import android.accounts.Account
import java.util.UUID

class ZalviRexAccount(name: String,
                      type: String,
                      private val appPackageName: String? = null)
    : Account(name, type) {

    /**
     * Номер телефона
     */
    var phone: String? = null

    /**
     * Уникальный id пользователя
     */
    var uuid = ""

    /**
     * Access token
     */
    var token: String? = null

    /**
     * Refresh token
     */
    var password: String? = null

    /**
     * Пакеты, в которых аккаунт используется
     */
    var appPackages: MutableList<String> = mutableListOf()

    /**
     * Версия аккаунта (для миграции)
     */
    var version: String? = null

    /**
     * Аккаунт не привязан к номеру телефона
     */
    val isUnlinked: Boolean
        get() {
            return this.phone == null
        }

    /**
     * Добавляем пакет приложения, в котором используется аккаунт
     *
     */
    fun addAppPackage(appPackage: String) {
        synchronized(appPackages) {
            if (!appPackages.contains(appPackage)) {
                appPackages.add(appPackage)
            }
        }
    }

    fun addAppPackages(packages: List<String>) {
        synchronized(appPackages) {
            packages.forEach { if (!appPackages.contains(it)) appPackages.add(it) }
        }
    }

    fun removeAppPackage(appPackage: String) {
        synchronized(appPackages) {
            if (appPackages.contains(appPackage)) {
                appPackages.remove(appPackage)
            }
        }
    }

    /**
     * Проверяем, используется ли аккаунт в приложение
     * с таким package.
     */
    fun isCurrent(packageName: String): Boolean {
        return appPackages.contains(packageName.trim())
    }

    /**
     * Используется ли аккаунт в приложении, сконструированном либу.
     *
     */
    fun isCurrent(): Boolean {
        return appPackages.contains(appPackageName ?: "")
    }

    /**
     * The tokens are masked, so a logged account shows only whether it has them.
     */
    override fun toString(): String {
        return "ZalviRexAccount(name='$name', type='$type', phone=$phone, uuid=$uuid, " +
                "token=${token?.let { "***" }}, password=${password?.let { "***" }}, appPackages=$appPackages)"
    }

    companion object {
        /**
         * Случайный UUID с добавлением текущего времени в мс
         *
         */
        @JvmStatic
        fun generateRandomUUID(): String {
            val fromMillis = System.currentTimeMillis()
            return UUID.randomUUID().toString() + "-" + fromMillis
        }
    }
}
