package com.welrovan.smart.android.core.api

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

object AppExecutors {
    // One background thread, so writes run in the order they were handed in.
    private val ioExecutor = Executors.newSingleThreadExecutor()

    fun executeOnIoThread(runnable: Runnable) {
        ioExecutor.execute(runnable)
    }

    fun executeOnMainThread(runnable: Runnable) {
        // Posted runnables run on the main thread in the order they were posted.
        Handler(Looper.getMainLooper()).post(runnable)
    }
}
