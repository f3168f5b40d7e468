/*
 * A scheduled job that only starts the push service and then ends.
 */
package com.garbenia.verbox;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.garbenia.verbox.core.service.PushService;

/**
 * Job 2: starts PushService, which PushService.Start schedules from API 23 on.
 */
public class JobStartPushService extends JobService
{
    @Override
    public boolean onStartJob(JobParameters params)
    {
        try
        {
            startService(new Intent(this, PushService.class));
        }
        catch (Exception ignore)
        {
        }
        // False tells the system the work finished within this call; a failed start is dropped and
        // the job still ends.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        return false;
    }
}
