package com.jalvafen.api.analytics

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.jalvafen.api.analytics.AnalyticsConstants.formSession
import com.jalvafen.api.analytics.AnalyticsConstants.formSessionId
import com.jalvafen.api.analytics.AnalyticsConstants.screenName
import com.jalvafen.api.analytics.AnalyticsConstants.screenStartTimestamp
import com.jalvafen.api.analytics.model.FormSession
import com.jalvafen.api.analytics.network.PostData
import com.jalvafen.api.analytics.utils.TimeUtils
import com.jalvafen.api.analytics.utils.Utils

/**
 * Tracks each fragment of an activity as its own screen.
 */
class FragmentAnalytics(activity: Activity) {

    /** Called on every resume of the activity, so the callbacks are registered once per manager. */
    fun registerFragmentCallbacks(fragmentManager: FragmentManager) {
        // Removing first means repeated resumes leave the callbacks registered once.
        fragmentManager.unregisterFragmentLifecycleCallbacks(callbacks)
        // false: only this manager's fragments are tracked, not nested child fragments.
        fragmentManager.registerFragmentLifecycleCallbacks(callbacks, false)
    }

    companion object {
        private val callbacks = object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
                try {
                    val activity = f.requireActivity()
                    // Each fragment resume starts a new screen, with a fresh id and start time.
                    formSessionId = Utils.getUUID()
                    screenStartTimestamp = TimeUtils.currentTime
                    screenName = f.javaClass.simpleName
                    formSession = formSession ?: FormSession()
                    // These fields are filled before the post below, so the opening payload
                    // carries them.
                    BatteryDataCollector(activity).collectBatteryInformation()
                    Utils.addOrientationSession(formSession, activity)
                    Utils.addSensorData(formSession!!, activity)
                    formSession!!.is_rooted = Utils.isDeviceRooted
                    formSession!!.screen_start_timestamp = screenStartTimestamp
                    formSession!!.screen_name = screenName
                    // PostData makes its JSON in its constructor, so the opening post reflects the
                    // fields set above.
                    PostData(Utils.postPayload, activity)
                    // If requireView throws, the opening post has already been queued, and the
                    // taps are not tracked.
                    AnalyticsCollector(f.requireView(), activity)
                } catch (e: Exception) {
                    // Failures are only logged, so the fragment's lifecycle goes on.
                    Utils.logException(FragmentAnalytics::class.java.simpleName, e)
                }
            }

            override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
                try {
                    val activity = f.requireActivity()
                    formSession = formSession ?: FormSession()
                    // The taps move into the session before the closing post, so they are sent
                    // with it.
                    AnalyticsCollector(activity).submitInputSession()
                    formSession!!.screen_name = screenName
                    formSession!!.submission_type = "Tapped"
                    formSession!!.submission_timestamp = TimeUtils.currentTime
                    formSession!!.screen_stop_timestamp = TimeUtils.currentTime
                    formSession!!.screen_start_timestamp = screenStartTimestamp
                    // Start 1000 and submission 4500 give 3500 ms. The stop time is read from the
                    // clock separately.
                    formSession!!.ms_screen_total_time = TimeUtils.getTimeDiff(screenStartTimestamp, formSession!!.submission_timestamp)
                    PostData(Utils.postPayload, activity)
                } catch (e: Exception) {
                    Utils.logException(FragmentAnalytics::class.java.simpleName, e)
                }
            }
        }
    }
}
