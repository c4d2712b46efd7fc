/*
 * Shows the account picker screen and reports which account the user chose. The companion
 * functions build the launch intent and can attach a listener id; the activity later uses that id
 * to look up a callback object in RAMStorage. When the list view reports a chosen account, the
 * account goes into a result intent and is passed to the listener if it implements
 * PhoneActivity.IOnFinish. The result is then set to RESULT_OK and the screen closes. Back and the
 * toolbar home button report cancellation the same way, and on final destruction the listener is
 * taken out of RAMStorage and run if it is a Runnable.
 */
package info.zalvirex.passport.accountslist

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import info.zalvirex.passport.R
import info.zalvirex.passport.RAMStorage
import info.zalvirex.passport.phoneview.PhoneActivity

class AccountsListActivity : AppCompatActivity() {
    companion object {
        const val SELECT_ACCOUNT_REQUEST_KEY = 7776
        const val ACCOUNT_KEY = "info.zalvirex.passport.select_account_key"
        private const val ARG_LISTENER_ID = "ARG_LISTENER_ID"

        @JvmStatic
        @JvmOverloads
        fun show(context: Context, listenerId: String? = null) {
            val intent = Intent(context, AccountsListActivity::class.java)
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
            // non-Activity context such as the application context, so the flag is added only in
            // that case.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            listenerId?.let { intent.putExtra(ARG_LISTENER_ID, listenerId) }
            context.startActivity(intent)
        }

        @JvmStatic
        @JvmOverloads
        fun showAsNewTask(context: Context, listenerId: String? = null) {
            // Clears whatever task this starts in, leaves the screen out of the back stack once
            // the user leaves it, and hides it from recents.
            context.startActivity(Intent(context, AccountsListActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                listenerId?.let { putExtra(ARG_LISTENER_ID, listenerId) }
            })
        }

        @JvmStatic
        fun showForResult(activity: Activity, requestCode: Int) {
            // No listener id is attached, so the choice only arrives through onActivityResult with
            // the caller's requestCode.
            activity.startActivityForResult(
                Intent(
                    activity,
                    AccountsListActivity::class.java
                ), requestCode
            )
        }

        @JvmStatic
        @JvmOverloads
        /**
         * @param listenerId listener id that helps get navigation results
         */
        fun showForResult(activity: Activity, listenerId: String? = null, requestCode: Int? = null) {
            // A null requestCode falls back to SELECT_ACCOUNT_REQUEST_KEY, so results arrive under
            // 7776.
            activity.startActivityForResult(Intent(activity, AccountsListActivity::class.java).apply {
                listenerId?.let { putExtra(ARG_LISTENER_ID, listenerId) }
            }, requestCode ?: SELECT_ACCOUNT_REQUEST_KEY)
        }
    }

    /**
     * Nullable because the layout lookup below is handled with a safe call; when the view is
     * missing, no finish listener is installed.
     */
    private var accountsListView: AccountsListView? = null
    private lateinit var title: TextView
    private lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_select)

        // The toolbar's own title and subtitle are blanked because the text is shown in the
        // separate auth_passport_toolbar_title TextView.
        toolbar = findViewById<Toolbar>(R.id.accounts_passport_toolbar).apply {
            setTitle("")
            subtitle = ""
        }
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
        title = findViewById(R.id.auth_passport_toolbar_title)
        title.setText(R.string.auth_passport_accounts_toolbar_text)

        accountsListView = findViewById<AccountsListView>(R.id.accountsList)
            ?.apply {
                // The listener is told first, then the same intent is set as the result before
                // finishing, so both the RAMStorage callback and onActivityResult get the account
                // under ACCOUNT_KEY.
                onFinishListener = { acc ->
                    val intent = Intent().apply {
                        putExtra(ACCOUNT_KEY, acc)
                    }
                    (getListener() as? PhoneActivity.IOnFinish)?.onFinish(intent)
                    setResult(RESULT_OK, intent)
                    finish()
                }
            }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow is routed through onBackPressed so that it reports cancellation exactly
            // as the back key does.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        (getListener() as? PhoneActivity.IOnFinish)?.onFinish()
        setResult(Activity.RESULT_CANCELED, Intent())
        super.onBackPressed()
    }

    /**
     * The stored listener is removed only here, so it stays available for every callback up to
     * destruction. A recreation for a configuration change keeps it for the new instance.
     */
    override fun onDestroy() {
        if (!isChangingConfigurations) (popListener() as? Runnable)?.run()
        super.onDestroy()
    }

    /**
     * Reads the listener without removing it. The result is null when the intent has no id or
     * RAMStorage has no entry for it.
     */
    private fun getListener(): Any? {
        intent.getStringExtra(ARG_LISTENER_ID)?.let {
            RAMStorage[it]?.let { listener ->
                return listener
            }
        }
        return null
    }

    /**
     * Same lookup as getListener, but removes the entry, so a second call for the same id returns
     * null.
     */
    private fun popListener(): Any? {
        intent.getStringExtra(ARG_LISTENER_ID)?.let {
            RAMStorage[it]?.let { listener ->
                RAMStorage.remove(it)
                return listener
            }
        }
        return null
    }
}
