/*
 * Runs the app's native modules through ReactHost as one fixed script and prints what each call
 * gave, without asserting anything. The order matters because later calls build on earlier ones:
 * the SMS code is read back after sendAuthPhone, and switchByPhone runs after a number is linked.
 * Two methods settle only when a screen they started is closed or returns a result, so the script
 * opens those screens itself. It ends by printing the calls that native code sent towards JS.
 */
package info.zalvirex.events

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import passportstub.PassportStandInServer

/**
 * Starts the app as Android does (MainApplication from the manifest, under Robolectric) with the
 * passport stand-in on this machine's port 8089, where the app's auth_passport_auth_url points,
 * and plays the JS side: calls each @ReactMethod of the app's modules and prints what its promise
 * settled with. Run it with `mvn -B -q test -Dtest=JsExample`.
 */
@RunWith(RobolectricTestRunner::class)
class JsExample {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var host: ReactHost

    /**
     * Waits only for methods listed in PROMISE_METHODS; any other method returns at once and
     * prints "-". The loop idles the main looper so that work posted there can run and settle the
     * promise. It gives up after 10 seconds, so a promise that never settles still prints "-"
     * instead of hanging.
     */
    private fun js(module: String, method: String, vararg args: Any?) {
        val promise = host.call(module, method, *args)
        val deadline = System.currentTimeMillis() + 10_000
        while (promise.settled == null && method in PROMISE_METHODS && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        println("$module.$method(${args.joinToString { ReactHost.plain(it).toString() }}) -> ${promise.settled ?: "-"}")
    }

    @Test
    fun run() {
        val server = PassportStandInServer(8089).start()
        try {
            // The deep link is the launch intent; MyTrackerBridge later emits onReady carrying
            // this URL.
            host = ReactHost(app).resumeActivity(Intent(Intent.ACTION_VIEW, Uri.parse("events://event/42")))
            // Shows which of APP_MODULES the app's packages actually registered.
            println("Registered: ${APP_MODULES.filter { host.modules.hasModule(it) }}")

            js("RNGlAuthBridge", "migrationIsNeeded")
            js("RNGlAuthBridge", "migrate")
            js("RNGlAuthBridge", "getCurrentAccount")
            js("RNGlAuthBridge", "getToken")
            js("RNGlAuthBridge", "onInvalidToken")
            js("RNGlAuthBridge", "getCurrentAccountAsync")
            js("RNGlAuthBridge", "sendAuthPhone", "79001234567")
            // Depends on the sendAuthPhone call just before it, since the code is read back from
            // the server for that number.
            js("RNGlAuthBridge", "sendAuthCode", server.smsCode("79001234567"))
            js("RNGlAuthBridge", "getLinkedAccounts")
            // The first number has just been linked, so this switch can succeed; the second number
            // was never linked.
            js("RNGlAuthBridge", "switchByPhone", "79001234567")
            js("RNGlAuthBridge", "switchByPhone", "79005550000")
            js("RNGlAuthBridge", "switchByUid", "no-such-uuid")
            // Not passed through js(), because this promise settles only after the started list
            // screen is backed out of and torn down.
            val listView = host.call("RNGlAuthBridge", "showAccountsListView")
            ReactHost.openStarted(shadowOf(app).nextStartedActivity).apply { get().onBackPressed() }.pause().stop().destroy()
            println("RNGlAuthBridge.showAccountsListView() -> ${listView.settled} (after the list closed)")
            js("RNGlAuthBridge", "removeCurrentAccount")

            js("MyTrackerBridge", "addListener", "onReady")
            js("MyTrackerBridge", "initTracker", "example-tracker")
            js("MyTrackerBridge", "trackEvent", "open", JavaOnlyMap.of("screen", "main", "count", 1.0))
            js("MyTrackerBridge", "setUserInfo", "user-1")
            js("MyTrackerBridge", "removeListeners", 1)

            js("CloudpaymentsBridge", "isTinkoffAvailable")
            // Settles only through onActivityResult. The next lines open the screen this call
            // started for a result, then hand that screen's result code and data back to the
            // context as Android would.
            val payment = host.call("CloudpaymentsBridge", "initTinkoffPayment", "15", "990", "RUB", "Subscription", "user-1", "Ivan", "ivan@example.org")
            val started = shadowOf(host.activity).nextStartedActivityForResult
            val paymentScreen = ReactHost.openStarted(started.intent).get()
            host.context.onActivityResult(host.activity, started.requestCode, shadowOf(paymentScreen).resultCode, shadowOf(paymentScreen).resultIntent)
            println("CloudpaymentsBridge.initTinkoffPayment(...) -> ${payment.settled}")

            println("Sent to JS:")
            // Keeps only entries containing callFunction or emit, leaving out the recorder's other
            // entries such as getJSModule.
            host.jsCalls.filter { "callFunction" in it || "emit" in it }.forEach { println("  $it") }
        } finally {
            server.stop()
        }
    }

    companion object {
        val APP_MODULES = setOf("RNGlAuthBridge", "MyTrackerBridge", "CloudpaymentsBridge", "RnYookassa")
        /**
         * Only methods named here are waited on by js(); a promise method missing from this set is
         * printed before it settles.
         */
        val PROMISE_METHODS = setOf("migrationIsNeeded", "migrate", "getCurrentAccount", "getToken", "onInvalidToken",
            "getCurrentAccountAsync", "sendAuthPhone", "sendAuthCode", "getLinkedAccounts", "switchByPhone", "switchByUid",
            "removeCurrentAccount", "isTinkoffAvailable")
    }
}
