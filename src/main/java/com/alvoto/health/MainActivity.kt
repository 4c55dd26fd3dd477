/*
 * Connects a Flutter front end to the Samsung Health data store through one method channel and two
 * event channels. onCreate builds the HealthDataStore, registers handleMethodCall on the method
 * channel, and makes this activity the stream handler of the connection channel. It also hands the
 * store and a shared HealthDataStreamHandler to the step and exercise reporters. Most method calls
 * reply at once with a success flag. Connection and permission outcomes reach Dart later as maps
 * on eventSink, which is set only between onListen and onCancel.
 */
package com.alvoto.health

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthPermissionManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import samsunghealth.ExerciseReporter
import samsunghealth.HealthDataStreamHandler
import samsunghealth.StepReporter

class MainActivity: FlutterActivity(), FlutterPlugin, EventChannel.StreamHandler {
    lateinit var store: HealthDataStore
    lateinit var stepReporter: StepReporter
    lateinit var exerciseReporter: ExerciseReporter
    /**
     * Every send uses ?., so connection or permission events raised while Dart is not listening
     * are dropped, not queued.
     */
    private var eventSink: EventChannel.EventSink? = null
    private lateinit var streamHandler: HealthDataStreamHandler
    /**
     * Cleared by onDisconnected and by disposeSamsungHealth; isInitializedSamsungHealth returns it
     * unchanged.
     */
    private var initialized: Boolean = false

    companion object {
        /**
         * Each Samsung Health call replies false when the activity method threw, or when the
         * connect or permission request call failed, and true otherwise. Connection and permission
         * outcomes arrive separately on eventSink.
         */
        fun handleMethodCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "initSamsungHealth" -> {
                    try {
                        result.success(activity.initSamsungHealth())
                    } catch (e: Exception) {
                        result.success(false)
                    }
                }
                "requestPermissionSamsungHealth" -> {
                    try {
                        result.success(activity.requestPermissions())
                    } catch (e: Exception) {
                        result.success(false)
                    }
                }
                "disposeSamsungHealth" -> {
                    try {
                        // Clears initialized right away instead of waiting for onDisconnected, so
                        // an isInitializedSamsungHealth call made next already reads false.
                        activity.store.disconnectService()
                        activity.initialized = false
                        result.success(true)
                    } catch (e: java.lang.Exception) {
                        result.success(false)
                    }
                }
                "isPermissionAcquiredSamsungHealth" -> {
                    try {
                        // The Boolean returned here is ignored; Dart learns the real permission
                        // state from the map that isPermissionAcquired sends on eventSink.
                        activity.isPermissionAcquired()
                        result.success(true)
                    } catch (e: Exception) {
                        result.success(false)
                    }
                }
                "isInitializedSamsungHealth" -> {
                    result.success(activity.initialized)
                }
                "getStepData" ->{
                    try {
                        // Read as Number so a Dart int arriving as Integer or Long converts either
                        // way; a missing argument throws on !! and the reply becomes false.
                        val startDate: Long = call.argument<Number>("startDate")!!.toLong()
                        val endDate: Long = call.argument<Number>("endDate")!!.toLong()
                        // Both data calls reset the start time of the one shared streamHandler
                        // before reporting. A reply of true only means report did not throw.
                        activity.streamHandler.setStartTime(0)
                        activity.stepReporter.report(startDate, endDate)
                        result.success(true)
                    } catch (e: Exception) {
                        result.success(false)
                    }
                }
                "getExerciseData" ->{
                    try {
                        val startDate: Long = call.argument<Number>("startDate")!!.toLong()
                        val endDate: Long = call.argument<Number>("endDate")!!.toLong()
                        activity.streamHandler.setStartTime(0)
                        activity.exerciseReporter.report(startDate, endDate)
                        result.success(true)
                    } catch (e: Exception) {
                        result.success(false)
                    }
                }
                "getMarketUrl" -> {
                    try {
                        val arg = call.argument<String>("url")!!
                        val intent = Intent.parseUri(arg, Intent.URI_INTENT_SCHEME)
                        val uri: Uri = Uri.parse("market://details?id=" + intent.`package`)
                        val returnUrl = Intent(Intent.ACTION_VIEW, uri)
                        result.success(returnUrl.dataString)
                    } catch (_: java.net.URISyntaxException) {
                        result.notImplemented()
                    } catch (_: ActivityNotFoundException) {
                        result.notImplemented()
                    }
                }
                "getAppUrl" -> {
                    try {
                        val arg = call.argument<String>("url")!!
                        val intent = Intent.parseUri(arg, Intent.URI_INTENT_SCHEME)
                        result.success(intent.dataString)
                    } catch (_: java.net.URISyntaxException) {
                        result.notImplemented()
                    } catch (_: ActivityNotFoundException) {
                        result.notImplemented()
                    }
                }
                else -> {
                    result.notImplemented()
                }
            }
        }

        /**
         * Reports permission true if at least one of the requested keys was granted, not all four.
         * For example, exercise granted with the other three denied still yields true; an empty
         * result map yields false.
         */
        private fun onPermissionResult(activity: MainActivity, result: HealthPermissionManager.PermissionResult) {
            Log.d(activity.tag, "Permission callback is received.")

            val resultMap = HashMap<String, Any>()
            if (result.resultMap.values.contains(true)) {
                resultMap["permission"] = true
            } else {
                resultMap["permission"] = false
            }
            activity.eventSink?.success(resultMap)
        }
    }

    /**
     * Dart must open a method channel with this same string for handleMethodCall to receive its
     * calls.
     */
    private val channelName = "com.alvoto.health"
    val tag = "Alvoto"

    /**
     * isPermissionAcquired and requestPermissions share this read-only set, so adding a data type
     * here changes both what is requested and what is checked.
     */
    private fun buildPermissionKeys(): Set<HealthPermissionManager.PermissionKey> {
        val keys: MutableSet<HealthPermissionManager.PermissionKey> = java.util.HashSet()
        keys.add(HealthPermissionManager.PermissionKey("com.samsung.health.exercise", HealthPermissionManager.PermissionType.READ))
        keys.add(HealthPermissionManager.PermissionKey("com.samsung.health.weight", HealthPermissionManager.PermissionType.READ))
        keys.add(HealthPermissionManager.PermissionKey("com.samsung.shealth.step_daily_trend", HealthPermissionManager.PermissionType.READ))
        keys.add(HealthPermissionManager.PermissionKey("com.samsung.health.heart_rate", HealthPermissionManager.PermissionType.READ))
        return keys
    }

    /**
     * Sends maps keyed isConnected on the same eventSink that carries permission maps, so Dart
     * tells the two kinds apart by their keys.
     */
    private val connectionListener = object : HealthDataStore.ConnectionListener {
        override fun onConnected() {
            Log.d(tag, "onConnected")
            val resultMap = HashMap<String, Any>()
            resultMap["isConnected"] = true
            // initialized is set true only here.
            initialized = true
            eventSink?.success(resultMap)
        }

        override fun onConnectionFailed(error: HealthConnectionErrorResult) {
            Log.d(tag, "onConnectionFailed")
            val resultMap = HashMap<String, Any>()
            resultMap["isConnected"] = false
            // Reason keys are added only when the error has a resolution; otherwise Dart gets
            // isConnected false alone. For example, PLATFORM_NOT_INSTALLED gives {isConnected:
            // false, notInstalled: true}. This callback leaves initialized unchanged.
            if (error.hasResolution()) {
                when (error.errorCode) {
                    HealthConnectionErrorResult.OLD_VERSION_PLATFORM -> {
                        resultMap["oldVersion"] = true
                    }
                    HealthConnectionErrorResult.PLATFORM_NOT_INSTALLED -> {
                        resultMap["notInstalled"] = true
                    }
                    HealthConnectionErrorResult.PLATFORM_DISABLED -> {
                        resultMap["disabled"] = true
                    }
                    HealthConnectionErrorResult.USER_AGREEMENT_NEEDED -> {
                        resultMap["agreementNeeded"] = true
                    }
                    else -> {
                        resultMap["unknown"] = true
                    }
                }
            }
            eventSink?.success(resultMap)
        }

        override fun onDisconnected() {
            Log.d(tag, "onDisconnected")
            val resultMap = HashMap<String, Any>()
            resultMap["isConnected"] = false
            initialized = false
            eventSink?.success(resultMap)
        }
    }

    /**
     * Exceptions from connectService are logged and turned into false. Whether the connection
     * succeeded is known only when connectionListener fires.
     */
    private fun initSamsungHealth(): Boolean {
        return try {
            store.connectService()
            true
        } catch (e: java.lang.Exception) {
            Log.e(tag, "initSamsungHealth", e)
            false
        }
    }

    /**
     * As in onPermissionResult, permission is true when any one of the four keys is acquired, and
     * a check that throws is sent as false. The method itself returns false in every case.
     */
    private fun isPermissionAcquired(): Boolean {
        val pmsManager = HealthPermissionManager(store)
        val resultMap = HashMap<String, Any?>()

        try {
            // Check whether the permissions that this application needs are acquired
            val acquiredMap = pmsManager.isPermissionAcquired(buildPermissionKeys())
            if (acquiredMap.values.contains(true)) {
                resultMap["permission"] = true
            } else {
                resultMap["permission"] = false
            }

        } catch (e: java.lang.Exception) {
            Log.e(tag, "Permission request fails.", e)
            resultMap["permission"] = false
        }

        eventSink?.success(resultMap)

        return false
    }

    fun requestPermissions(): Boolean {
        val pmsManager = HealthPermissionManager(store)

        return try {
            // This activity hosts the permission dialog; the listener passes the eventual result
            // to onPermissionResult, so true here only means the request was issued.
            pmsManager.requestPermissions(buildPermissionKeys(), this)
                .setResultListener { result -> onPermissionResult(this, result) }
            true
        } catch (e: java.lang.Exception) {
            Log.e(tag, "Permission setting fails.", e)
            false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GeneratedPluginRegistrant.registerWith(flutterEngine!!)
        store = HealthDataStore(this, connectionListener)
        MethodChannel(flutterEngine!!.dartExecutor.binaryMessenger, channelName).setMethodCallHandler { call, result ->
            handleMethodCall(this, call, result) }
        // EventChannel 생성 및 설정
        val eventChannel = EventChannel(flutterEngine!!.dartExecutor.binaryMessenger, "samsung_health_handler_event_connection_channel")
        // Routes the connection channel's onListen and onCancel to this activity, which is how
        // eventSink gets set and cleared.
        eventChannel.setStreamHandler(this)

        // One handler is shared by both reporters and registered on the data channel, which is
        // separate from the connection channel.
        streamHandler = HealthDataStreamHandler()
        stepReporter = StepReporter(store, streamHandler)
        exerciseReporter = ExerciseReporter(store, streamHandler)
        EventChannel(flutterEngine!!.dartExecutor.binaryMessenger, "samsung_health_handler_event_data_channel").setStreamHandler(streamHandler)}


    override fun onDestroy() {
        store.disconnectService()
        super.onDestroy()
    }

    // EventChannel에 데이터를 전송할 수 있는 Sink 설정
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) { eventSink = events }

    override fun onCancel(arguments: Any?) {eventSink = null }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }
}
