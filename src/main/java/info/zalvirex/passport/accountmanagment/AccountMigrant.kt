package info.zalvirex.passport.accountmanagment

import android.accounts.Account
import android.accounts.AccountManager
import android.os.Build
import android.os.Bundle
import com.google.gson.Gson
import info.zalvirex.passport.accountmanagment.models.AccountInfo
import info.zalvirex.passport.accountmanagment.models.PassportAuthException
import info.zalvirex.passport.accountmanagment.rest.Const
import info.zalvirex.passport.accountmanagment.rest.IPassportRestClient
import info.zalvirex.passport.common.ILogger
import info.zalvirex.passport.formatPhone
import java.io.IOException

/**
 * Определяет, требуется ли миграция аккаунтов,
 * и переводит старые аккаунты на версию ACCOUNT_VERSION.
 */
class AccountMigrant(
        private val am: AccountManager,
        private val api: IPassportRestClient,
        private val accountType: String,
        private val appPackage: String,
        private val defaultAccountName: String,
        private val gson: Gson,
        private val logger: ILogger? = null) : IAccountMigrant {

    override fun isMigrationNeeded(): Boolean {
        // Выбираем аккаунты, и проверяем их для сравнения с заданной версией
        var needMigrate: Boolean
        try {
            val oldAcc = am.getAccountsByType(accountType)[0]
            val currVersion = am.getUserData(oldAcc, Const.USER_DATA_ACCOUNT_VERSION_KEY)
                    ?: "0"
            needMigrate = currVersion.toInt() < ACCOUNT_VERSION.toInt()
        } catch (e: ArrayIndexOutOfBoundsException) {
            // Если аккаунтов по переданному типу не найдено, значит точно не нужно миигрировать
            needMigrate = false
        }
        return needMigrate
    }

    @Throws(PassportAuthException::class, IOException::class)
    override fun migrate() {
        logger?.i(TAG, "Migrate")

        for (gla in getOldAccountForMigration()) {
            if (gla.version == "0") {
                migrateToFirstVersion(gla)
            }
        }
    }

    /**
     * Миграция до варианта аккаунта с версией "1".
     * Добавляем текущий пакет к аккаунту и запрашиваем информацию о нем с сервера.
     * Если пользователь на сервере не найден, выходим. Иначе удаляем старый аккаунт
     * и создаем новый с версией "1"; если есть номер телефона, он становится именем аккаунта
     */
    private fun migrateToFirstVersion(oldAcc: ZalviRexAccount) {
        logger?.i(TAG, "Migration start")

        // Надо добавить отсутсвующий пакет. Возможно его не было на аккаунте.
        oldAcc.addAppPackage(appPackage)
        am.setUserData(oldAcc, Const.USER_DATA_APP_PACKAGES_KEY, gson.toJson(oldAcc.appPackages))
        val accountInfo: AccountInfo
        accountInfo = try {
            api.getAccountInfo()
        } catch (e: PassportAuthException) {
            // 7 - аккаунт удален на сервере
            if (e.code == PassportAuthException.ACCOUNT_NOT_FOUND) {
                logger?.i(TAG, "Migration end account deleted on backend")
                return
            } else {
                logger?.e(TAG, e)
                throw e
            }
        }

        // В этом случае, удаляем его, чтоб перегенерировать
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            am.removeAccountExplicitly(oldAcc)
        } else {
            am.removeAccount(oldAcc, null, null)
        }

        // Пакеты аккаунта с сервера плюс текущий пакет
        val pckgs: MutableList<String> = ArrayList()
        for (pckg in accountInfo.packages) {
            pckgs.add(pckg.accountPackage)
        }
        if (!pckgs.contains(appPackage)) {
            pckgs.add(appPackage)
        }

        // Без номера телефона аккаунт создается со стандартным названием
        if (accountInfo.phone != null) {
            logger?.i(TAG, "Migrate account with phone")
            val registrationPhone = formatPhone(accountInfo.phone)
            val acc = Account(registrationPhone, accountType)
            am.addAccountExplicitly(acc, oldAcc.password, Bundle.EMPTY)
            am.setUserData(acc, Const.USER_DATA_PHONE_KEY, registrationPhone)
            am.setUserData(acc, Const.USER_DATA_UUID_KEY, oldAcc.uuid)
            am.setUserData(acc, Const.USER_DATA_APP_PACKAGES_KEY, gson.toJson(pckgs))
            am.setUserData(acc, Const.USER_DATA_ACCOUNT_VERSION_KEY, ACCOUNT_VERSION)
        } else {
            logger?.i(TAG, "Migrate account without phone")
            val acc = Account(defaultAccountName, accountType)
            am.addAccountExplicitly(acc, oldAcc.password, Bundle.EMPTY)
            am.setUserData(acc, Const.USER_DATA_UUID_KEY, oldAcc.uuid)
            am.setUserData(acc, Const.USER_DATA_APP_PACKAGES_KEY, gson.toJson(pckgs))
            am.setUserData(acc, Const.USER_DATA_ACCOUNT_VERSION_KEY, ACCOUNT_VERSION)
        }
        logger?.i(TAG, "Migration end!")
    }

    /**
     * Выбирает аккаунты с версией ниже ACCOUNT_VERSION
     */
    private fun getOldAccountForMigration(): List<ZalviRexAccount> {
        // Выбираем аккаунты, и проверяем их для сравнения с заданной версией
        return am.getAccountsByType(accountType)
                .filter {
                    val version = am.getUserData(it, Const.USER_DATA_ACCOUNT_VERSION_KEY) ?: "0"
                    version.toInt() < ACCOUNT_VERSION.toInt()
                }
                .map {
                    val resultAcc = ZalviRexAccount(it.name, it.type, appPackage)
                    val uuid = am.getUserData(it, Const.USER_DATA_UUID_KEY)
                    if (uuid == null || uuid.isEmpty()) {
                        val e = IllegalStateException()
                        logger?.e(TAG, "Empty UUID: $this", e)
                        throw e
                    }
                    resultAcc.uuid = uuid
                    resultAcc.phone = am.getUserData(it, Const.USER_DATA_PHONE_KEY)
                    am.getUserData(it, Const.USER_DATA_APP_PACKAGES_KEY)?.let {
                        resultAcc.appPackages = gson.fromJson<MutableList<String>>(it, ArrayList::class.java)
                    }
                    resultAcc.password = am.getPassword(it)
                    resultAcc.version = am.getUserData(it, Const.USER_DATA_ACCOUNT_VERSION_KEY) ?: "0"
                    return@map resultAcc
                }
    }

    companion object {
        const val TAG = "AccountMigrant"
        const val ACCOUNT_VERSION = "1"
    }
}
