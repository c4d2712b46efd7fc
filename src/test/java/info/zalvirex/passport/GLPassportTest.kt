/*
 * Tests GLPassport against the server that PassportTestBase runs and against the app's
 * AccountManager. The areas covered are the anonymous account, tokens, phone linking, account
 * lists, switching, deletion, logout, syncing from a token, migration, push registration,
 * listeners, and the OkHttp client it configures. Most tests check three views: what the passport
 * returns, which ACCOUNT_TYPE accounts AccountManager holds, and what the server records,
 * including its accounts, packages and push devices. Listener events are collected by a Recorder
 * as "kind:name" strings.
 */
package info.zalvirex.passport

import android.accounts.AccountManager
import info.zalvirex.passport.accountmanagment.GLPassport
import info.zalvirex.passport.accountmanagment.ZalviRexAccount
import info.zalvirex.passport.accountmanagment.models.PassportAuthException
import info.zalvirex.passport.accountmanagment.models.Token
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GLPassportTest : PassportTestBase() {

    private val accountManager get() = AccountManager.get(app)

    /**
     * A set, so neither order nor repeats affect the comparisons.
     */
    private fun accountNames() = passport.getAccountsList().map { it.name }.toSet()

    @Test
    fun firstUseMakesTheAnonymousAccount() {
        val account = passport.currentGLAccountBlocking
        // The first read creates an account named PASSPORT_NAME that is current for this package
        // and anonymous; a second read gives the same uuid, at version "1".
        assertEquals(GLPassport.PASSPORT_NAME, account.name)
        assertTrue(account.isCurrent(app.packageName))
        assertTrue(passport.isAnonymousBlocking())
        val again = passport.currentGLAccountBlocking
        assertEquals(account.uuid, again.uuid)
        assertEquals("1", again.version)
    }

    @Test
    fun asyncCurrentAccountMakesItOnFirstUseAndReturnsItLater() {
        var first: ZalviRexAccount? = null
        passport.getCurrentGLAccountAsync { first = it }
        // The first callback may run later, so the looper is idled until it has. The second
        // callback has already run when the call returns, because later is read without waiting.
        idleUntil { first != null }
        var later: ZalviRexAccount? = null
        passport.getCurrentGLAccountAsync { later = it }
        assertEquals(first!!.uuid, later!!.uuid)
    }

    @Test
    fun tokenIsStoredInvalidatedAndRenewed() {
        val token = passport.getTokenBlocking()
        // A second call returns the stored token. After invalidateToken, a new token is fetched,
        // and it is the one AccountManager then holds under auth_token_type_all.
        assertEquals(token, passport.getTokenBlocking())
        passport.invalidateToken()
        val renewed = passport.getTokenBlocking()
        assertNotEquals(token, renewed)
        assertEquals(renewed, accountManager.peekAuthToken(passport.currentGLAccountBlocking, "info.zalvirex.passport.auth_token_type_all"))
    }

    @Test
    fun tokenErrorReachesTheCallerWithItsCode() {
        server.stop()
        // The failure reaches the caller as a PassportAuthException carrying NETWORK_ERROR, not as
        // another exception type.
        val error = assertThrows(PassportAuthException::class.java) { passport.getTokenBlocking() }
        assertEquals(PassportAuthException.NETWORK_ERROR, error.code)
    }

    @Test
    fun repliesWithoutABodyFailWithTheParseCode() {
        // Replies 502 with no body; both the token request and the phone request must fail with
        // ERROR_PARSE_BACKEND_JSON.
        val empty = emptyReplyServer(502)
        try {
            resetPassportSingletons()
            passport = GLPassport.configure(app, "1.0", null, empty.url)
            val tokenError = assertThrows(PassportAuthException::class.java) { passport.getTokenBlocking() }
            assertEquals(PassportAuthException.ERROR_PARSE_BACKEND_JSON, tokenError.code)
            // Storing a token directly skips the token request, so the phone request itself
            // reaches the empty server.
            accountManager.setAuthToken(passport.currentGLAccountBlocking, "info.zalvirex.passport.auth_token_type_all", "stored")
            val phoneError = assertThrows(PassportAuthException::class.java) { passport.sendAddPhoneNumberRequestBlocking(PHONE) }
            assertEquals(PassportAuthException.ERROR_PARSE_BACKEND_JSON, phoneError.code)
        } finally {
            empty.stop(0)
        }
    }

    @Test
    fun linkingAPhoneReplacesTheAnonymousAccount() {
        val recorder = Recorder().also { passport.addAccountEventListener(it) }
        passport.currentGLAccountBlocking
        // 120 is what this server gives back for the request, the same value ReactModulesTest sees
        // as liveTime.
        assertEquals(120, passport.sendAddPhoneNumberRequestBlocking(PHONE))
        passport.sendVerifySmsCodeRequestBlocking(PHONE, server.smsCode(PHONE)!!)
        val account = passport.currentGLAccountBlocking
        // After verification the anonymous account is gone. The only local account is named by the
        // formatted phone, the server holds the number for that uuid, and exactly one selected
        // event is sent.
        assertEquals(FORMATTED_PHONE, account.name)
        assertEquals(server.account(account.uuid)!!.phone, PHONE)
        assertFalse(passport.isAnonymousBlocking())
        assertEquals(setOf(FORMATTED_PHONE), accountNames())
        assertEquals(listOf("selected:$FORMATTED_PHONE"), recorder.events)
    }

    @Test
    fun wrongSmsCodeAndMalformedPhoneFail() {
        passport.sendAddPhoneNumberRequestBlocking(PHONE)
        // Builds a code that is sure to differ: the real code plus one, wrapped to four digits, so
        // 0042 becomes 0043 and 9999 becomes 0000.
        val wrong = "%04d".format((server.smsCode(PHONE)!!.toInt() + 1) % 10000)
        val refused = assertThrows(PassportAuthException::class.java) { passport.sendVerifySmsCodeRequestBlocking(PHONE, wrong) }
        // A wrong code fails with AUTH_SESSION_EXPIRED.
        assertEquals(PassportAuthException.AUTH_SESSION_EXPIRED, refused.code)

        // A seven-digit number is accepted when the code is requested, but fails at verification
        // with ERROR_PARSE_BACKEND_JSON, and the account stays anonymous.
        passport.sendAddPhoneNumberRequestBlocking("7900123")
        val malformed = assertThrows(PassportAuthException::class.java) {
            passport.sendVerifySmsCodeRequestBlocking("7900123", server.smsCode("7900123")!!)
        }
        assertEquals(PassportAuthException.ERROR_PARSE_BACKEND_JSON, malformed.code)
        assertTrue(passport.isAnonymousBlocking())
    }

    @Test
    fun accountsListAndItsAsyncFormWithTokens() {
        linkPhone(PHONE)
        linkPhone(OTHER_PHONE)
        assertEquals(setOf(FORMATTED_PHONE, OTHER_FORMATTED_PHONE), accountNames())
        var listed: List<ZalviRexAccount>? = null
        passport.getAccountsList { listed = it }
        // The list form with a callback is awaited, and every account in it must carry a token.
        idleUntil { listed != null }
        assertEquals(2, listed!!.size)
        listed!!.forEach { assertNotNull(it.token) }
    }

    @Test
    fun switchingAccountMovesThisPackage() {
        val first = linkPhone(PHONE)
        linkPhone(OTHER_PHONE)
        val recorder = Recorder().also { passport.addAccountEventListener(it) }
        // The account is picked from getAccountsList. The server then lists this package on it,
        // and one selected event follows.
        passport.setCurrentAccountBlocking(passport.getAccountsList().first { it.uuid == first.uuid })
        assertEquals(first.uuid, passport.currentGLAccountBlocking.uuid)
        assertTrue(app.packageName in server.account(first.uuid)!!.packages)
        assertEquals(listOf("selected:$FORMATTED_PHONE"), recorder.events)
    }

    @Test
    fun switchingRefusesAnAccountWithoutPhoneAndDropsOneTheServerLacks() {
        val anonymous = passport.currentGLAccountBlocking
        // The anonymous account has no phone, so switching to it throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { passport.setCurrentAccountBlocking(anonymous) }

        val first = linkPhone(PHONE)
        linkPhone(OTHER_PHONE)
        deleteOnServer(first.uuid)
        val stale = passport.getAccountsList().first { it.uuid == first.uuid }
        // The server no longer has the account, so switching fails with ITEM_NOT_FOUND, and the
        // local copy is removed as well.
        val error = assertThrows(PassportAuthException::class.java) { passport.setCurrentAccountBlocking(stale) }
        assertEquals(PassportAuthException.ITEM_NOT_FOUND, error.code)
        assertFalse(FORMATTED_PHONE in accountNames())
    }

    @Test
    fun deletingAnAccountHandsThisPackageToAnAnonymousOne() {
        val linked = linkPhone()
        val recorder = Recorder().also { passport.addAccountEventListener(it) }
        // Removes the account on the server and locally, reports one deleted event, and leaves
        // this package on an anonymous account named PASSPORT_NAME.
        passport.deleteAccountBlocking(passport.getAccountsList().single())
        assertNull(server.account(linked.uuid))
        assertEquals(setOf(GLPassport.PASSPORT_NAME), accountNames())
        assertTrue(passport.isAnonymousBlocking())
        assertEquals(listOf("deleted:$FORMATTED_PHONE"), recorder.events)
    }

    @Test
    fun deletingFromTheLocalDatabaseOnlyKeepsTheServerAccount() {
        val linked = linkPhone()
        // Only the AccountManager entry goes; the server still has the account.
        passport.deleteAccountFromLocalDataBaseBlocking(linked)
        assertNotNull(server.account(linked.uuid))
        assertEquals(setOf(GLPassport.PASSPORT_NAME), accountNames())
    }

    @Test
    fun logoutTakesThisPackageFromTheAccount() {
        val linked = linkPhone()
        val recorder = Recorder().also { passport.addAccountEventListener(it) }
        // Removes this package from the server account's packages and leaves the local account
        // listed but not current. The package ends up anonymous, with one logout event.
        passport.logoutBlocking()
        assertFalse(app.packageName in server.account(linked.uuid)!!.packages)
        assertFalse(passport.getAccountsList().single { it.uuid == linked.uuid }.isCurrent(app.packageName))
        assertEquals(listOf("logout:$FORMATTED_PHONE"), recorder.events)
        assertTrue(passport.isAnonymousBlocking())
    }

    /** A linked account's token pair, and then no local accounts: a token that came from elsewhere. */
    private fun tokenFromElsewhere(): Token {
        val linked = linkPhone()
        // The refresh half is the account's password in AccountManager.
        val token = Token(passport.getTokenBlocking(), accountManager.getPassword(linked))
        // Every ACCOUNT_TYPE account is removed, so sync has only the token to go on.
        accountManager.getAccountsByType(GLPassport.ACCOUNT_TYPE).forEach { accountManager.removeAccountExplicitly(it) }
        return token
    }

    @Test
    fun syncMakesTheAccountOfAToken() {
        val token = tokenFromElsewhere()
        // Sync builds an account named by the token's phone, and it becomes the only local
        // account.
        val account = passport.syncZalviRexAccountBlocking(token)
        assertEquals(FORMATTED_PHONE, account.name)
        assertEquals(setOf(FORMATTED_PHONE), accountNames())
    }

    @Test
    fun syncedAccountBecomesCurrentWhereverThisPackageWas() {
        val token = tokenFromElsewhere()
        // Reading the current account first makes the anonymous account current, and sync then
        // makes the synced account current instead.
        passport.currentGLAccountBlocking
        assertEquals(FORMATTED_PHONE, passport.syncZalviRexAccountBlocking(token).name)
        assertEquals(FORMATTED_PHONE, passport.currentGLAccountBlocking.name)

        val other = linkPhone(OTHER_PHONE)
        val otherToken = Token(passport.getTokenBlocking(), accountManager.getPassword(other))
        // With FORMATTED_PHONE current, syncing the other account's token moves current to that
        // account.
        passport.setCurrentAccountBlocking(passport.getAccountsList().single { it.name == FORMATTED_PHONE })
        assertEquals(OTHER_FORMATTED_PHONE, passport.syncZalviRexAccountBlocking(otherToken).name)
        assertEquals(OTHER_FORMATTED_PHONE, passport.currentGLAccountBlocking.name)
    }

    @Test
    fun syncRefreshesAnExpiredTokenOnceAndRunsAsync() {
        val token = tokenFromElsewhere()
        // Access tokens are expired on the server before sync, so the sync must renew its token to
        // succeed; the async result comes through a callback awaited with idleUntil.
        server.expireAccessTokens()
        var result: ZalviRexAccount? = null
        passport.syncZalviRexAccountAsync(token) { account, _ -> result = account }
        idleUntil { result != null }
        assertEquals(FORMATTED_PHONE, result!!.name)
    }

    @Test
    fun migrationRebuildsAVersionZeroAccount() {
        val linked = linkPhone()
        val refresh = accountManager.getPassword(linked)
        accountManager.getAccountsByType(GLPassport.ACCOUNT_TYPE).forEach { accountManager.removeAccountExplicitly(it) }
        // Builds an account by hand in the older form: a name that is not the phone, the refresh
        // as password, and only the uuid and a JSON array of package names as user data.
        val old = android.accounts.Account("old account", GLPassport.ACCOUNT_TYPE)
        accountManager.addAccountExplicitly(old, refresh, null)
        accountManager.setUserData(old, "info.zalvirex.passport.uuid", linked.uuid)
        accountManager.setUserData(old, "info.zalvirex.passport.app_packages_key", "[\"${app.packageName}\"]")

        // isMigrationNeeded sees this account; after migrateBlocking it no longer does, and the
        // current account has the phone name, the same uuid and version "1".
        assertTrue(passport.isMigrationNeeded())
        passport.migrateBlocking()
        assertFalse(passport.isMigrationNeeded())
        val migrated = passport.currentGLAccountBlocking
        assertEquals(FORMATTED_PHONE, migrated.name)
        assertEquals(linked.uuid, migrated.uuid)
        assertEquals("1", migrated.version)
    }

    @Test
    fun pushTokenIsRegisteredAndSentAgainAfterAccountChanges() {
        val anonymous = passport.currentGLAccountBlocking
        passport.registerPushToken("push-1")
        val linked = linkPhone()
        assertTrue(passport.registerPushDeviceForCustomApp("push-2", "other.app", "2.0"))
        // push-1 is sent for the anonymous uuid, then sent again for the linked uuid after
        // linking, then push-2 is added for other.app; the rows must match in exactly this order.
        assertEquals(
            listOf(
                PushDeviceRow("push-1", app.packageName, anonymous.uuid),
                PushDeviceRow("push-1", app.packageName, linked.uuid),
                PushDeviceRow("push-2", "other.app", linked.uuid)),
            server.pushDevices.map { PushDeviceRow(it.token, it.appPackage, it.uuid) })
    }

    /**
     * Keeps only the three compared fields, so other fields of the server's push devices don't
     * affect the test.
     */
    private data class PushDeviceRow(val token: String, val appPackage: String?, val uuid: String?)

    @Test
    fun hostOkHttpClientGetsTheTokenAndRenewsItOnce() {
        val client = passport.registerOkHttpClientBuilder(OkHttpClient.Builder()).build()
        /**
         * The request goes through the client from registerOkHttpClientBuilder, so the passport's
         * token handling applies to it.
         */
        fun accountInfo() = client.newCall(Request.Builder().url(server.url + "account/phone").build()).execute()
        accountInfo().use { assertEquals(200, it.code()) }
        server.expireAccessTokens()
        /**
         * Still 200 after the tokens expire, so the client must renew the token and retry.
         */
        accountInfo().use { assertEquals(200, it.code()) }
    }

    @Test
    fun hostOkHttpClientDropsTheCurrentAccountOnCode7() {
        val client = passport.registerOkHttpClientBuilder(OkHttpClient.Builder()).build()
        val linked = linkPhone()
        passport.getTokenBlocking()
        deleteOnServer(linked.uuid)
        // After the server deletes the linked account, the request gets 401 and the local linked
        // account is removed, leaving only PASSPORT_NAME.
        client.newCall(Request.Builder().url(server.url + "account/phone").build()).execute().use { assertEquals(401, it.code()) }
        assertEquals(setOf(GLPassport.PASSPORT_NAME), accountNames())
    }

    @Test
    fun hostOkHttpClientRenewsOnA401WithoutBodyAndAFailedRenewHoldsNoLaterRequest() {
        val unauthorized = emptyReplyServer(401)
        try {
            val client = passport.registerOkHttpClientBuilder(OkHttpClient.Builder()).build()
            fun call() = client.newCall(Request.Builder().url(unauthorized.url).build()).execute()
            val token = passport.getTokenBlocking()
            // A 401 with no body makes the client renew the token: the 401 is passed on, and the
            // next getTokenBlocking gives a different token.
            call().use { assertEquals(401, it.code()) }
            assertNotEquals(token, passport.getTokenBlocking())

            server.stop()
            // With the main server stopped, renewal fails and the call throws
            // PassportAuthException.
            assertThrows(PassportAuthException::class.java) { call() }
            accountManager.setAuthToken(passport.currentGLAccountBlocking, "info.zalvirex.passport.auth_token_type_all", "stored")
            // Runs on a daemon thread with errors ignored, so only completion matters. Waiting for
            // the thread to end shows that the failed renewal left nothing holding up a later
            // request.
            val later = Thread { runCatching { call().close() } }.apply { isDaemon = true; start() }
            idleUntil { !later.isAlive }
        } finally {
            unauthorized.stop(0)
        }
    }

    @Test
    fun listenersAreAddedOnceAndRemoved() {
        val recorder = Recorder()
        passport.addAccountEventListener(object : GLPassport.AccountsEventListener by Recorder() {
            // Removes itself during its first onAccountSelected; the Recorder added after it must
            // still receive that event.
            override fun onAccountSelected(account: ZalviRexAccount) = passport.removeAccountEventListener(this)
        })
        passport.addAccountEventListener(recorder)
        passport.addAccountEventListener(recorder)
        linkPhone()
        passport.removeAccountEventListener(recorder)
        linkPhone(OTHER_PHONE)
        // Added twice but recorded once, and after removal the second linkPhone adds nothing, so
        // there is exactly one entry.
        assertEquals(listOf("selected:$FORMATTED_PHONE"), recorder.events)
    }
}
