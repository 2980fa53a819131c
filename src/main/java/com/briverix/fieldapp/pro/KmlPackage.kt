/*
 * Supplies React Native with five native modules, each built with the same application context,
 * and with no view managers; MainApplication appends this package after the autolinked ones.
 */
package com.briverix.fieldapp.pro

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.briverix.fieldapp.pro.photosphere.PhotoSphereModule

class KmlPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(
            KmlModule(reactContext),
            LanSyncModule(reactContext),
            ChatNotificationModule(reactContext),
            GmsCompatModule(reactContext),
            PhotoSphereModule(reactContext)
        )
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<View, *>> {
        // An empty list means this package adds no native UI components.
        return emptyList()
    }
}
