/*
 * Orders group conversation JSON objects by their "time" string, treating a missing value as
 * empty.
 */
package space.bradenia.app.data

import org.json.JSONObject

class SyncGroupConversationComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(a.optString("time", ""), b.optString("time", ""))
}
