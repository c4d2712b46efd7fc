/*
 * Configures a React Native host for the new architecture. It reports the autolinked packages and
 * the index entry module, turns developer support off and supplies the app's TurboModule delegate
 * builder. It also provides a JSI package whose single UIManager spec builds Fabric. When that
 * spec's provider is requested, it registers core and app components into one ComponentFactory,
 * gathers view managers from this host's instance manager for the given context, and wraps both in
 * a FabricJSIModuleProvider with the default config.
 */
package info.zalvirex.events.newarchitecture

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.ReactPackageTurboModuleManagerDelegate
import com.facebook.react.bridge.JSIModulePackage
import com.facebook.react.bridge.JSIModuleProvider
import com.facebook.react.bridge.JSIModuleSpec
import com.facebook.react.bridge.JSIModuleType
import com.facebook.react.bridge.JavaScriptContextHolder
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UIManager
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.fabric.CoreComponentsRegistry
import com.facebook.react.fabric.FabricJSIModuleProvider
import com.facebook.react.fabric.ReactNativeConfig
import com.facebook.react.uimanager.ViewManagerRegistry
import info.zalvirex.afisha.newarchitecture.components.MainComponentsRegistry
import info.zalvirex.afisha.newarchitecture.modules.MainApplicationTurboModuleManagerDelegate

/**
 * This class is used to instantiate and configure [ReactNativeHost], which is the general
 * configuration point for React Native.
 */
class MainApplicationReactNativeHost(application: Application) : ReactNativeHost(application) {

    override fun getPackages(): List<ReactPackage> =
        PackageList(this).packages

    /**
     * TurboModule lookup for this host is built by the app's own delegate builder.
     */
    override fun getReactPackageTurboModuleManagerDelegateBuilder(): ReactPackageTurboModuleManagerDelegate.Builder =
        MainApplicationTurboModuleManagerDelegate.Builder()

    override fun getJSIModulePackage(): JSIModulePackage =
        JSIModulePackage { reactApplicationContext: ReactApplicationContext, _: JavaScriptContextHolder ->
            mutableListOf<JSIModuleSpec<*>>().apply {
                add(object : JSIModuleSpec<UIManager> {

                    override fun getJSIModuleType(): JSIModuleType = JSIModuleType.UIManager

                    override fun getJSIModuleProvider(): JSIModuleProvider<UIManager> {
                        val componentFactory = ComponentFactory()
                        // Core components are registered first, and the app's registry then adds
                        // its handlers to the same factory.
                        CoreComponentsRegistry.register(componentFactory)
                        // Here you can initialize ComponentFactory with custom component handlers.
                        MainComponentsRegistry.register(componentFactory)
                        // The instance manager comes from this host, so the view managers are the
                        // ones provided by the packages returned from getPackages.
                        val reactInstanceManager = this@MainApplicationReactNativeHost.reactInstanceManager
                        val viewManagerRegistry = ViewManagerRegistry(
                            reactInstanceManager.getOrCreateViewManagers(
                                reactApplicationContext
                            )
                        )
                        return FabricJSIModuleProvider(
                            reactApplicationContext,
                            componentFactory,
                            ReactNativeConfig.DEFAULT_CONFIG,
                            viewManagerRegistry
                        )
                    }
                })
            }
        }


    override fun getJSMainModuleName(): String = "index"

    /**
     * With developer support off, the bundle is loaded from the packaged assets rather than from a
     * development server.
     */
    override fun getUseDeveloperSupport(): Boolean = false

}
