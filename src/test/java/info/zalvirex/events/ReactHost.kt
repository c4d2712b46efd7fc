package info.zalvirex.events

import android.app.Activity
import android.app.Application
import android.content.Intent
import com.facebook.react.NativeModuleRegistryBuilder
import com.facebook.react.ReactActivity
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModuleRegistry
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeArray
import info.zalvirex.host.ShadowWritableNativeArray
import org.robolectric.Robolectric
import org.robolectric.shadow.api.Shadow
import java.lang.reflect.Proxy

/**
 * Does React Native's part and the JS side's for the app's native modules, no more: takes the
 * packages of the app's ReactNativeHost as React Native does, registers their modules with a
 * ReactApplicationContext, gives that context the current ReactActivity, and calls @ReactMethods
 * by module and method name as JS does. What native code sends to JS through the catalyst
 * instance is recorded in jsCalls.
 */
class ReactHost(app: Application) {
    val jsCalls = mutableListOf<String>()
    val context = ReactApplicationContext(app).apply { initializeWithInstance(recorder(CatalystInstance::class.java)) }
    lateinit var activity: ReactActivity

    /** The app's screen: a ReactActivity; the JS component it would show is not here. */
    class Screen : ReactActivity()

    @Suppress("UNCHECKED_CAST")
    val packages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
        .invoke((app as ReactApplication).reactNativeHost) as List<ReactPackage>

    val modules: NativeModuleRegistry =
        NativeModuleRegistryBuilder(context, null).apply { packages.forEach { processPackage(it) } }.build()

    /** The app's screen, a ReactActivity, becomes the current activity, launched with the intent. */
    fun resumeActivity(intent: Intent? = null) = apply {
        activity = Robolectric.buildActivity(Screen::class.java, intent).setup().get()
        context.onHostResume(activity)
    }

    /** Calls a @ReactMethod as JS does; when the method takes a Promise, a new one goes last. */
    fun call(module: String, method: String, vararg args: Any?): JsPromise {
        val nativeModule = modules.getModule(module)
        val function = nativeModule.javaClass.methods.single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
        val promise = JsPromise()
        val withPromise = if (function.parameterTypes.lastOrNull() == Promise::class.java) arrayOf(*args, promise.promise) else args
        function.invoke(nativeModule, *withPromise)
        return promise
    }

    /** An implementation of an interface that records each call and answers with another recorder. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> recorder(type: Class<T>): T = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
        when (method.name) {
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args[0]
            "toString" -> type.simpleName
            else -> {
                jsCalls += "${type.simpleName}.${method.name}(${args.orEmpty().joinToString { plain(it).toString() }})"
                when {
                    method.name == "getJSModule" -> recorder(args[0] as Class<*>)
                    method.returnType.isInterface -> recorder(method.returnType)
                    method.returnType == Boolean::class.javaPrimitiveType -> false
                    method.returnType == Long::class.javaPrimitiveType -> 0L
                    else -> null
                }
            }
        }
    } as T

    /** A JS promise: what it settled with, as plain maps and lists. */
    class JsPromise {
        @Volatile var settled: List<Any?>? = null
        val resolved: Any? get() = settled?.takeIf { it[0] == "resolve" }?.get(1)
        val rejectCode: Any? get() = settled?.takeIf { it[0] == "reject" }?.get(1)

        val promise = Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
            settled = listOf(if (method.name == "resolve") "resolve" else "reject") + args.orEmpty().map { plain(it) }
            null
        } as Promise

        override fun toString() = settled.toString()
    }

    companion object {
        /** Opens a screen that a module started, from the intent Android would be handed. */
        fun openStarted(intent: Intent) =
            Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup()

        fun plain(value: Any?): Any? = when (value) {
            is JavaOnlyMap -> value.toHashMap().toSortedMap()
            is JavaOnlyArray -> value.toArrayList()
            is WritableNativeArray -> Shadow.extract<ShadowWritableNativeArray>(value).items.map { plain(it) }
            is Throwable -> "${value.javaClass.simpleName}: ${value.message}"
            else -> value
        }
    }
}
