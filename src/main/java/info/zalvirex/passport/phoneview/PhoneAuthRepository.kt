/*
 * Wraps GLPassport's blocking phone and SMS-code requests as RxJava sources that run only when
 * subscribed, each passed through standardIO.
 */
package info.zalvirex.passport.phoneview

import info.zalvirex.passport.accountmanagment.GLPassport
import info.zalvirex.passport.standardIO
import io.reactivex.Completable
import io.reactivex.Single

class PhoneAuthRepository(private val passport: GLPassport) {

    fun sendPhone(phone: String): Single<Int> =
        Single.fromCallable{ passport.sendAddPhoneNumberRequestBlocking(phone) }.standardIO()

    /**
     * The passport call takes the phone before the code, the reverse of this signature.
     */
    fun sendSmsCode(smsCode: String, phone: String): Completable =
        Completable.fromCallable{ passport.sendVerifySmsCodeRequestBlocking(phone, smsCode) }.standardIO()
}
