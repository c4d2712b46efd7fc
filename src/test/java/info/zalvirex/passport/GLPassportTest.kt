package info.zalvirex.passport

import info.zalvirex.passport.accountmanagment.GLPassport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GLPassportTest : PassportTestBase() {

    @Test
    fun firstUseMakesTheAnonymousAccount() {
        val account = passport.currentGLAccountBlocking
        assertEquals(GLPassport.PASSPORT_NAME, account.name)
        assertTrue(account.isCurrent(app.packageName))
        assertTrue(passport.isAnonymousBlocking())
        val again = passport.currentGLAccountBlocking
        assertEquals(account.uuid, again.uuid)
        assertEquals("1", again.version)
    }

    @Test
    fun tokenComesFromTheServer() {
        val token = passport.getTokenBlocking()
        assertNotNull(token)
        assertEquals(token, passport.getTokenBlocking())
    }

    @Test
    fun linkingAPhoneReplacesTheAnonymousAccount() {
        assertEquals(120, passport.sendAddPhoneNumberRequestBlocking(PHONE))
        passport.sendVerifySmsCodeRequestBlocking(PHONE, server.smsCode(PHONE)!!)
        val account = passport.currentGLAccountBlocking
        assertEquals(FORMATTED_PHONE, account.name)
        assertEquals(1, passport.getAccountsList().size)
    }
}
