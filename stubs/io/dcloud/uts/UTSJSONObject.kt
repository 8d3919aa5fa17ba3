// Host stand-in: the runtime's script object, a plain key-value map here.
package io.dcloud.uts

open class UTSJSONObject {
    private val values = LinkedHashMap<String, Any?>()

    fun set(key: String, value: Any?) {
        values[key] = value
    }

    fun getNumber(key: String): Number? = values[key] as? Number

    fun getString(key: String): String? = values[key]?.toString()

    override fun toString(): String =
        values.entries.joinToString(",", "{", "}") { (key, value) ->
            "\"$key\":" + if (value is String) "\"$value\"" else value.toString()
        }
}

/** Builds an object literal from `key to value` pairs. */
fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject {
    val result = UTSJSONObject()
    pairs.forEach { (key, value) -> result.set(key, value) }
    return result
}
