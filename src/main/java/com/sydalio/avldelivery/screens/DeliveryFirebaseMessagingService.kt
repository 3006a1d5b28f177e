/*
 * Turns incoming FCM data messages into system notifications whose tap opens a screen. The screen
 * depends on whether SharedValues.pvtToken is set and whether the message carries an action.
 * onMessageReceived pulls message, tid and an optional action from the data payload and hands them
 * to sendNotification. sendNotification builds the intent, wraps it in a PendingIntent and posts
 * it, on a high-importance channel from Android O or without a channel before that. onNewToken
 * keeps the registration token in shared preferences and in SharedValues.gPushKey. Exceptions in
 * every path are caught, so a bad payload posts nothing rather than crashing the service.
 */
package com.sydalio.avldelivery.screens

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.sydalio.avldelivery.R
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.SharedValues

class DeliveryFirebaseMessagingService : FirebaseMessagingService() {
    val TAG = "FCMService"
    /**
     * Advances on every notification posted: 0 becomes 1 and so on up to 9, after which the next
     * one resets it to 0.
     */
    var notify_no = 0

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        try {
            Log.d(TAG, "From: " + remoteMessage.from)
            if (remoteMessage.data != null) {
                // getValue throws NoSuchElementException when the key is absent, so a payload
                // lacking "message" or "tid" ends in the catch below with nothing posted.
                val msg = remoteMessage.data.getValue("message")
                val tid = remoteMessage.data.getValue("tid")
                // Map.getOrDefault exists on Android only from API 24 (N); older releases index
                // the map with an elvis instead, and both give "" when "action" is missing.
                val action = when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ->
                        remoteMessage.data.getOrDefault("action", "")

                    else -> remoteMessage.data["action"] ?: ""
                }

                sendNotification(msg, tid, action)
            }
        } catch (ex: Exception) {
            println("Exception occurred: $ex")
        }

    }

    private fun scheduleJob() {
    }

    private fun handleNow() {
        Log.d(TAG, "Short lived task done")
    }

    /**
     * Picks the target screen, wraps it in an immutable PendingIntent and posts the notification;
     * an empty taskId posts nothing at all.
     */
    private fun sendNotification(message: String, taskId: String, action: String) {
        try {
            val intent = Intent()

            if (taskId.isNotEmpty()) {


                val pendingIntent: PendingIntent?

                if (SharedValues.pvtToken.isNotEmpty()) {
                    // A non-empty action opens the task detail screen carrying that action;
                    // otherwise the new-tasks list opens, with SharedValues.optSelected set to NEW
                    // before it starts.
                    if (action.isNotEmpty()) {
                        intent.setClass(this, DeliveryTaskDetail::class.java)
                        intent.putExtra("ACTION", action)
                    } else {
                        intent.setClass(this, DeliveryTasksNew::class.java)
                        SharedValues.optSelected = ConstantValues.NEW
                    }
                    intent.putExtra("TASKID", taskId)
                    intent.putExtra("ORIGIN", ConstantValues.PUSH)
                    // With CLEAR_TOP, if the target activity already sits in the task, the
                    // activities above it are finished and that instance receives the intent.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    // FLAG_IMMUTABLE stops the receiver from altering the intent's extras; apps
                    // targeting Android 12 or later must give every PendingIntent a mutability
                    // flag.
                    pendingIntent =
                        PendingIntent.getActivity(
                            this, 0,
                            intent, PendingIntent.FLAG_UPDATE_CURRENT or
                                    PendingIntent.FLAG_IMMUTABLE
                        )
                    if (notify_no < 9) {
                        notify_no++
                    } else {
                        notify_no = 0
                    }
                } else {
                    // Without pvtToken the Launcher opens instead, receiving the same ORIGIN,
                    // ACTION and TASKID extras.
                    intent.setClass(this, Launcher::class.java)
                    intent.putExtra("ORIGIN", ConstantValues.PUSH)
                    intent.putExtra("ACTION", action)
                    intent.putExtra("TASKID", taskId)

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    pendingIntent = PendingIntent.getActivity(
                        this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    if (notify_no < 9) {
                        notify_no++
                    } else {
                        notify_no = 0
                    }
                }

                // From Android O every notification must belong to a channel. Creating a channel
                // whose id already exists leaves its user-chosen importance and settings as they
                // are, so repeating this call on each message keeps the first settings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val channelId = "AVLDELIVERY01"
                    val channel = NotificationChannel(
                        channelId, "avldelivery01",
                        NotificationManager.IMPORTANCE_HIGH
                    )
                    channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    val notificationManager =
                        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.createNotificationChannel(channel)
                    var bigtext = Notification.BigTextStyle()
                    bigtext.bigText(message)
                    bigtext.setBigContentTitle(this.resources.getString(R.string.lang_pushnotification_title))
                    // On O and later the channel's own sound and vibration settings govern
                    // delivery. The vibrate pattern means wait 1000 ms, then vibrate for 1000 ms.
                    val notificationBuilder =
                        NotificationCompat.Builder(this, channel.id)
                            .setSmallIcon(R.drawable.push_notification)
                            .setColor(
                                ContextCompat.getColor(
                                    applicationContext, R.color.colorPush
                                )
                            )
                            .setContentTitle(
                                this.resources.getString(R.string.lang_pushnotification_title)
                            )
                            .setContentText(message)
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                            .setVibrate(longArrayOf(1000.toLong(), 1000.toLong()))
                            .setContentIntent(pendingIntent);
                    val resultPendingIntent = TaskStackBuilder.create(this)
                    resultPendingIntent.addNextIntent(intent)

                    // Ids are drawn at random from 1 to 100; a draw that matches a notification
                    // still shown replaces it instead of adding a new one.
                    notificationManager.notify((1..100).random(), notificationBuilder.build())

                } else {
                    val bigtext = Notification.BigTextStyle()
                    bigtext.bigText(message)
                    bigtext.setBigContentTitle(this.resources.getString(R.string.lang_pushnotification_title))
                    // Before O there is no channel, so the priority, sound and vibration set on
                    // this builder take effect directly.
                    val notificationBuilder =
                        NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.push_notification)
                            .setColor(
                                ContextCompat.getColor(
                                    applicationContext, R.color.colorPush
                                )
                            )
                            .setContentTitle(
                                this.resources.getString(R.string.lang_pushnotification_title)
                            )
                            .setContentText(message)
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                            .setVibrate(longArrayOf(1000.toLong(), 1000.toLong()))
                            .setContentIntent(pendingIntent);
                    val notificationManager =
                        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                    notificationManager.notify((1..100).random(), notificationBuilder.build())
                }
            }

        } catch (e: Exception) {
            println(e)
        }
    }

    /**
     * Called when FCM issues a new registration token. It is stored in private preferences under
     * "fcmkey" and in SharedValues.gPushKey for the running process. apply() writes the preference
     * in the background, and any failure is ignored.
     */
    override fun onNewToken(token: String) {
        try {
            val pref = this.getSharedPreferences(
                ConstantValues.PREF_FCM,
                ConstantValues.PRIVATE_MODE
            )
            val editor = pref.edit()
            editor.putString("fcmkey", token)
            editor.apply()
            SharedValues.gPushKey = token
        } catch (error: Exception) {
        }
    }
}
