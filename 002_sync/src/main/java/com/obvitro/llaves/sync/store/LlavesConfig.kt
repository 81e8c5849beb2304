/*
 * Resolves the directory that holds the sync stores. A non-blank system property is used as it is.
 * Otherwise Windows uses APPDATA unless dev mode is on or APPDATA is blank, and every other case
 * falls back to a path under the user's home.
 */
package com.obvitro.llaves.sync.store

import java.io.File

/**
 * Locates the configuration directory that holds the sync stores (links, saved account, CLI access).
 *
 * Location: "$APPDATA/llaves" on Windows, "$HOME/.config/llaves" elsewhere. The path can be pinned
 * explicitly with -Dllaves.configDir=... . Windows falls back to the home path when APPDATA is unset
 * or blank, and when -Dllaves.dev=true is set.
 */
object LlavesConfig {

    /** The config directory. */
    fun dir(): File {
        // An explicit, non-blank override bypasses OS resolution entirely.
        System.getProperty("llaves.configDir")?.takeIf { it.isNotBlank() }
            ?.let { return File(it) }
        val home = File(System.getProperty("user.home"))
        // A missing os.name becomes an empty string, which never matches the Windows prefix, so
        // the home path is chosen.
        val os = System.getProperty("os.name").orEmpty()
        val isWindows = os.startsWith("Windows", ignoreCase = true)
        val appData = System.getenv("APPDATA")
        // Dev mode must be exactly the string "true"; any other value, such as "TRUE", leaves
        // APPDATA in use.
        return if (isWindows && System.getProperty("llaves.dev") != "true" && !appData.isNullOrBlank()) {
            File(appData, "llaves")
        } else {
            File(home, ".config/llaves")
        }
    }
}
