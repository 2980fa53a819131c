// Stand-in for React Native's ReleaseLevel (com.facebook.react:react-android is not served here).
package com.facebook.react.common

/**
 * Holds only STABLE, unlike React Native, which also has EXPERIMENTAL and CANARY.
 */
enum class ReleaseLevel { STABLE }
