package com.prileria.mdm.domain

/**
 * Resultado de una operación MDM: estado + texto de detalle.
 */
data class Operation(val status: OperationStatus, val detail: String = "")
