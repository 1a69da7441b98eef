/*
 * Holds a rider's id, name and default flag and converts it to and from org.json objects.
 */
package com.valvivik.rider

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class Rider(
    val id: Int,
    val name: String,
    val isDefault: Boolean
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("name", name)
            put("isDefault", isDefault)
        }
    }

    companion object {
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): Rider {
            // A missing id or name makes getInt/getString throw JSONException; the flag reads
            // is_default, then isDefault, else false.
            return Rider(
                id = json.getInt("id"),
                name = json.getString("name"),
                isDefault = json.optBoolean("is_default", json.optBoolean("isDefault", false))
            )
        }

        /**
         * Parses elements in order; one malformed element throws and discards the whole list.
         */
        @Throws(JSONException::class)
        fun fromJsonArray(jsonArray: JSONArray): List<Rider> {
            val riders = mutableListOf<Rider>()
            for (i in 0 until jsonArray.length()) {
                riders.add(fromJson(jsonArray.getJSONObject(i)))
            }
            return riders
        }
    }
}
