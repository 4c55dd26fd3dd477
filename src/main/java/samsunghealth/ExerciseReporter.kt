/*
 * Hands an exercise range to the shared stream handler, filtering on start_time, so an exercise
 * that began before startDate is left out even if it ends inside the range.
 */
package samsunghealth

import com.samsung.android.sdk.healthdata.HealthDataStore

/** Sends the exercises that start from startDate to endDate (epoch milliseconds). */
class ExerciseReporter(private val store: HealthDataStore, private val handler: HealthDataStreamHandler) {
    fun report(startDate: Long, endDate: Long) {
        handler.report(store, "exercise", "com.samsung.health.exercise", "start_time", startDate, endDate) { data ->
            mapOf("start_time" to data.getLong("start_time"), "end_time" to data.getLong("end_time"),
                "exercise_type" to data.getInt("exercise_type"), "calorie" to data.getFloat("calorie"))
        }
    }
}
