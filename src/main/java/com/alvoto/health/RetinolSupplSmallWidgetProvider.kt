/*
 * Renders the small supplement widget. Today's list comes from supplRoutineData, a JSON object
 * keyed by ISO day-of-week number (1 is Monday, 7 is Sunday), and taken items come from
 * supplDoneList. With no entries for today it shows an empty layout linking to the home tab.
 * Otherwise it shows the percent taken, the count left and a progress bar, and links to the
 * supplement detail screen. Progress counts only when supplSmallWidgetUpdateDay matches today's
 * day of month; otherwise it shows 0% and 0 left.
 */
package com.alvoto.health

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.TypedValue
import android.widget.RemoteViews
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import es.antonborri.home_widget.HomeWidgetLaunchIntent
import es.antonborri.home_widget.HomeWidgetProvider
import java.time.LocalDate

class RetinolSupplSmallWidgetProvider: HomeWidgetProvider()  {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray, widgetData: SharedPreferences) {
        for (appWidgetId in appWidgetIds) {
            val gson = Gson()

            // Missing data becomes an empty JSON object, which has no day keys, so the empty
            // layout is shown.
            val routineData = widgetData.getString("supplRoutineData", null) ?: "{}"
            val routineList = gson.fromJson(routineData, JsonObject::class.java)

            val supplArray = JsonArray()

            if (routineList.keySet().contains(LocalDate.now().dayOfWeek.value.toString())) {
                // Today's key must map to a JSON array; an array with no elements still selects
                // the empty layout.
                val addedList = routineList[LocalDate.now().dayOfWeek.value.toString()].asJsonArray
                supplArray.addAll(addedList)
            }

            System.out.println(supplArray.count())
            if (supplArray.count() == 0) {
                val views = RemoteViews(context.packageName, R.layout.suppl_small_empty_widget).apply {
                    setOnClickPendingIntent(R.id.widget_container, HomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, Uri.parse("alvoto://tab/home?from=widget&type=pillA")))
                }
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } else {
                val views = RemoteViews(context.packageName, R.layout.suppl_small_widget)
                val options = appWidgetManager.getAppWidgetOptions(appWidgetId)

                val width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)

                val doneList = widgetData.getString("supplDoneList", null) ?: ""

                // Strips brackets and quotes, then splits on commas. For example, ["a", "b"]
                // becomes a, b and counts as 2 taken. Only the count is used, not which items were
                // taken.
                val doneListArr = doneList.replace("[", "").replace("]", "").replace("\"", "").trim()
                var percent = 0.0
                var remainCount = 0


                if (widgetData.getInt("supplSmallWidgetUpdateDay", 0) == LocalDate.now().dayOfMonth) {
                    val doneListParse = if (doneListArr != "") doneListArr.split(",").map{ item -> item.trim()} else listOf()
                    // Percent is taken ÷ scheduled, capped at 1.0, and remainCount floors at 0.
                    // For example, 2 taken of 3 shows 66% (toInt truncates 66.67) with 1 left,
                    // while 4 taken of 3 shows 100% with 0 left.
                    percent = if (supplArray.count() > 0) {
                        val percent = doneListParse.size.toDouble() / supplArray.count()
                        if (percent > 1) 1.0 else percent
                    } else 0.0

                    remainCount = maxOf(supplArray.count() - doneListParse.size, 0)
                }


                views.setOnClickPendingIntent(R.id.widget_container, HomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, Uri.parse("alvoto://tab/home/supplDetail?from=widget&type=pillA")))
                views.setTextViewText(R.id.intake_percent, "${(percent * 100).toInt()}%")
                views.setTextViewText(R.id.remain_count, "${remainCount}개 남았어요")
                if (percent > 0) {
                    // Same width rule as the diet widget: (maxWidth − 32) dp scaled by the
                    // already-capped percent.
                    views.setViewLayoutWidth(R.id.bar_chart_gradient, (width - 32).toFloat() * percent.toFloat(), TypedValue.COMPLEX_UNIT_DIP)
                } else {
                    views.setViewLayoutWidth(R.id.bar_chart_gradient, 0f, TypedValue.COMPLEX_UNIT_DIP)
                }


                appWidgetManager.updateAppWidget(appWidgetId, views)
            }
        }
    }
}
