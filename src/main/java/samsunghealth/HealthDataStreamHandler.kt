/*
 * Bridges Samsung Health reads to a Flutter event stream: each reporter calls report, which reads
 * one data type over a time range and, when the result arrives, posts one map to the sink that
 * onListen last stored. That sink is the only state linking the Dart listener to the reads, and
 * onCancel clears it.
 */
package samsunghealth

import com.samsung.android.sdk.healthdata.HealthData
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import io.flutter.plugin.common.EventChannel

/**
 * Stream handler of the data channel. Both reporters send their records through it, one map a
 * report; sends are dropped while no Dart listener is attached.
 */
class HealthDataStreamHandler : EventChannel.StreamHandler {
    private var eventSink: EventChannel.EventSink? = null
    private var startTime: Long = 0

    fun setStartTime(startTime: Long) {
        this.startTime = startTime
    }

    /**
     * Reads the records of dataType whose timeProperty lies in [startDate, endDate) and sends
     * {"type": type, "data": [each record converted]}. The read throws when the store is not
     * connected or the permission is missing.
     */
    fun report(store: HealthDataStore, type: String, dataType: String, timeProperty: String, startDate: Long, endDate: Long,
               convert: (HealthData) -> Map<String, Any>) {
        // The lower bound is inclusive and the upper exclusive: with startDate = day and endDate =
        // 2 * day, a record at day is kept and one at 2 * day is not.
        val filter = HealthDataResolver.Filter.and(
            HealthDataResolver.Filter.greaterThanEquals(timeProperty, startDate),
            HealthDataResolver.Filter.lessThan(timeProperty, endDate))
        val request = HealthDataResolver.ReadRequest.Builder().setDataType(dataType).setFilter(filter).build()
        HealthDataResolver(store, null).read(request).setResultListener { result ->
            eventSink?.success(mapOf("type" to type, "data" to result.map(convert)))
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) { eventSink = events }

    override fun onCancel(arguments: Any?) { eventSink = null }
}
