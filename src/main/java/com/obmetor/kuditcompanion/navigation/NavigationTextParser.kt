/*
 * Turns loose text fragments, such as the lines of a navigation notification, into one
 * NavigationInstruction, or null when no maneuver is recognized. Fragments are split, cleaned and
 * de-duplicated, and a lone "next" word is rejoined with the fragment after it. Each fragment is
 * classified by Indonesian and English keywords and arrow glyphs. The highest-scoring fragment
 * without a next prefix becomes the current instruction, and the best prefixed one becomes the
 * upcoming instruction. Distance and road name are then pulled out by regex, looking near the
 * current fragment first.
 */
package com.obmetor.kuditcompanion.navigation

import com.obmetor.kuditcompanion.navigation.model.NavigationInstruction
import java.util.Locale
import kotlin.math.roundToInt

object NavigationTextParser {
    /**
     * Fixed locale for every lowercase call, so keyword checks do not depend on the device's
     * default locale.
     */
    private val localeId: Locale = Locale.forLanguageTag("id-ID")

    /**
     * Group 1 is the number, with a dot or comma decimal; group 2 is the unit. The trailing word
     * boundary stops "m" matching inside words, so "5 menit" yields no distance.
     */
    private val distanceRegex = Regex(
        "(?i)\\b(\\d+(?:[.,]\\d+)?)\\s*(km|kilometer|kilometre|m|meter|metre|mi|mile|ft|feet)\\b",
    )

    /**
     * Street words; used to lower current scores, raise next scores, and decide whether extracted
     * text counts as a road.
     */
    private val roadMarkerRegex = Regex(
        "(?i)\\b(jl\\.?|jln\\.?|jalan|gg\\.?|gang|raya|tol|street|st\\.?|road|rd\\.?|avenue|ave\\.?|boulevard|blvd\\.?|highway|hwy\\.?|route|jalur)\\b",
    )

    /**
     * Has no case flag, so it is only applied to text that is already lowercased.
     */
    private val etaWordRegex = Regex("(?<![a-z])(mnt|menit|min|jam|km/j|kmh)(?![a-z])")

    /**
     * Anchored at the start, so a prefix word counts only when it opens the fragment.
     */
    private val nextPrefixRegex = Regex(
        "(?i)^(kemudian|lalu|berikutnya|setelah itu|then|next)\\b",
    )

    /**
     * Raises the current score and rejects road candidates that are only a compass direction.
     */
    private val cardinalRegex = Regex(
        "(?i)\\b(utara|timur laut|timur|tenggara|selatan|barat daya|barat|barat laut|north|northeast|east|southeast|south|southwest|west|northwest)\\b",
    )

    fun parse(
        rawParts: List<String>,
        source: String = "NOTIFICATION",
    ): NavigationInstruction? {
        val parts = normalizeParts(rawParts)
        if (parts.isEmpty()) return null

        val workingParts = combineSplitNextInstruction(parts)

        // Candidates exclude next-prefixed parts and parts with no known maneuver, so the current
        // text is either a classified fragment or empty.
        val current = workingParts
            .withIndex()
            .filterNot { isNextInstruction(it.value) }
            .filter { detectManeuver(it.value) != "UNKNOWN" }
            .maxWithOrNull(compareBy<IndexedValue<String>> { currentScore(it.value, it.index) })

        // Unlike the current pick, a next part may have an UNKNOWN maneuver; nextScore ranks those
        // lower.
        val next = workingParts
            .withIndex()
            .filter { isNextInstruction(it.value) }
            .maxWithOrNull(compareBy<IndexedValue<String>> { nextScore(it.value) })

        val currentText = current?.value.orEmpty()
        val nextText = next?.value.orEmpty()

        val currentManeuver = detectManeuver(currentText)
        val nextManeuver = detectManeuver(nextText)
        val nextInstruction = normalizeNextInstruction(nextText, nextManeuver)

        // A result is still returned when only the next maneuver is known; the instruction then
        // falls back to maneuverLabel("UNKNOWN"), "Navigasi aktif".
        if (currentManeuver == "UNKNOWN" && nextManeuver == "UNKNOWN") {
            return null
        }

        // Must receive workingParts, not parts, because the index comes from the combined list and
        // combining shifts positions.
        val distanceMeters = findDistanceMeters(parts = workingParts, currentIndex = current?.index)
        val road = extractRoad(
            parts = workingParts,
            instruction = currentText,
            nextInstruction = nextInstruction,
        )

        // Fixed caps keep each field short: 72, 50 and 54 characters, and 320 for the raw text.
        val safeInstruction = currentText.ifBlank { maneuverLabel(currentManeuver) }.take(72)
        val safeRoad = road.take(50)

        return NavigationInstruction(
            maneuver = currentManeuver,
            distanceMeters = distanceMeters,
            instruction = safeInstruction,
            road = safeRoad,
            nextManeuver = nextManeuver,
            nextInstruction = nextInstruction.take(54),
            rawText = workingParts.joinToString(" · ").take(320),
            source = source,
        )
    }

    /**
     * The first matching branch wins, so specific phrases sit before general ones: "belok sedikit
     * ke kiri" contains "ke kiri" but is SLIGHT_LEFT because that branch comes first.
     */
    fun detectManeuver(value: String): String {
        val text = value.lowercase(localeId)

        return when {
            hasAny(text, "telah tiba", "sampai di tujuan", "anda tiba", "arrived", "destination") ->
                "DESTINATION"

            hasAny(text, "putar balik", "u-turn", "u turn", "↶", "⤵") ->
                "U_TURN"

            hasAny(text, "bundaran", "roundabout", "traffic circle") ->
                "ROUNDABOUT"

            hasAny(text, "tajam ke kiri", "sharp left") ->
                "SHARP_LEFT"

            hasAny(text, "tajam ke kanan", "sharp right") ->
                "SHARP_RIGHT"

            hasAny(text, "sedikit ke kiri", "slight left", "↖") ->
                "SLIGHT_LEFT"

            hasAny(text, "sedikit ke kanan", "slight right", "↗") ->
                "SLIGHT_RIGHT"

            hasAny(text, "tetap di kiri", "ambil jalur kiri", "keep left") ->
                "KEEP_LEFT"

            hasAny(text, "tetap di kanan", "ambil jalur kanan", "keep right") ->
                "KEEP_RIGHT"

            hasAny(text, "jalan keluar kiri", "ramp kiri", "exit left", "ramp left") ->
                "RAMP_LEFT"

            hasAny(text, "jalan keluar kanan", "ramp kanan", "exit right", "ramp right") ->
                "RAMP_RIGHT"

            hasAny(text, "bergabung ke kiri", "merge left") ->
                "MERGE_LEFT"

            hasAny(text, "bergabung ke kanan", "merge right") ->
                "MERGE_RIGHT"

            hasAny(text, "belok kiri", "ke kiri", "turn left", "↩", "←", "⬅") ->
                "LEFT"

            hasAny(text, "belok kanan", "ke kanan", "turn right", "↪", "→", "➡") ->
                "RIGHT"

            // Checked last because these words also occur in turns: "belok kiri menuju Jl. X"
            // contains "menuju" but has already matched LEFT.
            hasAny(
                text,
                "lurus",
                "terus",
                "ikuti jalan",
                "ke arah",
                "menuju",
                "head ",
                "continue",
                "straight",
                "↑",
                "⬆",
            ) ->
                "STRAIGHT"

            else -> "UNKNOWN"
        }
    }

    /**
     * The bullet is mapped to a middle dot before splitting. Parts of 2 to 120 characters are
     * kept, as is any part with an arrow, so a lone "→" survives. Case-insensitive duplicates keep
     * their first occurrence.
     */
    private fun normalizeParts(rawParts: List<String>): List<String> {
        return rawParts
            .flatMap { part ->
                part
                    .replace('•', '·')
                    .split('\n', '·')
            }
            .map { it.replace(Regex("\\s+"), " ").trim() }
            .filter { it.length in 2..120 || containsArrow(it) }
            .filterNot(::isStatusNoise)
            .distinctBy { it.lowercase(localeId) }
    }

    /**
     * Only a part that is exactly a prefix word is merged. For example ["Kemudian", "→"] becomes
     * ["Kemudian →"]. A prefix followed by unclassified text stays alone.
     */
    private fun combineSplitNextInstruction(parts: List<String>): List<String> {
        val result = mutableListOf<String>()

        var index = 0
        while (index < parts.size) {
            val current = parts[index]
            val currentLower = current.lowercase(localeId)

            val isNextPrefixOnly = currentLower in setOf(
                "kemudian",
                "lalu",
                "berikutnya",
                "setelah itu",
                "then",
                "next",
            )

            val next = parts.getOrNull(index + 1)

            if (
                isNextPrefixOnly &&
                next != null &&
                (detectManeuver(next) != "UNKNOWN" || containsArrow(next))
            ) {
                result += "$current $next"
                index += 2
            } else {
                result += current
                index += 1
            }
        }

        return result
    }

    private fun isNextInstruction(value: String): Boolean {
        return nextPrefixRegex.containsMatchIn(value.trim())
    }

    // A next instruction made only of a prefix and arrows is replaced by a readable label.
    private fun normalizeNextInstruction(
        value: String,
        maneuver: String,
    ): String {
        // Unclassified or blank text is returned unchanged.
        if (value.isBlank() || maneuver == "UNKNOWN") return value

        val withoutPrefix = value
            .trim()
            .replace(nextPrefixRegex, "")

        val withoutArrows = withoutPrefix
            .replace(Regex("[↩↪←→↑⬅➡⬆↖↗↶⤵\\s]+"), "")
            .trim()

        // For "Kemudian →" the maneuver is RIGHT and nothing is left after removing the prefix and
        // arrows, so the result is "Kemudian belok kanan". Maneuvers without their own label give
        // "Kemudian navigasi aktif".
        return if (withoutArrows.isBlank()) {
            "Kemudian ${maneuverLabel(maneuver).replaceFirstChar { it.lowercase() }}"
        } else {
            value
        }
    }

    // Earlier parts and typical instruction openings rank higher.
    private fun currentScore(
        value: String,
        index: Int,
    ): Int {
        val lower = value.lowercase(localeId)

        // Index is capped at 15, so the base score ranges from 20 down to 5. For example, "Belok
        // kiri ke Jl. Sudirman" at index 0 scores 20 + 32 − 4 + 6 = 54.
        var score = 20 - index.coerceAtMost(15)

        if (
            lower.startsWith("ke arah ") ||
            lower.startsWith("head ")
        ) {
            score += 35
        }

        if (
            lower.startsWith("belok ") ||
            lower.startsWith("turn ")
        ) {
            score += 32
        }

        if (
            lower.startsWith("tetap ") ||
            lower.startsWith("ambil ")
        ) {
            score += 28
        }

        if (
            lower.startsWith("putar ") ||
            lower.startsWith("di bundaran")
        ) {
            score += 30
        }

        if (distanceRegex.containsMatchIn(value)) {
            score += 8
        }

        if (cardinalRegex.containsMatchIn(value)) {
            score += 18
        }

        if (roadMarkerRegex.containsMatchIn(value)) {
            score -= 4
        }

        if (value.length in 5..55) {
            score += 6
        }

        return score
    }

    private fun nextScore(value: String): Int {
        // "Kemudian →" scores 50 + 15 = 65, while a lone "Kemudian" scores 20.
        var score = if (detectManeuver(value) != "UNKNOWN") 50 else 20

        if (containsArrow(value)) {
            score += 15
        }

        if (roadMarkerRegex.containsMatchIn(value)) {
            score += 5
        }

        return score
    }

    /**
     * There are two passes over instruction, then other parts, then the next instruction. First,
     * the text after a direction word is tried; then each whole cleaned part is tried. Either way
     * it must contain a road marker and not be just a compass direction, and an empty string means
     * nothing fit.
     */
    private fun extractRoad(
        parts: List<String>,
        instruction: String,
        nextInstruction: String,
    ): String {
        // find takes the leftmost keyword followed by whitespace, capturing to the end. "Belok
        // kiri ke Jl. Sudirman" captures "Jl. Sudirman".
        val roadFromInstructionPattern = Regex(
            "(?i)(?:ke arah|menuju|ke|onto|toward|towards|on to|on)\\s+(.+)$",
        )

        val preferredCandidates = buildList {
            if (instruction.isNotBlank()) add(instruction)
            addAll(parts.filter { it != instruction && it != nextInstruction })
            if (nextInstruction.isNotBlank()) add(nextInstruction)
        }

        for (candidate in preferredCandidates) {
            val fromPattern = roadFromInstructionPattern
                .find(candidate)
                ?.groupValues
                ?.getOrNull(1)
                ?.let(::cleanRoad)

            if (fromPattern.orEmpty().isNotBlank() && looksLikeRoad(fromPattern.orEmpty())) {
                if (!isCardinalOnly(fromPattern.orEmpty())) {
                    return fromPattern.orEmpty()
                }
            }
        }

        // The comparison uses the cleaned text, so the instruction itself is skipped here only
        // when cleaning leaves it unchanged.
        return preferredCandidates
            .map(::cleanRoad)
            .firstOrNull { candidate ->
                candidate != instruction &&
                    candidate != nextInstruction &&
                    looksLikeRoad(candidate) &&
                    !isCardinalOnly(candidate)
            }
            .orEmpty()
    }

    /**
     * "Kemudian Jl. Merdeka 200 m." loses the distance, the prefix and the trailing dot, then
     * spaces collapse, giving "Jl. Merdeka".
     */
    private fun cleanRoad(value: String): String {
        return value
            .replace(distanceRegex, " ")
            .replace(Regex("(?i)^(kemudian|lalu|berikutnya|then|next)\\s+"), "")
            .replace(Regex("[.,;:]+$"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    private fun looksLikeRoad(value: String): Boolean {
        return roadMarkerRegex.containsMatchIn(value)
    }

    /**
     * A leading "arah", "ke arah" or "menuju" is dropped, then the rest must be one direction
     * word. "ke arah utara" becomes "utara", which returns true.
     */
    private fun isCardinalOnly(value: String): Boolean {
        val normalized = value
            .lowercase(localeId)
            .replace(Regex("(?i)^(arah|ke arah|menuju)\\s+"), "")
            .trim()

        return cardinalRegex.matches(normalized)
    }

    private fun findDistanceMeters(
        parts: List<String>,
        currentIndex: Int?,
    ): Int {
        // Order is current, previous, next, then all parts; distinct removes repeats. With
        // currentIndex 2 of 5 parts the order is [2, 1, 3, 0, 4]. The first usable match wins, and
        // 0 means none was found.
        val indices = buildList {
            if (currentIndex != null) {
                add(currentIndex)
                if (currentIndex > 0) add(currentIndex - 1)
                if (currentIndex + 1 < parts.size) add(currentIndex + 1)
            }

            addAll(parts.indices)
        }.distinct()

        for (index in indices) {
            val text = parts[index]
            val lower = text.lowercase(localeId)

            // Parts with ETA or speed words are skipped, so a speed like "40 km/j" is not read as
            // a 40 km distance. The words must stand alone, so "terminal" holds no "min".
            if (etaWordRegex.containsMatchIn(lower)) {
                continue
            }

            val match = distanceRegex.find(text) ?: continue

            return convertToMeters(
                valueText = match.groupValues[1],
                unitText = match.groupValues[2],
            )
        }

        return 0
    }

    private fun convertToMeters(
        valueText: String,
        unitText: String,
    ): Int {
        // A comma decimal becomes a dot, so "1,5" parses as 1.5.
        val value = valueText
            .replace(',', '.')
            .toDoubleOrNull()
            ?: return 0

        // "1,5 km" gives 1500 and "0.2 mi" gives 321.87, rounded to 322. The metre spellings fall
        // to the else branch.
        return when (unitText.lowercase(Locale.US)) {
            "km",
            "kilometer",
            "kilometre" -> (value * 1000.0).roundToInt()

            "mi",
            "mile" -> (value * 1609.344).roundToInt()

            "ft",
            "feet" -> (value * 0.3048).roundToInt()

            else -> value.roundToInt()
        }.coerceAtLeast(0)
    }

    /**
     * Matches whole parts only: clock times such as "14:05" or "9.30", percentages such as "85%",
     * and fixed app words. A bare "exit" is dropped, but "exit left" is kept.
     */
    private fun isStatusNoise(value: String): Boolean {
        val lower = value.lowercase(localeId)

        return lower.matches(Regex("\\d{1,2}[.:]\\d{2}")) ||
            lower.matches(Regex("\\d{1,3}%")) ||
            lower in setOf(
                "google maps",
                "maps",
                "telusuri",
                "search",
                "keluar",
                "exit",
            )
    }

    /**
     * The same glyphs that detectManeuver maps to turns; used to keep short parts and to join
     * split next instructions.
     */
    private fun containsArrow(value: String): Boolean {
        return listOf(
            "↩",
            "↪",
            "←",
            "→",
            "↑",
            "⬅",
            "➡",
            "⬆",
            "↖",
            "↗",
            "↶",
            "⤵",
        ).any(value::contains)
    }

    /**
     * Ten maneuvers have Indonesian labels. SHARP, RAMP, MERGE and UNKNOWN all fall to "Navigasi
     * aktif".
     */
    private fun maneuverLabel(value: String): String {
        return when (value) {
            "LEFT" -> "Belok kiri"
            "RIGHT" -> "Belok kanan"
            "U_TURN" -> "Putar balik"
            "STRAIGHT" -> "Terus lurus"
            "ROUNDABOUT" -> "Masuk bundaran"
            "DESTINATION" -> "Sampai tujuan"
            "SLIGHT_LEFT" -> "Sedikit ke kiri"
            "SLIGHT_RIGHT" -> "Sedikit ke kanan"
            "KEEP_LEFT" -> "Tetap di kiri"
            "KEEP_RIGHT" -> "Tetap di kanan"
            else -> "Navigasi aktif"
        }
    }

    /**
     * Plain case-sensitive substring test, so callers lowercase the text first; arrow glyphs match
     * as written.
     */
    private fun hasAny(text: String, vararg values: String): Boolean {
        return values.any(text::contains)
    }
}
