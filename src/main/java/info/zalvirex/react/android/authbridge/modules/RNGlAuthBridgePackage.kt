/*
 * This is the React Native package that registers the auth bridge. Each createNativeModules call
 * builds a new RNGlAuthBridgeModule that shares the passport given to this package.
 */
package info.zalvirex.react.android.authbridge.modules

import android.view.View

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

import info.zalvirex.passport.accountmanagment.GLPassport

class RNGlAuthBridgePackage(private val passport: GLPassport) : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        return listOf(RNGlAuthBridgeModule(reactContext, passport)).toMutableList()
    }

    /**
     * The package provides native modules only, so this list is always empty.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<View, ReactShadowNode<*>>> {
        return emptyList<ViewManager<View, ReactShadowNode<*>>>().toMutableList()
    }
}
