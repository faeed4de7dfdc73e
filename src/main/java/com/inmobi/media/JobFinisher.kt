/*
 * Reports a finished job to the given measurement job service through a single static call.
 */
package com.inmobi.media

import android.app.job.JobParameters
import com.google.android.gms.measurement.AppMeasurementJobService

object JobFinisher {
    /**
     * Lets Java callers invoke JobFinisher.finishJob without going through the object instance.
     */
    @JvmStatic
    fun finishJob(service: AppMeasurementJobService, parameters: JobParameters, wantsReschedule: Boolean) {
        // Passing wantsReschedule as true asks the system job scheduler to run this job again.
        service.jobFinished(parameters, wantsReschedule)
    }
}
