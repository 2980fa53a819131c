/*
 * Registers GeoPdfConverterModule as the only native module of this package, built with the
 * application context, with no view managers; MainApplication appends it to the autolinked list.
 */
package com.briverix.fieldapp.pro.geopdf

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * GeoPdfConverterPackage — registers the converter module.
 */
class GeoPdfConverterPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(GeoPdfConverterModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<View, *>> =
        emptyList()
}
