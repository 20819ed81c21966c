/*
 * Runs cheap checks on raw JSON text before any real parsing. One pass adds up the UTF-8 size
 * against a 1,048,576-byte cap. Another pass tracks bracket depth outside string literals and caps
 * it at 64. That pass also flags unclosed strings, stray closing brackets and raw control
 * characters. The two functions share no state and can be called in any order.
 */
package com.jalrofen.hydrapocket.core.schema.serialization

internal object HydraJsonDepthGuard {
    private const val MAX_DEPTH = 64
    private const val MAX_BYTES = 1_048_576

    /**
     * Counts bytes per UTF-16 unit: 'A' is 1, 'é' is 2 and '€' is 3. A valid surrogate pair counts
     * 4 and its low half is skipped, while a lone surrogate counts 3.
     */
    fun exceedsUtf8ByteLimit(input: String): Boolean {
        var byteCount = 0
        var index = 0
        while (index < input.length) {
            val character = input[index]
            byteCount += when {
                character.code <= 0x7F -> 1
                character.code <= 0x7FF -> 2
                Character.isHighSurrogate(character) &&
                    index + 1 < input.length &&
                    Character.isLowSurrogate(input[index + 1]) -> {
                    index++
                    4
                }
                else -> 3
            }
            // Stops as soon as the cap is passed, so input of exactly 1,048,576 bytes is still
            // allowed.
            if (byteCount > MAX_BYTES) return true
            index++
        }
        return false
    }

    fun scan(input: String): Result {
        var depth = 0
        var inString = false
        var escaped = false
        for (character in input) {
            // Brackets inside string literals do not count towards the nesting depth.
            if (inString) {
                when {
                    escaped -> escaped = false
                    character == '\\' -> escaped = true
                    character == '"' -> inString = false
                    // JSON requires control characters inside strings to be escaped.
                    character.code < 0x20 -> return Result.ObviouslyMalformed
                }
                continue
            }

            when (character) {
                '"' -> inString = true
                '{', '[' -> {
                    depth++
                    if (depth > MAX_DEPTH) return Result.TooDeep
                }
                '}', ']' -> {
                    depth--
                    if (depth < 0) return Result.ObviouslyMalformed
                }
            }
        }
        // An open string or unbalanced brackets at the end make the input malformed, for example
        // {"a":[1} leaves the depth at 1.
        return if (inString || escaped || depth != 0) Result.ObviouslyMalformed else Result.Safe
    }

    sealed interface Result {
        data object Safe : Result
        data object TooDeep : Result
        data object ObviouslyMalformed : Result
    }
}
