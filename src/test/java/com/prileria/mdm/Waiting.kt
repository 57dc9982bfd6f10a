package com.prileria.mdm

import kotlinx.coroutines.delay
import org.robolectric.shadows.ShadowLooper

/** Runs the main looper and retries [check] until it holds or about ten seconds have passed. */
suspend fun eventually(check: suspend () -> Boolean): Boolean {
    repeat(200) {
        ShadowLooper.idleMainLooper()
        if (check()) return true
        delay(50)
    }
    return check()
}
