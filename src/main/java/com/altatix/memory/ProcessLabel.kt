package com.altatix.memory

/**
 * Names a process from its command line.
 *
 * For a Java, Python or script interpreter the label is the program it was asked to run; for
 * anything else it is the executable's file name.
 *
 * Nothing here promises a program name: when the main program cannot be read out of the command
 * line, its interpreter is what you get. This is a best-effort reduction, never a guarantee.
 */
object ProcessLabel {
    /** Interpreters whose command line may then carry a `-jar` or a `-m`. */
    private val JVMS = setOf("java", "javaw")

    /** Interpreters that run a file, optionally after the subcommand `run`. */
    private val SCRIPTED = setOf("node", "bun", "deno", "ruby", "perl", "php")

    /**
     * Java options that take their value as the next word. Without these the reduction would
     * stop at that value and report it as the program.
     */
    private val JAVA_VALUED = setOf(
        "-cp",
        "-classpath",
        "--class-path",
        "-p",
        "--module-path",
        "--upgrade-module-path",
        "--add-modules",
        "--add-opens",
        "--add-exports",
        "--add-reads",
        "--patch-module",
        "--limit-modules",
        "--enable-native-access",
    )

    fun of(command: String?, arguments: List<String>): String {
        // Only the last path segment counts, with a Windows ".exe" dropped: "C:\jdk\bin\java.exe"
        // gives "java". A null or blank command gives "Process".
        val program = command?.let(::fileName)?.removeSuffix(".exe")?.takeIf(String::isNotBlank)
            ?: return "Process"
        val name = when {
            program in JVMS -> javaMain(arguments)
            program in SCRIPTED -> script(arguments)
            // A prefix match, so versioned names such as "python3" are also covered.
            program.startsWith("python") -> python(arguments)
            else -> null
        }
        // A blank or missing program name falls back to the interpreter itself.
        return name?.takeIf(String::isNotBlank) ?: program
    }

    private fun javaMain(arguments: List<String>): String? {
        var i = 0
        while (i < arguments.size) {
            val word = arguments[i]
            when {
                // "-jar /opt/app/server.jar" gives "server"; a trailing "-jar" with nothing after
                // it gives null.
                word == "-jar" -> return arguments.getOrNull(i + 1)?.let { fileName(it).removeSuffix(".jar") }
                // "com.demo/com.demo.Main" gives "Main"; a bare "com.demo" gives "demo".
                word == "-m" || word == "--module" -> return arguments.getOrNull(i + 1)?.let(::moduleMain)
                word.startsWith("--module=") -> return moduleMain(word.substringAfter('='))
                // Skips the option's value here, and the increment below skips the option itself.
                word in JAVA_VALUED -> i++
                word.startsWith("-") || word.startsWith("@") -> Unit
                // A main class rather than an option: this is what the JVM was asked to run.
                else -> return word.substringAfterLast('.')
            }
            i++
        }
        return null
    }

    /** A module either carries its main class (`com.demo/com.demo.Main`) or names only its module. */
    private fun moduleMain(word: String): String = word.substringAfter('/').substringAfterLast('.')

    private fun script(arguments: List<String>): String? {
        // The first word that is neither an option nor "run" is taken as the script.
        val path = arguments.firstOrNull { it.startsWith("-").not() && it != "run" } ?: return null
        // "server.js" gives "server"; a dot-only name like ".hidden" would strip to blank, so the
        // whole file name is kept.
        return fileName(path).substringBeforeLast('.').ifBlank { fileName(path) }
    }

    private fun python(arguments: List<String>): String? {
        val module = arguments.indexOf("-m")
        // Python reads its own options only up to the script, so in "tool.py -m x" the "-m" is the
        // script's argument. "-W" and "-X" take the next word as their value.
        val script = arguments.indices
            .firstOrNull { arguments[it].startsWith("-").not() && arguments.getOrNull(it - 1) !in setOf("-W", "-X") }
        // "-m http.server" gives "http.server". A trailing "-m" gives null, leaving the
        // interpreter's name.
        if (module >= 0 && (script == null || module < script)) return arguments.getOrNull(module + 1)
        return script(arguments)
    }

    private fun fileName(path: String): String =
        path.trimEnd('/', '\\').substringAfterLast('/').substringAfterLast('\\')
}
