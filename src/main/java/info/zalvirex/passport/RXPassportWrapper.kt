/*
 * Wraps the blocking GLPassport calls in RxJava types, so each call runs only when subscribed, on
 * the IO scheduler, with results delivered on the main thread. The instance keeps the phone number
 * from sendAuthPhone for the later sendAuthCode. Both calls must therefore go through the same
 * wrapper, in that order.
 */
package info.zalvirex.passport

import info.zalvirex.passport.accountmanagment.GLPassport
import info.zalvirex.passport.accountmanagment.ZalviRexAccount
import io.reactivex.Completable
import io.reactivex.Single

class RXPassportWrapper {

    private var phone: String? = null

    val passport = GLPassport.getInstance()

    fun getAccount(): Single<ZalviRexAccount> =
        Single.fromCallable { passport.currentGLAccountBlocking }.standardIO()

    fun getToken(): Single<String> =
        Single.fromCallable { passport.getTokenBlocking() }.standardIO()

    fun invalidateToken(): Completable =
        Completable.fromCallable { passport.invalidateToken() }.standardIO()

    fun logout(): Completable =
        Completable.fromCallable { passport.logoutBlocking() }.standardIO()

    fun migrate(): Completable =
        Completable.fromCallable { passport.migrateBlocking() }.standardIO()

    fun sendAuthPhone(phone: String): Single<Int> =
        Single.fromCallable {
            // Stored on subscription, once the empty check passed. sendAuthCode reads this value, so
            // it fails with IllegalArgumentException unless sendAuthPhone was subscribed first.
            passport.sendAddPhoneNumberRequestBlocking(
                if (phone.isEmpty()) throw IllegalArgumentException("Phone undefined")
                else phone.also { this.phone = it }
            )
        }.standardIO()

    fun sendAuthCode(code: String): Completable =
        Completable.fromCallable {
            // The phone check runs before the code check, so when neither is set the error reports
            // the phone. Both errors reach the subscriber through onError.
            passport.sendVerifySmsCodeRequestBlocking(
                phone ?: throw IllegalArgumentException("Phone undefined"),
                if (code.isEmpty()) throw IllegalArgumentException("Code undefined")
                else code
            )
        }.standardIO()

    fun regDevId(devId: String): Completable =
        Completable.fromCallable { passport.registerPushToken(devId) }.standardIO()

}
