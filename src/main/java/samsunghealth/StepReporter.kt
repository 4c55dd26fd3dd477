/*
 * Hands a day range to the shared stream handler, which sends each daily record whose day_time
 * lies from startDate up to, but not including, endDate.
 */
package samsunghealth

import com.samsung.android.sdk.healthdata.HealthDataStore

/** Sends the daily step counts of the days from startDate to endDate (epoch milliseconds). */
class StepReporter(private val store: HealthDataStore, private val handler: HealthDataStreamHandler) {
    fun report(startDate: Long, endDate: Long) {
        handler.report(store, "step", "com.samsung.shealth.step_daily_trend", "day_time", startDate, endDate) { data ->
            mapOf("day_time" to data.getLong("day_time"), "count" to data.getInt("count"))
        }
    }
}
