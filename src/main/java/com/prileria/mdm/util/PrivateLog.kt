/*
 * Appends timestamped diagnostic codes to a file in app-private storage; both methods share one
 * lock on the instance.
 */
package com.prileria.mdm.util

import android.content.Context
import java.io.File
import java.time.Instant

class PrivateLog(context: Context) {
    private val file = File(context.filesDir, "agent-diagnostics.log")
    @Synchronized fun record(code: String) {
        require(code.matches(Regex("[A-Z0-9_.:-]{1,100}")))
        // Once the file exceeds 256 KiB, it is cut to its last 128 Ki characters before the new
        // line is appended.
        if (file.exists() && file.length() > 256 * 1024) file.writeText(file.readText().takeLast(128 * 1024))
        file.appendText("${Instant.now()} $code\n")
    }
    @Synchronized fun tail() = if (file.exists()) file.readText().takeLast(8000) else "Sem registros locais."
}
