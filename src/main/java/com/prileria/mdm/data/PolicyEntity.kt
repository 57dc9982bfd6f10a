/*
 * Single policy row, id 1 by default, that tracks the received version, the applied version and
 * the result text.
 */
package com.prileria.mdm.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName="agent_policy")
data class PolicyEntity(@PrimaryKey val id: Int=1,val version: Long,val configuration: String,val result: String,val appliedVersion: Long,val assigned: Boolean=false)
