package com.calvodor.androd

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.view.View
import android.widget.RemoteViews
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Home-screen widget showing the fan's last battery voltage and its age, as BatteryUpdateWorker
 * saved them in the widget_battery preferences. Each update keeps the worker scheduled; the
 * worker's own broadcast brings the next update.
 */
class WidgetBattery : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val prefs = context.getSharedPreferences("widget_battery", Context.MODE_PRIVATE)
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.widget_battery)
            // Until the worker has saved a reading, the loading view stays shown.
            if (prefs.contains("battery_timestamp")) {
                val voltage = prefs.getFloat("battery_voltage", 0f)
                val minutes = (System.currentTimeMillis() - prefs.getLong("battery_timestamp", 0L)) / 60000
                views.setTextViewText(R.id.widgetBatteryVoltage, String.format("%.2f", voltage).replace('.', ',') + "V")
                views.setTextViewText(R.id.widgetBatteryAge, if (minutes < 60) "$minutes min ago" else "${minutes / 60} h ago")
                views.setViewVisibility(R.id.widgetBatteryLoading, View.GONE)
                views.setViewVisibility(R.id.widgetBatteryContent, View.VISIBLE)
            }
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        // KEEP leaves a scheduled worker as it is, so each update does not restart its period.
        val request = PeriodicWorkRequest.Builder(BatteryUpdateWorker::class.java, 15, TimeUnit.MINUTES).build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork("battery_update", ExistingPeriodicWorkPolicy.KEEP, request)
    }
}
