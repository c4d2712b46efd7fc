/*
 * Shows the accounts as a vertical list of rows inside an inflated layout and forwards the user's
 * actions to an AccountsListPresenter. The view builds that presenter itself over an
 * AccountsRepository and passes itself to it as the view. Delete and logout each ask for
 * confirmation in a dialog before anything reaches the presenter. A progress loader disables the
 * add button while it is shown, and the presenter is told to detach when the view leaves the
 * window.
 */
package info.zalvirex.passport.accountslist

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import info.zalvirex.passport.BasePresenter
import info.zalvirex.passport.R
import info.zalvirex.passport.accountmanagment.GLPassport
import info.zalvirex.passport.accountmanagment.ZalviRexAccount

class AccountsListView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), BasePresenter.MessageView {

    private val accountsListContainer: LinearLayout
    private val btnPassportAddAccount: Button
    private val loader: LinearLayout
    private var accounts: List<ZalviRexAccount>? = null
    /**
     * Assigned at the end of init. The add-button click listener reads it only when clicked, and
     * by then it is set.
     */
    private lateinit var presenter: AccountsListPresenter
    /**
     * finish calls this and then clears it, so each assigned listener fires at most once.
     */
    var onFinishListener: ((ZalviRexAccount) -> Unit)? = null

    init {
        val root: View = View.inflate(context, R.layout.accounts_list_view, this)
        accountsListContainer = root.findViewById(R.id.accountsListContainer)
        btnPassportAddAccount = root.findViewById(R.id.btnPassportAddAccount)
        btnPassportAddAccount.setOnClickListener { presenter.onAddAccountClick(context) }
        loader = findViewById(R.id.accounts_passport_loader)
        // Inside with, `this` is the repository, so the view has to be passed as
        // this@AccountsListView.
        with(AccountsRepository(GLPassport.getInstance())){
            presenter = AccountsListPresenter(this, this@AccountsListView, context.packageName)
        }
    }

    fun setEnableAddAccount(value: Boolean) {
        btnPassportAddAccount?.run { isEnabled = value }
    }

    /**
     * Rebuilds the whole list on every call, so an empty list leaves the container empty.
     */
    fun fillList(accounts: List<ZalviRexAccount>) {
        this.accounts = accounts
        // Old rows lose their actions before they are removed, so a dropped row keeps no callback
        // into the presenter.
        clearListeners()
        clearViews()
        for (account in accounts) {
            val view = AccountItemListView(context)
            view.bind(account)
            view.selectAction = { presenter.onAccountSelected(it) }
            // Cancelling or dismissing the dialog does nothing. This lambda takes (account, row),
            // while logoutAction takes (row, account).
            view.deleteAction = { acc, itemView ->
                AlertDialog.Builder(view.context)
                        .setTitle(R.string.auth_passport_delete_account_title)
                        .setMessage(R.string.auth_passport_delete_account_message)
                        .setCancelable(true)
                        .setPositiveButton(R.string.auth_passport_yes) { dialog, _ ->
                            dialog.dismiss()
                            // The row itself is handed on, so the row removed is this one whatever
                            // removals or refreshes happen before the delete completes.
                            presenter.onAccountDelete(acc, itemView)
                        }
                        .setNegativeButton(R.string.auth_passport_no, null)
                        .show()

            }
            // Same confirmation flow as delete, with the arguments in row-then-account order.
            view.logoutAction = { itemView, acc ->
                AlertDialog.Builder(view.context)
                        .setTitle(R.string.auth_passport_logout_account_title)
                        .setMessage(R.string.auth_passport_logout_account_message)
                        .setCancelable(true)
                        .setPositiveButton(R.string.auth_passport_yes) { dialog, _ ->
                            dialog.dismiss()
                            presenter.onAccountLogout(itemView, acc)
                        }
                        .setNegativeButton(R.string.auth_passport_no, null)
                        .show()
            }
            accountsListContainer.addView(view)
        }
    }

    private fun clearViews() {
        accountsListContainer.removeAllViews()
    }

    private fun clearListeners() {
        for (i in 0 until accountsListContainer.childCount) {
            val view = accountsListContainer.getChildAt(i)
            if (view is AccountItemListView) {
                view.selectAction = null
                view.deleteAction = null
                view.logoutAction = null
            }
        }
    }

    /**
     * The presenter is told first, while the view is still attached.
     */
    override fun onDetachedFromWindow() {
        presenter.onDetach()
        super.onDetachedFromWindow()
    }

    fun showProgressBar() {
        loader.visibility = VISIBLE
        btnPassportAddAccount.isEnabled = false
    }

    /**
     * Always re-enables the add button, which undoes an earlier setEnableAddAccount(false).
     */
    fun hideProgressBar() {
        loader.visibility = GONE
        btnPassportAddAccount.isEnabled = true
    }

    fun finish(account: ZalviRexAccount) {
        onFinishListener?.invoke(account)
        onFinishListener = null
    }

    override fun showMessage(resId: Int) {
        showToast(resId)
    }

    override fun showMessage(text: String) {
        showToast(text)
    }

    override fun showError(resId: Int) {
        showToast(resId)
    }

    override fun showError(text: String) {
        showToast(text)
    }

    /**
     * A null text shows no toast.
     */
    private fun showToast(text: String?) {
        text?.apply { Toast.makeText(context, this, Toast.LENGTH_SHORT).show() }
    }

    private fun showToast(resId: Int) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
    }

    /**
     * Takes the row itself rather than an account, matching the row handed to the presenter on
     * delete and logout.
     */
    fun removeAccountView(itemView: View) {
        accountsListContainer.removeView(itemView)
    }
}
