/*
 * Robolectric tests that drive MainActivity's method channel and record its two event channels.
 * start may install the Samsung Health package so the stub store can connect, builds the activity,
 * and attaches recording sinks; call invokes the method handler and returns what its Result got.
 * Every test must call start first.
 */
package com.alvoto.health

import android.content.pm.PackageInfo
import com.samsung.android.sdk.healthdata.HealthData
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts MainActivity as Android does and plays the Dart side through the engine's messenger:
 * `mvn test -Dtest=MainActivityTest` runs the app in its host.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Tests compare this whole list, so one clears it to drop earlier events.
     */
    private val connectionEvents = ArrayList<Any?>()
    private val dataEvents = ArrayList<Any?>()
    private lateinit var activity: MainActivity
    private val day = 86_400_000L

    private fun start(samsungHealthInstalled: Boolean = true) {
        if (samsungHealthInstalled) {
            // Otherwise the stub store's getApplicationInfo throws NameNotFoundException and
            // connecting fails as not installed.
            shadowOf(RuntimeEnvironment.getApplication().packageManager)
                .installPackage(PackageInfo().apply { packageName = "com.sec.android.app.shealth" })
        }
        // setup runs create, start and resume; the lookups below expect MainActivity's channels to
        // be registered by then.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        messenger.streamHandlers["samsung_health_handler_event_connection_channel"]!!.onListen(null) { connectionEvents += it }
        messenger.streamHandlers["samsung_health_handler_event_data_channel"]!!.onListen(null) { dataEvents += it }
    }

    /** The method channel's reply, or "notImplemented". */
    private fun call(method: String, arguments: Map<String, Any>? = null): Any? {
        // Read once onMethodCall returns, so only a synchronous answer is seen; otherwise null is
        // returned.
        var reply: Any? = null
        activity.flutterEngine!!.dartExecutor.binaryMessenger.methodHandlers["com.alvoto.health"]!!
            .onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                override fun notImplemented() { reply = "notImplemented" }
            })
        return reply
    }

    @Test
    fun connectsWhenSamsungHealthIsInstalled() {
        start()
        assertEquals(true, call("initSamsungHealth"))
        assertEquals(listOf(mapOf("isConnected" to true)), connectionEvents)
        assertEquals(true, call("isInitializedSamsungHealth"))
    }

    @Test
    fun reportsNotInstalledAndStaysUninitialized() {
        start(samsungHealthInstalled = false)
        // Init still replies true when the store cannot connect; the failure shows only in the
        // event.
        assertEquals(true, call("initSamsungHealth"))
        assertEquals(listOf(mapOf("isConnected" to false, "notInstalled" to true)), connectionEvents)
        assertEquals(false, call("isInitializedSamsungHealth"))
    }

    @Test
    fun permissionIsAcquiredOnlyAfterRequest() {
        start()
        assertEquals(false, call("requestPermissionSamsungHealth"))
        call("isPermissionAcquiredSamsungHealth")
        call("initSamsungHealth")
        // Drops the events of the calls before and during init, leaving only the three permission
        // events that follow.
        connectionEvents.clear()
        // The reply is true while the event says false: the permission state travels on the
        // connection channel, not in the reply.
        assertEquals(true, call("isPermissionAcquiredSamsungHealth"))
        assertEquals(true, call("requestPermissionSamsungHealth"))
        call("isPermissionAcquiredSamsungHealth")
        assertEquals(listOf(false, true, true).map { mapOf("permission" to it) }, connectionEvents)
    }

    @Test
    fun disposeDisconnects() {
        start()
        call("initSamsungHealth")
        assertEquals(true, call("disposeSamsungHealth"))
        assertEquals(mapOf("isConnected" to false), connectionEvents.last())
        assertEquals(false, call("isInitializedSamsungHealth"))
    }

    @Test
    fun sendsJustTheStepsAndExercisesInRange() {
        start()
        // Counts 0, 100 and 200 at 0, day and 2 * day; the range [day, 2 * day) keeps only count
        // 100.
        activity.store.records["com.samsung.shealth.step_daily_trend"] = (0..2).map {
            HealthData(mapOf("day_time" to it * day, "count" to 100 * it))
        }.toMutableList()
        // Both exercises end inside the range, but only the one starting after day passes the
        // start_time filter.
        activity.store.records["com.samsung.health.exercise"] = mutableListOf(
            HealthData(mapOf("start_time" to day - 1, "end_time" to day + 60_000, "exercise_type" to 1001, "calorie" to 50f)),
            HealthData(mapOf("start_time" to day + 1, "end_time" to day + 60_000, "exercise_type" to 1002, "calorie" to 80.5f)))
        call("initSamsungHealth")
        call("requestPermissionSamsungHealth")
        val range = mapOf("startDate" to day, "endDate" to 2 * day)
        assertEquals(true, call("getStepData", range))
        assertEquals(true, call("getExerciseData", range))
        // One event per read, in call order, since the stub answers each read before the call
        // returns.
        assertEquals(listOf(
            mapOf("type" to "step", "data" to listOf(mapOf<String, Any>("day_time" to day, "count" to 100))),
            mapOf("type" to "exercise", "data" to listOf(
                mapOf<String, Any>("start_time" to day + 1, "end_time" to day + 60_000, "exercise_type" to 1002, "calorie" to 80.5f)))),
            dataEvents)
    }

    @Test
    fun readsFailWithoutPermissionOrDate() {
        start()
        call("initSamsungHealth")
        val range = mapOf("startDate" to 0, "endDate" to 1)
        // Without permission the reply is false and no data event is sent.
        assertEquals(false, call("getStepData", range))
        call("requestPermissionSamsungHealth")
        assertEquals(false, call("getExerciseData", mapOf("startDate" to 0)))
        assertEquals(true, call("getExerciseData", range))
        // A read finding no records still sends an event, with an empty data list.
        assertEquals(listOf(mapOf("type" to "exercise", "data" to emptyList<Any>())), dataEvents)
    }

    @Test
    fun buildsUrlsAndRefusesUnknownMethods() {
        start()
        val url = "intent://open/item#Intent;scheme=alvoto;package=com.example.shop;end"
        // getMarketUrl builds the market link from the package part; getAppUrl rebuilds a link
        // from the scheme and the path before #Intent.
        assertEquals("market://details?id=com.example.shop", call("getMarketUrl", mapOf("url" to url)))
        assertEquals("alvoto://open/item", call("getAppUrl", mapOf("url" to url)))
        // Without a scheme part the reply is notImplemented, as for any unknown method.
        assertEquals("notImplemented", call("getAppUrl", mapOf("url" to "intent:#Intent;package=x")))
        assertEquals("notImplemented", call("getSleepData"))
    }
}
