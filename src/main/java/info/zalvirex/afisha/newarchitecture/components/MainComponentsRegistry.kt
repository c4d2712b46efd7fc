/*
 * Holds the native side of the Fabric component registry. Loading the class loads the fabricjni
 * library. register then builds an instance whose constructor passes the component factory to
 * native initHybrid and keeps the returned HybridData.
 */
package info.zalvirex.afisha.newarchitecture.components

import com.facebook.jni.HybridData
import com.facebook.react.fabric.ComponentFactory
import com.facebook.soloader.SoLoader

class MainComponentsRegistry private constructor(componentFactory: ComponentFactory) {
  // Field name is looked up by fbjni
  private val mHybridData: HybridData
  private external fun initHybrid(componentFactory: ComponentFactory): HybridData

  companion object {
    init {
      SoLoader.loadLibrary("fabricjni")
    }

    fun register(componentFactory: ComponentFactory): MainComponentsRegistry {
      return MainComponentsRegistry(componentFactory)
    }
  }

  init {
    mHybridData = initHybrid(componentFactory)
  }
}
