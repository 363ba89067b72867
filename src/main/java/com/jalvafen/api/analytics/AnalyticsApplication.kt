/*
 * Routes Android activity lifecycle events into analytics collection, gated by flags and shared
 * state kept in AnalyticsConstants. Start registers sensor listeners and battery receivers, and
 * stop unregisters them. Resume builds a screen-level FormSession for activities without attached
 * fragments, posts it and attaches an AnalyticsCollector to the content root; activities with
 * fragments are handed to FragmentAnalytics instead. Pause completes that screen session with
 * submission and timing fields and posts it again. Resume has to run before pause on the same
 * screen, because pause reads the screenName and screenStartTimestamp that resume stored.
 */
package com.jalvafen.api.analytics

import android.app.Activity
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
import com.jalvafen.api.analytics.enums.EventEnums
import com.jalvafen.api.analytics.model.FormSession
import com.jalvafen.api.analytics.network.PostData
import com.jalvafen.api.analytics.utils.TimeUtils
import com.jalvafen.api.analytics.utils.Utils

object AnalyticsApplication {
    @JvmStatic
    fun registerJalvafenEvents(events: EventEnums, activity: Activity) {
        // Events are dropped unless both app-level collection and readiness flags are set, except
        // stop, which always releases what start registered; other enum values are ignored.
        if (events == EventEnums.EVENT_STOPPED || collectAnalyticsAppLevel && isReadyToCollect) {
            when (events) {
                EventEnums.EVENT_STARTED -> onActivityStarted(activity)
                EventEnums.EVENT_RESUMED -> onActivityResumed(activity)
                EventEnums.EVENT_PAUSED -> onActivityPaused(activity)
                EventEnums.EVENT_STOPPED -> onActivityStopped(activity)
                else -> {}
            }
        }
    }

    @JvmStatic
    fun init() {
        // Only enables device-data collection for sessions; it sets neither
        // collectAnalyticsAppLevel nor isReadyToCollect, so events stay dropped until those are
        // set.
        collectDeviceDataForSession = true
    }

    private fun onActivityStarted(activity: Activity) {
        if (isReadyToCollect) {
            // One try covers both registrations, so if sensor registration throws, the battery
            // receiver is never registered and the exception is only logged.
            try {
                Log.d("DataCollector", "Registering sensors")
                SensorData.getSensorDataObj(activity).registerAllSensors()

                Log.d("DataCollector", "Registering battery broadcast receiver")
                BatteryDataCollector.registerAllReceivers(activity)
            } catch (e: Exception) {
                Utils.logException(this.javaClass.simpleName, e)
            }
        }
    }

    private fun onActivityResumed(activity: Activity) {
        if (isReadyToCollect) {
            // Declared outside the try so the fragment branch can use it; it stays null unless the
            // activity is a FragmentActivity.
            var fragmentManager: FragmentManager? = null

            try {
                var hasFragment = false
                if (activity is FragmentActivity) {
                    fragmentManager = activity.supportFragmentManager
                    hasFragment = fragmentManager.fragments.size != 0
                }

                // The else branch also runs for a fragment-less activity when screen-level
                // collection is off; for a plain Activity the fragmentManager non-null assertion
                // then throws, and the catch logs it.
                if (!hasFragment && collectAnalyticsScreenLevel) {
                    // Each resume starts a fresh session id and start time; pause later subtracts
                    // this timestamp to get the screen's total time.
                    formSessionId = Utils.getUUID()
                    screenStartTimestamp = TimeUtils.currentTime
                    screenName = activity.localClassName

                    // An existing FormSession is reused, so fields from an earlier screen remain
                    // unless overwritten here.
                    formSession = formSession ?: FormSession()
                    BatteryDataCollector(activity).collectBatteryInformation()

                    // Add device form analysis to FormSession
                    Utils.addOrientationSession(formSession, activity)
                    Utils.addSensorData(formSession!!, activity)
                    formSession!!.is_rooted = Utils.isDeviceRooted
                    formSession!!.screen_start_timestamp = screenStartTimestamp
                    formSession!!.screen_name = screenName

                    PostData(Utils.postPayload, activity)

                    // Attach the analytics collector to the root view of the content
                    val contentView = activity.findViewById<ViewGroup>(android.R.id.content)
                    // The first child of android.R.id.content is the activity's own layout root;
                    // with no layout set, getChildAt returns null.
                    val rootView = contentView.getChildAt(0)
                    AnalyticsCollector(rootView, activity)
                } else {
                    // Only the fragment path clears activityPaused; the screen path leaves
                    // whatever the last pause set.
                    activityPaused = false

                    // Register the FragmentCallbacks to handle the Fragments
                    val fragmentAnalytics = FragmentAnalytics(activity)
                    fragmentAnalytics.registerFragmentCallbacks(fragmentManager!!)
                }
            } catch (e: Exception) {
                Utils.logException(this.javaClass.simpleName, e)
            }
        }
    }

    private fun onActivityPaused(activity: Activity) {
        try {
            // Recomputed here rather than remembered from resume, so fragments added since resume
            // switch this pause to the fragment path.
            val hasFragment =
                activity is FragmentActivity && activity.supportFragmentManager.fragments.isNotEmpty()

            if (!hasFragment && collectAnalyticsScreenLevel) {
                formSession = formSession ?: FormSession()

                AnalyticsCollector(activity).submitInputSession()

                formSession!!.screen_name = screenName
                formSession!!.submission_type = "Tapped"
                formSession!!.submission_timestamp = TimeUtils.currentTime
                formSession!!.screen_stop_timestamp = TimeUtils.currentTime
                formSession!!.screen_start_timestamp = screenStartTimestamp
                // Total time runs from the resume-time start to the submission timestamp, not to
                // the stop timestamp, which comes from a separate currentTime read.
                formSession!!.ms_screen_total_time = TimeUtils.getTimeDiff(
                    screenStartTimestamp, formSession!!.submission_timestamp
                )

                PostData(Utils.postPayload, activity)
            } else if (!hasFragment) {
                // A fragment-less activity paused with screen-level collection off turns it back
                // on, so the next resume collects screen data.
                collectAnalyticsScreenLevel = true
            }
            // Set after either branch, but skipped if anything above throws.
            activityPaused = true
        } catch (e: Exception) {
            Utils.logException(this.javaClass.simpleName, e)
        }
    }

    private fun onActivityStopped(activity: Activity) {
        try {
            // If sensor unregistration throws, the battery receivers stay registered.
            SensorData.getSensorDataObj(activity).unRegisterAllSensors()
            BatteryDataCollector.unRegisterReceivers(activity)
        } catch (e: Exception) {
            Utils.logException(this.javaClass.simpleName, e)
        }
    }
}
