/*
 * Drives PhoneActivity, the screen that links a phone number through an SMS code, opened the way a
 * host app opens it. open registers an Outcome as both the add-phone listener and the finish
 * listener, then builds the activity from the intent GLPassport started, so each test can check
 * the order of outcome events alongside the activity result. Text is typed one character at a time
 * so the masked fields react as they would to a user, and server replies are awaited by running
 * the main looper.
 */
package info.zalvirex.passport.screens

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import info.zalvirex.passport.PassportTestBase
import info.zalvirex.passport.R
import info.zalvirex.passport.accountmanagment.GLPassport
import info.zalvirex.passport.phoneview.MaskedEditText
import info.zalvirex.passport.phoneview.PhoneActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PhoneActivityTest : PassportTestBase() {

    /** Hears the screen's outcome the ways a host app can. */
    class Outcome : GLPassport.OnAddPhoneListener, PhoneActivity.IOnFinish {
        /**
         * Events are kept in arrival order; the tests expect the add-phone event before the finish
         * event.
         */
        val events = mutableListOf<String>()
        override fun onAddPhoneSuccess(phone: String?) { events += "success:$phone" }
        override fun onAddPhoneCancel() { events += "cancel" }
        /**
         * Records the phone carried by the finish intent, or null when there is no intent or no
         * phone.
         */
        override fun onFinish(intent: Intent?) { events += "finish:${intent?.getStringExtra(PhoneActivity.USER_PHONE_KEY)}" }
    }

    private val outcome = Outcome()

    /** Opens the screen as a host app does, from the intent Android would be handed. */
    private fun open(params: PhoneActivity.Params? = null): ActivityController<PhoneActivity> {
        // The same Outcome serves as the add-phone listener and, through registerListener, as the
        // finish listener.
        passport.requestDefaultPhoneAddView(app, outcome, passport.registerListener(outcome), params)
        return Robolectric.buildActivity(PhoneActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    /**
     * Inserts one character at a time at the cursor, so the fields' input handling sees each
     * keystroke rather than one replaced text.
     */
    private fun typeInto(field: EditText, text: String) = text.forEach { field.text.insert(field.selectionEnd, it.toString()) }

    private val PhoneActivity.send get() = findViewById<Button>(R.id.auth_passport_btn_phone_number)
    private val PhoneActivity.proceed get() = findViewById<Button>(R.id.auth_passport_btn_continue)
    private val PhoneActivity.code get() = findViewById<EditText>(R.id.auth_passport_et_code)

    private fun sendPhone(activity: PhoneActivity) {
        typeInto(activity.findViewById<MaskedEditText>(R.id.auth_passport_et_phone_number), "900123456")
        // After these nine digits sending stays off; the tenth turns it on.
        assertFalse(activity.send.isEnabled)
        typeInto(activity.findViewById<MaskedEditText>(R.id.auth_passport_et_phone_number), "7")
        assertTrue(activity.send.isEnabled)
        activity.send.performClick()
        // The code field is enabled only after the server has answered the phone request.
        idleUntil { activity.findViewById<View>(R.id.auth_passport_sms_et_code_view).isEnabled }
    }

    @Test
    fun linkingAPhoneFinishesWithItsResult() {
        val activity = open().get()
        assertEquals(activity.getString(R.string.auth_passport_tool_bar_phone_text),
            activity.findViewById<TextView>(R.id.auth_passport_toolbar_title).text.toString())
        assertFalse(activity.send.isEnabled)
        assertFalse(activity.proceed.isEnabled)
        // Before a phone is sent, the cover over the code field is visible.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.auth_passport_et_cover).visibility)

        sendPhone(activity)
        typeInto(activity.code, server.smsCode(PHONE)!!.take(3))
        // The first three characters of the code leave continue disabled; the remaining ones turn
        // it on.
        assertFalse(activity.proceed.isEnabled)
        typeInto(activity.code, server.smsCode(PHONE)!!.drop(3))
        assertTrue(activity.proceed.isEnabled)
        activity.proceed.performClick()
        idleUntil { activity.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(PHONE, shadowOf(activity).resultIntent.getStringExtra(PhoneActivity.USER_PHONE_KEY))
        // The success event comes before the finish event, and both carry the raw phone.
        assertEquals(listOf("success:$PHONE", "finish:$PHONE"), outcome.events)
        assertEquals(FORMATTED_PHONE, passport.currentGLAccountBlocking.name)
    }

    @Test
    fun skipBackAndUpCancel() {
        // Skip, back and the toolbar's up item are each tried on a fresh screen, and each must
        // cancel in the same way.
        for (cancel in listOf<(PhoneActivity) -> Unit>(
            { it.findViewById<Button>(R.id.auth_passport_btn_skip).performClick() },
            { it.onBackPressed() },
            { shadowOf(it).clickMenuItem(android.R.id.home) })) {
            outcome.events.clear()
            val activity = open().get()
            cancel(activity)
            assertTrue(activity.isFinishing)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
            assertEquals(listOf("cancel", "finish:null"), outcome.events)
        }
        // No cancel path links a phone, so the passport stays anonymous.
        assertTrue(passport.isAnonymousBlocking())
    }

    @Test
    fun hiddenSkipButtonShowsTheSpace() {
        val activity = open(PhoneActivity.Params(isHideSkipButton = true)).get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.auth_passport_btn_skip).visibility)
        // Hiding skip shows the space view in its place.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.space).visibility)
    }

    @Test
    fun refusedCodeShowsThePresentersMessage() {
        val activity = open().get()
        sendPhone(activity)
        // One more than the real code, wrapped at 10000 and zero-padded: "1234" becomes "1235" and
        // "9999" becomes "0000", so the typed code never matches.
        typeInto(activity.code, "%04d".format((server.smsCode(PHONE)!!.toInt() + 1) % 10000))
        activity.proceed.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        // A refused code is reported with the session-expired message, and the screen stays open
        // with continue enabled for another try.
        assertEquals(activity.getString(R.string.auth_passport_auth_session_expired_message_text), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.proceed.isEnabled)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun registeredRunnableRunsWhenTheScreenGoes() {
        var ran = false
        // A plain Runnable can be registered as well and handed to show.
        PhoneActivity.show(app, passport.registerListener(Runnable { ran = true }))
        val controller = Robolectric.buildActivity(PhoneActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        controller.recreate()
        // Recreation does not count as the screen going away.
        assertFalse(ran)
        controller.get().onBackPressed()
        controller.pause().stop().destroy()
        // By the time the screen has been backed out of and destroyed, the runnable has run.
        assertTrue(ran)
        // Once the runnable has run, the callback is cleared from the passport.
        assertNull(passport.phoneAddCallback)
    }
}
