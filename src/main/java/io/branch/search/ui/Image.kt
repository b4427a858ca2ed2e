/*
 * A Parcelable image that draws itself into an ImageView, with a helper that resets a view before
 * reuse.
 */
package io.branch.search.ui

import android.os.Parcelable
import android.widget.ImageView
import io.branch.search.R

interface Image : Parcelable {
    fun load(v: ImageView)

    companion object {
        fun cleanImage(imageView: ImageView, cleanDrawable: Boolean = true) {
            if (cleanDrawable) imageView.setImageDrawable(null)
            // The url tag is cleared even when the drawable is kept.
            imageView.setTag(R.id.branch_url_id, null)
        }
    }
}
