/*
 * A Parcelable search result item that carries display text and images, opens itself through a
 * Context, has an ad flag and can be compared with other items.
 */
package io.branch.search.ui

import android.content.Context
import android.os.Parcelable
import android.view.View
import io.branch.search.BranchError

interface BranchEntity : Parcelable {
    val title: String?
    val description: String?
    val primaryImage: Image?
    val secondaryImage: Image?

    fun open(context: Context): BranchError?
    val isAd: Boolean
    fun isTheSameAs(other: Any?): Boolean
    /**
     * Impressions are tracked against the View that shows this entity.
     */
    fun trackImpressions(v: View)
}
