/*
 * Orders JSON objects by comparing their time strings as text, so entries with a missing time sort
 * first.
 */
package space.bradenia.app.data

import org.json.JSONObject

class SyncConversationTimeComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        return a.optString("time", "").compareTo(b.optString("time", ""))
    }
}
