/*
 * Wraps a link result as a parcelable BranchEntity. Parceling writes and reads seven fields in one
 * fixed order. equals and hashCode use all seven fields, while isTheSameAs compares only the
 * link's identity. Opening and impression tracking are passed on to the link and the search
 * singleton.
 */
package io.branch.search

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.view.View

import io.branch.search.ui.BranchEntity
import io.branch.search.ui.Image

internal class LinkEntity(
    internal val link: BranchBaseLinkResult,
    override val title: String,
    override val description: String?,
    override val isAd: Boolean,
    override val primaryImage: Image,
    override val secondaryImage: Image?,
    internal val retrievedLocally: Boolean
) : BranchEntity, Parcelable {

    companion object CREATOR : Parcelable.Creator<LinkEntity> {
        override fun createFromParcel(parcel: Parcel): LinkEntity {
            // Fields are read in the same order writeToParcel writes them. A nonzero int becomes
            // true. The !! calls throw if the link, title or primary image comes back null; the
            // description and secondary image may be null.
            return LinkEntity(
                parcel.readParcelable<BranchBaseLinkResult>(LinkEntity::class.java.classLoader)!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readParcelable<Image>(LinkEntity::class.java.classLoader)!!,
                parcel.readParcelable<Image>(LinkEntity::class.java.classLoader),
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<LinkEntity?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order of these writes must match createFromParcel exactly, or every later field is read
     * from the wrong position. Booleans are stored as 1 or 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(link, flags)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeInt(if (isAd) 1 else 0)
        parcel.writeParcelable(primaryImage, flags)
        parcel.writeParcelable(secondaryImage, flags)
        parcel.writeInt(if (retrievedLocally) 1 else 0)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LinkEntity) return false

        if (link != other.link) return false
        if (title != other.title) return false
        if (description != other.description) return false
        if (isAd != other.isAd) return false
        if (primaryImage != other.primaryImage) return false
        if (secondaryImage != other.secondaryImage) return false
        if (retrievedLocally != other.retrievedLocally) return false

        return true
    }

    /**
     * This covers the same fields as equals, so equal entities hash alike. Each step multiplies by
     * 31 and adds the next field's hash, with 0 for a null description or secondary image and 1 or
     * 0 for booleans.
     */
    override fun hashCode(): Int {
        var result = link.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (if (isAd) 1 else 0)
        result = 31 * result + primaryImage.hashCode()
        result = 31 * result + (secondaryImage?.hashCode() ?: 0)
        result = 31 * result + (if (retrievedLocally) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "LinkEntity(link=$link, title=$title, description=$description, isAd=$isAd, " +
            "primaryImage=$primaryImage, secondaryImage=$secondaryImage, retrievedLocally=$retrievedLocally)"
    }

    /**
     * This is a looser match than equals. It ignores title, description, images, isAd and
     * retrievedLocally, and compares only the app name, destination package, user handle and link
     * name. The user handle is compared by hash code, so two handles with equal hashes count as
     * the same.
     */
    override fun isTheSameAs(other: Any?): Boolean {
        return other is LinkEntity &&
            link.appName == other.link.appName &&
            link.destinationPackageName == other.link.destinationPackageName &&
            link.userHandle.hashCode() == other.link.userHandle.hashCode() &&
            link.name == other.link.name
    }

    /**
     * Returns null when the link's open reports no error; otherwise it converts the search error
     * into a BranchError.
     */
    override fun open(context: Context): BranchError? {
        return link.open(context)?.let { BranchError.fromSearchError(it) }
    }

    override fun trackImpressions(v: View) {
        // Does nothing when BranchSearchInternal.instance is null.
        BranchSearchInternal.instance?.trackImpressions(v, link)
    }
}
