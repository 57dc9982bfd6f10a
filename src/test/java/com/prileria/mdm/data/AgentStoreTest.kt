/*
 * Exercises AgentDao against the database the app's graph builds, calling the suspending DAO
 * methods directly inside runBlocking. Rows stored at app start, such as the agent_started event,
 * can already be present, so the event test keeps only its own uuids. The observer test collects
 * the policy flow on an IO coroutine and passes each emission back through a Channel.
 */
package com.prileria.mdm.data

import androidx.test.core.app.ApplicationProvider
import com.prileria.mdm.MdmApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.host.AgentHostRunner

/** The store as the app builds it: AgentDatabase_Impl handing out AgentDao_Impl. */
@RunWith(AgentHostRunner::class)
class AgentStoreTest {
    private val dao get() = ApplicationProvider.getApplicationContext<MdmApplication>().graph.dao

    private fun command(uuid: String) = CommandEntity(uuid, "LOCK_DEVICE", "{}", "2999-01-01T00:00:00Z")

    @Test
    fun `a redelivered command leaves the stored one as it was, and reported commands are not outstanding`() = runBlocking {
        // On a new uuid, receive answers a positive row id.
        assertTrue(dao.receive(command("a")) > 0)
        dao.saveCommand(command("a").copy(state = "TERMINAL", result = "{}"))
        // On a uuid that already exists, receive answers -1 and leaves the saved TERMINAL row and
        // its result untouched.
        assertEquals(-1L, dao.receive(command("a")))
        assertEquals("TERMINAL", dao.command("a")!!.state)
        dao.receive(command("b"))
        dao.saveCommand(command("b").copy(reported = true))
        // b is reported and leaves outstanding. a is TERMINAL but unreported, so it stays.
        assertEquals(listOf("a"), dao.outstanding().map { it.uuid })
    }

    @Test
    fun `events come back in insertion order and deleteEvents removes only the named ones`() = runBlocking {
        val mine = listOf("z", "a", "m")
        mine.forEach { dao.event(EventEntity(it, "{}")) }
        // The uuids go in as z, a, m, which is not sorted, so a key-ordered query would fail this
        // check.
        assertEquals(mine, dao.events().map { it.uuid }.filter { it in mine })
        dao.deleteEvents(listOf("a"))
        // Only a is removed; z and m keep their order.
        assertEquals(listOf("z", "m"), dao.events().map { it.uuid }.filter { it in mine })
    }

    @Test
    fun `observePolicy emits the policy saved after it started`() = runBlocking {
        val seen = Channel<PolicyEntity?>(Channel.UNLIMITED)
        val watching = launch(Dispatchers.IO) { dao.observePolicy().collect { seen.send(it) } }
        // The first emission is the current policy, which is null before any save.
        assertNull(withTimeout(10_000) { seen.receive() })
        dao.savePolicy(PolicyEntity(version = 4, configuration = "{}", result = "{}", appliedVersion = 4))
        // savePolicy writes to the tracked policy table, so the flow queries again and emits the
        // row with version 4.
        assertEquals(4L, withTimeout(10_000) { seen.receive() }!!.version)
        // The collector is cancelled explicitly; otherwise runBlocking would wait for it forever.
        watching.cancel()
    }
}
