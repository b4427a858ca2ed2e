/*
 * An Image backed by a link result. It parcels only that link, takes equality and hash from it,
 * and asks the link to draw its drawable into a view.
 */
package io.branch.search

import android.os.Parcel
import android.os.Parcelable
import android.widget.ImageView

import io.branch.search.ui.Image

internal class LinkImage(
    internal val link: BranchBaseLinkResult
) : Image, Parcelable {

    companion object CREATOR : Parcelable.Creator<LinkImage> {
        /**
         * The single parceled link must be present, or !! throws.
         */
        override fun createFromParcel(parcel: Parcel): LinkImage {
            return LinkImage(
                parcel.readParcelable<BranchBaseLinkResult>(LinkImage::class.java.classLoader)!!
            )
        }

        override fun newArray(size: Int): Array<LinkImage?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(link, flags)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LinkImage) return false

        if (link != other.link) return false

        return true
    }

    override fun hashCode(): Int {
        return link.hashCode()
    }

    override fun toString(): String {
        return "LinkImage(link=$link)"
    }

    /**
     * The link fetches and sets the drawable on the view itself.
     */
    override fun load(v: ImageView) {
        link.loadImageDrawable(v)
    }

}
