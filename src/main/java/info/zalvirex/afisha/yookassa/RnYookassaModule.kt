package info.zalvirex.afisha.yookassa

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.module.annotations.ReactModule

/**
 * The YooKassa payments module as both app packages register it. This source holds none of its
 * payment methods.
 */
@ReactModule(name = RnYookassaModule.NAME)
class RnYookassaModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = NAME

    companion object {
        const val NAME = "RnYookassa"
    }
}
