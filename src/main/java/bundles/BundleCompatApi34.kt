package bundles

import android.os.Bundle
import results.ParcelableResult

object BundleCompatApi34 {
    /** The bundle's ParcelableResult under key; needs API 33. */
    @JvmStatic
    fun getParcelable(key: String, bundle: Bundle): ParcelableResult? = bundle.getParcelable(key, ParcelableResult::class.java)
}
