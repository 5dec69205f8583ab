/*
 * Checks AppMemorySampler against real child processes started with sleep and sh. Each sample must
 * list every descendant by pid, with a name and a resident size, sorted largest first. The total
 * must equal the JVM's own resident bytes plus each listed process, and a process that has ended
 * must be absent. A proxy heap bean checks the heap ceiling fallback, and a weak reference checks
 * free.
 */
package com.altatix.memory

import java.lang.management.MemoryMXBean
import java.lang.management.MemoryUsage
import java.lang.ref.WeakReference
import java.lang.reflect.Proxy
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class AppMemorySamplerTest {
    @Test
    fun `sample lists a started child by name with its resident bytes in the total`() = runBlocking {
        val child = ProcessBuilder("sleep", "30").start()
        try {
            val memory = AppMemorySampler().sample()
            // single fails if the child is missing or listed twice.
            val listed = memory.processes.single { it.pid == child.pid() }
            assertEquals("sleep", listed.name)
            assertNotNull(listed.residentBytes)
            val own = assertNotNull(memory.residentBytes)
            // A process with an unknown size counts as zero, so an own size of 100 MB plus
            // children of 2 MB and unknown gives 102 MB.
            assertEquals(own + memory.processes.sumOf { it.residentBytes ?: 0L }, memory.totalBytes)
            assertTrue(memory.heapMax > 0)
        } finally {
            child.destroy()
        }
    }

    @Test
    fun `sample lists grandchildren too, largest first`() = runBlocking {
        val child = ProcessBuilder("sleep", "30").start()
        // The shell prints the pid of the sleep it starts, then waits for it.
        val shell = ProcessBuilder("sh", "-c", "sleep 30 & echo $!; wait").start()
        try {
            // readLine blocks until the shell echoes its background sleep's pid, so the grandchild
            // exists before sampling.
            val grandchild = shell.inputReader().readLine().toLong()
            val processes = AppMemorySampler().sample().processes
            assertTrue(processes.any { it.pid == grandchild })
            assertTrue(processes.any { it.pid == child.pid() })
            // Unknown sizes map to -1, so they must sort after every known size.
            val sizes = processes.map { it.residentBytes ?: -1L }
            assertEquals(sizes.sortedDescending(), sizes)
        } finally {
            // The descendants go first, because once the shell dies its sleep is no longer
            // reachable through the shell's descendants.
            shell.toHandle().descendants().forEach { it.destroy() }
            shell.destroy()
            child.destroy()
        }
    }

    @Test
    fun `a child that has ended is gone from the next sample`() = runBlocking {
        val sampler = AppMemorySampler()
        val child = ProcessBuilder("sleep", "30").start()
        assertTrue(sampler.sample().processes.any { it.pid == child.pid() })
        child.destroy()
        // waitFor makes sure the child has exited before the second sample.
        child.waitFor()
        assertTrue(sampler.sample().processes.none { it.pid == child.pid() })
    }

    @Test
    fun `heap max falls back to the runtime's ceiling when the heap reports none`() = runBlocking {
        // Every bean call returns used 1, committed 2 and max -1, which MemoryUsage uses for an
        // undefined maximum.
        val heap = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MemoryMXBean::class.java)) { _, _, _ ->
            MemoryUsage(0, 1, 2, -1)
        } as MemoryMXBean
        assertEquals(Runtime.getRuntime().maxMemory(), AppMemorySampler(heap = heap).sample().heapMax)
    }

    @Test
    fun `free collects an object that nothing reaches any more`() = runBlocking {
        // The new object is reachable only through the weak reference, so a cleared reference
        // shows that a collection ran.
        val unreachable = WeakReference(Any())
        AppMemorySampler().free()
        assertNull(unreachable.get())
    }
}
