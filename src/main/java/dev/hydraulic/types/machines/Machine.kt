/*
 * Names a machine as dot-separated OS, CPU and optional C library, and parses such names. Parsing
 * folds known aliases to one spelling, so toString of a parsed Machine gives the canonical form;
 * for example, "Darwin.x86_64" becomes Machine(macOS, "amd64", null) and prints "mac.amd64".
 */
package dev.hydraulic.types.machines

/** An operating system, CPU and, on Linux, C library, named like `linux.amd64` or `linux.aarch64.muslc`. */
data class Machine(val os: OperatingSystems, val cpu: String, val libc: String? = null) {
    override fun toString(): String = listOfNotNull(os.identifier, cpu, libc).joinToString(".")

    companion object {
        fun parse(name: String): Machine {
            val parts = name.lowercase().split('.')
            // Two parts name a machine with the default C library, and three add one; "linux"
            // alone or four parts fail here.
            require(parts.size in 2..3) { "Not a machine name: $name" }
            val os = when (parts[0]) {
                "windows" -> OperatingSystems.windows
                "mac", "macos", "darwin" -> OperatingSystems.macOS
                "linux" -> OperatingSystems.linux
                else -> throw IllegalArgumentException("Unknown operating system in machine name: $name")
            }
            val cpu = when (parts[1]) {
                "amd64", "x86_64" -> "amd64"
                "aarch64", "arm64" -> "aarch64"
                else -> throw IllegalArgumentException("Unknown CPU in machine name: $name")
            }
            val libc = when (parts.getOrNull(2)) {
                // A glibc suffix maps to null, so "linux.amd64.gnu" equals and prints as
                // "linux.amd64".
                null, "gnu", "glibc" -> null
                "musl", "muslc" -> "muslc"
                else -> throw IllegalArgumentException("Unknown C library in machine name: $name")
            }
            return Machine(os, cpu, libc)
        }
    }
}
