/*
 * Boots the app under Robolectric and checks that the Application it gets is MainApplication. It
 * then checks that GLPassport, configured from that application and its VERSION_NAME, returns a
 * token while PassportStandInServer runs on port 8089.
 */
package info.zalvirex.events

import info.zalvirex.passport.PassportTestBase
import info.zalvirex.passport.accountmanagment.GLPassport
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import passportstub.PassportStandInServer

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appBootsAndThePassportReadsItsSettings() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MainApplication)
        // auth_passport_auth_url names the stand-in on this machine's port 8089.
        val server = PassportStandInServer(8089).start()
        try {
            PassportTestBase.resetPassportSingletons()
            assertNotNull(GLPassport.configure(app, BuildConfig.VERSION_NAME).getTokenBlocking())
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop()
        }
    }
}
