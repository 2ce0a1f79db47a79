/*
 * Keeps the app in the foreground so voice and relay work can continue in the background. Every
 * start command, whatever its action, sets up the notification, promotes the service and
 * initialises WalkieEngine. Only the START action also asks the engine for a voice link, using the
 * owner flag and owner address carried in the intent. The companion helpers build these intents,
 * and stop ends the service.
 */
package com.gallanor.walkietalkie.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.gallanor.walkietalkie.R
import com.gallanor.walkietalkie.core.WalkieEngine

/**
 * 前景服務：讓語音連線與中繼在背景持續。start 會建立群組語音連線，standby 只保持前景。
 */
class WalkieService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists does not create a second one, so repeating
        // this call on every command is harmless.
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Walkie-talkie", NotificationManager.IMPORTANCE_LOW))
        val n = NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.ic_p2p)
            .setContentTitle(getString(R.string.app_name)).setOngoing(true).build()
        // Runs before any engine work, because a service launched through startForegroundService
        // must call startForeground promptly or the system stops it.
        startForeground(NOTIFICATION_ID, n)
        WalkieEngine.init(applicationContext)
        // STANDBY, any other action, or a sticky restart with a null intent skips the voice link
        // and only keeps the foreground state.
        if (intent?.action == ACTION_START) {
            WalkieEngine.ensureVoiceLink(intent.getBooleanExtra(EXTRA_IS_OWNER, false), intent.getStringExtra(EXTRA_OWNER_IP).orEmpty())
        }
        // Asks the system to recreate the service after it is killed; that restart arrives here
        // with a null intent.
        return START_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "pich_walkie"
        private const val NOTIFICATION_ID = 1001
        private const val ACTION_START = "com.gallanor.walkietalkie.START"
        private const val ACTION_STANDBY = "com.gallanor.walkietalkie.STANDBY"
        private const val EXTRA_IS_OWNER = "is_owner"
        private const val EXTRA_OWNER_IP = "owner_ip"

        fun start(ctx: Context, isOwner: Boolean, ownerIp: String) {
            val i = Intent(ctx, WalkieService::class.java).setAction(ACTION_START)
                .putExtra(EXTRA_IS_OWNER, isOwner).putExtra(EXTRA_OWNER_IP, ownerIp)
            ContextCompat.startForegroundService(ctx, i)
        }

        fun standby(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, WalkieService::class.java).setAction(ACTION_STANDBY))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, WalkieService::class.java))
        }
    }
}
