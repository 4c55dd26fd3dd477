/*
 * Application subclass that adds nothing to FlutterApplication's startup.
 */
package com.alvoto.health

import io.flutter.app.FlutterApplication

class MainApplication : FlutterApplication() {
    override fun onCreate() {
        super.onCreate()
    }
}
