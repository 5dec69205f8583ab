package com.altatix.process

/**
 * Walks the processes started from a root process.
 */
object ProcessTree {
    /** Every live process that [root] has started, directly or not. */
    fun descendants(root: ProcessHandle): List<ProcessHandle> = root.descendants().toList()
}
