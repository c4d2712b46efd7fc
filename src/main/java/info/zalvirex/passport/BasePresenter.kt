/*
 * Gives presenters one place to turn a failed call into user feedback through the MessageView they
 * were built with. handleException always prints the stack trace, then maps a
 * PassportAuthException code to a message resource. Any other throwable gets no message. For the
 * two not-found codes it also runs the optional invalidation callback.
 */
package info.zalvirex.passport

import info.zalvirex.passport.accountmanagment.models.PassportAuthException

abstract class BasePresenter(private val messageView: MessageView) {

    interface MessageView {
        fun showMessage(resId: Int)
        fun showMessage(text: String)
        fun showError(resId: Int)
        fun showError(text: String)
    }

    fun handleException(e: Throwable, invalidation: (() -> Unit)? = null) {
        e.printStackTrace()
        when (e) {
            is PassportAuthException -> {
                when(e.code) {
                    PassportAuthException.PL_SQL_ERROR, PassportAuthException.ERROR_PARSE_BACKEND_JSON -> messageView.showMessage(R.string.auth_passport_server_error_message_text)
                    PassportAuthException.NETWORK_ERROR -> messageView.showMessage(R.string.auth_passport_network_error_message_text)
                    PassportAuthException.AUTH_SESSION_EXPIRED -> messageView.showMessage(R.string.auth_passport_auth_session_expired_message_text)
                    PassportAuthException.AUTH_BLOCKED -> messageView.showMessage(R.string.auth_passport_auth_block_message_text)
                    // Both not-found codes show their message, run invalidation if one was passed,
                    // and return early. A null callback means only the message is shown.
                    PassportAuthException.ITEM_NOT_FOUND -> {
                        messageView.showMessage(R.string.auth_passport_auth_used_item_not_found_on_backend_message_text)
                        invalidation?.invoke()
                        // TODO: Добавить робота по дейтсвиям с логаутом
                        return
                    }
                    PassportAuthException.ACCOUNT_NOT_FOUND -> {
                        messageView.showMessage(R.string.auth_passport_auth_account_will_be_deleted_text)
                        invalidation?.invoke()
                        // TODO: Добавить робота по дейтсвиям с логаутом
                        return
                    }
                    else -> {
                        // Unknown codes show the exception's own text and fall back to the generic
                        // unknown-error resource when the message is null.
                        if (e.message != null) {
                            messageView.showMessage(e.message!!)
                        } else {
                            messageView.showMessage(R.string.auth_passport_unknown_error_message_text)
                        }
                    }
                }
            }
        }
    }

}
