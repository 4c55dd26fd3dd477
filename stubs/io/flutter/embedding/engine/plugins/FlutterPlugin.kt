// Stand-in for the Flutter embedding's plugin interface; this stand-in attaches no plugins.
package io.flutter.embedding.engine.plugins

interface FlutterPlugin {
    fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * Empty, unlike the real binding.
     */
    class FlutterPluginBinding
}
