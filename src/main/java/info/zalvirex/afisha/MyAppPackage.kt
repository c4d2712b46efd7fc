/*
 * Registers the app's own native code with React Native. It adds no view managers and creates two
 * native modules for each React context: the tracker bridge and the YooKassa payment module.
 */
package info.zalvirex.afisha

import android.app.Application
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import info.zalvirex.afisha.yookassa.RnYookassaModule

class MyAppPackage constructor(private val application: Application) : ReactPackage {
  override fun createViewManagers(
    reactContext: ReactApplicationContext
  ): List<ViewManager<*, *>> {
    return emptyList()
  }
  override fun createNativeModules(
    reactContext: ReactApplicationContext
  ): List<NativeModule> {
    val modules: MutableList<NativeModule> = ArrayList()
    // The tracker bridge also takes the Application, because initTracker hands it to MyTracker.
    modules.add(MyTrackerBridge(reactContext, application))
    modules.add(RnYookassaModule(reactContext))
    return modules
  }
}
