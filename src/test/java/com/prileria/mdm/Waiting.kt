package com.prileria.mdm

import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Runs [block] off the main thread while the main looper runs and its clock moves on, as on a device. */
fun <T> onDevice(block: suspend () -> T): T = runBlocking {
    val work = async(Dispatchers.IO) { block() }
    while (!work.isCompleted) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }
    work.await()
}

/** Retries [check] until it holds, for about 20 seconds. */
fun eventually(check: suspend () -> Boolean): Boolean = onDevice {
    repeat(400) { if (check()) return@onDevice true; delay(50) }
    check()
}
