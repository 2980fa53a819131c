// Stand-in for React Native's bridge API (com.facebook.react:react-android is not served here):
// only the members this app's native modules call. Maps and arrays hold real values, the context
// keeps the registered modules and activity listeners, and events go to the JS side's listeners.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
  fun reject(code: String, message: String?, throwable: Throwable?)
}

interface JavaScriptModule

interface NativeModule {
  fun getName(): String
}

interface ActivityEventListener {
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
  fun onNewIntent(intent: Intent)
}

open class BaseActivityEventListener : ActivityEventListener {
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
  override fun onNewIntent(intent: Intent) {}
}

interface ReadableMap {
  fun hasKey(name: String): Boolean
  fun isNull(name: String): Boolean
  fun getString(name: String): String?
  fun getDouble(name: String): Double
  fun getInt(name: String): Int
  fun getBoolean(name: String): Boolean
  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)
  fun putBoolean(key: String, value: Boolean)
  fun putInt(key: String, value: Int)
  fun putDouble(key: String, value: Double)
  fun putNull(key: String)
  fun putMap(key: String, value: ReadableMap?)
  fun putArray(key: String, value: WritableArray?)
}

interface WritableArray {
  fun pushString(value: String?)
  fun pushDouble(value: Double)
  fun pushMap(value: ReadableMap?)
  fun pushArray(value: WritableArray?)
  fun toArrayList(): ArrayList<Any?>
}

open class WritableNativeMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  override fun hasKey(name: String) = values.containsKey(name)
  override fun isNull(name: String) = values[name] == null
  override fun getString(name: String) = values[name] as String?
  override fun getDouble(name: String) = (values[name] as Number).toDouble()
  override fun getInt(name: String) = (values[name] as Number).toInt()
  override fun getBoolean(name: String) = values[name] as Boolean
  /**
   * A shallow copy: a nested map or array stays as the object that was put, and putInt's Int stays
   * an Int. React Native's toHashMap turns nested maps into HashMaps and every number into a
   * Double.
   */
  override fun toHashMap(): HashMap<String, Any?> = HashMap(values)
  override fun putString(key: String, value: String?) { values[key] = value }
  override fun putBoolean(key: String, value: Boolean) { values[key] = value }
  override fun putInt(key: String, value: Int) { values[key] = value }
  override fun putDouble(key: String, value: Double) { values[key] = value }
  override fun putNull(key: String) { values[key] = null }
  override fun putMap(key: String, value: ReadableMap?) { values[key] = value }
  override fun putArray(key: String, value: WritableArray?) { values[key] = value }
}

open class WritableNativeArray : WritableArray {
  private val values = ArrayList<Any?>()

  override fun pushString(value: String?) { values.add(value) }
  override fun pushDouble(value: Double) { values.add(value) }
  override fun pushMap(value: ReadableMap?) { values.add(value) }
  override fun pushArray(value: WritableArray?) { values.add(value) }
  override fun toArrayList(): ArrayList<Any?> = ArrayList(values)
}

object Arguments {
  @JvmStatic fun createMap(): WritableMap = WritableNativeMap()
  @JvmStatic fun createArray(): WritableArray = WritableNativeArray()
}

open class ReactContext(base: Context) : ContextWrapper(base) {
  private val activityEventListeners = CopyOnWriteArrayList<ActivityEventListener>()
  private var activityRef: WeakReference<Activity>? = null
  @Volatile var nativeModules: List<NativeModule>? = null
    internal set

  /** The activity last resumed, kept until it is destroyed. */
  val currentActivity: Activity? get() = activityRef?.get()

  fun hasActiveReactInstance(): Boolean = nativeModules != null

  fun hasActiveCatalystInstance(): Boolean = hasActiveReactInstance()

  fun <T : NativeModule> getNativeModule(moduleClass: Class<T>): T? =
      nativeModules?.firstOrNull { moduleClass.isInstance(it) }?.let { moduleClass.cast(it) }

  /** Only the device event emitter is a JS module here: each event goes to every JS listener. */
  fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
      jsInterface.cast(object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
          DeviceEventManagerModule.jsListeners.forEach { it.emit(eventName, data) }
        }
      })

  fun addActivityEventListener(listener: ActivityEventListener) {
    activityEventListeners.add(listener)
  }

  fun onHostResume(activity: Activity) {
    // Only records the activity; React Native's context also tells its lifecycle event listeners,
    // which this class does not keep.
    activityRef = WeakReference(activity)
  }

  fun onHostDestroy(activity: Activity) {
    if (currentActivity === activity) activityRef = null
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
  }

  fun onNewIntent(intent: Intent) {
    activityEventListeners.forEach { it.onNewIntent(intent) }
  }
}

class ReactApplicationContext(base: Context) : ReactContext(base)

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
  open fun onCatalystInstanceDestroy() {}
}
