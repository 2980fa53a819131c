// Stand-in for expo-splash-screen's SplashScreenManager (on no Maven registry). The splash is
// drawn by the host's native view layer, which is absent here, so registering shows nothing.
package expo.modules.splashscreen

import android.app.Activity

/**
 * registerOnActivity ignores its activity, where Expo installs the splash screen on it.
 */
object SplashScreenManager {
  @JvmStatic fun registerOnActivity(activity: Activity) {}
}
