// Replacement for the home_widget Flutter plugin's launch intent: a tap on a widget opens the
// activity with the widget's URI as its data.
package es.antonborri.home_widget

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

object HomeWidgetLaunchIntent {
    fun <T : Activity> getActivity(context: Context, activityClass: Class<T>, uri: Uri): PendingIntent {
        // Unlike the plugin's intent, no launch action is set.
        val intent = Intent(context, activityClass).setData(uri)
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
