// Stand-in for the Flutter embedding's Application: a plain android.app.Application.
package io.flutter.app

import android.app.Application

open class FlutterApplication : Application()
