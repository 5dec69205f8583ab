package com.altatix.memory

import com.sun.jna.Function
import com.sun.jna.NativeLibrary
import com.sun.jna.Platform
import com.sun.jna.platform.mac.SystemB
import com.sun.jna.platform.mac.SystemB.ProcTaskInfo
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * Reads the resident memory and the accumulated CPU time of a process.
 */
internal object TaskReader {

    /** `mach_absolute_time`, null off macOS or when it cannot be bound. */
    private val macClock: Function? = if (Platform.isMac()) {
        try {
            // LinkageError covers a missing library or symbol, leaving the clock null instead of
            // failing class initialisation.
            NativeLibrary.getInstance("System").getFunction("mach_absolute_time")
        } catch (e: LinkageError) {
            null
        }
    } else {
        null
    }

    /**
     * Current Mach ticks. Null elsewhere or if libsystem cannot be bound.
     */
    fun clock(): Long? = macClock?.invokeLong(emptyArray())

    /**
     * CPU time is reported only when the clock is bound, so cpuTicks and clock() share the same
     * Mach tick unit.
     */
    fun read(pid: Long): TaskReading = when {
        macClock != null -> macTask(pid)
            ?.let { TaskReading(it.pti_resident_size, it.pti_total_user + it.pti_total_system) }
            ?: TaskReading.UNKNOWN

        // Without the clock only the resident size is reported.
        Platform.isMac() -> macTask(pid)?.let { TaskReading(it.pti_resident_size, null) }
            ?: TaskReading.UNKNOWN

        Platform.isLinux() -> TaskReading(linuxResidentBytes(pid), null)

        else -> TaskReading.UNKNOWN
    }

    /** Resident bytes, the first component of [read]. */
    fun residentBytes(pid: Long): Long? = read(pid).residentBytes

    private fun macTask(pid: Long): ProcTaskInfo? {
        val info = ProcTaskInfo()
        val n = SystemB.INSTANCE.proc_pidinfo(
            pid.toInt(),
            SystemB.PROC_PIDTASKINFO,
            0L,
            info,
            info.size(),
        )
        // proc_pidinfo returns the number of bytes filled; anything short of the full struct,
        // including 0 on failure, is treated as no reading.
        return if (n == info.size()) info else null
    }

    private fun linuxResidentBytes(pid: Long): Long? = try {
        val rssKb = Files.newBufferedReader(Path.of("/proc/$pid/status")).use { reader ->
            reader.lineSequence()
                .firstOrNull { it.startsWith("VmRSS:") }
                ?.substringAfter(':')
                ?.trim()
                ?.substringBefore(' ')
                ?.toLongOrNull()
        }
        // VmRSS is given in kB, so 2048 kB becomes 2,097,152 bytes; a missing or unparsable line
        // stays null.
        rssKb?.times(1024)
    } catch (e: IOException) {
        null
    } catch (e: SecurityException) {
        null
    }
}
