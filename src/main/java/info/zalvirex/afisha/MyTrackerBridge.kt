/*
 * Bridges the MyTracker SDK to JavaScript. JS calls initTracker to configure and start tracking,
 * then trackEvent and setUserInfo forward events and user IDs. A deeplink found at init, or one
 * delivered later through the attribution listener that addListener installs, is emitted as an
 * "onReady" event whose map holds the link under "url". removeListeners clears that listener.
 */
package info.zalvirex.afisha

import android.app.Application
import android.content.Intent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.my.tracker.MyTracker

@ReactModule(name = MyTrackerBridge.NAME)
class MyTrackerBridge(context: ReactApplicationContext, val application: Application) :
  ReactContextBaseJavaModule(context) {

  /**
   * Synchronous so JS can read the module name without a round trip.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  override fun getName(): String {
    return NAME
  }

  private fun sendEvent(reactContext: ReactContext, eventName: String, params: WritableMap) {
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, params)
  }

  /**
   * eventName is ignored, and each call replaces the single attribution listener.
   */
  @ReactMethod
  fun addListener(eventName: String) {
    // Forward attribution deeplinks to JS
    MyTracker.setAttributionListener { attribution ->
        val deeplink = attribution.deeplink
        val params: WritableMap = Arguments.createMap()
        params.putString("url", deeplink)

        sendEvent(reactApplicationContext, "onReady", params);
    }
  }

  @ReactMethod
  fun initTracker(trackerId: String?) {
    // The buffering period is set on the config before initTracker runs.
    MyTracker.getTrackerConfig().setBufferingPeriod(30)
    MyTracker.initTracker(trackerId, application)
    MyTracker.trackLaunchManually(currentActivity)
    // With no current activity, an empty Intent is handled instead, which yields no deeplink to
    // emit.
    val deeplink: String? = MyTracker.handleDeeplink(currentActivity?.intent ?: Intent())
    if (deeplink != null) {
      val params: WritableMap = Arguments.createMap()
      params.putString("url", deeplink)
      sendEvent(reactApplicationContext, "onReady", params);
    }
  }


  /**
   * Given {a: "x", b: 1}, only {a: "x"} is sent; a null map sends an empty one.
   */
  @ReactMethod
  fun trackEvent(name: String, eventParams: ReadableMap?) {
    // Only string values are passed to the tracker
    MyTracker.trackEvent(name, (eventParams?.toHashMap() ?: HashMap()).filter { it.value is String }.mapValues { it.value as String })
  }

  @ReactMethod
  fun setUserInfo(userId: String) {
    MyTracker.getTrackerParams().setCustomUserId(userId)
  }

  /**
   * count is ignored: any call clears the listener outright.
   */
  @ReactMethod
  fun removeListeners(count: Int?) {
    // Remove the attribution listener
    MyTracker.setAttributionListener(null)
  }

  companion object {
    const val NAME = "MyTrackerBridge"
  }

}
