/*
 * Worker that can reapply offline policy before syncing, and retries failed syncs only up to a
 * bounded number of attempts.
 */
package com.prileria.mdm.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prileria.mdm.MdmApplication
import java.util.concurrent.CancellationException

class PolicySyncWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val repository = (applicationContext as MdmApplication).graph.repository
        if (inputData.getBoolean("reapply", false)) {
            try {
                repository.reapplyOffline()
            } catch (error: CancellationException) {
                // Rethrown so coroutine cancellation stops the worker instead of being logged as a
                // reapply error.
                throw error
            } catch (_: Exception) {
                repository.logs.record("OFFLINE_REAPPLY_ERROR")
            }
        }
        return when {
            repository.sync() -> Result.success()
            // runAttemptCount starts at 0, so runs 0 through 4 retry and the sixth failed run
            // gives up.
            runAttemptCount < 5 -> Result.retry()
            else -> Result.failure()
        }
    }
}
