package com.altatix.memory

import kotlinx.coroutines.runBlocking

/**
 * Starts the command given in [args] as a child process (none when there are none), samples the
 * app's memory, frees memory and samples the heap again.
 */
fun main(args: Array<String>) = runBlocking {
    // The first argument is the command and the rest are its arguments.
    val child = if (args.isEmpty()) null else ProcessBuilder(*args).start()
    try {
        val sampler = AppMemorySampler()
        val memory = sampler.sample()
        println("heap used ${memory.heapUsed}, committed ${memory.heapCommitted}, max ${memory.heapMax}")
        println("this JVM resident ${memory.residentBytes}")
        memory.processes.forEach { println("process ${it.pid} ${it.name} resident ${it.residentBytes}") }
        println("total ${memory.totalBytes}")
        sampler.free()
        // Sampling again shows the used heap after the collection.
        println("heap used after free ${sampler.sample().heapUsed}")
    } finally {
        // The child is ended even when sampling throws.
        child?.destroy()
    }
}
