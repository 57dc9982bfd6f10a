/*
 * Room database holding the commands, events, policy and diagnostics tables at schema version 1.
 */
package com.prileria.mdm.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities=[CommandEntity::class,EventEntity::class,PolicyEntity::class,DiagnosticEntity::class],version=1,exportSchema=true)
abstract class AgentDatabase : RoomDatabase() { abstract fun dao(): AgentDao }
