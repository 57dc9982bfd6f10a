package com.prileria.mdm.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row a key: saving a key again replaces its value.
 */
@Entity(tableName="diagnostics")
data class DiagnosticEntity(@PrimaryKey val key: String,val value: String)
