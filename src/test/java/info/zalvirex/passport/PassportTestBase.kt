package info.zalvirex.passport

import android.app.Application
import info.zalvirex.passport.accountmanagment.GLPassport
import info.zalvirex.passport.accountmanagment.ZalviRexAccount
import info.zalvirex.passport.accountmanagment.rest.AnonAuthAndRefreshRestClient
import info.zalvirex.passport.accountmanagment.rest.PassportRestClient
import info.zalvirex.passport.common.ILogger
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import passportstub.PassportStandInServer

/**
 * Each test gets a fresh passport stand-in server and a GLPassport configured against it, as a
 * host app configures it. The library's singletons live as long as the process, so they are
 * cleared first: each test is a fresh app start.
 */
abstract class PassportTestBase {
    lateinit var server: PassportStandInServer
    lateinit var passport: GLPassport
    val app: Application get() = RuntimeEnvironment.getApplication()

    open val logger: ILogger? = null

    @Before
    fun startPassport() {
        server = PassportStandInServer().start()
        resetPassportSingletons()
        passport = GLPassport.configure(app, "1.0", logger, server.url)
    }

    @After
    fun stopServer() = server.stop()

    fun linkPhone(phone: String = PHONE): ZalviRexAccount {
        passport.sendAddPhoneNumberRequestBlocking(phone)
        passport.sendVerifySmsCodeRequestBlocking(phone, server.smsCode(phone)!!)
        return passport.currentGLAccountBlocking
    }

    /** Runs the main looper until the condition holds: results of background work are posted there. */
    fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** A server that answers every request with this status and no body, as a proxy in between may. */
    fun emptyReplyServer(status: Int): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(status, -1); it.close() }
            start()
        }

    val HttpServer.url get() = "http://localhost:${address.port}/"

    /** Deletes an account on the server only, as another device would. */
    fun deleteOnServer(uuid: String) {
        OkHttpClient().newCall(Request.Builder().url(server.url + "auth/account/" + uuid).delete().build()).execute().close()
    }

    /** Records the account events a listener hears. */
    class Recorder : GLPassport.AccountsEventListener {
        val events = mutableListOf<String>()
        override fun onAccountLogout(account: ZalviRexAccount?) { events += "logout:${account?.name}" }
        override fun onAccountDeleted(account: ZalviRexAccount) { events += "deleted:${account.name}" }
        override fun onAccountSelected(account: ZalviRexAccount) { events += "selected:${account.name}" }
    }

    companion object {
        const val PHONE = "79001234567"
        const val FORMATTED_PHONE = "+7 (900) 123-45-67"
        const val OTHER_PHONE = "79007654321"
        const val OTHER_FORMATTED_PHONE = "+7 (900) 765-43-21"

        fun resetPassportSingletons() {
            for (holder in listOf(GLPassport::class.java, PassportRestClient::class.java, AnonAuthAndRefreshRestClient::class.java)) {
                holder.getDeclaredField("instanceSingleton").apply { isAccessible = true }.set(null, null)
            }
        }
    }
}
