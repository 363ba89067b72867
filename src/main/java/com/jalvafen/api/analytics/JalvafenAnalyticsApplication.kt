/*
 * Gathers screen-level analytics for every activity in the app, sharing state through the fields
 * in AnalyticsConstants. When an activity without fragments resumes, it starts a form session
 * record with an id, start time, screen name, battery, orientation, sensor and root data. It then
 * passes Utils.postPayload to PostData and attaches an AnalyticsCollector to the root view. When
 * that activity pauses, it closes the record with stop and total times and passes the payload
 * again. Activities that host fragments are handed to FragmentAnalytics instead, and start and
 * stop register and release sensors and battery receivers.
 */
package com.jalvafen.api.analytics

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import com.jalvafen.api.analytics.AnalyticsConstants.activityPaused
import com.jalvafen.api.analytics.AnalyticsConstants.collectAnalyticsAppLevel
import com.jalvafen.api.analytics.AnalyticsConstants.collectAnalyticsScreenLevel
import com.jalvafen.api.analytics.AnalyticsConstants.collectDeviceDataForSession
import com.jalvafen.api.analytics.AnalyticsConstants.formSession
import com.jalvafen.api.analytics.AnalyticsConstants.formSessionId
import com.jalvafen.api.analytics.AnalyticsConstants.isReadyToCollect
import com.jalvafen.api.analytics.AnalyticsConstants.screenName
import com.jalvafen.api.analytics.AnalyticsConstants.screenStartTimestamp
import com.jalvafen.api.analytics.model.FormSession
import com.jalvafen.api.analytics.network.PostData
import com.jalvafen.api.analytics.utils.TimeUtils
import com.jalvafen.api.analytics.utils.Utils

class JalvafenAnalyticsApplication : Application(), Application.ActivityLifecycleCallbacks {

    override fun onCreate() {
        super.onCreate()
        // Set before the callbacks are registered, so device data is wanted for the very first
        // session.
        collectDeviceDataForSession = true
        registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityPaused(activity: Activity) {
        try {
            var hasFragment = false
            if (activity is FragmentActivity) {
                val fragmentManager = activity.supportFragmentManager
                // When any fragment is attached, the fragment callbacks own screen timing, so the
                // activity-level close below is skipped.
                if (fragmentManager.fragments.size != 0) hasFragment = true
            }
            if (!hasFragment && collectAnalyticsScreenLevel) {
                /*
                 * If we are here, then the application does not use any fragments. So, this is a transition from screens to screens.
                 */
                formSession = formSession ?: FormSession()
                // Input gathered on this screen is submitted before the session fields are
                // overwritten for the close.
                AnalyticsCollector(activity).submitInputSession()
                formSession!!.screen_name = screenName
                formSession!!.submission_type = "Tapped"
                formSession!!.submission_timestamp = TimeUtils.currentTime
                formSession!!.screen_stop_timestamp = TimeUtils.currentTime
                formSession!!.screen_start_timestamp = screenStartTimestamp
                // The total comes from TimeUtils.getTimeDiff, using the start stored by
                // onActivityResumed and the submission time set just above.
                formSession!!.ms_screen_total_time = TimeUtils.getTimeDiff(screenStartTimestamp, formSession!!.submission_timestamp)
                PostData(Utils.postPayload, activity)
            } else if (!hasFragment) {
                // A pause with screen-level collection off and no fragments turns it back on, so
                // the next resume records a screen.
                collectAnalyticsScreenLevel = true
            }
            // This is set on every pause, fragment or not; the fragment branch of
            // onActivityResumed clears it again.
            activityPaused = true
        } catch (e: Exception) {
            Utils.logException(javaClass.simpleName, e)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        // Nothing is registered until collection is allowed, yet onActivityStopped releases
        // sensors and receivers regardless of this flag.
        if (isReadyToCollect) {
            try {
                if (!collectAnalyticsAppLevel) {
                    // No need to collect analytics data. Unregister the lifecycle callbacks and return.
                    unregisterActivityLifecycleCallbacks(this)
                } else {
                    Log.d("DataCollector", "Registering sensors")
                    // Sensors and battery receivers are registered on each start and paired with
                    // the release in onActivityStopped.
                    SensorData.getSensorDataObj(activity).registerAllSensors()
                    Log.d("DataCollector", "Registering battery broadcast receiver")
                    BatteryDataCollector.registerAllReceivers(activity)
                }
            } catch (e: Exception) {
                Utils.logException(javaClass.simpleName, e)
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        if (isReadyToCollect) {
            var hasFragment = false
            var fragmentManager: FragmentManager? = null
            try {
                if (activity is FragmentActivity) {
                    fragmentManager = activity.supportFragmentManager
                    if (fragmentManager.fragments.size != 0) hasFragment = true
                }
                // The else branch runs whenever fragments are attached or screen-level collection
                // is off.
                if (!hasFragment && collectAnalyticsScreenLevel) {
                    /*
                     * This is normal transactions/call from activity to activity with no fragments.
                     */
                    formSessionId = Utils.getUUID()
                    screenStartTimestamp = TimeUtils.currentTime
                    screenName = activity.localClassName
                    formSession = formSession ?: FormSession()
                    BatteryDataCollector(activity).collectBatteryInformation()
                    Utils.addOrientationSession(formSession, activity)
                    Utils.addSensorData(formSession!!, activity)
                    formSession!!.is_rooted = Utils.isDeviceRooted
                    formSession!!.screen_start_timestamp = screenStartTimestamp
                    formSession!!.screen_name = screenName
                    PostData(Utils.postPayload, activity)
                    // The first child of the content container is treated as the screen's root
                    // view for input tracking.
                    val contentView = activity.findViewById<ViewGroup>(android.R.id.content)
                    val rootView = contentView.getChildAt(0)
                    AnalyticsCollector(rootView, activity)
                } else {
                    /*
                     * This is a fragment to fragment transactions.
                     */
                    activityPaused = false
                    val fragmentAnalytics = FragmentAnalytics(activity)
                    // This uses the manager captured above, which is only set when the activity is
                    // a FragmentActivity.
                    fragmentAnalytics.registerFragmentCallbacks(fragmentManager!!)
                }
            } catch (e: Exception) {
                Utils.logException(javaClass.simpleName, e)
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        try {
            // Runs even when isReadyToCollect is false, undoing what onActivityStarted registered.
            SensorData.getSensorDataObj(activity).unRegisterAllSensors()
            BatteryDataCollector.unRegisterReceivers(activity)
        } catch (e: Exception) {
            Utils.logException(javaClass.simpleName, e)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }
}
