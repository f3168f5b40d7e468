/*
 * Schedules a repeating reminder notification, using a JobScheduler job with id 3 on API 21 and
 * later, or a delayed UI-thread runnable on older versions. start() reads the interval in minutes
 * from Config and turns it into milliseconds. update() and showNotificationIfNeed() use Config and
 * the count of users with notifications in G.uiCollection to decide whether to reschedule, cancel
 * or show the notification at once. Every read of that count synchronizes on G.uiCollection.
 */
package com.garbenia.verbox.core.notif

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import com.garbenia.verbox.App
import com.garbenia.verbox.G
import com.garbenia.verbox.core.Config
import com.garbenia.verbox.core.FileLog
import com.garbenia.verbox.core.face.chat.AndroidUtilities

class RepeatNotifications {
    companion object {
        // Pre-Lollipop fallback: repeat via a delayed runnable on the UI thread
        private val delayRunnable: Runnable? = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) Runnable { showNotification() } else null
        // Held as Any? so JobScheduler is only touched on API 21+
        private var jobScheduler: Any? = null

        fun start(delay: Long) {
            // A zero delay means repeating is off, so the method returns without scheduling and
            // without cancelling anything already pending.
            if (delay == 0L) return
            // Cancels the earlier job or runnable first, which also calls stopNotificationRepeate
            // before startNotificationRepeate runs below.
            stop()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (jobScheduler == null) jobScheduler = App.applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                val builder = JobInfo.Builder(3, ComponentName(App.applicationContext, RepeatNotificationJobService::class.java))
                builder.setMinimumLatency(delay)
                // The job may run up to 5000 ms past the delay, so a 10-minute interval fires
                // between 600000 and 605000 ms.
                builder.setOverrideDeadline(delay + 5000)
                (jobScheduler as JobScheduler).schedule(builder.build())
                Config.getInstance().startNotificationRepeate()
            } else AndroidUtilities.runOnUIThread(delayRunnable, delay)
        }

        fun start() {
            // Converts minutes to milliseconds, so a setting of 2 gives 120000.
            start((Config.getInstance().getNotificationRepeate() * 60000).toLong())
        }

        fun stop() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (jobScheduler == null) jobScheduler = App.applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                (jobScheduler as JobScheduler).cancel(3)
            } else AndroidUtilities.cancelRunOnUIThread(delayRunnable)

            Config.getInstance().stopNotificationRepeate()
        }

        fun update() {
            if (Config.getInstance().getNotificationRepeate() == 0) stop()
            else {
                val i: Int = synchronized(G.uiCollection) { G.uiCollection.GetCountUsersWhithNotify() }
                // Repeating stays on only while at least one user has a pending notification.
                if (i == 0) stop() else start()
            }
        }

        fun showNotification() {
            val i: Int = synchronized(G.uiCollection) { G.uiCollection.GetCountUsersWhithNotify() }
            if (i > 0) {
                NotifCreator.getInstance().NeedRepeate()
                NotifCreator.getInstance().Notify(true)
            }
        }

        fun showNotificationIfNeed() {
            FileLog.d("showNotificationIfNeed - 1")
            val i = Config.getInstance().getNotificationRepeate()
            if (i == 0) return
            FileLog.d("showNotificationIfNeed - 2")
            if (synchronized(G.uiCollection) { G.uiCollection.GetCountUsersWhithNotify() } == 0) return
            val remeaningTime = Config.getInstance().getRemainingTimeBeforeRepeating()
            if (remeaningTime == 0L) return

            // Shows the notification only when the remaining time is more than one full interval;
            // with an interval of 5 the threshold is 300000 ms.
            if (remeaningTime > i.toLong() * 60000) {
                showNotification()
            }

        }
    }
}
