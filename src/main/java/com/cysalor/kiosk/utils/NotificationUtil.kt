/*
 * Builds the ongoing notification a foreground service shows. initChannels registers the
 * low-importance channel, and getForegroundNotification builds a notification that opens
 * MainActivity through getPendingIntent when tapped. The builder refers to the channel only by its
 * id. On Android O and later, initChannels must therefore have run before the notification is
 * posted.
 */
package com.cysalor.kiosk.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import com.cysalor.kiosk.R
import com.cysalor.kiosk.activities.MainActivity
import com.cysalor.kiosk.services.ForegroundService

object NotificationUtil {
    private const val foregroundChannelId = "kiosk_foreground_channel"

    fun initChannels(context: Context) {
        // Notification channels exist only from API 26. Below that, the builder ignores the
        // channel id and nothing is registered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The channel is created only when none with this id exists, so repeated calls leave it as
        // it is.
        if (nm.getNotificationChannel(foregroundChannelId) == null) {
            NotificationChannel(
                foregroundChannelId,
                "StarTaxiForegroundChannel",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                lightColor = Color.YELLOW
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }.also {
                nm.createNotificationChannel(it)
            }
        }
    }

    private fun getPendingIntent(context: Context): PendingIntent {
        // FLAG_IMMUTABLE is required when targeting API 31 or later. FLAG_UPDATE_CURRENT replaces
        // the extras of any matching PendingIntent already held.
        val pFlag = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK together with SINGLE_TOP reuses a MainActivity already at the top rather
            // than stacking a second copy, and it opens without a transition animation.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        }
        // The request code ForegroundService.FOREGROUND_NOTIFICATION keeps this PendingIntent
        // separate from others aimed at MainActivity with different codes.
        return PendingIntent.getActivity(context, ForegroundService.FOREGROUND_NOTIFICATION, intent, pFlag)
    }

    /**
     * Ongoing and not auto-cancelled, so the user can neither swipe the notification away nor
     * clear it by tapping it.
     */
    fun getForegroundNotification(context: Context): Notification {
        @Suppress("DEPRECATION")
        return NotificationCompat.Builder(context, foregroundChannelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(context.getString(R.string.app_name))
            .setAutoCancel(false)
            .setOngoing(true)
            .setContentIntent(getPendingIntent(context))
            .build()
    }
}
