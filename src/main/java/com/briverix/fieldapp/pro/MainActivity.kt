package com.briverix.fieldapp.pro

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactApplication
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  /**
   * Returns the name of the main component registered from JavaScript.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * When the intent carries the extra "geotools_open_chat_group", the group id is stored
   * as a pending value in ChatNotificationModule and also emitted to JS via
   * ChatNotificationModule.emitOpenChatEvent if a React context is available.
   */
  private fun handleChatNotificationIntent(intent: Intent?) {
    val groupId = intent?.getStringExtra("geotools_open_chat_group")
    if (!groupId.isNullOrBlank()) {
      // Store for JS to pick up later
      ChatNotificationModule.setPendingOpenChatGroupId(groupId)
      // Removing the extra stops a later recreation or reuse of this same intent from opening the
      // chat again.
      intent?.removeExtra("geotools_open_chat_group")

      // Also emit live in case JS is already mounted
      try {
        val app = application as? ReactApplication
        val reactHost = app?.reactHost
        // Prefers the new-architecture host's context and falls back to the legacy instance
        // manager. Either may be null before JS has loaded, in which case only the pending value
        // delivers the group id.
        val reactContext =
          reactHost?.currentReactContext
            ?: app?.reactNativeHost?.reactInstanceManager?.currentReactContext
        val module = reactContext?.getNativeModule(ChatNotificationModule::class.java)
        module?.emitOpenChatEvent(groupId)
      } catch (_: Exception) {
        // Ignored; the pending value is still set
      }
    }
  }

  /**
   * Returns the instance of the [ReactActivityDelegate].
   */
override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
            ) {})
  }

  override fun invokeDefaultOnBackPressed() {
    // moveTaskToBack(false) succeeds only for the task root. Back then sends the app to the
    // background instead of destroying the React activity.
    if (!moveTaskToBack(false)) {
      // For non-root activities, use the default implementation to finish them.
      super.invokeDefaultOnBackPressed()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Started from the launcher while a task already exists: close this extra instance.
    if (!isTaskRoot) {
      val launchIntent = intent
      // Only a plain launcher start is dropped. Notification and other intents still reach the
      // running task so they can be handled.
      if (launchIntent != null && launchIntent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
        Intent.ACTION_MAIN == launchIntent.action
      ) {
        // The platform requires super.onCreate even from an instance that closes at once.
        super.onCreate(null)
        finish()
        return
      }
    }
    // Registered before super.onCreate, which creates the React delegate and its view.
    SplashScreenManager.registerOnActivity(this)
    // Passing null discards saved instance state, so recreation starts from a fresh React view
    // hierarchy.
    super.onCreate(null)
    // Handle the notification intent that launched this activity (cold start).
    handleChatNotificationIntent(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent makes getIntent return this newest intent rather than the one that created the
    // activity.
    setIntent(intent)
    // Handle the notification intent when the activity is already running (warm start).
    handleChatNotificationIntent(intent)
  }
}
