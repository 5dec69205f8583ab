package com.altatix.memory

/**
 * One read of a process, either field null when unknown.
 *
 * @property cpuTicks CPU time the task has spent running so far.
 */
internal data class TaskReading(val residentBytes: Long?, val cpuTicks: Long?) {
    companion object {
        /**
         * Returned whenever the platform is unsupported or the process cannot be queried.
         */
        val UNKNOWN = TaskReading(residentBytes = null, cpuTicks = null)
    }
}
