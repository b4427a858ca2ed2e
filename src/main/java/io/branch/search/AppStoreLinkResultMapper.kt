/*
 * Maps each cursor row of an app store link query into a BranchAppStoreLinkResult tied to a
 * VirtualRequest. The request supplies the request id and a running index, and it receives each
 * result together with that row's ANA_-prefixed analytics columns. postProcess then keeps only the
 * results whose validate passes for that request.
 */
package io.branch.search

import android.database.Cursor

internal class AppStoreLinkResultMapper(
    private val virtualRequest: VirtualRequest
) : ResultMapper<BranchAppStoreLinkResult, @JvmSuppressWildcards List<BranchAppStoreLinkResult>> {

    companion object {
        // Reads the analytics columns, which are prefixed with "ANA_":
        private val analyticsReader = PrefixedCursorReader("ANA_")
    }

    override fun mapCursor(cur: Cursor): BranchAppStoreLinkResult {
        val entityId = CursorReader.readString(cur, "entity_id")
        val packageName = CursorReader.readString(cur, "package_name")
        val name = CursorReader.readString(cur, "name")
        val appName = CursorReader.read(cur, "app_name", "")
        val imageUrl = CursorReader.readString(cur, "image_url")
        val description = CursorReader.readString(cur, "description")
        val rawImpressionLink = CursorReader.read(cur, "impression_url", "")

        val requestId = virtualRequest.requestId
        var clickTrackingLink = CursorReader.read(cur, "click_tracking_link", "")
        // Puts the request id in place of the URL-encoded {{request_id}} placeholder; for example,
        // "...?r=%7B%7Brequest_id%7D%7D" with id "abc" becomes "...?r=abc".
        clickTrackingLink = clickTrackingLink.replace("%7B%7Brequest_id%7D%7D", requestId)

        val rankingHint = CursorReader.read(cur, "ranking_hint", "")
        val averageRating = CursorReader.readFloat(cur, "average_rating")
        val ratingCount = CursorReader.readLong(cur, "ratings_count")
        val downloadsCount = CursorReader.readString(cur, "downloads_count")
        val size = CursorReader.readString(cur, "app_size")
        val linking = CursorReader.readString(cur, "linking")

        // Each mapped row takes the next index from the request, so indices follow cursor order.
        val res = BranchAppStoreLinkResult(
            entityId, requestId, virtualRequest.nextIndex(),
            packageName, name, appName, rankingHint, imageUrl,
            description, rawImpressionLink, clickTrackingLink,
            averageRating, ratingCount, downloadsCount, size, linking
        )
        // Registers the result with the request before returning it, so the request also sees rows
        // that postProcess later filters out.
        virtualRequest.addResult(res, analyticsReader.readPrefixed(cur))
        return res
    }

    override fun postProcess(queryResults: List<BranchAppStoreLinkResult>): List<BranchAppStoreLinkResult> =
        queryResults.filter { it.validate(virtualRequest) }
}
