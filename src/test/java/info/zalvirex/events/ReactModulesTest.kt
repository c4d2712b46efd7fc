/*
 * Checks the app's React Native modules end to end through ReactHost. Each test starts a host with
 * the app's screen resumed on DEEPLINK, calls @ReactMethods by name as JS would, and asserts on
 * three things: what the promises settled with, the entries recorded in jsCalls, and the state
 * left in the passport server, MyTracker and the package manager. call waits for settlement, auth
 * targets RNGlAuthBridge, and jsEvents counts recorded calls. Started screens are closed with
 * closeStartedScreen, and payment results are fed back through deliver.
 */
package info.zalvirex.events

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import com.facebook.react.bridge.JavaOnlyMap
import com.my.tracker.MyTracker
import info.zalvirex.afisha.yookassa.RnYookassaModule
import info.zalvirex.passport.PassportTestBase
import info.zalvirex.passport.accountslist.AccountsListActivity
import info.zalvirex.passport.phoneview.PhoneActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.cloudpayments.sdk.configuration.CloudpaymentsSDK

@RunWith(RobolectricTestRunner::class)
class ReactModulesTest : PassportTestBase() {
    private lateinit var host: ReactHost

    @Before
    fun startReactHost() {
        // A new host for each test, launched with DEEPLINK, which initTracker and addListener
        // report in onReady.
        host = ReactHost(app).resumeActivity(Intent(Intent.ACTION_VIEW, Uri.parse(DEEPLINK)))
    }

    /**
     * Suits only methods that settle on their own. showAccountsListView and initTinkoffPayment go
     * through host.call directly, because they settle only after a started screen closes or a
     * result is delivered.
     */
    private fun call(module: String, method: String, vararg args: Any?) =
        host.call(module, method, *args).also { promise -> idleUntil { promise.settled != null } }

    private fun auth(method: String, vararg args: Any?) = call("RNGlAuthBridge", method, *args)

    /**
     * Counts entries that contain the text anywhere, so passing a whole string such as
     * emit(onReady, {url=...}) counts only that exact emission.
     */
    private fun jsEvents(name: String) = host.jsCalls.count { name in it }

    @Test
    fun theAppRegistersItsModules() {
        for (name in listOf("RNGlAuthBridge", "MyTrackerBridge", "CloudpaymentsBridge", RnYookassaModule.NAME)) {
            assertTrue(name, host.modules.hasModule(name))
        }
    }

    @Test
    fun tokenIsResolvedAndInvalidated() {
        val token = auth("getToken").resolved as Map<*, *>
        assertEquals(true, token["success"])
        assertEquals(mapOf("success" to true), auth("onInvalidToken").resolved)
        // After onInvalidToken, the next getToken must bring a different access token.
        assertNotEquals(token["accessToken"], (auth("getToken").resolved as Map<*, *>)["accessToken"])
    }

    @Test
    fun passportErrorsRejectWithTheirCodes() {
        // With the server stopped, getToken rejects, and the passport error code arrives in JS as
        // the reject code "1".
        server.stop()
        assertEquals("1", auth("getToken").rejectCode)
    }

    @Test
    fun currentAccountAndLinkingAPhone() {
        val anonymous = auth("getCurrentAccount").resolved as Map<*, *>
        // An anonymous account maps to exactly these two keys, with no phone.
        assertEquals(setOf("uuid", "isAnonymous"), anonymous.keys)
        assertEquals(true, anonymous["isAnonymous"])

        // The value arrives as a Double, so 120.0 is compared, not 120.
        assertEquals(mapOf("liveTime" to 120.0), auth("sendAuthPhone", PHONE).resolved)
        assertEquals(mapOf("result" to true), auth("sendAuthCode", server.smsCode(PHONE)).resolved)
        // Linking sends exactly one onCurrentAccountChange to JS.
        assertEquals(1, jsEvents("onCurrentAccountChange"))

        val linked = auth("getCurrentAccountAsync").resolved as Map<*, *>
        assertEquals(FORMATTED_PHONE, linked["phone"])
        assertEquals(false, linked["isAnonymous"])
        // An empty code rejects instead of resolving with result false.
        assertEquals("reject", auth("sendAuthCode", "").settled!![0])
    }

    @Test
    fun linkedAccountsAndSwitching() {
        val first = linkPhone(PHONE)
        val second = linkPhone(OTHER_PHONE)
        val linked = auth("getLinkedAccounts").resolved as List<*>
        assertEquals(setOf(FORMATTED_PHONE, OTHER_FORMATTED_PHONE), linked.map { (it as Map<*, *>)["phone"] }.toSet())
        assertTrue(linked.all { (it as Map<*, *>)["accessToken"] != null })

        assertEquals(mapOf("success" to true), auth("switchByPhone", PHONE).resolved)
        assertEquals(first.uuid, passport.currentGLAccountBlocking.uuid)
        // A number that isn't linked still resolves, with success false, the formatted number
        // searched for and the linked numbers joined as one string.
        assertEquals(mapOf("find" to "+7 (900) 555-00-00", "in" to "[$FORMATTED_PHONE, $OTHER_FORMATTED_PHONE]", "success" to false),
            auth("switchByPhone", "79005550000").resolved)
        assertEquals(mapOf("success" to true), auth("switchByUid", second.uuid).resolved)
        assertEquals(second.uuid, passport.currentGLAccountBlocking.uuid)
        // An unknown uuid also resolves with success false rather than rejecting.
        assertEquals(mapOf("success" to false), auth("switchByUid", "no-such-uuid").resolved)
    }

    @Test
    fun removeAndLogoutReachJs() {
        linkPhone()
        // Logout is called on the passport directly, yet the bridge still forwards
        // onCurrentAccountLogout to JS.
        passport.logoutBlocking()
        assertEquals(1, jsEvents("onCurrentAccountLogout"))
        assertEquals(mapOf("success" to true), auth("removeCurrentAccount").resolved)
        assertEquals(1, jsEvents("onCurrentAccountDeleted"))
    }

    @Test
    fun migration() {
        assertEquals(mapOf("needed" to false), auth("migrationIsNeeded").resolved)
        assertEquals(mapOf("success" to true), auth("migrate").resolved)
    }

    /** Opens the screen that the module started, as Android would, and leaves it. */
    private fun closeStartedScreen(expected: Class<out Activity>) {
        // Checks the class of the next activity started from the application. Backing out of it
        // and tearing it down is what lets the waiting promise settle.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(expected.name, intent.component!!.className)
        ReactHost.openStarted(intent).apply { get().onBackPressed() }.pause().stop().destroy()
    }

    @Test
    fun accountsListViewSettlesWhenTheScreenCloses() {
        val phoneScreen = host.call("RNGlAuthBridge", "showAccountsListView")
        // With only the anonymous account, this opens PhoneActivity; after linkPhone, the same
        // call opens AccountsListActivity.
        closeStartedScreen(PhoneActivity::class.java)
        assertEquals(mapOf("success" to true), phoneScreen.resolved)

        linkPhone()
        val listScreen = host.call("RNGlAuthBridge", "showAccountsListView")
        closeStartedScreen(AccountsListActivity::class.java)
        assertEquals(mapOf("success" to true), listScreen.resolved)
    }

    @Test
    fun trackerReportsTheLaunchDeeplinkAndKeepsEvents() {
        MyTracker.setAttributionListener(null)
        host.call("MyTrackerBridge", "initTracker", "tracker-1")
        assertEquals("tracker-1", MyTracker.getTrackerId())
        assertEquals(30, MyTracker.getTrackerConfig().bufferingPeriod)
        // initTracker emits onReady with the launch deep link once; it is also configured here
        // with a 30 buffering period.
        assertEquals(1, jsEvents("emit(onReady, {url=$DEEPLINK})"))

        host.call("MyTrackerBridge", "addListener", "onReady")
        // addListener for onReady emits it again, and a repeated initTracker after removeListeners
        // makes three in all.
        assertEquals(2, jsEvents("emit(onReady, {url=$DEEPLINK})"))
        host.call("MyTrackerBridge", "removeListeners", 1)
        host.call("MyTrackerBridge", "initTracker", "tracker-1")
        assertEquals(3, jsEvents("emit(onReady, {url=$DEEPLINK})"))

        host.call("MyTrackerBridge", "trackEvent", "purchase", JavaOnlyMap.of("id", "7", "count", 2.0))
        val event = MyTracker.getTrackedEvents().last()
        assertEquals("purchase", event.name)
        // The number count (2.0) is dropped from the tracked params; only the string id is kept.
        assertEquals(mapOf("id" to "7"), event.params)
        host.call("MyTrackerBridge", "setUserInfo", "user-1")
        assertEquals("user-1", MyTracker.getTrackerParams().customUserId)
    }

    @Test
    fun tinkoffIsAvailableOnlyWhenInstalled() {
        // Rejects while the package named by TINKOFF_PACKAGE_NAME is absent, and resolves true
        // once the package manager has it installed.
        assertEquals("reject", call("CloudpaymentsBridge", "isTinkoffAvailable").settled!![0])
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = CloudpaymentsBridge.TINKOFF_PACKAGE_NAME })
        assertEquals(true, call("CloudpaymentsBridge", "isTinkoffAvailable").resolved)
    }

    private fun startPayment(): ReactHost.JsPromise {
        val promise = host.call("CloudpaymentsBridge", "initTinkoffPayment", "15", "990", "RUB", "Subscription", "user-1", "Ivan", "ivan@example.org")
        // Still unsettled here, because the payment result has not been delivered yet.
        assertNull(promise.settled)
        return promise
    }

    /**
     * Uses 1000, the request code the payment screen is started with, as
     * paymentResultSettlesThePromise checks.
     */
    private fun deliver(resultCode: Int, data: Intent?) = host.context.onActivityResult(host.activity, 1000, resultCode, data)

    @Test
    fun paymentResultSettlesThePromise() {
        val unpaid = startPayment()
        val started = shadowOf(host.activity).nextStartedActivityForResult
        assertEquals(1000, started.requestCode)
        val paymentScreen = ReactHost.openStarted(started.intent).get()
        // The payment screen finishes by itself, and its own result code and data reject with
        // "402".
        assertTrue(paymentScreen.isFinishing)
        deliver(shadowOf(paymentScreen).resultCode, shadowOf(paymentScreen).resultIntent)
        assertEquals("402", unpaid.rejectCode)

        val paid = startPayment()
        // An OK result with status Succeeded resolves with the transaction id as a string: 55L
        // becomes "55".
        deliver(Activity.RESULT_OK, Intent().putExtra("TransactionId", 55L).putExtra("TransactionStatus", CloudpaymentsSDK.TransactionStatus.Succeeded))
        assertEquals("55", paid.resolved)

        val closed = startPayment()
        // A cancel with no data rejects, and that text is the reject code.
        deliver(Activity.RESULT_CANCELED, null)
        assertEquals("the application was closed", closed.rejectCode)
    }

    companion object {
        const val DEEPLINK = "events://event/42"
    }
}
