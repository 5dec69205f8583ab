/*
 * Pins how ProcessLabel.of turns an executable and its arguments into a short name. For java it is
 * the jar, module or main class. For interpreters it is the -m module or the script's base name,
 * skipping option values. Anything else gives the executable's file name, and a null or blank one
 * gives Process.
 */
package com.altatix.memory

import kotlin.test.Test
import kotlin.test.assertEquals

class ProcessLabelTest {
    @Test
    fun `names a process from its command line`() {
        assertEquals("server", ProcessLabel.of("/usr/bin/java", listOf("-Xmx1g", "-jar", "/opt/app/server.jar")))
    }

    @Test
    fun `java gives the jar, module main or main class`() {
        // The -cp value is skipped, and the trailing x is ignored.
        assertEquals("Main", ProcessLabel.of("java", listOf("-cp", "app.jar", "com.demo.Main", "x")))
        assertEquals("Main", ProcessLabel.of("java", listOf("-m", "com.demo/com.demo.Main")))
        assertEquals("demo", ProcessLabel.of("java", listOf("--module=com.demo")))
        // With nothing after -jar, the name falls back to the executable.
        assertEquals("java", ProcessLabel.of("java", listOf("-jar")))
        // Backslashes separate the path, and .exe is dropped.
        assertEquals("Main", ProcessLabel.of("C:\\jdk\\bin\\java.exe", listOf("com.demo.Main")))
    }

    @Test
    fun `interpreters give the module or the script`() {
        // The python module is kept whole, dots included.
        assertEquals("http.server", ProcessLabel.of("/usr/bin/python3", listOf("-m", "http.server")))
        assertEquals("tool", ProcessLabel.of("python", listOf("/srv/tool.py")))
        // Arguments after the script belong to it, so -m is not read.
        assertEquals("tool", ProcessLabel.of("python", listOf("/srv/tool.py", "-m", "x")))
        assertEquals("http.server", ProcessLabel.of("python3", listOf("-W", "ignore", "-m", "http.server")))
        assertEquals("server", ProcessLabel.of("bun", listOf("run", "--watch", "src/server.ts")))
        // A leading dot is kept, not taken as an extension.
        assertEquals(".hidden", ProcessLabel.of("node", listOf("/srv/.hidden")))
    }

    @Test
    fun `anything else gives the executable's file name, nothing gives Process`() {
        assertEquals("nginx", ProcessLabel.of("/usr/sbin/nginx", listOf("-g", "daemon off;")))
        assertEquals("Process", ProcessLabel.of(null, emptyList()))
        assertEquals("Process", ProcessLabel.of(" ", emptyList()))
    }
}
