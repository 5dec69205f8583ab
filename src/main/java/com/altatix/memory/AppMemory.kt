package com.altatix.memory

/**
 * One sample of the app's memory, in bytes.
 *
 * [residentBytes] is this JVM's own resident memory. [heapUsed], [heapCommitted] and [heapMax]
 * describe the JVM heap. [processes] are the processes the app has started, directly or not.
 * [totalBytes] is this JVM's resident memory plus that of every such process that reported one.
 *
 * Any figure the platform could not provide is null rather than zero, so a missing reading is
 * never mistaken for an empty one.
 */
data class AppMemory(
    val at: Long,
    val heapUsed: Long,
    val heapCommitted: Long,
    val heapMax: Long,
    val residentBytes: Long?,
    val processes: List<ProcessMemory>,
    val totalBytes: Long?,
)
