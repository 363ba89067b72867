package com.jalvafen.api.analytics.utils

object TimeUtils {
    /** Wall-clock time in milliseconds. */
    val currentTime: Long
        get() = System.currentTimeMillis()

    /**
     * Negative if the wall clock went back between the two readings.
     */
    fun getTimeDiff(start: Long, end: Long): Long = end - start
}
