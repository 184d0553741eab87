/*
 * Holds an immutable rich-text note as a string plus style runs, each covering a character range
 * with JSON attributes, and keeps unrecognised top-level keys so they are written back out. parse
 * accepts an empty object, two plain-text shapes, or a version-2 object with runs, and checks that
 * runs are in range, do not overlap, and that image runs cover one anchor character. Every edit
 * returns a new document: replaceText and insertImage go through replace, applyStyle splits and
 * merges runs, and both finish with normalize. encode writes the version-2 form, turning start and
 * end back into location and length.
 */
package com.calbevex.iplan.feature

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class NoteDocument private constructor(
    private val fields: JsonObject,
    val text: String,
    val runs: List<Run>,
) {
    /**
     * A run covers start until end; fields holds its attributes without location or length, which
     * encode adds back from start and end.
     */
    data class Run(val start: Int, val end: Int, val fields: JsonObject) {
        /**
         * A non-null reference marks an image run; resourceId wins over imageFileName, and a value
         * that is not a JSON string counts as absent.
         */
        val reference: String? get() = fields.string("resourceId") ?: fields.string("imageFileName")
        /**
         * A stored ratio is clamped, so 1.5 reads as 1 and 0.1 as 0.2.
         */
        val widthRatio: Float? get() = number("imageWidthRatio")?.coerceIn(NoteMinimumImageWidth, NoteMaximumImageWidth)
        val bold get() = fields["bold"]?.jsonPrimitive?.booleanOrNull == true
        val color get() = fields["foregroundColorRGB"]?.jsonPrimitive?.intOrNull
        /**
         * Returns null for a missing, non-numeric, NaN or infinite value.
         */
        fun number(key: String) = fields[key]?.jsonPrimitive?.floatOrNull?.takeIf { it.isFinite() }

        fun encode(): JsonObject = JsonObject(
            fields + mapOf("location" to JsonPrimitive(start), "length" to JsonPrimitive(end - start)),
        )
    }

    val plainText: String get() = text.replace(NoteAttachmentCharacter.toString(), "")
    val attachments: List<Run> get() = runs.filter { it.reference != null }
    /**
     * Spacing is read only from a run starting at offset 0; a document whose first run starts
     * later, or that has no runs, gets 0.
     */
    val lineSpacing: Float get() = runs.firstOrNull()?.takeIf { it.start == 0 }?.number("lineSpacing") ?: 0f
    val paragraphSpacing: Float get() = runs.firstOrNull()?.takeIf { it.start == 0 }?.number("paragraphSpacing") ?: 0f

    /**
     * The version, string and runs entries replace any same-named keys in fields, since the right
     * side of a map plus wins.
     */
    fun encode(): String = JsonObject(
        fields + mapOf(
            "version" to JsonPrimitive(2),
            "string" to JsonPrimitive(text),
            "runs" to JsonArray(runs.map(Run::encode)),
        ),
    ).toString()

    /**
     * Gives the attributes of the text run containing offset, skipping images; in a gap or at the
     * very end of the text it gives an empty map.
     */
    fun styleAt(offset: Int): Map<String, JsonElement> =
        runs.firstOrNull { it.reference == null && offset in it.start until it.end }?.fields ?: emptyMap()

    /**
     * Range runs from just after the previous newline through the next newline inclusive; for
     * "ab\ncd", offset 1 gives 0 until 3, and offset 4 gives 3 until 5.
     */
    fun paragraphAt(offset: Int): IntRange {
        val safe = offset.coerceIn(0, text.length)
        val start = text.lastIndexOf('\n', safe - 1) + 1
        val end = text.indexOf('\n', safe).let { if (it < 0) text.length else it + 1 }
        return start until end
    }

    /**
     * Adds each bold run's overlap with the selection, with runs outside it clamped to zero, so
     * the result is true only when bold runs cover every selected character; an empty selection is
     * never bold.
     */
    fun isBold(start: Int, end: Int): Boolean =
        start < end && runs.filter { it.bold }.sumOf { (minOf(it.end, end) - maxOf(it.start, start)).coerceAtLeast(0) } == end - start

    /**
     * Gives null when any part of the selection lies in a gap between runs, when text runs have
     * different colours or none set, or when only images are selected.
     */
    fun selectedColor(start: Int, end: Int): Int? {
        val selected = runs.filter { it.start < end && it.end > start }
        val covered = selected.sumOf { minOf(it.end, end) - maxOf(it.start, start) }
        if (covered != end - start) return null
        return selected.filter { it.reference == null }.map { it.color }.distinct().singleOrNull()
    }

    fun replaceText(start: Int, end: Int, input: String, style: Map<String, JsonElement>): NoteDocument {
        // Typed object replacement characters must not pass for image anchors.
        val replacement = input.replace(NoteAttachmentCharacter, '\uFFFD')
        // The style applies only to the inserted text; with empty input or an empty style no run
        // is added, so the new text stays unstyled.
        val added = if (replacement.isEmpty() || style.isEmpty()) emptyList() else listOf(Run(start, start + replacement.length, JsonObject(style)))
        return replace(start, end, replacement, added)
    }

    /**
     * Puts the image on its own line and returns the caret after the trailing newline; for text
     * "ab" at 2 the replacement is newline, anchor, newline, and the caret lands at 5.
     */
    fun insertImage(start: Int, end: Int, reference: String, typing: Map<String, JsonElement>): Pair<NoteDocument, Int> {
        val prefix = if (start > 0 && text[start - 1] != '\n') "\n" else ""
        val imageAt = start + prefix.length
        val replacement = prefix + "\uFFFC\n"
        // Only spacing carries into the image's paragraph, and both the anchor and the newline
        // after it are centred with alignment 1.
        val paragraph = typing.filterKeys { it == "lineSpacing" || it == "paragraphSpacing" }
        val centered = paragraph + mapOf("paragraphAlignment" to JsonPrimitive(1))
        val added = buildList {
            // An added leading newline keeps the typing style.
            if (prefix.isNotEmpty() && typing.isNotEmpty()) add(Run(start, imageAt, JsonObject(typing)))
            add(Run(imageAt, imageAt + 1, JsonObject(centered + ("resourceId" to JsonPrimitive(reference)))))
            add(Run(imageAt + 1, imageAt + 2, JsonObject(typing + centered)))
        }
        return replace(start, end, replacement, added) to (start + replacement.length)
    }

    /**
     * Only the image run starting exactly at offset changes, and run boundaries stay the same, so
     * no normalize pass is needed.
     */
    fun resizeImage(offset: Int, ratio: Float): NoteDocument = NoteDocument(
        fields,
        text,
        runs.map {
            if (it.reference == null || it.start != offset) it
            else it.copy(fields = JsonObject(it.fields + ("imageWidthRatio" to JsonPrimitive(ratio.coerceIn(NoteMinimumImageWidth, NoteMaximumImageWidth)))))
        },
    )

    /**
     * Merges change into each overlapping run, splits runs at the selection edges and fills gaps
     * inside the selection with runs of change alone; cursor marks how far the selection is
     * covered, which works only when runs are sorted and do not overlap.
     */
    fun applyStyle(start: Int, end: Int, change: Map<String, JsonElement>, includeImages: Boolean = false): NoteDocument {
        if (start >= end) return this
        val result = mutableListOf<Run>()
        var cursor = start
        runs.forEach { run ->
            if (run.end <= start || run.start >= end) { result += run; return@forEach }
            val changedStart = maxOf(start, run.start)
            val changedEnd = minOf(end, run.end)
            // For bold on 0 until 4 and a change of italic on 2 until 6, this gives bold on 0
            // until 2, bold plus italic on 2 until 4, and italic on 4 until 6.
            if (changedStart > cursor) result += Run(cursor, changedStart, JsonObject(change))
            if (run.start < changedStart) result += run.copy(end = changedStart)
            // Keys in change override the run's own keys; image runs keep their fields unless
            // includeImages is set.
            result += Run(changedStart, changedEnd, if (includeImages || run.reference == null) JsonObject(run.fields + change) else run.fields)
            if (run.end > changedEnd) result += run.copy(start = changedEnd)
            cursor = changedEnd
        }
        if (cursor < end) result += Run(cursor, end, JsonObject(change))
        return NoteDocument(fields, text, normalize(result))
    }

    /**
     * Runs before the edit are cut at start, runs after it shift by delta, and a run spanning it
     * keeps both pieces; replacing 2 until 5 with "x" gives a delta of -2, so a run on 4 until 8
     * becomes 3 until 6. Runs wholly inside the replaced range are dropped.
     */
    private fun replace(start: Int, end: Int, input: String, added: List<Run>): NoteDocument {
        val delta = input.length - (end - start)
        val next = mutableListOf<Run>()
        runs.forEach { run ->
            if (run.start < start) next += run.copy(end = minOf(run.end, start))
            if (run.end > end) next += Run(maxOf(run.start, end) + delta, run.end + delta, run.fields)
        }
        next += added
        return NoteDocument(fields, text.replaceRange(start, end, input), normalize(next))
    }

    companion object {
        fun plain(text: String) = NoteDocument(JsonObject(emptyMap()), text, emptyList())

        /**
         * Any failed check, missing key or wrong JSON type makes the result null instead of
         * throwing.
         */
        fun parse(content: String): NoteDocument? = runCatching {
            val root = Json.parseToJsonElement(content).jsonObject
            when {
                root.isEmpty() -> plain("")
                root.keys == setOf("type", "text") && root.string("type") == "plain_text" ->
                    plain(root.string("text") ?: return null)
                root.keys == setOf("plainText") -> plain(root.string("plainText") ?: return null)
                else -> {
                    val version = root["version"]
                    // A missing or null version is accepted; otherwise it must be the integer 2.
                    if (version != null && version != JsonNull) require((version as? JsonPrimitive)?.intOrNull == 2)
                    val text = root.string("string") ?: return null
                    val runs = (root["runs"]?.jsonArray ?: emptyList()).map { element ->
                        val value = element.jsonObject
                        val start = value.getValue("location").jsonPrimitive.int
                        val length = value.getValue("length").jsonPrimitive.int
                        // Each run must have a length of at least 1 and lie inside the text.
                        require(start in 0..text.length && length in 1..text.length - start)
                        require(NoteKnownRunFields.all { name -> value[name] == null || value[name] is JsonPrimitive })
                        Run(start, start + length, JsonObject(value - setOf("location", "length")))
                    }.sortedBy { it.start }
                    // After sorting, each run must end at or before the next one starts.
                    runs.zipWithNext().forEach { (first, second) -> require(first.end <= second.start) }
                    runs.filter { it.reference != null }.forEach { run -> require(run.end - run.start == 1 && text[run.start] == NoteAttachmentCharacter) }
                    // Remaining top-level keys are kept so encode writes them back.
                    NoteDocument(JsonObject(root - setOf("version", "string", "runs")), text, runs)
                }
            }
        }.getOrNull()

        /**
         * Sorts runs, merges a text run into the run it directly follows when their fields match,
         * and drops runs with no fields; image runs are never merged into the run before them.
         */
        private fun normalize(input: List<Run>) = buildList<Run> {
            input.sortedBy { it.start }.forEach { run ->
                val previous = lastOrNull()
                when {
                    previous != null && run.reference == null && previous.end == run.start && previous.fields == run.fields -> this[lastIndex] = previous.copy(end = run.end)
                    run.fields.isNotEmpty() -> add(run)
                }
            }
        }
    }
}

internal const val NoteDefaultInkRGB = 0x323328
internal const val NoteAttachmentCharacter = '\uFFFC'
internal const val NoteMinimumImageWidth = 0.2f
internal const val NoteMaximumImageWidth = 1f
/**
 * parse requires each of these keys, when present, to hold a primitive, which keeps the
 * jsonPrimitive reads in Run from failing.
 */
internal val NoteKnownRunFields = setOf(
    "resourceId", "imageFileName", "imageWidthRatio",
    "bold", "italic", "underline", "foregroundColorRGB", "paragraphAlignment",
    "lineSpacing", "paragraphSpacing",
)

/**
 * Gives content only for JSON strings; numbers, booleans, null, arrays and objects give null.
 */
private fun JsonObject.string(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
