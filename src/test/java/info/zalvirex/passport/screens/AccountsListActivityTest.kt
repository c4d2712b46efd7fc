/*
 * Drives AccountsListActivity as a host app would, with two phones linked before each test so the
 * list shows two rows; the second account linked is the current one. open asks GLPassport to show
 * the list with a registered finish listener, builds the activity from the intent it started, and
 * waits for both rows, which load in the background. The tests click rows and buttons, answer the
 * confirmation dialogs through answer, and then check the activity result, the listener's intents
 * in finishes, the server's records and the current account.
 */
package info.zalvirex.passport.screens

import android.accounts.AccountManager
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import info.zalvirex.passport.PassportTestBase
import info.zalvirex.passport.R
import info.zalvirex.passport.accountmanagment.GLPassport
import info.zalvirex.passport.accountmanagment.ZalviRexAccount
import info.zalvirex.passport.accountslist.AccountItemListView
import info.zalvirex.passport.accountslist.AccountsListActivity
import info.zalvirex.passport.phoneview.PhoneActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccountsListActivityTest : PassportTestBase() {

    /**
     * Every intent handed to the registered finish listener, in order, including null ones.
     */
    private val finishes = mutableListOf<Intent?>()
    private lateinit var first: ZalviRexAccount
    private lateinit var current: ZalviRexAccount

    @Before
    fun linkTwoPhones() {
        first = linkPhone(PHONE)
        // Linked last, so it is the current account when the list opens.
        current = linkPhone(OTHER_PHONE)
    }

    /** Opens the list as a host app does, recreated as by a rotation if asked, and waits for its rows. */
    private fun open(recreated: Boolean = false): AccountsListActivity {
        // The listener registered here is the one expected to record into finishes when the list
        // closes.
        passport.showAccountsListView(app, passport.registerListener(object : PhoneActivity.IOnFinish {
            override fun onFinish(intent: Intent?) { finishes += intent }
        }))
        // The intent queued on the application by startActivity is taken back and used to build
        // the activity; recreate() rebuilds it as after a configuration change.
        val activity = Robolectric.buildActivity(AccountsListActivity::class.java, shadowOf(app).nextStartedActivity).setup()
            .let { if (recreated) it.recreate() else it }.get()
        // Rows appear only once the accounts are loaded off the main thread, so the looper runs
        // until both are there.
        idleUntil { rows(activity).size == 2 }
        return activity
    }

    private fun rows(activity: AccountsListActivity): List<AccountItemListView> {
        val container = activity.findViewById<LinearLayout>(R.id.accountsListContainer)
        // Every child of the container is expected to be an account row; any other view fails the
        // cast.
        return (0 until container.childCount).map { container.getChildAt(it) as AccountItemListView }
    }

    /**
     * Matches by uuid; single() fails unless exactly one row holds that account.
     */
    private fun row(activity: AccountsListActivity, account: ZalviRexAccount) = rows(activity).single { it.account.uuid == account.uuid }

    /**
     * which is one of DialogInterface's BUTTON_ constants, clicked on the most recently shown
     * dialog.
     */
    private fun answer(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
    }

    private fun avatarColor(row: AccountItemListView) =
        (row.findViewById<ImageView>(R.id.ivAvatar).drawable.current as GradientDrawable).color!!.defaultColor

    @Test
    fun listsLinkedAccountsAndPickingOneFinishesWithIt() {
        val activity = open()
        assertEquals(activity.getString(R.string.auth_passport_accounts_toolbar_text),
            activity.findViewById<TextView>(R.id.auth_passport_toolbar_title).text.toString())
        val selected = row(activity, current)
        val other = row(activity, first)
        assertTrue(selected.isSelected)
        assertFalse(other.isSelected)
        // Only the current account's row shows a logout button; an unselected row keeps the
        // button's space, as INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, selected.findViewById<View>(R.id.btnGlAccountLogout).visibility)
        assertEquals(View.INVISIBLE, other.findViewById<View>(R.id.btnGlAccountLogout).visibility)
        assertEquals(activity.getColor(R.color.passport_activity_account_selected_text_color),
            selected.findViewById<TextView>(R.id.tvGLAccountName).currentTextColor)
        assertEquals(activity.getColor(R.color.passport_activity_account_not_selected_text_color),
            other.findViewById<TextView>(R.id.tvGLAccountName).currentTextColor)
        assertNotEquals(avatarColor(selected), avatarColor(other))

        // Picking any row, not only the current one, makes that account current and closes the
        // list with it.
        other.findViewById<View>(R.id.root_item_account).performClick()
        idleUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val picked = shadowOf(activity).resultIntent.getParcelableExtra<ZalviRexAccount>(AccountsListActivity.ACCOUNT_KEY)
        assertEquals(FORMATTED_PHONE, picked!!.name)
        // The listener receives the same account as the activity result.
        assertEquals(FORMATTED_PHONE, finishes.single()!!.getParcelableExtra<ZalviRexAccount>(AccountsListActivity.ACCOUNT_KEY)!!.name)
        assertEquals(first.uuid, passport.currentGLAccountBlocking.uuid)
    }

    @Test
    fun deleteAsksFirst() {
        val activity = open()
        row(activity, first).findViewById<ImageButton>(R.id.btnGlAccountDelete).performClick()
        // Declining leaves both rows in place and touches nothing on the server.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(2, rows(activity).size)

        row(activity, first).findViewById<ImageButton>(R.id.btnGlAccountDelete).performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        // Confirming deletes the account on the server as well, then removes only that row once
        // the result arrives.
        idleUntil { rows(activity).size == 1 }
        assertEquals(current.uuid, rows(activity).single().account.uuid)
        assertEquals(null, server.account(first.uuid))
    }

    @Test
    fun deletesConfirmedBeforeTheFirstEndsRemoveTheirOwnRows() {
        val activity = open()
        val mainLooper = shadowOf(Looper.getMainLooper())
        // Opens each row's delete dialog in turn, idling so each dialog is shown before the next
        // click.
        val dialogs = rows(activity).map { row ->
            row.findViewById<ImageButton>(R.id.btnGlAccountDelete).performClick()
            mainLooper.idle()
            ShadowDialog.getLatestDialog() as AlertDialog
        }
        // Both confirmations are clicked before any delete result is delivered.
        dialogs.forEach { it.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        // The top row's delete starts first and ends, its result waiting for the main thread,
        // before the bottom row's confirmation is handled.
        mainLooper.runOneTask()
        // Waits without running the main looper, so delete results stay queued. The loop ends when
        // an account named PASSPORT_NAME exists in AccountManager, or after 20 seconds without
        // failing.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline &&
            AccountManager.get(app).getAccountsByType(GLPassport.ACCOUNT_TYPE).none { it.name == GLPassport.PASSPORT_NAME }) Thread.sleep(5)
        // A further pause lets background work continue before the queued results run.
        Thread.sleep(100)
        // Each confirmed delete must remove its own row, which leaves none.
        idleUntil { rows(activity).isEmpty() }
    }

    @Test
    fun logoutAsksAndRedrawsTheRow() {
        val activity = open()
        val selected = row(activity, current)
        selected.findViewById<ImageButton>(R.id.btnGlAccountLogout).performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        // The row is redrawn in place: the same view object stops being selected.
        idleUntil { !selected.isSelected }
        assertEquals(View.INVISIBLE, selected.findViewById<View>(R.id.btnGlAccountLogout).visibility)
        // Logging out removes this app's package from the account's record on the server; the
        // account itself stays.
        assertFalse(app.packageName in server.account(current.uuid)!!.packages)
    }

    @Test
    fun addAccountOpensThePhoneScreenAndItsOutcomeReachesTheList() {
        val activity = open()
        val add = activity.findViewById<Button>(R.id.btnPassportAddAccount)
        add.performClick()
        // The button stays off while the phone screen is open, so a second one cannot be started.
        assertFalse(add.isEnabled)
        val phoneIntent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(PhoneActivity::class.java.name, phoneIntent.component!!.className)

        // Backing out of the phone screen turns the button back on, even though this test hands
        // the list no activity result.
        Robolectric.buildActivity(PhoneActivity::class.java, phoneIntent).setup().get().onBackPressed()
        assertTrue(add.isEnabled)

        add.performClick()
        val phoneScreen = Robolectric.buildActivity(PhoneActivity::class.java, shadowOf(activity).nextStartedActivityForResult.intent).setup().get()
        // The phone is linked through the passport directly; the screen is then closed as on
        // success, with the raw number.
        passport.sendAddPhoneNumberRequestBlocking("79005550000")
        passport.sendVerifySmsCodeRequestBlocking("79005550000", server.smsCode("79005550000")!!)
        phoneScreen.closeSuccess("79005550000")
        idleUntil { activity.isFinishing }
        // The list finishes with the new account, whose name is the formatted form of the number.
        assertEquals("+7 (900) 555-00-00",
            shadowOf(activity).resultIntent.getParcelableExtra<ZalviRexAccount>(AccountsListActivity.ACCOUNT_KEY)!!.name)
    }

    @Test
    fun backCancelsAlsoAfterARecreation() {
        // Recreated before backing out, so the registered listener has to survive the rebuild.
        val activity = open(recreated = true)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        // Exactly one finish is expected, carrying a null intent for the cancel.
        assertEquals(listOf<Intent?>(null), finishes)
    }
}
