package info.zalvirex.host

import android.content.Context
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static

/**
 * Android's part for SoLoader: an installed app has a native library folder, which SoLoader.init
 * reads and Robolectric leaves unset. This sets it, then SoLoader's own init runs.
 */
@Implements(SoLoader::class)
class ShadowSoLoader {
    companion object {
        @JvmStatic
        @Implementation
        fun init(context: Context, exoPackage: Boolean) {
            context.applicationInfo.nativeLibraryDir = context.cacheDir.path
            reflector(SoLoaderReflector::class.java).init(context, exoPackage)
        }
    }

    @ForType(SoLoader::class)
    interface SoLoaderReflector {
        @Static
        @Direct
        fun init(context: Context, exoPackage: Boolean)
    }
}
