/*
 * Background worker that runs one repository sync through the application's shared graph and asks
 * WorkManager to retry whenever that sync reports failure.
 */
package com.prileria.mdm.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prileria.mdm.MdmApplication

class CommandWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val graph = (applicationContext as MdmApplication).graph
        return if (graph.repository.sync()) Result.success() else Result.retry()
    }
}
