/*
 * Runs screen recording as a foreground service: onStartCommand goes foreground, turns the consent
 * result passed by MainActivity into a MediaProjection, builds and starts a ScreenRecorder and
 * publishes it in the static sink; onDestroy clears sink, stops the recorder and reports by toast
 * whether the video was saved. A failure at either step shows a toast and stops the service,
 * leaving sink null. The system ending the projection also stops the service.
 */
package com.bravolin.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.IBinder
import android.widget.Toast

/**
 * The foreground service Android requires while a MediaProjection captures the screen.
 * It holds the running [ScreenRecorder] in [sink], which the voice engine feeds.
 */
class Recording : Service() {

    companion object {
        /** The running recorder, or null. */
        @Volatile var sink: ScreenRecorder? = null
        const val EXTRA_RESULT_CODE = "resultCode"
        const val EXTRA_DATA = "data"
        private const val CHANNEL = "recording"
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, "Screen recording", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_fg)
            .setContentTitle("Recording the screen")
            .build()
        // This comes before any return, since a service started with startForegroundService must
        // go foreground; the media-projection type is what lets it capture the screen.
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        // A second start while a recorder runs keeps that recorder and ignores the new consent.
        if (sink != null) return START_NOT_STICKY

        @Suppress("DEPRECATION")
        val data = intent?.getParcelableExtra<Intent>(EXTRA_DATA)
        val projection = data?.let {
            getSystemService(MediaProjectionManager::class.java)
                ?.getMediaProjection(intent.getIntExtra(EXTRA_RESULT_CODE, 0), it)
        }
        // A missing Intent, a missing extra or a refused token all end here.
        if (projection == null) return fail("no screen-capture consent")
        // Required before createVirtualDisplay; the system stopping the capture ends the recording.
        projection.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() = stopSelf()
        }, Handler(mainLooper))
        val metrics = resources.displayMetrics
        val recorder = try {
            ScreenRecorder(this, projection, metrics.widthPixels, metrics.heightPixels, metrics.densityDpi)
        } catch (e: Exception) {
            // The projection is released so that a failed setup leaves no capture running.
            projection.stop()
            return fail(e.message)
        }
        recorder.start()
        sink = recorder
        return START_NOT_STICKY
    }

    private fun fail(why: String?): Int {
        Toast.makeText(this, "Cannot record the screen: $why", Toast.LENGTH_LONG).show()
        stopSelf()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        val recorder = sink
        // sink is cleared before stop, so a read of sink during or after this no longer finds the
        // recorder being finished.
        sink = null
        if (recorder != null) {
            val saved = recorder.stop()
            Toast.makeText(this, if (saved != null) "Video saved to Movies/Recordings" else "Recording failed; nothing was saved",
                Toast.LENGTH_LONG).show()
        }
        super.onDestroy()
    }
}
