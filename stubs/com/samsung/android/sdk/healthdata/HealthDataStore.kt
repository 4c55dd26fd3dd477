// Stand-in for Samsung's Health Data SDK, which no registry serves. Instead of the Samsung Health
// app it answers from what is on this device: whether that app is installed and enabled, the
// permissions granted through its permission screen (which grants what is asked), and the
// records laid in `records`. Calls answer at once rather than later on a handler.
package com.samsung.android.sdk.healthdata

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler

class HealthDataStore(private val context: Context, private val listener: ConnectionListener) {
    /** The records on the device, by data type: the one way for a test or a person to lay them in. */
    val records = HashMap<String, MutableList<HealthData>>()
    internal val granted = HashSet<HealthPermissionManager.PermissionKey>()
    internal var connected = false

    interface ConnectionListener {
        fun onConnected()
        fun onConnectionFailed(error: HealthConnectionErrorResult)
        fun onDisconnected()
    }

    fun connectService() {
        val errorCode = try {
            if (context.packageManager.getApplicationInfo("com.sec.android.app.shealth", 0).enabled) 0 else HealthConnectionErrorResult.PLATFORM_DISABLED
        } catch (e: PackageManager.NameNotFoundException) {
            HealthConnectionErrorResult.PLATFORM_NOT_INSTALLED
        }
        connected = errorCode == 0
        if (connected) listener.onConnected() else listener.onConnectionFailed(HealthConnectionErrorResult(errorCode))
    }

    fun disconnectService() {
        if (connected) {
            connected = false
            listener.onDisconnected()
        }
    }

    internal fun checkConnected() = check(connected) { "The store is not connected" }
}

/** Not installed and disabled, the failures this stand-in reports, both have a resolution. */
class HealthConnectionErrorResult(val errorCode: Int) {
    fun hasResolution() = true

    companion object {
        const val PLATFORM_NOT_INSTALLED = 2
        const val OLD_VERSION_PLATFORM = 4
        const val PLATFORM_DISABLED = 6
        const val USER_AGREEMENT_NEEDED = 9
    }
}

class HealthResultHolder<T>(private val result: T) {
    fun setResultListener(listener: ResultListener<T>) = listener.onResult(result)

    fun interface ResultListener<T> {
        fun onResult(result: T)
    }
}

class HealthData(private val values: Map<String, Number>) {
    fun getLong(key: String) = values.getValue(key).toLong()
    fun getInt(key: String) = values.getValue(key).toInt()
    fun getFloat(key: String) = values.getValue(key).toFloat()
}

class HealthPermissionManager(private val store: HealthDataStore) {
    data class PermissionKey(val dataType: String, val permissionType: PermissionType)

    enum class PermissionType { READ }

    class PermissionResult(val resultMap: Map<PermissionKey, Boolean>)

    fun requestPermissions(keys: Set<PermissionKey>, activity: Activity): HealthResultHolder<PermissionResult> {
        store.checkConnected()
        store.granted += keys
        return HealthResultHolder(PermissionResult(isPermissionAcquired(keys)))
    }

    fun isPermissionAcquired(keys: Set<PermissionKey>): Map<PermissionKey, Boolean> {
        store.checkConnected()
        return keys.associateWith { it in store.granted }
    }
}

class HealthDataResolver(private val store: HealthDataStore, handler: Handler?) {
    fun read(request: ReadRequest): HealthResultHolder<ReadResult> {
        store.checkConnected()
        if (HealthPermissionManager.PermissionKey(request.dataType, HealthPermissionManager.PermissionType.READ) !in store.granted) {
            throw SecurityException("No read permission for ${request.dataType}")
        }
        return HealthResultHolder(ReadResult(store.records[request.dataType].orEmpty().filter(request.filter.matches)))
    }

    class ReadRequest private constructor(val dataType: String, val filter: Filter) {
        class Builder {
            private var dataType = ""
            private var filter = Filter { true }

            fun setDataType(dataType: String) = apply { this.dataType = dataType }
            fun setFilter(filter: Filter) = apply { this.filter = filter }
            fun build() = ReadRequest(dataType, filter)
        }
    }

    class Filter internal constructor(internal val matches: (HealthData) -> Boolean) {
        companion object {
            fun and(first: Filter, second: Filter) = Filter { first.matches(it) && second.matches(it) }
            fun greaterThanEquals(property: String, value: Long) = Filter { it.getLong(property) >= value }
            fun lessThan(property: String, value: Long) = Filter { it.getLong(property) < value }
        }
    }

    class ReadResult(records: List<HealthData>) : Iterable<HealthData> by records
}
