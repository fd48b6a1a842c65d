package online.alrezo.mobile.nativemodule

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/** Serviço em primeiro plano que mantém a chamada viva com o app em segundo plano. */
class NexCallService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val hangUp = PendingIntent.getBroadcast(
            this,
            0,
            Intent(this, NotificationActionReceiver::class.java)
                .setAction(NotificationActionReceiver.ACTION_HANGUP),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NexNotifications.builder(this, NexNotifications.CHANNEL_ONGOING)
            .setContentTitle(intent?.getStringExtra(EXTRA_TITLE))
            .setContentText(intent?.getStringExtra(EXTRA_TEXT))
            .setOngoing(true)
            .setContentIntent(NexNotifications.openApp(this, null, 0))
            .addAction(0, NexStrings.get(this, "hang_up"), hangUp)
            .build()
        // The camera type is declared only while the camera is in use.
        var type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        if (intent?.getBooleanExtra(EXTRA_CAMERA, false) == true) {
            type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        }
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
        return START_NOT_STICKY
    }

    companion object {
        private const val NOTIFICATION_ID = 3
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_TEXT = "text"
        private const val EXTRA_CAMERA = "camera"

        fun start(ctx: Context, title: String, text: String, camera: Boolean) {
            val intent = Intent(ctx, NexCallService::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_TEXT, text)
                .putExtra(EXTRA_CAMERA, camera)
            ContextCompat.startForegroundService(ctx, intent)
        }

        /** Stopping the service also removes its notification. */
        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, NexCallService::class.java))
        }
    }
}
