/*
 * Wraps an app result as a UI Image that loads the app's icon into an ImageView. It is Parcelable
 * because it writes the wrapped app into the parcel as a nested parcelable.
 */
package io.branch.search

import android.os.Parcel
import android.os.Parcelable
import android.widget.ImageView
import io.branch.search.ui.Image

internal class AppImage(
    private val app: BranchBaseAppResult<*>
) : Image, Parcelable {
    override fun load(imageView: ImageView) {
        app.loadIconDrawable(imageView)
    }

    internal class AppImageCreator : Parcelable.Creator<AppImage> {
        override fun createFromParcel(parcel: Parcel): AppImage {
            // Reads back the single parcelable that writeToParcel writes; the non-null assertion
            // throws if the parcel holds null there.
            return AppImage(parcel.readParcelable(AppImage::class.java.classLoader)!!)
        }

        override fun newArray(size: Int): Array<AppImage?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(app, flags)
    }

    /**
     * Equality and hash rest only on the wrapped app, so two wrappers of equal apps compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppImage) return false

        if (app != other.app) return false

        return true
    }

    override fun hashCode(): Int {
        return app.hashCode()
    }

    override fun toString(): String {
        return "AppImage(app=$app)"
    }

    companion object {
        @JvmField
        val CREATOR = AppImageCreator()
    }
}
