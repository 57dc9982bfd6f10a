package com.prileria.mdm.domain

/**
 * Decide qué hacer con un comando según su estado y si ya fue reportado.
 * Un comando ya reportado nunca se vuelve a ejecutar.
 */
object CommandDecision {
    /**
     * The reported check comes first, so it overrides every state; unrecognized states are also
     * ignored.
     */
    fun decide(state: String, reported: Boolean): CommandAction = when {
        reported -> CommandAction.IGNORE      // ya reportado: no re-ejecutar
        state == "TERMINAL" -> CommandAction.REPORT
        state == "EXECUTING" -> CommandAction.RECONCILE
        state == "RECEIVED" -> CommandAction.EXECUTE
        else -> CommandAction.IGNORE
    }
}
