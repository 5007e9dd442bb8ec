package display

/** The caller's platform object that updateWindowMetrics reports display metrics for. */
interface DisplayMetricsTarget
