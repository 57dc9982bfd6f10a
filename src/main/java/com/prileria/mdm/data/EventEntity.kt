/*
 * Queued event: a uuid key and its body, kept as a string.
 */
package com.prileria.mdm.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName="events")
data class EventEntity(@PrimaryKey val uuid: String,val body: String)
