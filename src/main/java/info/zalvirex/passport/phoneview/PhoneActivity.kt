/*
 * Runs a two-step phone check: the user types a phone number, an SMS code is sent, and the user
 * then types that code. onCreate builds an AuthPresenter over a PhoneAuthRepository wrapping the
 * GLPassport instance, and the presenter drives this screen through the IAuthView methods it
 * overrides. Success goes through closeSuccess and cancelling through closeFail. Both report to
 * GLPassport, to an optional AccountAuthenticatorResponse, to an optional listener kept in
 * RAMStorage under an id passed as an intent extra, and to the activity result. Callers start the
 * screen through the companion show methods, which fill in those extras.
 */
package info.zalvirex.passport.phoneview

import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Space
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import info.zalvirex.passport.R
import info.zalvirex.passport.RAMStorage
import info.zalvirex.passport.accountmanagment.GLPassport
import info.zalvirex.passport.accountmanagment.models.PassportAuthException

class PhoneActivity : AppCompatActivity(), AuthPresenter.IAuthView {

    private lateinit var presenter: AuthPresenter

    private lateinit var toolbar: Toolbar
    private lateinit var title: TextView
    private lateinit var btnAuth: Button
    private lateinit var btnSendPhone: Button
    private lateinit var etPhone: MaskedEditText
    private lateinit var etSmsCode: SMSCodeView

    var accountAuthenticatorResponse: AccountAuthenticatorResponse? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra falls back to default Params, so the skip button stays visible.
        val params = intent.getParcelableExtra<Params>(ARG_PARAMS) ?: Params()

        accountAuthenticatorResponse = intent.getParcelableExtra<AccountAuthenticatorResponse>(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE)

        setContentView(R.layout.passport_activity_add_phone)

        // If getInstance throws IllegalStateException, which closeSuccess and closeFail later rely
        // on not happening, an instance is configured here with this context.
        val passport = try {
            GLPassport.getInstance()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            GLPassport.configure(this, "1.0")
        }
        presenter = AuthPresenter(PhoneAuthRepository(passport), this)

        toolbar = findViewById(R.id.auth_passport_toolbar)
        title = findViewById(R.id.auth_passport_toolbar_title)
        btnAuth = findViewById(R.id.auth_passport_btn_continue)
        btnSendPhone = findViewById(R.id.auth_passport_btn_phone_number)
        etPhone = findViewById(R.id.auth_passport_et_phone_number)
        etSmsCode = findViewById(R.id.auth_passport_sms_et_code_view)

        val space = findViewById<Space>(R.id.space)
        val skipButton = findViewById<Button>(R.id.auth_passport_btn_skip).apply {
            setOnClickListener {
                closeFail()
            }
        }
        // When hidden, the skip button is replaced by the Space view.
        if (params.isHideSkipButton) {
            space.visibility = View.VISIBLE
            skipButton.visibility = View.GONE
        }

        setSupportActionBar(toolbar)
        // The toolbar's own title is cleared; the title TextView set below shows the screen title
        // instead.
        toolbar.title = ""
        toolbar.subtitle = ""
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        title.setText(R.string.auth_passport_tool_bar_phone_text)
        // The number sent is "7" followed by the unmasked digits, so ten typed digits become an
        // eleven-character string.
        btnSendPhone.setOnClickListener { presenter.sendPhone("7" + etPhone.unmaskedText) }
        etPhone.setOnTextChangedListener(object : MaskedEditText.OnTextChangedListener {
            override fun change(phone: String?, maskedPhone: String) {
                val length = etPhone.unmaskedText.length
                // The send button is enabled only at exactly ten unmasked digits; nine or eleven
                // disable it.
                btnSendPhone.isEnabled = length == 10
            }
        })

        // The code view reports true or false, and the auth button follows that value directly.
        etSmsCode.codeListener = { value: Boolean ->
            btnAuth.isEnabled = value
        }

        btnAuth.setOnClickListener { presenter.sendCode(etSmsCode.code) }

        // All three controls start disabled; the phone text listener above and the presenter
        // enable them later.
        enableSendPhoneButton(false)
        enableAuthButton(false)
        enableSMSView(false)
    }

    /**
     * Focus moves to the code view only when it is being enabled.
     */
    override fun enableSMSView(value: Boolean) {
        etSmsCode.isEnabled = value
        if (value) {
            etSmsCode.requestFocus()
        }
    }

    override fun enableSendPhoneButton(value: Boolean) {
        btnSendPhone.isEnabled = value
    }

    override fun enableAuthButton(value: Boolean) {
        btnAuth.isEnabled = value
    }

    /**
     * A null message is silently dropped.
     */
    private fun showToast(text: String?) {
        if (text != null) {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
        }
    }

    private fun showToast(resId: Int) = Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()

    /**
     * GLPassport is notified first, then the authenticator caller, then an IOnFinish listener with
     * the same intent, and only then is RESULT_OK set and the activity finished.
     */
    @Throws(PassportAuthException::class)
    override fun closeSuccess(phone: String) {
        GLPassport.getInstance().onPhoneAddSuccess(phone)

        accountAuthenticatorResponse?.let {
            // The authenticator caller gets the phone, as the result intent below carries it.
            it.onResult(Bundle().apply { putString(USER_PHONE_KEY, phone) })
        }

        val intent = Intent().apply {
            putExtra(USER_PHONE_KEY, phone)
        }
        // The listener is only read here; it stays in RAMStorage until onDestroy removes it.
        getListener()?.let { listener ->
            if (listener is IOnFinish) {
                listener.onFinish(intent)
            }
        }

        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * This is the cancel path, used by the skip button, the back press and the toolbar home
     * button. The authenticator caller gets ERROR_CODE_CANCELED, and an IOnFinish listener gets
     * onFinish with a null intent.
     */
    private fun closeFail() {
        GLPassport.getInstance().onPhoneAddCancel()
        accountAuthenticatorResponse?.onError(AccountManager.ERROR_CODE_CANCELED, "canceled")
        setResult(Activity.RESULT_CANCELED, Intent())
        getListener()?.let { listener ->
            if (listener is IOnFinish) {
                listener.onFinish()
            }
        }
        finish()
    }

    override fun onDestroy() {
        presenter.onViewDestroyed()
        // The entry is removed so each listener id is consumed once. A Runnable listener runs on
        // destroy, after any IOnFinish callback from closing. A recreation for a configuration
        // change keeps both for the new instance.
        if (!isChangingConfigurations) popListener()?.let { listener ->
            if (listener is Runnable) {
                listener.run()
            }
        }
        super.onDestroy()
    }

    /**
     * Back presses never reach the superclass; closeFail does the finishing.
     */
    override fun onBackPressed() {
        closeFail()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow, enabled in onCreate, is routed through the same cancel path as
        // back.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun showMessage(resId: Int) = showToast(resId)

    override fun showMessage(text: String) = showToast(text)

    override fun showError(resId: Int) = showToast(resId)

    override fun showError(text: String) = showToast(text)

    /**
     * This returns null when the intent has no listener id or nothing is stored under it.
     */
    private fun getListener(): Any? {
        var listener: Any? = null
        val sid = intent.getStringExtra(ARG_LISTENER_ID)
        sid?.let {
            listener = RAMStorage.get(it)
        }
        return listener
    }

    /**
     * The stored entry is removed only when a listener was found under the id.
     */
    private fun popListener(): Any? {
        var listener: Any? = null
        val sid = intent.getStringExtra(ARG_LISTENER_ID)
        sid?.let {
            listener = RAMStorage.get(it)
            listener?.let { _ ->
                RAMStorage.remove(it)
            }
        }
        return listener
    }

    /**
     * On success the intent carries the phone under USER_PHONE_KEY; on cancel it is null.
     */
    interface IOnFinish {
        fun onFinish(intent: Intent? = null)
    }

    /**
     * The flag is parcelled as a single int, 1 for true and 0 for false, and read back as any
     * non-zero value being true.
     */
    class Params @JvmOverloads constructor(var isHideSkipButton: Boolean = false) : Parcelable {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(if (isHideSkipButton) 1 else 0)
        }

        class Creator : Parcelable.Creator<Params> {

            override fun createFromParcel(parcel: Parcel): Params {
                val isHideSkipButton = parcel.readInt() != 0
                return Params(isHideSkipButton)
            }

            override fun newArray(size: Int): Array<Params?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR = Creator()
        }

    }

    companion object {
        /**
         * This is the request code used when the listener-aware showForResult gets a null
         * requestCode.
         */
        const val ADD_PHONE_REQUEST_KEY = 7775
        private const val ARG_PARAMS = "ARG_PARAMS"
        private const val ARG_LISTENER_ID = "ARG_LISTENER_ID"
        const val USER_PHONE_KEY = "info.zalvirex.passport.add_phone_key"

        @JvmStatic
        @JvmOverloads
        fun show(context: Context, listenerId: String? = null, params: Params? = null) {
            val intent = Intent(context, PhoneActivity::class.java)
            // Starting an activity from a non-Activity context, such as a service or the
            // application, needs FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            params?.let { intent.putExtra(ARG_PARAMS, it) }
            listenerId?.let { intent.putExtra(ARG_LISTENER_ID, it) }
            context.startActivity(intent)
        }

        @JvmStatic
        @JvmOverloads
        fun showAsNewTask(context: Context, listenerId: String? = null, params: Params? = null) {
            val intent = Intent(context, PhoneActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            params?.let { intent.putExtra(ARG_PARAMS, it) }
            listenerId?.let { intent.putExtra(ARG_LISTENER_ID, it) }
            context.startActivity(intent)
        }

        @JvmStatic
        @JvmOverloads
        fun showForResult(activity: Activity, requestCode: Int, params: Params? = null) {
            val intent = Intent(activity, PhoneActivity::class.java)
            params?.let { intent.putExtra(ARG_PARAMS, it) }
            activity.startActivityForResult(intent, requestCode)
        }

        @JvmStatic
        @JvmOverloads
        fun showForResult(activity: Activity, listenerId: String? = null, requestCode: Int? = null, params: Params? = null) {
            val intent = Intent(activity, PhoneActivity::class.java)
            params?.let { intent.putExtra(ARG_PARAMS, it) }
            listenerId?.let { intent.putExtra(ARG_LISTENER_ID, it) }
            // For example, showForResult(activity, "id") starts the screen with request code 7775.
            val reqCode = requestCode ?: ADD_PHONE_REQUEST_KEY
            activity.startActivityForResult(intent, reqCode)
        }
    }
}
