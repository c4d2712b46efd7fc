/*
 * Checks parts of the passport library one at a time against the test server that PassportTestBase
 * starts for each test: the logger chain, token masking in logs, the Rx wrapper, and the account
 * authenticator, called both directly and through AccountManager. The class supplies
 * RecordingLogger through the base class's logger property, so GLPassport.configure in the base's
 * @Before hands it every line the library logs. Background results are awaited with idleUntil,
 * which runs the main looper until a condition holds.
 */
package info.zalvirex.passport

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import android.os.Bundle
import info.zalvirex.passport.accountmanagment.GLPassport
import info.zalvirex.passport.accountmanagment.ZalviRexAccount
import info.zalvirex.passport.accountmanagment.ZalviRexAuthenticator
import info.zalvirex.passport.common.BaseLogger
import info.zalvirex.passport.common.IAdditionalLogger
import info.zalvirex.passport.common.ILogger
import info.zalvirex.passport.phoneview.PhoneActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import passportstub.PassportStandInServer

@RunWith(RobolectricTestRunner::class)
class PassportPartsTest : PassportTestBase() {

    /** An additional logger that keeps each line it is handed. */
    class RecordingLogger : IAdditionalLogger {
        /**
         * Each entry has the form "level/tag: message", which is the shape the assertions match
         * against.
         */
        val lines = mutableListOf<String>()
        /**
         * Records the line and yields 0, so every override, whose body is this call, returns that
         * 0. Variants given both a message and a throwable record only the message.
         */
        private fun add(level: String, tag: String, message: String?) = 0.also { lines += "$level/$tag: $message" }
        /**
         * Having no tag of its own, this logger records the tag each call passes, unless a
         * wrapping BaseLogger sets one, as the first test shows.
         */
        override fun tag(): String? = null
        override fun v(tag: String, message: String?) = add("V", tag, message)
        override fun v(tag: String, message: String?, throwable: Throwable) = add("V", tag, message)
        override fun d(tag: String, message: String?) = add("D", tag, message)
        override fun d(tag: String, message: String?, throwable: Throwable) = add("D", tag, message)
        override fun i(tag: String, message: String?) = add("I", tag, message)
        override fun i(tag: String, message: String?, throwable: Throwable) = add("I", tag, message)
        override fun w(tag: String, message: String?) = add("W", tag, message)
        /**
         * With no message given, the throwable's message is recorded, so w(tag,
         * IllegalStateException("failed")) becomes "W/tag: failed".
         */
        override fun w(tag: String, throwable: Throwable) = add("W", tag, throwable.message)
        override fun w(tag: String, message: String?, throwable: Throwable) = add("W", tag, message)
        override fun e(tag: String, message: String?) = add("E", tag, message)
        override fun e(tag: String, throwable: Throwable) = add("E", tag, throwable.message)
        override fun e(tag: String, message: String?, throwable: Throwable) = add("E", tag, message)
    }

    private val recordingLogger = RecordingLogger()
    /**
     * PassportTestBase.startPassport reads this and configures GLPassport with it before each
     * test.
     */
    override val logger: ILogger get() = recordingLogger

    @Test
    fun baseLoggerWritesToLogcatAndHandsEachLineOn() {
        // Reading the current account is what makes the library log "Get ZalviRex account"; the
        // value itself is not needed.
        passport.currentGLAccountBlocking
        assertTrue(passport.isDebugMode())
        assertTrue("I/GLAccountManager: Get ZalviRex account" in recordingLogger.lines)
        // The same line also reaches logcat, which Robolectric captures in ShadowLog.
        assertTrue(ShadowLog.getLogsForTag("GLAccountManager").any { it.msg == "Get ZalviRex account" })

        // The wrapper's own tag replaces the tag passed in each call, so v("Other", "verbose") is
        // recorded as "V/Host: verbose".
        val tagged = BaseLogger(recordingLogger).apply { tag = "Host" }
        tagged.v("Other", "verbose")
        tagged.e("Other", IllegalStateException("failed"))
        assertEquals(listOf("V/Host: verbose", "E/Host: failed"), recordingLogger.lines.takeLast(2))
    }

    @Test
    fun loggedAccountsAndTokensHideTheTokens() {
        val linked = linkPhone()
        var listed: List<ZalviRexAccount>? = null
        passport.getAccountsList { listed = it }
        idleUntil { listed != null }
        // Both secrets are checked: the token held by the listed account and the password
        // AccountManager stores for the linked account.
        val secrets = listOf(listed!!.single().token!!, AccountManager.get(app).getPassword(linked))
        // Only the library's account-manager lines are checked.
        val lines = recordingLogger.lines.filter { "/GLAccountManager: " in it }
        assertTrue(lines.any { "Accounts: " in it && "token=***" in it })
        // Fails if either secret appears anywhere in those lines, while the accounts list itself
        // must still be logged with its tokens shown as ***.
        assertTrue(lines.none { line -> secrets.any { it in line } })
    }

    @Test
    fun rxWrapperRunsThePassportCalls() {
        val rx = RXPassportWrapper()
        // test() subscribes with a TestObserver; the value arrives through the main looper, so
        // idleUntil is needed before any assertion.
        val account = rx.getAccount().test()
        idleUntil { account.valueCount() == 1 }
        val token = rx.getToken().test()
        idleUntil { token.valueCount() == 1 }

        val lifetime = rx.sendAuthPhone(PHONE).test()
        idleUntil { lifetime.valueCount() == 1 }
        // The server reports the SMS code it generated for the phone, so no real message is
        // needed.
        val linked = rx.sendAuthCode(server.smsCode(PHONE)!!).test()
        idleUntil { linked.completions() == 1L }
        assertEquals(FORMATTED_PHONE, passport.currentGLAccountBlocking.name)

        val loggedOut = rx.logout().test()
        idleUntil { loggedOut.completions() == 1L }
        assertTrue(passport.isAnonymousBlocking())

        // An empty code must arrive as the stream's IllegalArgumentException error, not as a
        // thrown exception.
        val noCode = rx.sendAuthCode("").test()
        idleUntil { noCode.errorCount() == 1 }
        noCode.assertError(IllegalArgumentException::class.java)
    }

    /**
     * Calls the authenticator directly, bypassing AccountManager, with the operation type and user
     * data in the options bundle; extra lets a caller add more keys. The result is expected to be
     * non-null.
     */
    private fun addAccountThroughAuthenticator(type: Int, userData: Bundle, extra: Bundle.() -> Unit = {}): Bundle =
        ZalviRexAuthenticator(app).addAccount(null, GLPassport.ACCOUNT_TYPE, null, null, Bundle().apply {
            putInt("info.zalvirex.passport.create_account_operations_type", type)
            putBundle("info.zalvirex.passport.user_data_key", userData)
            extra()
        })!!

    @Test
    fun authenticatorAddsAnonymousAndPhoneAccountsAndElseAsksForThePhoneScreen() {
        val am = AccountManager.get(app)
        // With operation type 1, the test expects the account named PASSPORT_NAME, holding the
        // given uuid as user data.
        addAccountThroughAuthenticator(1, Bundle().apply { putString("info.zalvirex.passport.uuid", "anon-uuid") })
        val anonymous = Account(GLPassport.PASSPORT_NAME, GLPassport.ACCOUNT_TYPE)
        assertEquals("anon-uuid", am.getUserData(anonymous, "info.zalvirex.passport.uuid"))

        // With type 2, the phone account is expected to be the only one of the type afterwards,
        // named by the formatted phone and holding the refresh token as its password.
        addAccountThroughAuthenticator(2, Bundle().apply { putString("info.zalvirex.passport.account_phone", FORMATTED_PHONE) }) {
            putString("info.zalvirex.passport.refresh_token_key", "refresh")
        }
        val phone = Account(FORMATTED_PHONE, GLPassport.ACCOUNT_TYPE)
        assertEquals(listOf(phone), am.getAccountsByType(GLPassport.ACCOUNT_TYPE).toList())
        assertEquals("refresh", am.getPassword(phone))

        // Type 3 goes through AccountManager and creates no account; result blocks until the
        // authenticator answers, here with an intent for the phone screen.
        val asked = am.addAccount(GLPassport.ACCOUNT_TYPE, null, null,
            Bundle().apply { putInt("info.zalvirex.passport.create_account_operations_type", 3) }, null, null, null).result
        val intent = asked.getParcelable<Intent>(AccountManager.KEY_INTENT)
        assertEquals(PhoneActivity::class.java.name, intent!!.component!!.className)
        // The intent carries the authenticator response so that the opened screen can answer the
        // AccountManager request.
        assertNotNull(intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE))
    }

    @Test
    fun authenticatorAsksOnlyItsOwnServer() {
        // Clears the GLPassport and rest client singletons set up by startPassport, so none
        // configured with server.url is left for the authenticator.
        resetPassportSingletons()
        // A second server on port 8089; the assertions below expect the authenticator to use it
        // and to ignore the api_url passed in the options.
        val own = PassportStandInServer(8089).start()
        try {
            val am = AccountManager.get(app)
            val account = Account(GLPassport.PASSPORT_NAME, GLPassport.ACCOUNT_TYPE)
            // A bare anonymous account with only a uuid, so the token has to be fetched.
            am.addAccountExplicitly(account, null, null)
            am.setUserData(account, "info.zalvirex.passport.uuid", "anon-uuid")
            val result = am.getAuthToken(account, "info.zalvirex.passport.auth_token_type_all", Bundle().apply {
                putString("package", app.packageName)
                putString("version", "1.0")
                putString("info.zalvirex.passport.api_url", server.url)
            }, null, null, null).result
            assertNotNull(result.getString(AccountManager.KEY_AUTHTOKEN))
            assertNotNull(own.account("anon-uuid"))
            // The server named in the options must not have seen the account.
            assertNull(server.account("anon-uuid"))
        } finally {
            // Stopped in finally so the fixed port is freed even when an assertion fails.
            own.stop()
        }
    }

    @Test
    fun authenticatorGivesAStoredTokenWithoutAskingTheServer() {
        val account = passport.currentGLAccountBlocking
        // Cached under the same token type the authenticator is asked for.
        AccountManager.get(app).setAuthToken(account, "info.zalvirex.passport.auth_token_type_all", "stored")
        // With the server down, no network request could succeed, so getting "stored" back shows
        // that the cached token was used.
        server.stop()
        assertEquals("stored", passport.getTokenBlocking())
    }
}
