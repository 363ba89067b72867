package com.jalvafen.api.analytics

import android.app.Activity
import android.content.res.Resources
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Button
import com.jalvafen.api.analytics.model.ButtonSession
import com.jalvafen.api.analytics.model.FormSession
import com.jalvafen.api.analytics.utils.TimeUtils
import com.jalvafen.api.analytics.utils.Utils

/**
 * Records the taps on a screen's buttons. The recorded taps wait here until
 * [submitInputSession] moves them into the form session.
 */
class AnalyticsCollector(activity: Activity) {

    /** Attaches to every button in the view tree under [rootView]. */
    constructor(rootView: View, activity: Activity) : this(activity) {
        // Only this constructor attaches to buttons. The primary constructor records nothing by
        // itself.
        attach(rootView)
    }

    /**
     * Walks the tree depth-first. Button subclasses are tracked too.
     */
    private fun attach(view: View) {
        if (view is Button) {
            track(view)
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) attach(view.getChildAt(i))
        }
    }

    /**
     * Each button has its own begin. An ACTION_UP with no ACTION_DOWN before it uses 0.
     * setOnTouchListener replaces any touch listener already on the button.
     */
    private fun track(button: Button) {
        var begin = 0L
        // Returns false so that the app's own click handling still happens.
        button.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> begin = TimeUtils.currentTime
                MotionEvent.ACTION_UP -> {
                    val end = TimeUtils.currentTime
                    // A view with no resource name is reported by its numeric id, for example
                    // "1001" or "-1".
                    val elementId = try {
                        view.resources.getResourceEntryName(view.id)
                    } catch (e: Resources.NotFoundException) {
                        view.id.toString()
                    }
                    // The tap counts as a long press when it is held at least the system
                    // long-press timeout.
                    buttonSessions += ButtonSession(
                        Utils.getUUID(), begin, end, button.text.toString(), elementId,
                        TimeUtils.getTimeDiff(begin, end) >= ViewConfiguration.getLongPressTimeout(),
                        event.x.toDouble(), event.y.toDouble(), view.height, view.width
                    )
                }
            }
            false
        }
    }

    /** Moves the recorded taps into the form session's button sessions. */
    fun submitInputSession() {
        // Creates the form session if there is none, so the taps are never dropped.
        val formSession = AnalyticsConstants.formSession ?: FormSession().also { AnalyticsConstants.formSession = it }
        formSession.button_sessions = buttonSessions.toList()
        buttonSessions.clear()
    }

    companion object {
        /**
         * Lives in the companion, so taps from every instance and screen share one list until
         * submitted.
         */
        private val buttonSessions = mutableListOf<ButtonSession>()
    }
}
