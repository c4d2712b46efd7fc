/*
 * Wraps the blocking GLPassport calls as RxJava Singles and Completables that run on the io
 * scheduler. Nothing touches the passport until a caller subscribes, and each subscription repeats
 * the call. Results arrive on an io thread unless the subscriber switches threads, and any
 * exception thrown by a blocking call becomes onError.
 */
package info.zalvirex.passport.accountslist

import info.zalvirex.passport.accountmanagment.GLPassport
import info.zalvirex.passport.accountmanagment.ZalviRexAccount
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class AccountsRepository(val passport: GLPassport) {

    fun getAccountsList(): Single<MutableList<ZalviRexAccount>> {
        return Single
                .fromCallable {
                    // Unlinked accounts are dropped, so an empty list means there are no accounts
                    // or every one is unlinked.
                    passport.getAccountsList().filter {
                        !it.isUnlinked
                    }.toMutableList()
                }
                .subscribeOn(Schedulers.io())
    }

    fun setCurrentAccount(account: ZalviRexAccount): Completable {
        return Completable
                .fromCallable {
                    // The call's return value is discarded, and only completion or error reaches
                    // the subscriber.
                    passport.setCurrentAccountBlocking(account)
                }
                .subscribeOn(Schedulers.io())
    }

    fun getCurrentAccount(): Single<ZalviRexAccount> {
        return Single
                .fromCallable {
                    // If the getter returns null, the Single fails instead of emitting.
                    passport.currentGLAccountBlocking
                }
                .subscribeOn(Schedulers.io())
    }

    fun deleteAccount(account: ZalviRexAccount): Completable {
        return Completable
                .fromCallable {
                    passport.deleteAccountBlocking(account)
                }
                .subscribeOn(Schedulers.io())
    }

    fun logoutAccount(): Completable {
        return Completable
                .fromCallable {
                    passport.logoutBlocking()
                }
                .subscribeOn(Schedulers.io())
    }


}
