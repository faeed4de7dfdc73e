// Stand-in for the analytics SDK's job service, which no registry here serves: a plain JobService
// that JobFinisher can finish jobs of. It does no analytics work.
package com.google.android.gms.measurement;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class AppMeasurementJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
