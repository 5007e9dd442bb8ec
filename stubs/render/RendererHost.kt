// Stand-in for the renderer engine that DeviceUtils.updateWindowMetrics reports display metrics to.
// The engine itself is not rebuilt: this one only keeps the last metrics it was sent, so a caller
// can read them back.
package render

interface RendererHost {
    val flutterJNI: RendererEngine
}

data class DisplayMetricsUpdate(val displayId: Int, val width: Float, val height: Float, val density: Float)

class RendererEngine {
    var lastDisplayMetrics: DisplayMetricsUpdate? = null
        private set

    fun updateDisplayMetrics(displayId: Int, width: Float, height: Float, density: Float) {
        lastDisplayMetrics = DisplayMetricsUpdate(displayId, width, height, density)
    }
}
