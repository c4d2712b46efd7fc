package info.zalvirex.events

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appBoots() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MainApplication)
        println(app.getString(info.zalvirex.passport.R.string.auth_passport_auth_url))
    }
}
