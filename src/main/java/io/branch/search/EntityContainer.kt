/*
 * Holds a header, a list of BranchEntity items and a vertical-layout flag for UI containers, and
 * parcels them in a fixed order: header string, entity count, each entity as a parcelable, then
 * the flag as an int. The creator reads the same fields back in that order, so both methods must
 * change together.
 */
package io.branch.search

import android.os.Parcel
import android.os.Parcelable
import io.branch.search.ui.BranchContainer
import io.branch.search.ui.BranchEntity

/**
 * Container for entities: [BranchEntity].
 */
internal data class EntityContainer(
    override val header: String?,
    override val content: List<BranchEntity>,
    override val verticallyListed: Boolean
) : BranchContainer, Parcelable {

    internal class EntityContainerCreator : Parcelable.Creator<EntityContainer> {
        override fun createFromParcel(parcel: Parcel): EntityContainer {
            val header = parcel.readString()
            var entities = parcel.readInt()
            val content = mutableListOf<BranchEntity>()
            // Counts down the size that writeToParcel wrote, reading one parcelable per step; a
            // count of zero leaves the list empty.
            while (entities != 0) {
                content.add(parcel.readParcelable(EntityContainer::class.java.classLoader)!!)
                entities--
            }
            val verticallyListed = parcel.readInt() != 0
            return EntityContainer(header, content, verticallyListed)
        }

        override fun newArray(size: Int): Array<EntityContainer?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(header)
        out.writeInt(content.size)
        for (entity in content) {
            out.writeParcelable(entity, flags)
        }
        // The boolean is stored as 1 or 0 and read back as true for any nonzero value.
        out.writeInt(if (verticallyListed) 1 else 0)
    }

    override fun toString(): String {
        return "ContainerImpl(header=$header, content=$content, verticallyListed=$verticallyListed)"
    }

    companion object {
        @JvmField
        val CREATOR = EntityContainerCreator()
    }
}
