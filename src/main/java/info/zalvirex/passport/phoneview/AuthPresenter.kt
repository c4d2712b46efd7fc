/*
 * Drives a two-step phone sign-in: sendPhone stores the number and asks the repository to send it,
 * and sendCode then submits the SMS code with that stored number. Each step disables its button,
 * subscribes to the repository result and then either passes the outcome to an optional callback
 * or updates the view. The view-updating paths are skipped once onViewDestroyed has been called,
 * and errors without a callback go to the inherited handleException. sendCode must follow a
 * sendPhone, because it reads the number that sendPhone saves.
 */
package info.zalvirex.passport.phoneview

import info.zalvirex.passport.BasePresenter
import info.zalvirex.passport.accountmanagment.models.PassportAuthException

class AuthPresenter(private val repo: PhoneAuthRepository, private val authView: IAuthView) :
        BasePresenter(authView) {

    /**
     * Number from the latest sendPhone call. It is set before that request completes and cleared
     * only after a successful sendCode, which rejects calls while it is null or empty.
     */
    private var phone: String? = null
    /**
     * Once true, it stops the no-callback paths from touching the view; callbacks are still
     * invoked.
     */
    private var isActivityDestroyed: Boolean = false

    interface IAuthView : MessageView{
        fun enableSendPhoneButton(value: Boolean)
        fun enableAuthButton(value: Boolean)
        fun enableSMSView(value: Boolean)
        @Throws(PassportAuthException::class)
        fun closeSuccess(phone: String)
    }

    /**
     * No-op base, so implementers override only the view methods they need.
     */
    abstract class AAuthView: IAuthView{

        override fun enableSendPhoneButton(value: Boolean) {

        }

        override fun enableAuthButton(value: Boolean) {

        }

        override fun enableSMSView(value: Boolean) {

        }

        override fun closeSuccess(phone: String) {

        }

        override fun showMessage(text: String) {

        }

        override fun showError(text: String) {

        }

        override fun showMessage(resId: Int) {

        }

        override fun showError(resId: Int) {

        }
    }

    @JvmOverloads
    fun sendCode(code: String?, call: ((success: Boolean, throwable: Throwable?) -> Unit)? = null): Boolean {
        // Copied to a local so the checks and the subscription share one value, even though the
        // field is mutable and is cleared on success.
        val savedPhone = phone
        if (code != null && code.isNotEmpty() && savedPhone != null && savedPhone.isNotEmpty()) {
            authView.enableAuthButton(false)
            repo.sendSmsCode(code, savedPhone)
                    .subscribe(
                            {
                                phone = null
                                // A given callback replaces closeSuccess, so with a callback this
                                // method never closes the view.
                                if (call != null) {
                                    call(true, null)
                                } else if (!isActivityDestroyed) {
                                    authView.closeSuccess(savedPhone)
                                }
                            },
                            {
                                // Re-enabled on every failure, even when a callback is given or
                                // the view is destroyed.
                                authView.enableAuthButton(true)
                                if (call != null) {
                                    call(false, it)
                                } else if (!isActivityDestroyed) {
                                    authView.enableAuthButton(true)
                                    handleException(it)
                                }
                            }
                    )
        } else {
            if (call != null) {
                // Invalid input is reported synchronously and false is returned; true only means
                // the request was started, not that it succeeded.
                call(false, IllegalArgumentException("Error: code=$code; phone=$savedPhone"))
            }
            return false
        }
        return true
    }

    fun onViewDestroyed() {
        isActivityDestroyed = true
    }

    @JvmOverloads
    fun sendPhone(number: String?, call: ((success: Int, throwable: Throwable?) -> Unit)? = null): Boolean {
        if (number != null && number.isNotEmpty()) {
            // Stored before the request, so a later sendCode uses this number even if sending it
            // failed.
            phone = number
            authView.enableSendPhoneButton(false)
            repo.sendPhone(number)
                    .subscribe(
                            {
                                if (call != null) {
                                    // The callback receives the repository's Int result on
                                    // success, and -1 on error or invalid input.
                                    call(it, null)
                                } else if (!isActivityDestroyed) {
                                    // Without a callback, success re-enables the phone button and
                                    // shows the SMS entry view.
                                    authView.enableSendPhoneButton(true)
                                    authView.enableSMSView(true)
                                }
                            },
                            {
                                if (call != null) {
                                    call(-1, it)
                                } else if (!isActivityDestroyed) {
                                    authView.enableSendPhoneButton(true)
                                    handleException(it)
                                }
                            }
                    )
        } else {
            if (call != null) {
                call(-1, IllegalArgumentException("Number has an invalid format"))
            }
            return false
        }
        return true
    }
}
