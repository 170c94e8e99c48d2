/* Stand-in for the UTS runtime's JSON object that results are handed back to the page in. */
package io.dcloud.uts

open class UTSJSONObject {
    private val values = LinkedHashMap<String, Any?>()

    operator fun set(key: String, value: Any?) {
        values[key] = value
    }

    operator fun get(key: String): Any? = values[key]

    override fun toString(): String = org.json.JSONObject(values as Map<*, *>).toString()
}
