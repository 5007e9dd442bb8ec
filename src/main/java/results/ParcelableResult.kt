/*
 * A Parcelable with no fields: writing stores nothing, and reading builds a fresh instance.
 */
package results

import android.os.Parcel
import android.os.Parcelable

class ParcelableResult : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ParcelableResult> {
            override fun createFromParcel(source: Parcel): ParcelableResult = ParcelableResult()

            override fun newArray(size: Int): Array<ParcelableResult?> = arrayOfNulls(size)
        }
    }
}
