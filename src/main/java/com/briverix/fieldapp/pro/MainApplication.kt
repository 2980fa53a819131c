/*
 * Sets up the app's React Native host. Its package list is the autolinked PackageList plus
 * KmlPackage and GeoPdfConverterPackage, with developer support off and the new architecture on.
 * The reactHost getter calls ReactNativeHostWrapper.createReactHost with that host every time it
 * is read. onCreate sets the release level and loads React Native before notifying the Expo
 * lifecycle dispatcher, and configuration changes go to the same dispatcher.
 */
package com.briverix.fieldapp.pro

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactNativeHost
import com.briverix.fieldapp.pro.geopdf.GeoPdfConverterPackage
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactNativeHostWrapper

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      ReactNativeHostWrapper(
          this,
          object : DefaultReactNativeHost(this) {
            override fun getPackages(): List<ReactPackage> =
                PackageList(this).packages.toMutableList().apply {
                  add(KmlPackage())
                  add(GeoPdfConverterPackage())
                }

            override fun getJSMainModuleName(): String = ".expo/.virtual-metro-entry"

            override fun getUseDeveloperSupport(): Boolean = false

            override val isNewArchEnabled: Boolean = true
          })

  override val reactHost: ReactHost
    get() = ReactNativeHostWrapper.createReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // Set before loadReactNative so the level is already in place when React Native loads.
    DefaultNewArchitectureEntryPoint.releaseLevel = ReleaseLevel.STABLE
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
