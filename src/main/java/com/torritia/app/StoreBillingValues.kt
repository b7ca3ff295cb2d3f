/*
 * Checks billing request fields and converts a localized price string into whole rials.
 */
package com.torritia.app

internal object StoreBillingValues {
    /**
     * Accepts decimal ids from 1 to Int.MAX_VALUE with no leading zero. For example, "2147483647"
     * passes, while "2147483648" and "0" fail.
     */
    fun validProductId(value: String) =
        Regex("[1-9][0-9]{0,9}").matches(value) && value.toLongOrNull()?.let { it <= Int.MAX_VALUE } == true

    /**
     * Allows 1 to 1,024 printable ASCII characters, with no spaces.
     */
    fun validPayload(value: String) =
        value.isNotEmpty() && value.length <= 1_024 && value.all { it in '!'..'~' }

    fun validPurchaseToken(value: String) =
        value.isNotEmpty() && value.length <= 2_048 && value.all { it in '!'..'~' }

    fun priceRial(localizedPrice: String): Long? {
        // Persian and Arabic-Indic digits are mapped to ASCII digits.
        val normalized = buildString(localizedPrice.length) {
            localizedPrice.forEach { char ->
                append(
                    when (char.code) {
                        in 0x06F0..0x06F9 -> (char.code - 0x06F0 + '0'.code).toChar()
                        in 0x0660..0x0669 -> (char.code - 0x0660 + '0'.code).toChar()
                        // Non-breaking spaces and direction marks become plain spaces, so the
                        // space separator and the whitespace before the currency match them.
                        0x00A0, 0x202F, 0x200E, 0x200F, 0x061C -> ' '
                        else -> char
                    }
                )
            }
        }.trim()
        // Example: "1,250 IRT" gives digits 1250, and the multiplier of 10 turns that into 12500.
        val match = Regex(
            """^([0-9]+|[0-9]{1,3}(?:[,٬، ][0-9]{3})+)\s*(ریال|تومان|IRR|IRT)$""",
            RegexOption.IGNORE_CASE
        ).matchEntire(normalized) ?: return null
        val digits = match.groupValues[1].filter { it in '0'..'9' }
        val amount = digits.toLongOrNull() ?: return null
        // Toman and IRT amounts are multiplied by 10 to give rials.
        val multiplier = if (match.groupValues[2].lowercase() in setOf("تومان", "irt")) 10L else 1L
        // Keep the result within the largest integer a JavaScript number holds exactly.
        return if (amount <= 9_007_199_254_740_991L / multiplier) amount * multiplier else null
    }
}
