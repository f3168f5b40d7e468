package com.garbenia.verbox.core.notif

import android.app.job.JobParameters
import android.app.job.JobService

/**
 * Runs when the job from RepeatNotifications.start fires and shows the repeat notification. That
 * is done at once, so the job has finished when onStartJob returns.
 */
class RepeatNotificationJobService : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        RepeatNotifications.showNotification()
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        return true
    }
}
