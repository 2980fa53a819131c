// Stand-in for expo-location's LocationTaskService (on no Maven registry): a foreground service
// that shows the notification title, body and colour of its "serviceOptions" extras until stopped.
package expo.modules.location.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.os.IBinder

/**
 * Returns no binder, unlike expo-location's service, which is bound by its task consumer; it
 * builds its notification and channel again on every start command.
 */
class LocationTaskService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val options = intent?.getBundleExtra("serviceOptions")
    val channel = NotificationChannel(CHANNEL_ID, "Location", NotificationManager.IMPORTANCE_LOW)
    getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
    val builder = Notification.Builder(this, CHANNEL_ID)
    builder
        .setContentTitle(options?.getString("notificationTitle"))
        .setContentText(options?.getString("notificationBody"))
        .setSmallIcon(applicationInfo.icon)
        .setOngoing(true)
    options?.getString("notificationColor")?.let { builder.setColor(Color.parseColor(it)) }
    startForeground(NOTIFICATION_ID, builder.build())
    return START_REDELIVER_INTENT
  }

  override fun onDestroy() {
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  private companion object {
    const val CHANNEL_ID = "expo-location-task"
    const val NOTIFICATION_ID = 481
  }
}
