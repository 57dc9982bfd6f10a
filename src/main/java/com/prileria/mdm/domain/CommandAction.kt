package com.prileria.mdm.domain

/** Acción que el agente debe tomar con un comando según su estado. */
enum class CommandAction { EXECUTE, RECONCILE, REPORT, IGNORE }
