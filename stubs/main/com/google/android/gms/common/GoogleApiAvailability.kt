// Stand-in for Play services' GoogleApiAvailability and ConnectionResult. The real
// play-services-base AAR is served, but its classes load only with the androidx.fragment,
// lifecycle, activity and savedstate AAR chain, which Maven cannot put on a class path (see
// ../shared/BUILD-NOTES.md). This answers as the real one does on a device with or without the
// Play services package: SUCCESS when com.google.android.gms is installed, SERVICE_MISSING else.
package com.google.android.gms.common

import android.content.Context
import android.content.pm.PackageManager

/**
 * Checks only that the Play services package is installed, and never gives the update-required or
 * disabled codes that the real class can return.
 */
object ConnectionResult {
  const val SUCCESS = 0
  const val SERVICE_MISSING = 1
}

class GoogleApiAvailability private constructor() {
  fun isGooglePlayServicesAvailable(context: Context): Int =
      try {
        context.packageManager.getPackageInfo("com.google.android.gms", 0)
        ConnectionResult.SUCCESS
      } catch (_: PackageManager.NameNotFoundException) {
        ConnectionResult.SERVICE_MISSING
      }

  companion object {
    private val instance = GoogleApiAvailability()

    @JvmStatic fun getInstance(): GoogleApiAvailability = instance
  }
}
