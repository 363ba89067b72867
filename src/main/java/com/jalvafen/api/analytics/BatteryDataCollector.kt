package com.jalvafen.api.analytics

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

/**
 * Puts the battery level (percent) and charging state into the form session.
 */
class BatteryDataCollector(private val context: Context) {

    /** Reads the sticky ACTION_BATTERY_CHANGED broadcast. */
    fun collectBatteryInformation() {
        // A null receiver returns the current sticky intent without subscribing. If there is none,
        // nothing changes.
        context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))?.let { update(it) }
    }

    companion object {
        /**
         * One receiver for the process, so registrations must pair: unregistering a receiver that
         * is not registered throws IllegalArgumentException.
         */
        private val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = update(intent)
        }

        private fun update(intent: Intent) {
            // Updates are dropped while there is no form session.
            val formSession = AnalyticsConstants.formSession ?: return
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Integer percent: level 40 of scale 80 gives 50. A missing extra reads -1 and leaves
            // the old value.
            if (level >= 0 && scale > 0) formSession.battery_level = level * 100 / scale
            val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            // FULL counts as charging, and a missing status gives false.
            formSession.is_charging =
                status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        }

        /** Keeps the form session's battery fields current while registered on [context]. */
        @JvmStatic
        fun registerAllReceivers(context: Context) {
            context.registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }

        @JvmStatic
        fun unRegisterReceivers(context: Context) {
            context.unregisterReceiver(receiver)
        }
    }
}
