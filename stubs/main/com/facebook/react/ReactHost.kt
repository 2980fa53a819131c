// Stand-in for React Native's host classes (com.facebook.react:react-android is not served here).
// The host makes one ReactApplicationContext and asks each package of getPackages() for its native
// modules; the activity delegate starts it and hands activity events on to the context. As on a
// phone, the context is made after the activity's onCreate: the start is posted to the main looper.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.ViewManager

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
  fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<View, *>>
}

interface ReactHost {
  val currentReactContext: ReactContext?
}

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
  val reactHost: ReactHost?
}

class ReactInstanceManager(private val host: ReactNativeHost) {
  @Volatile var currentReactContext: ReactContext? = null
    private set

  /** There is no JS bundle to load here, only the native modules to create; onReady gets the context. */
  fun createReactContextInBackground(onReady: (ReactContext) -> Unit) {
    Handler(Looper.getMainLooper()).post {
      if (currentReactContext == null) {
        val context = ReactApplicationContext(host.application)
        context.nativeModules = host.getPackages().flatMap { it.createNativeModules(context) }
        currentReactContext = context
      }
      onReady(currentReactContext!!)
    }
  }
}

abstract class ReactNativeHost(val application: Application) {
  private val instanceManager by lazy { ReactInstanceManager(this) }

  open val reactInstanceManager: ReactInstanceManager get() = instanceManager

  abstract fun getPackages(): List<ReactPackage>

  open fun getJSMainModuleName(): String = "index"

  abstract fun getUseDeveloperSupport(): Boolean
}

/** Native libraries are loaded here in React Native; this build has none to load. */
object ReactNativeApplicationEntryPoint {
  @JvmStatic fun loadReactNative(context: Context) {}
}

/** The autolinked packages: none of them is in this build. */
class PackageList(private val host: ReactNativeHost) {
  val packages: List<ReactPackage> get() = emptyList()
}

open class ReactActivityDelegate(val activity: Activity?, val mainComponentName: String?) {
  private val instanceManager: ReactInstanceManager
    get() = (activity!!.application as ReactApplication).reactNativeHost.reactInstanceManager

  private val context: ReactContext? get() = instanceManager.currentReactContext
  private var resumed = false

  open fun onCreate(savedInstanceState: Bundle?) {
    // Only starts the context; React Native's delegate also creates the root view and starts the
    // JS application here.
    instanceManager.createReactContextInBackground { if (resumed) it.onHostResume(activity!!) }
  }

  /**
   * This delegate has no pause step, unlike React Native's, whose onPause passes the pause on to
   * the host as onHostPause.
   */
  open fun onResume() {
    resumed = true
    context?.onHostResume(activity!!)
  }

  open fun onDestroy() {
    context?.onHostDestroy(activity!!)
  }

  open fun onNewIntent(intent: Intent): Boolean {
    context?.onNewIntent(intent)
    return context != null
  }

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    context?.onActivityResult(activity!!, requestCode, resultCode, data)
  }
}
