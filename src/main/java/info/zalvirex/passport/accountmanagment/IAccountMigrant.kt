/*
 * Lets a caller check whether migration is needed and run it, which may throw passport or I/O
 * errors.
 */
package info.zalvirex.passport.accountmanagment

import info.zalvirex.passport.accountmanagment.models.PassportAuthException
import java.io.IOException

interface IAccountMigrant {
    fun isMigrationNeeded(): Boolean

    @Throws(PassportAuthException::class, IOException::class)
    fun migrate()
}
