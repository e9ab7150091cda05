/*
 * Recursive-descent parser that turns one JSON text into Kotlin values: objects become
 * insertion-ordered LinkedHashMaps, arrays ArrayLists, strings String, numbers Double, true and
 * false Boolean, and null null. Every method shares the single cursor pos; each parse method
 * starts with pos on its first character and leaves it just past what it consumed, and callers
 * skip whitespace between tokens. Any grammar error throws EffectsException with code
 * E_MODEL_PARSE and the offset where parsing stopped. The cursor is never reset, so a second
 * parseDocument call on the same instance starts at the end and fails with unexpected end.
 */
package app.render

import com.zalrelin.effects.EffectsException
import java.io.Serializable

class JsonParser(private val json: String) {
    private var pos = 0

    fun parseDocument(): Serializable? {
        skipWhitespace()
        val value = parseValue(1)
        skipWhitespace()
        // Anything but whitespace after the first value fails, so "1 2" is rejected at offset 2.
        if (pos != json.length) fail("trailing data")
        return value
    }

    private fun skipWhitespace() {
        while (pos < json.length) {
            val c = json[pos]
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') break
            pos++
        }
    }

    private fun fail(message: String): Nothing {
        throw EffectsException("E_MODEL_PARSE", "JSON: $message at $pos")
    }

    private fun parseValue(depth: Int): Serializable? {
        // The top level is depth 1 and each container passes depth + 1 to its elements, so a value
        // nested below 64 levels fails here instead of recursing further.
        if (depth > 64) fail("nested too deep")
        if (pos >= json.length) fail("unexpected end")
        // Dispatch looks only at the first character; anything unmatched, including letters and
        // '+', goes to parseNumber and fails there as a bad number.
        return when (json[pos]) {
            '{' -> parseObject(depth)
            '[' -> parseArray(depth)
            '"' -> parseString()
            't' -> {
                // Only the prefix is checked, so "trueX" consumes true here and the caller then
                // fails on the X.
                if (!json.startsWith("true", pos)) fail("bad literal")
                pos += 4
                true
            }
            'f' -> {
                if (!json.startsWith("false", pos)) fail("bad literal")
                pos += 5
                false
            }
            'n' -> {
                if (!json.startsWith("null", pos)) fail("bad literal")
                pos += 4
                null
            }
            else -> parseNumber()
        }
    }

    private fun parseObject(depth: Int): LinkedHashMap<String, Any?> {
        // Callers reach this only with pos on the opening brace.
        pos++ // {
        val map = LinkedHashMap<String, Any?>()
        skipWhitespace()
        if (pos < json.length && json[pos] == '}') {
            pos++
            return map
        }
        while (true) {
            skipWhitespace()
            // Keys must be quoted strings, so a trailing comma as in {"a":1,} fails here with
            // expected key.
            if (pos >= json.length || json[pos] != '"') fail("expected key")
            val key = parseString()
            skipWhitespace()
            if (pos >= json.length || json[pos] != ':') fail("expected ':'")
            pos++
            skipWhitespace()
            // A repeated key keeps the later value, placed at the end of the order.
            map.remove(key)
            map[key] = parseValue(depth + 1)
            skipWhitespace()
            if (pos < json.length && json[pos] == ',') {
                pos++
                continue
            }
            if (pos < json.length && json[pos] == '}') {
                pos++
                return map
            }
            fail("expected ',' or '}'")
        }
    }

    private fun parseArray(depth: Int): ArrayList<Any?> {
        pos++ // [
        val list = ArrayList<Any?>()
        skipWhitespace()
        if (pos < json.length && json[pos] == ']') {
            pos++
            return list
        }
        while (true) {
            skipWhitespace()
            // After a comma a value is required: [1,] hands ']' to parseNumber, which fails with
            // bad number.
            list.add(parseValue(depth + 1))
            skipWhitespace()
            if (pos < json.length && json[pos] == ',') {
                pos++
                continue
            }
            if (pos < json.length && json[pos] == ']') {
                pos++
                return list
            }
            fail("expected ',' or ']'")
        }
    }

    private fun parseString(): String {
        pos++ // opening quote
        val builder = StringBuilder()
        while (pos < json.length) {
            // pos advances before the checks, so failure offsets point one past the offending
            // character.
            val c = json[pos++]
            when {
                c == '"' -> return builder.toString()
                // Raw characters below U+0020 must be escaped inside a string.
                c < ' ' -> fail("control character in string")
                c != '\\' -> builder.append(c)
                else -> {
                    if (pos >= json.length) fail("bad escape")
                    when (val e = json[pos++]) {
                        '"', '\\', '/' -> builder.append(e)
                        'b' -> builder.append('\b')
                        'f' -> builder.append('\u000C')
                        'n' -> builder.append('\n')
                        'r' -> builder.append('\r')
                        't' -> builder.append('\t')
                        'u' -> {
                            if (pos + 4 > json.length) fail("bad \\u escape")
                            var code = 0
                            for (i in 0 until 4) {
                                val h = Character.digit(json[pos + i], 16)
                                // Character.digit also accepts non-ASCII digit characters;
                                // rejecting anything above 'f' leaves only 0-9, A-F and a-f.
                                if (h < 0 || json[pos + i] > 'f') fail("bad \\u escape")
                                code = code * 16 + h
                            }
                            pos += 4
                            // Each escape appends one UTF-16 char, so two consecutive escapes for
                            // a high and a low surrogate form one supplementary character in the
                            // result.
                            builder.append(code.toChar())
                        }
                        else -> fail("bad escape")
                    }
                }
            }
        }
        // Reached only when the input ends before a closing quote.
        fail("unterminated string")
    }

    /**
     * Checks the JSON number grammar before converting: optional minus, a single 0 or a digit run,
     * then optional fraction and exponent. Tracing "-12.5e3": minus, digits 12, fraction 5,
     * exponent 3, giving -12500.0. A leading zero ends the integer part, so in "01" the 1 is left
     * for the caller to reject.
     */
    private fun parseNumber(): Double {
        val start = pos
        if (pos < json.length && json[pos] == '-') pos++
        if (pos < json.length && json[pos] == '0') pos++
        else if (skipDigits() == 0) fail("bad number")
        if (pos < json.length && json[pos] == '.') {
            pos++
            if (skipDigits() == 0) fail("bad fraction")
        }
        if (pos < json.length && (json[pos] == 'e' || json[pos] == 'E')) {
            pos++
            if (pos < json.length && (json[pos] == '+' || json[pos] == '-')) pos++
            if (skipDigits() == 0) fail("bad exponent")
        }
        return json.substring(start, pos).toDouble()
    }

    /**
     * Returns how many digits were consumed, so zero means a required digit was missing.
     */
    private fun skipDigits(): Int {
        val start = pos
        while (pos < json.length && json[pos] in '0'..'9') pos++
        return pos - start
    }
}
