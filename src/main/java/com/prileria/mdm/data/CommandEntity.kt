/*
 * Stored command keyed by uuid; new rows start as RECEIVED and unreported, so outstanding() lists
 * them.
 */
package com.prileria.mdm.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName="commands")
data class CommandEntity(@PrimaryKey val uuid: String,val command: String,val payload: String,val expiresAt: String,val state: String="RECEIVED",val result: String?=null,val reported: Boolean=false,val bootCount: Int=-1)
