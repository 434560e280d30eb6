/*
 * Operating systems a Machine can name, each with its name prefix.
 */
package dev.hydraulic.types.machines

enum class OperatingSystems(val identifier: String) {
    windows("windows"),
    macOS("mac"),
    linux("linux"),
}
