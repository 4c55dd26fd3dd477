/*
 * Robolectric tests of the diet and supplement widget providers. widget adds the given keys to the
 * SharedPreferences file the providers read, creates a widget, sends the update broadcast to a
 * fresh provider and returns the view the shadow manager holds. Keys persist across calls within a
 * test, so a later call sees earlier values it does not overwrite.
 */
package com.alvoto.health

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import es.antonborri.home_widget.HomeWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)
    /**
     * The providers treat a stored update day other than today's day of month as stale, so the
     * test data is dated from this.
     */
    private val today = LocalDate.now()

    /** Writes the widget data as the Dart side does, then adds a 232dp wide widget and
     * updates it as the system does. */
    private fun widget(provider: Class<out AppWidgetProvider>, data: Map<String, Any>): View {
        val editor = context.getSharedPreferences(HomeWidgetProvider.PREFERENCES, Context.MODE_PRIVATE).edit()
        data.forEach { (key, value) -> if (value is Int) editor.putInt(key, value) else editor.putString(key, value as String) }
        editor.commit()
        val id = shadowOf(manager).createWidget(provider, R.layout.diet_small_empty_widget)
        manager.updateAppWidgetOptions(id, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 232) })
        // AppWidgetProvider.onReceive turns the update broadcast into onUpdate, which the
        // HomeWidgetProvider stub passes on with the preferences.
        provider.getDeclaredConstructor().newInstance().onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return shadowOf(manager).getViewFor(id)
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Layout widths are in pixels; dividing by density gives the dp values the asserts use.
     */
    private fun View.barWidth() = findViewById<View>(R.id.bar_chart_gradient).layoutParams.width / context.resources.displayMetrics.density

    @Test
    fun dietWidgetShowsTodaysIntakeAndOpensAddFood() {
        val view = widget(RetinolDietSmallWidgetProvider::class.java, mapOf("totalCalorie" to 1800, "activeCalorie" to 200,
            "currentCalorie" to 1500, "dietSmallWidgetUpdateDay" to today.dayOfMonth))
        assertEquals("1500 kcal", view.text(R.id.intake_calorie))
        // The target is totalCalorie plus activeCalorie: 1800 + 200 = 2000.
        assertEquals("/ 2000kcal", view.text(R.id.target_calorie))
        // The bar is intake over target on a 200dp scale: 1500 / 2000 * 200 = 150.
        assertEquals(150f, view.barWidth())
        view.findViewById<View>(R.id.widget_container).performClick()
        val started = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(Uri.parse("alvoto://tab/home/addFood?from=widget&type=foodA"), started.data)
    }

    @Test
    fun dietWidgetDropsOtherDaysAndCapsTheBar() {
        var view = widget(RetinolDietSmallWidgetProvider::class.java, mapOf("totalCalorie" to 1800, "activeCalorie" to 200,
            "currentCalorie" to 1500, "dietSmallWidgetUpdateDay" to today.minusDays(1).dayOfMonth))
        // On another day, intake and active calories count as 0, so the target is totalCalorie
        // alone.
        assertEquals("0 kcal", view.text(R.id.intake_calorie))
        assertEquals("/ 1800kcal", view.text(R.id.target_calorie))
        // Total and active remain from the last call, so 2500 of 2000 would give 250dp, capped at
        // the full 200.
        view = widget(RetinolDietSmallWidgetProvider::class.java, mapOf("currentCalorie" to 2500, "dietSmallWidgetUpdateDay" to today.dayOfMonth))
        assertEquals(200f, view.barWidth())
        // A totalCalorie of 0 renders a layout without the intake text.
        view = widget(RetinolDietSmallWidgetProvider::class.java, mapOf("totalCalorie" to 0))
        assertNull(view.findViewById(R.id.intake_calorie))
    }

    @Test
    fun supplementWidgetShowsTodaysProgress() {
        // Routine keys are ISO weekday numbers from dayOfWeek.value, Monday 1 to Sunday 7.
        val view = widget(RetinolSupplSmallWidgetProvider::class.java, mapOf("supplRoutineData" to """{"${today.dayOfWeek.value}": ["a", "b", "c", "d"]}""",
            "supplDoneList" to """["a", "b"]""", "supplSmallWidgetUpdateDay" to today.dayOfMonth))
        // Two of today's four are done: 50%, two left, and half of the 200dp bar.
        assertEquals("50%", view.text(R.id.intake_percent))
        assertEquals("2개 남았어요", view.text(R.id.remain_count))
        assertEquals(100f, view.barWidth())
    }

    @Test
    fun supplementWidgetCountsOnlyTodaysRoutineAndDoneList() {
        val routine = """{"${today.dayOfWeek.value}": ["a", "b", "c"]}"""
        var view = widget(RetinolSupplSmallWidgetProvider::class.java, mapOf("supplRoutineData" to routine, "supplDoneList" to "[]",
            "supplSmallWidgetUpdateDay" to today.dayOfMonth))
        assertEquals("0%", view.text(R.id.intake_percent))
        assertEquals("3개 남았어요", view.text(R.id.remain_count))
        // A stale update day shows 0 left, though the three-item routine is still stored.
        view = widget(RetinolSupplSmallWidgetProvider::class.java, mapOf("supplDoneList" to """["a"]""",
            "supplSmallWidgetUpdateDay" to today.minusDays(1).dayOfMonth))
        assertEquals("0개 남았어요", view.text(R.id.remain_count))
        // With the stale day kept and a routine only for tomorrow's weekday, the layout has no
        // percent text.
        view = widget(RetinolSupplSmallWidgetProvider::class.java, mapOf("supplRoutineData" to """{"${today.plusDays(1).dayOfWeek.value}": ["a"]}"""))
        assertNull(view.findViewById(R.id.intake_percent))
    }
}
