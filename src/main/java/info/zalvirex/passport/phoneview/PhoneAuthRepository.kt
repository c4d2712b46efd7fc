package info.zalvirex.passport.phoneview

import info.zalvirex.passport.accountmanagment.GLPassport
import info.zalvirex.passport.standardIO
import io.reactivex.Completable
import io.reactivex.Single

internal class PhoneAuthRepository(private val passport: GLPassport) {

    /**
     * The blocking request runs on each subscription, not when this method is called.
     */
    fun sendPhone(phone: String): Single<Int> =
        standardIO(Single.fromCallable{ passport.sendAddPhoneNumberRequestBlocking(phone) })

    /**
     * The request's return value is dropped; subscribers get only completion or the thrown error.
     */
    fun sendSmsCode(smsCode: String, phone: String): Completable =
        standardIO(Completable.fromCallable{ passport.sendVerifySmsCodeRequestBlocking(phone, smsCode) })
}
