package com.sydalio.avldelivery.trackservice

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * One background thread for the tracking work (database and upload), shared by the process.
 * Runnables run one at a time in the order they were handed in, so a fix is stored before the
 * send queued after it reads the table.
 */
class AppExecutors private constructor(private val networkIO: Executor) {

    companion object {
        @Volatile
        private var instance: AppExecutors? = null

        fun getInstance(): AppExecutors? {
            if (instance == null) {
                synchronized(AppExecutors::class.java) {
                    if (instance == null) {
                        instance = AppExecutors(Executors.newSingleThreadExecutor())
                    }
                }
            }
            return instance
        }
    }

    fun networkIO(): Executor? {
        return networkIO
    }
}
