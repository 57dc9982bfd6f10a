/*
 * There are three outcomes an Operation can report alongside its detail text.
 */
package com.prileria.mdm.domain

enum class OperationStatus { APPLIED, UNSUPPORTED, FAILED }
