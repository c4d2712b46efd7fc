/*
 * Provides a TurboModule manager delegate whose lookups are implemented in native code. The
 * Builder creates it from a React context and a package list, and the shared app-modules library
 * is loaded once per process before native work.
 */
package info.zalvirex.afisha.newarchitecture.modules

import com.facebook.jni.HybridData
import com.facebook.react.ReactPackage
import com.facebook.react.ReactPackageTurboModuleManagerDelegate
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.soloader.SoLoader

class MainApplicationTurboModuleManagerDelegate protected constructor(
    reactApplicationContext: ReactApplicationContext?,
    packages: List<ReactPackage>
) :
    ReactPackageTurboModuleManagerDelegate(reactApplicationContext, packages) {
  @Synchronized
  override fun maybeLoadOtherSoLibraries() {
    // The flag is set only after loadLibrary returns, so a load that throws is retried on the next
    // call.
    if (!sIsSoLibraryLoaded) {
      SoLoader.loadLibrary("rndiffapp_appmodules")
      sIsSoLibraryLoaded = true
    }
  }

  external override fun initHybrid(): HybridData
  external fun canCreateTurboModule(moduleName: String): Boolean

  class Builder : ReactPackageTurboModuleManagerDelegate.Builder() {
    override fun build(
        context: ReactApplicationContext,
        packages: List<ReactPackage>
    ): MainApplicationTurboModuleManagerDelegate {
      return MainApplicationTurboModuleManagerDelegate(context, packages)
    }
  }

  companion object {
    @Volatile
    private var sIsSoLibraryLoaded = false
  }
}
