/*
 * Forwards MyTracker calls from JavaScript and reports deeplinks back to it as "onReady" events
 * with a "url" field. initTracker configures and starts the SDK, then sends an event when the
 * launch intent carries a deeplink. addListener and removeListeners set or clear the SDK's
 * attribution callback, which sends the same event. Event parameters are cut down to string values
 * before tracking, and the user id is set through the tracker params.
 */
package info.zalvirex.events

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

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getName() = NAME

    /**
     * Отправка события в js
     * @param {string} eventName - Название передаваемого события
     * @param {object} params - Передаваемый объект с данными
     */
    private fun sendEvent(reactContext: ReactContext, eventName: String, params: WritableMap) {
        // Sends through RCTDeviceEventEmitter, so JavaScript receives the event by subscribing to
        // its name on the device event emitter.
        reactContext.getJSModule(
            DeviceEventManagerModule.RCTDeviceEventEmitter::class.java,
        ).emit(eventName, params)
    }

    /**
     * Если на лисенер myTracker вызывают событие то вызывают emit
     */
    @ReactMethod
    fun addListener(eventName: String) {
        // The eventName argument is ignored; each call replaces the single SDK attribution
        // listener with one that sends "onReady". A missing deeplink gives a null "url".
        MyTracker.setAttributionListener { attribution ->
            val url: String? = attribution.deeplink
            val params = Arguments.createMap()
            params.putString("url", url)
            sendEvent(reactApplicationContext, "onReady", params)
        }
    }

    /**
     * Инициализировать библиотеку MyTracker
     */
    @ReactMethod
    fun initTracker(trackerId: String) {

        // The 30 buffering period is set on the config before initTracker runs.
        MyTracker.getTrackerConfig().setBufferingPeriod(30)
        /**
         * initializing MyTracker SDK
         */
        MyTracker.initTracker(trackerId, application)

        /**
         * Запуск сессии без начала главной активити
         */
        MyTracker.trackLaunchManually(currentActivity)
        // With no current activity, an empty Intent with no deeplink data is passed.
        val deeplinkHandled: String? =
            MyTracker.handleDeeplink(currentActivity?.intent ?: Intent())

        // The event has the same name and shape as the attribution path, so JavaScript handles
        // both deeplink sources with one handler.
        if (deeplinkHandled != null) {
            val params = Arguments.createMap()
            params.putString("url", deeplinkHandled)
            sendEvent(reactApplicationContext, "onReady", params)
        }
    }

    /**
     * Регистрация произвольных событий
     * Параметры передаются только String не забывать делать JSON.stringify
     */
    @ReactMethod
    fun trackEvent(name: String, eventParams: ReadableMap?) {
        // A null map becomes empty, so the event is tracked with no parameters.
        val params: Map<String, Any?> = eventParams?.toHashMap() ?: HashMap()
        // Only string values are kept; for example {a: "1", b: 2} becomes {a: "1"}.
        val myParams: Map<String, String> = params
            .filter { it.value is String }
            .mapValues { it.value as String }
        MyTracker.trackEvent(name, myParams);
    }

    /**
     * Обновить ID пользователя
     */
    @ReactMethod
    fun setUserInfo(user_id: String) {
        MyTracker.getTrackerParams().setCustomUserId(user_id)
    }

    /**
     * Удаление всех слушателей
     */
    @ReactMethod
    fun removeListeners(count: Int?) {
        // count is ignored, and the attribution listener is cleared on every call.
        MyTracker.setAttributionListener(null)
    }

    companion object {
        const val NAME = "MyTrackerBridge"
    }
}
