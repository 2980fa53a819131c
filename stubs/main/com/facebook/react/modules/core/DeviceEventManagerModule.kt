// Stand-in for React Native's DeviceEventManagerModule (com.facebook.react:react-android is not
// served here): the emitter interface, and the JS side's listeners that receive each event.
package com.facebook.react.modules.core

import com.facebook.react.bridge.JavaScriptModule
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Not a native module here, and it adds a static listener list that React Native lacks.
 */
class DeviceEventManagerModule {
  interface RCTDeviceEventEmitter : JavaScriptModule {
    fun emit(eventName: String, data: Any?)
  }

  companion object {
    /** What JS registered with DeviceEventEmitter.addListener; the start command plays JS. */
    @JvmField val jsListeners = CopyOnWriteArrayList<RCTDeviceEventEmitter>()
  }
}
