/*
 * Exposes the app's native modules to React Native JavaScript. It creates a MyTrackerBridge, a
 * RnYookassaModule and a CloudpaymentsBridge for each React context and adds no view managers. The
 * Application is passed only to the tracker bridge.
 */
package info.zalvirex.events

import android.app.Application
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import info.zalvirex.afisha.yookassa.RnYookassaModule

/**
 * Добавляем все нативные модули, чтоб использовать их в js
 */
class MyAppPackage(private val application: Application) : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> =
        mutableListOf()

    /**
     * New module instances are built for each React context they are requested for.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> =
        mutableListOf<NativeModule>(
            MyTrackerBridge(reactContext, application),
            RnYookassaModule(reactContext),
            CloudpaymentsBridge(reactContext)
        )
}
