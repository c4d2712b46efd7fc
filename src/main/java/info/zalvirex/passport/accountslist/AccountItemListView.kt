/*
 * Displays one account as a list row: its name, an avatar, delete and logout buttons, and the app
 * packages when debug mode is on. bind stores the account, sets the texts, wires the click
 * handlers to the owner's callbacks and then sets the selected state. The selected state is true
 * when the account is current for this app's package, and it drives the look of the child views
 * through setSelected. invalidateView may only run after bind, because account is lateinit.
 */
package info.zalvirex.passport.accountslist

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import info.zalvirex.passport.R
import info.zalvirex.passport.accountmanagment.GLPassport
import info.zalvirex.passport.accountmanagment.ZalviRexAccount

class AccountItemListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Init blocks and property initializers run in textual order, so the layout is inflated before
     * the findViewById calls below.
     */
    init {
        View.inflate(context, R.layout.account_item_list, this)
    }

    private val rootView: LinearLayout = findViewById(R.id.root_item_account)
    private val selectAccountView: RelativeLayout = findViewById(R.id.select_item_account)
    /**
     * Reading this before bind throws UninitializedPropertyAccessException.
     */
    lateinit var account: ZalviRexAccount
    private val tvGLAccountName: TextView = findViewById(R.id.tvGLAccountName)
    private val btnGlAccountDelete: ImageButton = findViewById(R.id.btnGlAccountDelete)
    private val btnLogout: ImageButton = findViewById(R.id.btnGlAccountLogout)
    private val tvAccountPackages: TextView = findViewById(R.id.tvAccountPackages)
    private val ivAvatar: ImageView = findViewById(R.id.ivAvatar)

    /**
     * The callbacks are looked up at click time, so they can be set before or after bind; a null
     * callback ignores the click.
     */
    var selectAction: ((account: ZalviRexAccount) -> Unit)? = null
    var deleteAction: ((account: ZalviRexAccount, view: AccountItemListView) -> Unit)? = null
    var logoutAction: ((view: AccountItemListView, account: ZalviRexAccount) -> Unit)? = null

    fun bind(account: ZalviRexAccount) {
        this.account = account
        tvGLAccountName.text = account.name


        // The package list is only made visible here.
        if (GLPassport.getInstance().isDebugMode()) {
            tvAccountPackages.text = account.appPackages.toString()
            tvAccountPackages.visibility = View.VISIBLE
        }
        rootView.setOnClickListener {
            // this.account is read at click time, so the handler reports whichever account was
            // bound most recently.
            selectAction?.invoke(this.account)
        }

        btnGlAccountDelete.setOnClickListener {
            deleteAction?.invoke(this.account, this)
        }

        btnLogout.setOnClickListener {
            logoutAction?.invoke(this, account)
        }


        invalidateView()
    }

    fun invalidateView() {
        val packageName = context.packageName
        // Assigning isSelected goes through the overridden setSelected below, which restyles the
        // children.
        isSelected = account.isCurrent(packageName)
    }

    /**
     * The selected flag is propagated to the avatar, the delete button and the select container,
     * so their selector drawables follow it.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        ivAvatar.isSelected = selected
        btnGlAccountDelete.isSelected = selected
        selectAccountView.isSelected = selected
        if (selected) {
            btnLogout.visibility = VISIBLE
            tvGLAccountName.setTextColor(
                ContextCompat
                    .getColor(context, R.color.passport_activity_account_selected_text_color)
            )
        } else {
            // INVISIBLE keeps the logout button's space in the layout, so the row width does not
            // change between states.
            btnLogout.visibility = INVISIBLE
            tvGLAccountName.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.passport_activity_account_not_selected_text_color
                )
            )
        }
    }


}
