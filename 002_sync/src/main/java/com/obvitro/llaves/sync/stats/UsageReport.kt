/*
 * Builds the JSON body for an anonymous usage report and provides helpers for its parts: bucketing
 * the vault count, and encoding and parsing feature-count maps. `toJson` embeds the encoded counts
 * as raw JSON, so they nest as an object rather than a quoted string.
 */
package com.obvitro.llaves.sync.stats

import com.obvitro.llaves.sync.Json
import com.obvitro.llaves.sync.asObject

/**
 * The app's anonymous usage report: app and version, the OS and language, the
 * Pro flag, a coarse vault-count bucket and per-feature counts.
 */
public data class UsageReport(
    val app: String,
    val version: String,
    val os: String,
    val lang: String,
    val pro: Boolean,
    val vaults: String,
    val counts: Map<String, Int>,
) {
    /**
     * Zero and negative counts are dropped first, so an unused feature is absent rather than 0.
     * The map is sent under the key "features", not "counts".
     */
    public fun toJson(): String = Json.obj(
        "app" to app,
        "version" to version,
        "os" to os,
        "lang" to lang,
        "pro" to pro,
        "vaults" to vaults,
        "features" to Json.Raw(encodeCounts(counts.filterValues { it > 0 })),
    )

    public companion object {
        /** A coarse, unidentifying bucket for how many vaults the user has ("0","1","2-3","4+"). */
        public fun vaultsBucket(n: Int): String = when {
            // Zero and one come back as "0" and "1"; a negative n also takes this branch and
            // returns its own digits, such as "-2".
            n <= 1 -> n.toString()
            // For example, 3 gives "2-3" and 4 gives "4+".
            n <= 3 -> "2-3"
            else -> "4+"
        }

        /** The JSON object body for a feature->count map. */
        public fun encodeCounts(counts: Map<String, Int>): String =
            Json.obj(*counts.map { (k, v) -> k to v }.toTypedArray())

        /** Parses a feature->count JSON object, ignoring malformed/empty input. */
        public fun parseCounts(text: String): Map<String, Int> {
            if (text.isBlank()) return emptyMap()
            // Values not typed as Double become 0, and 2.7 truncates to 2. Any parse failure or
            // non-object input yields an empty map.
            return runCatching { asObject(Json.parse(text)).mapValues { (it.value as? Double)?.toInt() ?: 0 } }
                .getOrDefault(emptyMap())
        }
    }
}
