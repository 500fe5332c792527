/*
 * Lists three editions, each pairing a lowercase stored key with a display label, and maps stored
 * text back to an edition.
 */
package uk.zalnoria.corecontrol

enum class ControlEdition(val stored: String, val label: String) {
    STANDALONE("standalone", "Standalone"),
    SOOLOOS("sooloos", "Sooloos"),
    CORE("core", "Core"),
    ;

    companion object {
        /**
         * Only the input is lowercased, so "Sooloos" still matches SOOLOOS, and any unmatched text
         * falls back to CORE.
         */
        fun fromStored(value: String): ControlEdition =
            entries.firstOrNull { it.stored == value.lowercase() } ?: CORE
    }
}
