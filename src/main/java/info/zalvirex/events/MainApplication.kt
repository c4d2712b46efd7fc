/*
 * Starts the React Native app process. The host supplies the JS entry module and the package list,
 * which includes the app package and an auth bridge built from a configured passport. onCreate
 * sets feature flags and loads native libraries before any React instance exists.
 */
package info.zalvirex.events

import android.content.Context
import androidx.multidex.MultiDexApplication
import com.facebook.ads.AudienceNetworkAds
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.config.ReactFeatureFlags
import com.facebook.soloader.SoLoader
import info.zalvirex.events.newarchitecture.MainApplicationReactNativeHost
import info.zalvirex.passport.accountmanagment.GLPassport
import info.zalvirex.react.android.authbridge.modules.RNGlAuthBridgePackage

class MainApplication : MultiDexApplication(), ReactApplication {

    private val mReactNativeHost: ReactNativeHost =
      object : ReactNativeHost(this) {
        override fun getUseDeveloperSupport(): Boolean {
          return false
        }

        override fun getPackages(): List<ReactPackage> {
            // Passport is configured inside getPackages, so this runs each time the host asks for
            // packages. The result is handed to the auth bridge package.
            val passport = GLPassport.configure(this@MainApplication, "3.17.15")
          val packages = PackageList(this).packages
          packages.add(MyAppPackage(this@MainApplication))
          packages.add(RNGlAuthBridgePackage(passport))
          return packages
        }

        override fun getJSMainModuleName(): String {
          return "index"
        }
      }

    private val mNewArchitectureNativeHost: ReactNativeHost =
      MainApplicationReactNativeHost(this)

    override fun getReactNativeHost(): ReactNativeHost {
      return mReactNativeHost
    }

    override fun onCreate() {
      super.onCreate()
      // Set before the React instance is built so that TurboModules stay off.
      ReactFeatureFlags.useTurboModules = false
        SoLoader.init(this, false)
        AudienceNetworkAds.initialize(this)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }
}
