// Stand-in for the Flutter platform channels. No bytes cross to Dart: the messenger keeps the
// handler that each channel sets, by channel name, and the Dart side's part (a test, or a person
// by hand) calls those handlers directly.
package io.flutter.plugin.common

class BinaryMessenger {
    val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler?>()
    val streamHandlers = HashMap<String, EventChannel.StreamHandler?>()
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<String, Any?>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.methodHandlers[name] = handler
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * The real Result also has error.
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setStreamHandler(handler: StreamHandler?) {
        messenger.streamHandlers[name] = handler
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    /**
     * The real sink also has error and endOfStream.
     */
    fun interface EventSink {
        fun success(event: Any?)
    }
}
