/*
 * Identifies the build's distribution target and parses it from a configuration string.
 */
package com.jalrofen.hydrapocket.core.monetization

/** Distribution target of the build. */
enum class StoreChannel {
    PLAY,
    HUAWEI,
    UPTODOWN,
    DIRECT;

    companion object {
        /**
         * Matching is exact and lowercase, so any other value, such as "Play", throws
         * IllegalStateException.
         */
        fun fromBuildConfiguration(value: String): StoreChannel = when (value) {
            "play" -> PLAY
            "huawei" -> HUAWEI
            "uptodown" -> UPTODOWN
            "direct" -> DIRECT
            else -> error("Unsupported distribution channel: $value")
        }
    }
}
