// Stand-in for React Native's ViewManager (com.facebook.react:react-android is not served here).
// This app exposes no native views; the type only appears in ReactPackage's signature.
package com.facebook.react.uimanager

import android.view.View

/**
 * An empty type, with none of React Native's ViewManager members.
 */
abstract class ViewManager<T : View, C>
