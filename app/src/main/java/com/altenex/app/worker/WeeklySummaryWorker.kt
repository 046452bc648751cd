package com.altenex.app.worker

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.altenex.app.R
import com.altenex.app.data.local.dao.DataGapDao
import com.altenex.app.data.local.dao.OfflineQueueDao
import com.altenex.app.ui.MainActivity
import kotlinx.coroutines.flow.first

/**
 * The weekly summary: one notification of what the background jobs left open, the data gaps the
 * scan found that still wait for the user and the ERP writes still queued offline. Nothing open,
 * no notification.
 */
class WeeklySummaryWorker(
    context: Context,
    params: WorkerParameters,
    private val dataGapDao: DataGapDao,
    private val offlineQueueDao: OfflineQueueDao,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val gaps = dataGapDao.observePending().first()
        val queued = offlineQueueDao.observePendingCount().first()
        if (gaps.isEmpty() && queued == 0) return Result.success()
        val text = buildString {
            if (gaps.isNotEmpty()) {
                append("${gaps.size} data gap(s) to review (${gaps.count { it.severity == "critical" }} critical)")
                gaps.take(3).forEach { append("\n• ").append(it.description) }
            }
            if (queued > 0) append(if (isEmpty()) "" else "\n").append("$queued ERP write(s) waiting to be sent")
        }
        val contentIntent = PendingIntent.getActivity(
            applicationContext, 0, Intent(applicationContext, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID).apply {
            setSmallIcon(R.drawable.ic_notification)
            setContentTitle("AlteNex weekly summary")
            setContentText(text.substringBefore('\n'))
            setStyle(NotificationCompat.BigTextStyle().bigText(text))
            setContentIntent(contentIntent)
            setAutoCancel(true)
        }.build()
        applicationContext.getSystemService(NotificationManager::class.java)!!.notify(NOTIFICATION_ID, notification)
        return Result.success()
    }

    companion object {
        const val CHANNEL_ID = "altenex_summary"
        const val NOTIFICATION_ID = 7001
    }
}
