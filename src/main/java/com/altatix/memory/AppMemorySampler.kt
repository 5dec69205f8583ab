package com.altatix.memory

import com.altatix.process.ProcessTree
import java.lang.management.ManagementFactory
import java.lang.management.MemoryMXBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Reads the memory of the whole app — this JVM, and every process it has started.
 *
 * Reading is blocking, so nothing here runs on the caller's thread: each sample suspends on the
 * IO dispatcher. Cancelling the coroutine interrupts a sample rather than completing it.
 */
class AppMemorySampler(
    private val self: ProcessHandle = ProcessHandle.current(),
    private val heap: MemoryMXBean = ManagementFactory.getMemoryMXBean(),
) {
    suspend fun sample(): AppMemory = runInterruptible(Dispatchers.IO) { read() }

    /**
     * Asks the JVM to run garbage collection. The effect shows up in the next sample.
     */
    suspend fun free() {
        runInterruptible(Dispatchers.IO) {
            @Suppress("ExplicitGarbageCollectionCall")
            System.gc()
        }
    }

    private fun read(): AppMemory {
        val usage = heap.heapMemoryUsage
        // MemoryUsage reports a max of -1 when the heap has no defined limit, so fall back to the
        // runtime's ceiling rather than store a negative.
        val max = usage.max.takeIf { it > 0 } ?: Runtime.getRuntime().maxMemory()
        val resident = TaskReader.residentBytes(self.pid())

        val children = ProcessTree.descendants(self)
            .mapNotNull { handle ->
                val info = handle.info()
                // Read before the liveness check, so a process that exits while being read is
                // dropped rather than listed with a figure taken after it ended.
                val bytes = TaskReader.residentBytes(handle.pid())
                // Processes that have exited since the tree was walked are left out.
                if (!handle.isAlive) return@mapNotNull null
                ProcessMemory(
                    pid = handle.pid(),
                    name = ProcessLabel.of(info.command().orElse(null), info.arguments().map { it.toList() }.orElse(emptyList())),
                    residentBytes = bytes,
                )
            }
            .sortedWith(
                compareByDescending<ProcessMemory> { it.residentBytes ?: -1L }
                    .thenBy { it.name }
                    .thenBy { it.pid },
            )

        // Total is null when this JVM's own reading is missing; a child without a reading adds 0.
        // Own 100 plus children of 50 and null gives 150.
        val total = resident?.let { it + children.sumOf { child -> child.residentBytes ?: 0L } }
        return AppMemory(
            at = System.currentTimeMillis(),
            heapUsed = usage.used,
            heapCommitted = usage.committed,
            heapMax = max,
            residentBytes = resident,
            processes = children,
            totalBytes = total,
        )
    }
}
