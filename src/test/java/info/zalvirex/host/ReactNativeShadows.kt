package info.zalvirex.host

import com.facebook.jni.HybridData
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactBridge
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/*
 * React Native's JNI part, which can't load on a JVM: its native library is not loaded, and the
 * maps and arrays that native code would hold are React Native's own Java-only ones.
 */

@Implements(ReactBridge::class)
class ShadowReactBridge {
    companion object {
        @JvmStatic
        @Implementation
        fun staticInit() {
        }
    }
}

@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic
        @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()

        @JvmStatic
        @Implementation
        fun createArray(): WritableArray = JavaOnlyArray()
    }
}

/** A WritableNativeArray whose items are kept here rather than in native memory. */
@Implements(WritableNativeArray::class)
class ShadowWritableNativeArray {
    val items = mutableListOf<ReadableMap?>()

    @Implementation
    fun pushMap(map: ReadableMap?) {
        items += map
    }

    companion object {
        @JvmStatic
        @Implementation
        fun initHybrid(): HybridData? = null
    }
}
