/*
 * Enqueues PolicySyncWorker two ways: as a network-constrained periodic sync every 15 minutes, and
 * as an on-demand one-off run that can request an offline reapply.
 */
package com.prileria.mdm.worker

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

object SyncScheduler {
    fun schedule(context: Context) {
        val request = PeriodicWorkRequestBuilder<PolicySyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // KEEP leaves an existing periodic request in place, so repeated calls don't reset its
        // timing.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "mdm-periodic-sync",
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    fun now(context: Context, reapply: Boolean = false) {
        val request = OneTimeWorkRequestBuilder<PolicySyncWorker>()
            .setInputData(workDataOf("reapply" to reapply))
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // KEEP drops this request while an earlier requested sync is still pending or running, so
        // its reapply flag is lost in that case.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "mdm-requested-sync",
            ExistingWorkPolicy.KEEP,
            request,
        )
    }
}
