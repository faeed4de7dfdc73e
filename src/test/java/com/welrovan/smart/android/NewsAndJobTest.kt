/*
 * Checks two small behaviours under Robolectric: which NewsTbl values count as sponsored, and that
 * JobFinisher.finishJob marks a job service's job finished with a reschedule request. The first
 * test compares four isSponsored results as one list, and the second builds JobParameters by
 * reflection and reads the outcome from the service's shadow.
 */
package com.welrovan.smart.android

import android.app.job.JobParameters
import com.google.android.gms.measurement.AppMeasurementJobService
import com.inmobi.media.JobFinisher
import com.welrovan.smart.android.news.tbl.model.NewsTbl
import com.welrovan.smart.android.news.tbl.model.NewsTblItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewsAndJobTest {
    /**
     * Wraps one NewsTblItem in a NewsTbl with an empty string and false for the other arguments,
     * so only the origin and the nullable flag vary between cases.
     */
    private fun sponsored(origin: String, dcOnly: Boolean?) = NewsTbl(NewsTblItem(origin, dcOnly), "", false).isSponsored

    @Test
    fun sponsoredNeedsTheOriginAndNoDcOnlyProvider() {
        // The first two cases show the origin match ignores case and that null and false both
        // allow it; a true flag turns it off even for a matching origin; another origin is never
        // sponsored.
        assertEquals(listOf(true, true, false, false),
            listOf(sponsored("sponsored", null), sponsored("SpOnSoReD", false),
                sponsored("Sponsored", true), sponsored("organic", null)))
    }

    @Test
    fun finishJobFinishesAndAsksForReschedule() {
        val service = Robolectric.setupService(AppMeasurementJobService::class.java)
        // JobParameters has no public constructor: the system builds it; here its hidden one does.
        val constructor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }
        val parameters = constructor.newInstance(*constructor.parameterTypes.map {
            // Int parameters get 1, Boolean ones false and all others null, because passing null
            // for a primitive parameter makes newInstance throw.
            when (it) { Int::class.javaPrimitiveType -> 1; Boolean::class.javaPrimitiveType -> false; else -> null }
        }.toTypedArray()) as JobParameters
        // The final true is the reschedule flag that the second assertion reads back.
        JobFinisher.finishJob(service, parameters, true)
        assertTrue(shadowOf(service).isJobFinished)
        assertTrue(shadowOf(service).isRescheduleNeeded)
    }
}
