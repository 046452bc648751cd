package app.assistant.ui

import kotlin.math.max

/**
 * Detects user frustration through keyword analysis and punctuation patterns,
 * and tracks frustration level across turns.
 */
class FrustrationDetector {
    /**
     * Kept per instance across calls; a new detector starts from 0.
     */
    @JvmField
    var frustrationCount = 0

    companion object {
        @JvmField
        val FRUSTRATION_MARKER = Regex("<!--\\s*FRUSTRATION:true\\s*-->")

        /** Strips the internal frustration marker from displayed message content */
        @JvmStatic
        fun stripFrustrationMarker(content: String): String {
            // Removes every marker, then trims, so surrounding whitespace is dropped even when no
            // marker is present.
            return FRUSTRATION_MARKER.replace(content, "").trim()
        }

        /**
         * Each phrase scores once by substring, so phrases overlap: "still not working" hits both
         * "still not" and "not working" and scores 2 on its own.
         */
        @JvmField
        val FRUSTRATION_PHRASES = listOf(
            "doesn't work", "doesn\u2019t work", "not working", "wrong", "broken",
            "useless", "again", "still not", "why can't", "why can\u2019t",
            "frustrated", "annoying", "terrible", "horrible", "stupid",
            "hate", "worst", "fix this", "help me",
            "i said", "i already told"
        )
    }

    /**
     * Assesses frustration level of a user message using keywords, punctuation patterns, and a running count.
     * The count rises on a frustrated message and falls (not below 0) otherwise.
     * Returns HIGH if the count is 3+, MEDIUM if 2+, LOW otherwise.
     */
    fun assessFrustration(userMessage: String): FrustrationLevel {
        var score = 0

        val lower = userMessage.lowercase()
        for (phrase in FRUSTRATION_PHRASES) {
            if (lower.contains(phrase)) score++
        }

        val exclamationCount = userMessage.count { it == '!' }
        if (exclamationCount >= 2) score++

        if (userMessage.length > 10 &&
            userMessage == userMessage.uppercase() &&
            userMessage != userMessage.lowercase()) {
            score++
        }

        // Example: three frustrated messages move the count to 1, 2, 3 (LOW, MEDIUM, HIGH); one
        // calm message then drops it to 2 (MEDIUM).
        if (score >= 2) {
            frustrationCount++
        } else {
            frustrationCount = max(0, frustrationCount - 1)
        }

        return when {
            frustrationCount >= 3 -> FrustrationLevel.HIGH
            frustrationCount >= 2 -> FrustrationLevel.MEDIUM
            else -> FrustrationLevel.LOW
        }
    }

}
