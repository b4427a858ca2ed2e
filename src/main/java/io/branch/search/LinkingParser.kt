/*
 * Turns a JSON array string into link handlers. A string that is not a JSON array is logged and
 * yields null, while entries that fail inside the array are dropped one by one.
 */
package io.branch.search

import java.util.ArrayList

import kotlin.jvm.JvmStatic

import org.json.JSONArray
import org.json.JSONException

internal object LinkingParser {

    @JvmStatic
    fun parseLinking(linkingJson: String?): List<BranchLinkHandler>? = try {
        // A null string yields null without any parsing.
        linkingJson?.let { parseLinkingArray(JSONArray(it)) }
    } catch (e: JSONException) {
        SdkLog.logException("LinkingParser.parseStringToLinking", e)
        null
    }

    @JvmStatic
    fun parseLinkingArray(array: JSONArray?): List<BranchLinkHandler>? {
        if (array == null) return null
        val linking: MutableList<BranchLinkHandler> = ArrayList()
        val length = array.length()
        // Each entry is parsed on its own, so a bad entry is logged and skipped and the result can
        // be shorter than the array.
        for (i in 0 until length) {
            try {
                val handler = BranchLinkHandler.from(array.getJSONObject(i))
                linking.add(handler)
            } catch (e: JSONException) {
                SdkLog.logException("LinkingParser.parseJsonArrayToLinking", e)
            }
        }
        return linking
    }
}
