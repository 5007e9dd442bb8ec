package insets

import android.view.WindowInsets

/** Builds no insets; each subclass is the builder for a newer API level. */
open class InsetsBuilderBase {
    open fun build(): WindowInsetsValue = WindowInsetsValue(null)
}

open class InsetsBuilderApi29 : InsetsBuilderBase() {
    /**
     * WindowInsets.Builder needs API 29; it builds empty insets.
     */
    override fun build(): WindowInsetsValue = WindowInsetsValue(WindowInsets.Builder().build())
}

/**
 * Adds nothing to the Api29 builder.
 */
open class InsetsBuilderApi30 : InsetsBuilderApi29()

class InsetsBuilderApi34 : InsetsBuilderApi30()
