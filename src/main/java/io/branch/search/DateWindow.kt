/*
 * Computes timestamps and local yyyy-MM-dd dates a given number of days back from the current
 * time, shifted by baseTime.
 */
package io.branch.search

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

internal class DateWindow(private val baseTime: Long) {

    companion object {
        private const val MILLIS_PER_DAY: Long = 1000 * 60 * 60 * 24
    }

    private fun now() = System.currentTimeMillis()

    /**
     * abs makes -3 and 3 give the same result, 259,200,000 ms.
     */
    private fun millisForDays(daysAgo: Int) = Math.abs(daysAgo) * MILLIS_PER_DAY

    /**
     * @param daysAgo Non-negative integer
     */
    fun getNdaysAgoMillis(daysAgo: Int) = now() - millisForDays(daysAgo) + baseTime

    /**
     * Declared as a getter, so each format call gets a new formatter in the device's default time
     * zone.
     */
    private val simpleDateFormat: SimpleDateFormat
        get() = SimpleDateFormat("yyyy-MM-dd").apply {
            timeZone = TimeZone.getDefault()
        }

    /**
     * @param daysAgo Non-negative integer
     */
    fun formatDaysAgo(daysAgo: Int): String = simpleDateFormat.format(Date(getNdaysAgoMillis(daysAgo)))
}
