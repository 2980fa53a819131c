// Stand-in for Expo's host wrappers (expo-modules-core is on no Maven registry): the React Native
// host and activity delegate are handed through, and one ReactHost is made over each wrapped host.
package expo.modules

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactContext

/**
 * Hands every call straight to the wrapped host or delegate, without the Expo module handlers that
 * Expo's wrappers run; createReactHost keeps one ReactHost, rebuilt only when a different host is
 * passed, and that host exposes only the current context; the lifecycle dispatcher does nothing.
 */
class ReactNativeHostWrapper(application: Application, private val host: ReactNativeHost) :
    ReactNativeHost(application) {
  override val reactInstanceManager: ReactInstanceManager get() = host.reactInstanceManager

  override fun getPackages(): List<ReactPackage> = host.getPackages()

  override fun getJSMainModuleName(): String = host.getJSMainModuleName()

  override fun getUseDeveloperSupport(): Boolean = host.getUseDeveloperSupport()

  private class WrappedReactHost(val host: ReactNativeHost) : ReactHost {
    override val currentReactContext: ReactContext?
      get() = host.reactInstanceManager.currentReactContext
  }

  companion object {
    private var reactHost: WrappedReactHost? = null

    @JvmStatic
    @Synchronized
    fun createReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost =
        reactHost?.takeIf { it.host === reactNativeHost }
            ?: WrappedReactHost(reactNativeHost).also { reactHost = it }
  }
}

class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    val isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()

  override fun onDestroy() = delegate.onDestroy()

  override fun onNewIntent(intent: Intent): Boolean = delegate.onNewIntent(intent)

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
      delegate.onActivityResult(requestCode, resultCode, data)
}

/** Hands application callbacks to Expo modules' listeners; no Expo module is in this build. */
object ApplicationLifecycleDispatcher {
  @JvmStatic fun onApplicationCreate(application: Application) {}

  @JvmStatic fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
