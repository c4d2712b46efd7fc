/*
 * Bound service that builds a ZalviRexAuthenticator on creation and returns its iBinder to every
 * binding client.
 */
package info.zalvirex.passport.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import info.zalvirex.passport.accountmanagment.ZalviRexAuthenticator

class ZalviRexAuthService : Service() {
    /**
     * Assigned in onCreate, which runs before onBind; reading it earlier throws.
     */
    private lateinit var authenticator: ZalviRexAuthenticator

    override fun onCreate() {
        super.onCreate()
        authenticator = ZalviRexAuthenticator(applicationContext)
    }

    override fun onBind(intent: Intent?): IBinder {
        println(intent)
        return authenticator.iBinder
    }
}
