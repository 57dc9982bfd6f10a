/*
 * Declares Room access for commands, the single policy row, queued events and diagnostics, with
 * batch reads and pruning queries that keep the tables bounded.
 */
package com.prileria.mdm.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AgentDao {
    /**
     * A duplicate uuid leaves the stored command untouched and returns -1, so a caller can tell
     * that a command was already received.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun receive(value: CommandEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveCommand(value: CommandEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun savePolicy(value: PolicyEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun event(value: EventEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun diagnostic(value: DiagnosticEntity)

    @Query("SELECT * FROM commands WHERE uuid=:uuid")
    suspend fun command(uuid: String): CommandEntity?

    @Query("SELECT * FROM commands WHERE reported=0")
    suspend fun outstanding(): List<CommandEntity>

    /**
     * The policy table holds one row with id 1, and each save replaces it.
     */
    @Query("SELECT * FROM agent_policy WHERE id=1")
    suspend fun policy(): PolicyEntity?

    @Query("SELECT * FROM agent_policy WHERE id=1")
    fun observePolicy(): Flow<PolicyEntity?>

    /**
     * Returns at most the 100 oldest events by rowid; deleteEvents removes a batch by uuid.
     */
    @Query("SELECT * FROM events ORDER BY rowid ASC LIMIT 100")
    suspend fun events(): List<EventEntity>

    @Query("DELETE FROM events WHERE uuid IN (:ids)")
    suspend fun deleteEvents(ids: List<String>)

    @Query("SELECT * FROM diagnostics ORDER BY occurredAt ASC")
    suspend fun diagnostics(): List<DiagnosticEntity>

    /**
     * Keeps the newest 1000 events and drops up to 500 older ones per call. For example, with 1700
     * rows, ranks 1001 to 1500 are deleted, leaving 1200.
     */
    @Query("DELETE FROM events WHERE uuid IN (SELECT uuid FROM events ORDER BY rowid DESC LIMIT 500 OFFSET 1000)")
    suspend fun boundEvents()

    /**
     * Only reported commands are pruned: the newest 500 survive, and up to 500 older ones go per
     * call.
     */
    @Query("DELETE FROM commands WHERE reported=1 AND uuid IN (SELECT uuid FROM commands WHERE reported=1 ORDER BY rowid DESC LIMIT 500 OFFSET 500)")
    suspend fun pruneCommands()

    @Query("DELETE FROM deployment_stages WHERE deploymentUuid IN (SELECT deploymentUuid FROM deployment_stages WHERE state IN ('installed','failed','cancelled','expired') GROUP BY deploymentUuid ORDER BY MAX(updatedAt) DESC LIMIT 9999 OFFSET 100)")
    suspend fun pruneDeployments()
}
