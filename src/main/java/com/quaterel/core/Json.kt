/*
 * Turns plain Kotlin values into JSON text, parses JSON text back into maps, lists and primitives,
 * and gives typed readers for fields of parsed objects. write walks a value recursively through
 * put, list and quote. parseOrNull runs a recursive-descent Parser that throws on any error and
 * turns every throw into null. Key order is kept both ways: maps are written in iteration order
 * and parsed into LinkedHashMap.
 */
package com.quaterel.core

/** A parsed JSON object: String keys, values are Map/List/String/Number/Boolean/null. */
typealias JsonObject = Map<String, Any?>

/** Small JSON writer/parser over Map, List, String, Number, Boolean and null. */
object Json {
    fun write(v: Any?): String = StringBuilder().also { put(it, v) }.toString()

    private fun put(sb: StringBuilder, v: Any?) {
        when (v) {
            null -> sb.append("null")
            is String -> quote(sb, v)
            is Boolean -> sb.append(v)
            is Double -> if (v.isFinite()) sb.append(v) else sb.append("null")
            is Float -> if (v.isFinite()) sb.append(v) else sb.append("null")
            is Number -> sb.append(v)
            is Map<*, *> -> {
                sb.append('{'); var first = true
                // Keys are written with toString, so a non-String key such as 1 becomes "1".
                for ((k, x) in v) { if (!first) sb.append(','); first = false; quote(sb, k.toString()); sb.append(':'); put(sb, x) }
                sb.append('}')
            }
            is Iterable<*> -> list(sb, v)
            is Array<*> -> list(sb, v.asIterable())
            is DoubleArray -> list(sb, v.asIterable())
            is IntArray -> list(sb, v.asIterable())
            is LongArray -> list(sb, v.asIterable())
            is FloatArray -> list(sb, v.asIterable())
            is Enum<*> -> quote(sb, v.name)
            else -> quote(sb, v.toString())
        }
    }

    private fun list(sb: StringBuilder, v: Iterable<*>) {
        sb.append('['); var first = true
        for (x in v) { if (!first) sb.append(','); first = false; put(sb, x) }
        sb.append(']')
    }

    private fun quote(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) when (c) {
            '"' -> sb.append("\\\""); '\\' -> sb.append("\\\\")
            '\n' -> sb.append("\\n"); '\r' -> sb.append("\\r"); '\t' -> sb.append("\\t")
            '\b' -> sb.append("\\b"); '\u000C' -> sb.append("\\f")
            else -> if (c < ' ' || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", c.code)) else sb.append(c)
        }
        sb.append('"')
    }

    /** Parses [s]; null when it is not valid JSON. Objects come back as Map<String, Any?>, arrays as List<Any?>. */
    fun parseOrNull(s: String?): Any? {
        if (s == null) return null
        // Text left after the first value, as in "1 2", makes the result null rather than 1.
        return try { Parser(s).run { val v = value(); ws(); if (i != s.length) null else v } } catch (e: Exception) { null }
    }

    /** Parses [s] when it holds a JSON object, else null. */
    @Suppress("UNCHECKED_CAST")
    fun parseObject(s: String?): Map<String, Any?>? = parseOrNull(s) as? Map<String, Any?>

    private class Parser(val s: String) {
        var i = 0
        fun ws() { while (i < s.length && s[i].isWhitespace()) i++ }
        fun value(): Any? {
            ws()
            // Running out of input throws here, and indexing past the end elsewhere throws too;
            // parseOrNull turns both into null.
            if (i >= s.length) throw IllegalArgumentException("end")
            return when (val c = s[i]) {
                '{' -> {
                    i++; val m = LinkedHashMap<String, Any?>(); ws()
                    if (s[i] == '}') { i++; return m }
                    while (true) {
                        ws(); if (s[i] != '"') throw IllegalArgumentException("key")
                        val k = string(); ws(); expect(':'); m[k] = value(); ws()
                        // After each member, a comma continues and anything else must be the
                        // closing brace. A repeated key keeps its later value.
                        if (s[i] == ',') i++ else { expect('}'); return m }
                    }
                }
                '[' -> {
                    i++; val l = ArrayList<Any?>(); ws()
                    if (s[i] == ']') { i++; return l }
                    while (true) {
                        l.add(value()); ws()
                        if (s[i] == ',') i++ else { expect(']'); return l }
                    }
                }
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> if (c == '-' || c.isDigit()) number() else throw IllegalArgumentException("char $c")
            }
        }
        fun expect(c: Char) { if (i >= s.length || s[i] != c) throw IllegalArgumentException("want $c"); i++ }
        // value checked only the first letter, so the rest of the word is matched here; "tru"
        // fails.
        fun word(w: String, v: Any?): Any? { if (!s.startsWith(w, i)) throw IllegalArgumentException(w); i += w.length; return v }
        fun number(): Number {
            val st = i
            if (s[i] == '-') i++
            while (i < s.length && (s[i].isDigit() || s[i] in ".eE+-")) i++
            val t = s.substring(st, i)
            if (t.none { it in ".eE" }) t.toLongOrNull()?.let { return if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else it }
            return t.toDouble()
        }
        fun string(): String {
            i++; val sb = StringBuilder()
            while (true) {
                // A string with no closing quote runs off the end and throws.
                val c = s[i++]
                // The escapes n, t, r, b, f and uXXXX are decoded. Any other escaped character,
                // such as \" or \/, is kept as written.
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> when (val e = s[i++]) {
                        'n' -> sb.append('\n'); 't' -> sb.append('\t'); 'r' -> sb.append('\r')
                        'b' -> sb.append('\b'); 'f' -> sb.append('\u000C')
                        'u' -> { sb.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                        else -> sb.append(e)
                    }
                    else -> sb.append(c)
                }
            }
        }
    }
}

/** A JSON object from key/value pairs, in order. */
fun <V> jsonOf(vararg pairs: Pair<String, V>): Map<String, V> = linkedMapOf(*pairs)

// Typed readers of a parsed JSON object: null when the key is absent or holds another type.
fun str(m: Map<*, *>?, k: String): String? = m?.get(k) as? String
/**
 * Numbers are cut by toInt, so 2.9 reads as 2.
 */
fun int(m: Map<*, *>?, k: String): Int? = (m?.get(k) as? Number)?.toInt()
fun int_(m: Map<*, *>?, k: String): Int? = int(m, k)
fun lng(m: Map<*, *>?, k: String): Long? = (m?.get(k) as? Number)?.toLong()
/**
 * Any number is accepted, so an Int from the parser also reads as a Double.
 */
fun dbl(m: Map<*, *>?, k: String): Double? = (m?.get(k) as? Number)?.toDouble()
fun bool(m: Map<*, *>?, k: String): Boolean? = m?.get(k) as? Boolean
@Suppress("UNCHECKED_CAST") fun list(m: Map<*, *>?, k: String): List<Any?>? = m?.get(k) as? List<Any?>
@Suppress("UNCHECKED_CAST") fun obj(m: Map<*, *>?, k: String): Map<String, Any?>? = m?.get(k) as? Map<String, Any?>

/**
 * Extension forms of the readers above. The JvmName annotations keep their JVM names apart from
 * those of the top-level functions.
 */
@JvmName("strOf") fun Map<*, *>.str(k: String) = str(this, k)
@JvmName("intOf") fun Map<*, *>.int(k: String) = int(this, k)
@JvmName("intOf_") fun Map<*, *>.int_(k: String) = int(this, k)
@JvmName("lngOf") fun Map<*, *>.lng(k: String) = lng(this, k)
@JvmName("dblOf") fun Map<*, *>.dbl(k: String) = dbl(this, k)
@JvmName("boolOf") fun Map<*, *>.bool(k: String) = bool(this, k)
@JvmName("listOf") fun Map<*, *>.list(k: String) = list(this, k)
@JvmName("objOf") fun Map<*, *>.obj(k: String) = obj(this, k)
