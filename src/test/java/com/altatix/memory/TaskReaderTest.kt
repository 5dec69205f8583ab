/*
 * Checks TaskReader.residentBytes against the VmRSS line of /proc/<pid>/status, given in kB, for a
 * live child, and expects null for a pid no process has.
 */
package com.altatix.memory

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TaskReaderTest {
    /**
     * For "VmRSS:   1234 kB", splitting on whitespace puts 1234 at index 1.
     */
    private fun vmRssKb(pid: Long): Long =
        Files.readAllLines(Path.of("/proc/$pid/status")).first { it.startsWith("VmRSS:") }.split(Regex("\\s+"))[1].toLong()

    @Test
    fun `reads a live process's VmRSS in bytes and nothing for a missing one`() {
        val child = ProcessBuilder("sleep", "30").start()
        try {
            // The child may still be growing, so the reading lies between two reads of its own.
            val before = vmRssKb(child.pid())
            val read = TaskReader.residentBytes(child.pid())
            val after = vmRssKb(child.pid())
            // Each kB reading times 1024 gives bytes.
            assertTrue(read != null && read in before * 1024..after * 1024)
        } finally {
            child.destroy()
        }
        assertNull(TaskReader.residentBytes(Int.MAX_VALUE.toLong()))
    }
}
