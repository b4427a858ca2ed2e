package io.branch.search

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import io.branch.search.ui.BranchEntity
import io.branch.search.ui.Image

/**
 * An Android app entity. Contains data in the "result" (See [BranchAppResult]) and nested
 * objects, as well as registers itself with the library when calling [trackImpressions].
 *
 * @property app The app, which is the "result" in webservice terms
 * @property title The title text
 * @property description The app description text
 * @property isAd True if the app is an ad, or else false
 * @property primaryImage The "primary" image to load
 * @property secondaryImage The "secondary" image to load, if any
 * @property retrievedLocally True if the app was retrieved locally
 */
class AppEntity(
    val app: BranchBaseAppResult<*>,
    override val title: String,
    override val description: String?,
    override val isAd: Boolean = false,
    override val primaryImage: Image,
    override val secondaryImage: Image?,
    val retrievedLocally: Boolean
) : BranchEntity, Parcelable {

    /**
     * The constructor for reading from a Parcel
     */
    @Suppress("UNCHECKED_CAST")
    constructor(parcel: Parcel) : this(
        parcel.readParcelable<BranchBaseAppResult<*>>(
            AppEntity::class.java.classLoader
        ) as BranchBaseAppResult<*>,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readInt() != 0,
        parcel.readParcelable<Image>(
            AppEntity::class.java.classLoader
        )!!,
        parcel.readParcelable<Image>(
            AppEntity::class.java.classLoader
        ),
        parcel.readInt() != 0
    )

    /**
     * Opens the app, returning an error if it could not be opened.
     */
    override fun open(context: Context): BranchError? {
        // Local results open themselves. A null from app.open means success and a non-null error
        // is wrapped.
        if (app is BranchLocalAppResult) return app.open(context)?.run { BranchError.fromSearchError(this) }

        val search = BranchSearchInternal.getInstance()
        // A missing instance, configuration or handler counts the same as openApp returning false:
        // the open fails with ROUTING_ERR_UNABLE_TO_OPEN_APP.
        if (search?.configuration?.intentHandler?.openApp(context, app.packageName, app.userHandle) == true) {
            // The launch is logged and the click recorded only after the handler reports success.
            search.logEntity(app, "launch_intent")
            val appClickEvent = AppClick(
                app.sessionId, app.requestId, System.currentTimeMillis(),
                app.packageName
            )
            search.localInterface?.updateLocalSettings(appClickEvent)
        } else {
            SdkLog.logToBranch("AppEntity.open", app.packageName)
            return BranchError.fromSearchError(
                BranchSearchError(BranchSearchError.ERR_CODE.ROUTING_ERR_UNABLE_TO_OPEN_APP)
            )
        }
        return null
    }

    /**
     * Call when the entity is viewed to track an impression.
     */
    override fun trackImpressions(v: View) {
        BranchSearchInternal.getInstance()?.trackImpressions(v, app)
    }

    /**
     * Checks if results are same by app name, package name and user handle hash.
     *
     * @param other The object to compare
     */
    override fun isTheSameAs(other: Any?): Boolean {
        // Compares only identity fields: name, package and the user handle's hash. Title, images,
        // ad flag and origin are ignored, unlike equals.
        return when (other) {
            is AppEntity -> {
                this.app.appName == other.app.appName
                        && this.app.packageName == other.app.packageName
                        && this.app.userHandle.hashCode() == other.app.userHandle.hashCode()
            }
            else -> false
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match the Parcel constructor exactly: app, title, description, isAd,
     * primaryImage, secondaryImage, retrievedLocally. Booleans go out as 1 or 0.
     */
    override fun writeToParcel(
        parcel: Parcel,
        flags: Int
    ) = parcel.run {
        writeParcelable(app, flags)
        writeString(title)
        writeString(description)
        writeInt(boolToInt(isAd))
        writeParcelable(primaryImage, flags)
        writeParcelable(secondaryImage, flags)
        writeInt(boolToInt(retrievedLocally))
    }

    /**
     * Covers all seven constructor fields. hashCode must use the same fields to stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return when (other) {
            is AppEntity -> {
                app == other.app
                        && title == other.title
                        && description == other.description
                        && isAd == other.isAd
                        && primaryImage == other.primaryImage
                        && secondaryImage == other.secondaryImage
                        && retrievedLocally == other.retrievedLocally
            }
            else -> false
        }
    }

    override fun hashCode(): Int {
        // Each field is folded in as result = 31 * result + fieldHash. Null fields and false add
        // 0, and true adds 1.
        var result = app.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (if (isAd) 1 else 0)
        result = 31 * result + primaryImage.hashCode()
        result = 31 * result + (secondaryImage?.hashCode() ?: 0)
        result = 31 * result + (if (retrievedLocally) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "AppEntity(app=$app, title=$title, description=$description, isAd=$isAd, " +
                "primaryImage=$primaryImage, secondaryImage=$secondaryImage" +
                ", retrievedLocally=$retrievedLocally)"
    }

    companion object CREATOR : Parcelable.Creator<AppEntity> {

        /**
         * Declared as a Parcel extension so writeToParcel can call it inside parcel.run.
         */
        private fun Parcel.boolToInt(b: Boolean) = if (b) 1 else 0

        override fun createFromParcel(parcel: Parcel): AppEntity {
            return AppEntity(parcel)
        }

        override fun newArray(size: Int): Array<AppEntity?> {
            return arrayOfNulls(size)
        }
    }
}
