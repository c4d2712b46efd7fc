/*
 * Drives AccountsListView from AccountsRepository. Construction loads the accounts at once. Each
 * user action shows a progress bar, runs a repository call and returns to the main thread before
 * it updates the view. Every subscription goes into one CompositeDisposable that onDetach
 * disposes. Failures go to handleException, and the action handlers pass a callback that reloads
 * the list. Adding an account does not use the repository but the passport's phone-add screen.
 */
package info.zalvirex.passport.accountslist

import android.content.Context

import info.zalvirex.passport.BasePresenter
import info.zalvirex.passport.accountmanagment.GLPassport
import info.zalvirex.passport.accountmanagment.ZalviRexAccount
import info.zalvirex.passport.accountmanagment.models.PassportAuthException

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

class AccountsListPresenter(
    private val repository: AccountsRepository,
    internal val view: AccountsListView,
    private val currentPackage: String
) : BasePresenter(view) {
    /**
     * Once disposed, RxJava's CompositeDisposable disposes anything added later at once, so
     * actions after onDetach have no effect.
     */
    private val disposable = CompositeDisposable()

    init {
        // Runs during construction, so the view must be ready to receive fillList.
        invalidateView()
    }

    fun onAccountSelected(account: ZalviRexAccount) {
        view.showProgressBar()
        // The progress bar is hidden on both the success and the error path before anything else
        // happens.
        disposable.add(repository.setCurrentAccount(account)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                view.hideProgressBar()
                view.finish(account)
            }, {
                view.hideProgressBar()
                // Passes invalidateView as the callback so the list can be reloaded after the
                // error.
                this.handleException(it) { invalidateView() }
            })
        )
    }

    /**
     * accountItemListView is the row removed once the delete succeeds.
     */
    fun onAccountDelete(account: ZalviRexAccount, accountItemListView: AccountItemListView) {
        view.showProgressBar()
        disposable.add(repository.deleteAccount(account)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                view.hideProgressBar()
                // Only the deleted row is removed; the rest of the list is not reloaded.
                view.removeAccountView(accountItemListView)
            }, {
                view.hideProgressBar()
                this.handleException(it) { invalidateView() }
            })
        )
    }

    fun onAccountLogout(accountItemListView: AccountItemListView, account: ZalviRexAccount) {
        view.showProgressBar()
        disposable.add(repository.logoutAccount()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                view.hideProgressBar()
                // After logout this app's package is dropped from the account locally and only
                // that row is redrawn.
                account.removeAppPackage(currentPackage)
                accountItemListView.invalidateView()
            }, {
                view.hideProgressBar()
                this.handleException(it) { invalidateView() }
            })
        )
    }

    fun onAddAccountClick(context: Context) {
        // Disabled to block a second request. Only onAddPhoneCancel enables it again, so if the
        // current account is null after success, the button stays disabled.
        view.setEnableAddAccount(false)
        repository.passport.requestDefaultPhoneAddView(context, object : GLPassport.OnAddPhoneListener {
            @Throws(PassportAuthException::class)
            override fun onAddPhoneSuccess(phone: String?) {
                GLPassport.getInstance().getCurrentGLAccountAsync {
                    it?.let { account -> view.finish(account) }
                }
            }

            override fun onAddPhoneCancel() {
                view.setEnableAddAccount(true)
            }
        })
    }

    fun onDetach() {
        disposable.dispose()
    }

    internal fun invalidateView() {
        disposable.add(repository.getAccountsList()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                view.fillList(it)
            }, { this.handleException(it) })
        )
    }
}
