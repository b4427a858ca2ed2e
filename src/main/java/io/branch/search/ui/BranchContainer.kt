/*
 * A Parcelable group of result entities, with an optional header and a flag for vertical listing.
 */
package io.branch.search.ui

import android.os.Parcelable

interface BranchContainer : Parcelable {
    val content: List<BranchEntity>
    val header: String?
    val verticallyListed: Boolean
}
