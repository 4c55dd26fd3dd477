/*
 * Renders the small diet home-screen widget from values kept in the widget's shared preferences.
 * For each widget id, a totalCalorie of 0 selects an empty layout. Any other value selects a
 * layout with intake text, a target of totalCalorie plus activeCalorie, and a progress bar sized
 * to the widget's maximum width. currentCalorie and activeCalorie count only when
 * dietSmallWidgetUpdateDay equals today's day of month, and read as 0 otherwise. Tapping either
 * layout opens MainActivity with a deep link that picks the destination screen.
 */
package com.alvoto.health

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.TypedValue
import android.widget.RemoteViews
import es.antonborri.home_widget.HomeWidgetLaunchIntent
import es.antonborri.home_widget.HomeWidgetProvider
import java.time.LocalDate

class RetinolDietSmallWidgetProvider: HomeWidgetProvider()  {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray, widgetData: SharedPreferences) {
        for (appWidgetId in appWidgetIds) {
            if (widgetData.getInt("totalCalorie", 0) == 0) {
                val views = RemoteViews(context.packageName, R.layout.diet_small_empty_widget).apply {
                    setOnClickPendingIntent(R.id.widget_container, HomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, Uri.parse("alvoto://tab/home?from=widget&type=foodA")))
                }
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } else {
                val views = RemoteViews(context.packageName, R.layout.diet_small_widget)
                val options = appWidgetManager.getAppWidgetOptions(appWidgetId)

                val width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)

                val totalCalorie = widgetData.getInt("totalCalorie", 0)

                // A missing update day reads as 0, which never equals a day of month, so both
                // calorie values fall back to 0.
                val currentCalorie = if (widgetData.getInt("dietSmallWidgetUpdateDay", 0) == LocalDate.now().dayOfMonth) {
                    widgetData.getInt("currentCalorie", 0)
                } else {
                    0
                }

                val activeCalorie =  if (widgetData.getInt("dietSmallWidgetUpdateDay", 0) == LocalDate.now().dayOfMonth) {
                    widgetData.getInt("activeCalorie", 0)
                } else {
                    0
                }

                views.setOnClickPendingIntent(R.id.widget_container, HomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, Uri.parse("alvoto://tab/home/addFood?from=widget&type=foodA")))

                views.setTextViewText(R.id.intake_calorie, "${currentCalorie} kcal")

                val targetCalorie = totalCalorie + activeCalorie

                views.setTextViewText(R.id.target_calorie, "/ ${targetCalorie}kcal")

                // The bar is (maxWidth − 32) dp times the intake fraction, capped at 1. For
                // example, width 200 with 900 of 1800 kcal gives 168 × 0.5 = 84 dp. A target of 0
                // would divide by zero, so the bar is collapsed instead.
                if (targetCalorie > 0) {
                    var percent = currentCalorie.toFloat() / targetCalorie
                    if (percent > 1) {
                        percent = 1f
                    }
                    views.setViewLayoutWidth(R.id.bar_chart_gradient, (width - 32).toFloat() * percent, TypedValue.COMPLEX_UNIT_DIP)
                } else {
                    views.setViewLayoutWidth(R.id.bar_chart_gradient, 0f, TypedValue.COMPLEX_UNIT_DIP)
                }

                appWidgetManager.updateAppWidget(appWidgetId, views)
            }
        }
    }
}
