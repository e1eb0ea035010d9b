/*
 * Shows and removes the single ongoing notification of a screen recording. recording() takes the
 * elapsed time and rebuilds the notification only when the whole second changes; clear() removes
 * it and resets that second, so the next recording shows at once. The stop action sends a
 * broadcast limited to this app's package.
 */
package com.velmezo.huaji.http.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

/** The ongoing notification of a recording: its running time and a stop action. */
class Notifications(private val context: Context) {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * One fixed id, so each notify() replaces the previous notification rather than adding one.
     */
    private val id = 1
    private var shown = -1L

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from API 26 on; low importance posts the updates without sound.
            manager.createNotificationChannel(NotificationChannel("record", "录屏", NotificationManager.IMPORTANCE_LOW))
        }
    }

    fun recording(elapsedMs: Long) {
        // For example, 75400 ms gives s = 75, shown as 01:15.
        val s = elapsedMs / 1000
        if (s == shown) return // the recorder reports every frame; the text changes once a second
        shown = s
        val stop = PendingIntent.getBroadcast(
            context, 0, Intent("com.velmezo.huaji.action.STOP").setPackage(context.packageName),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        )
        manager.notify(
            id, NotificationCompat.Builder(context, "record")
                .setSmallIcon(android.R.drawable.ic_media_pause)
                .setContentTitle("正在录屏 %02d:%02d".format(s / 60, s % 60))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(android.R.drawable.ic_media_pause, "停止", stop)
                .build()
        )
    }

    fun clear() {
        shown = -1
        manager.cancel(id)
    }
}
