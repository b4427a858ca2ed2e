/*
 * Decorates an app result with a text label that is shown in its display name and carried through
 * Parcel round trips, written after the parent's fields.
 */
package io.branch.search;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class LabeledAppResult extends BranchLocalAppResult {
    public String label;

    public LabeledAppResult(Parcel in) {
        super(in);
        // The label is read after the parent's fields, in the same order writeToParcel writes
        // them.
        this.label = in.readString();
    }

    public LabeledAppResult(BranchLocalAppResult other, String label) {
        super(other);
        this.label = label;
    }

    @Override
    public String getAppName() {
        String superValue = super.getAppName();
        int userId = super.getUserHandle().hashCode();
        // With label "work", app name "Maps" and a user handle hash code of 10, this gives "[work]
        // Maps {10}"; a null label prints as "[null]".
        return String.format(Locale.getDefault(), "[%s] %s {%d}", label, superValue, userId);
    }

    public static final Parcelable.Creator<LabeledAppResult> CREATOR = new Parcelable.Creator<LabeledAppResult>() {
        @Override
        public LabeledAppResult createFromParcel(Parcel in) {
            return new LabeledAppResult(in);
        }

        @Override
        public LabeledAppResult[] newArray(int size) {
            return new LabeledAppResult[size];
        }
    };

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(label);
    }
}
