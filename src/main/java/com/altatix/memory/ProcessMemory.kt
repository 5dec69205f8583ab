package com.altatix.memory

/**
 * A process started by the app.
 *
 * [name] is the program it was asked to run, read out of its command line. A process whose
 * command cannot be read is labelled "Process" rather than guessed at.
 */
data class ProcessMemory(
    val pid: Long,
    val name: String,
    val residentBytes: Long?,
)
