package com.jalvafen.api.analytics

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.jalvafen.api.analytics.stubs.CollectionServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The host app: Robolectric runs it with JalvafenAnalyticsApplication as its application, as an
 * app's manifest names it. Run with `mvn test -Dtest=AnalyticsExample`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = JalvafenAnalyticsApplication::class)
class AnalyticsExample {

    /** A screen whose layout, built in code, has two buttons. */
    class CheckoutActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(buttons(this))
        }
    }

    class ProfileFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            buttons(requireContext())
    }

    class ProfileActivity : FragmentActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            supportFragmentManager.beginTransaction().add(android.R.id.content, ProfileFragment()).commit()
        }
    }

    @Test
    fun run() {
        CollectionServer().use { server ->
            AnalyticsConstants.merchantId = "123456"
            // Posts go to the local stub server.
            AnalyticsConstants.environment = server.url
            AnalyticsConstants.isReadyToCollect = true

            val collected = CountDownLatch(1)
            // Waits at most 10 seconds, then goes on even if collection has not finished.
            DeviceDataCollector(RuntimeEnvironment.getApplication()).startDeviceDataCollection(
                { collected.countDown() }, { _, error -> println("Device data collection failed: $error") })
            collected.await(10, TimeUnit.SECONDS)
            // The first payload is the device data.
            server.awaitPayloads(1)

            for (screen in listOf(CheckoutActivity::class.java, ProfileActivity::class.java)) {
                // setup() runs create, start and resume, so the screen's opening post is sent
                // before the tap.
                val controller = Robolectric.buildActivity(screen).setup()
                tap(controller.get())
                controller.pause().stop()
            }

            // Five payloads, the device data one included.
            val payloads = server.awaitPayloads(5)
            println("Payloads received, in order:")
            payloads.forEach(::println)
        }
    }

    companion object {
        /**
         * A fixed id lets tap() find the button. It has no resource name, so its button session
         * reports "1001".
         */
        const val BUY = 1001

        fun buttons(context: android.content.Context) = LinearLayout(context).apply {
            addView(Button(context).apply { id = BUY; text = "Buy" })
            // Cancel has no id and is never tapped, but the collector still attaches to it.
            addView(Button(context).apply { text = "Cancel" })
        }

        /** Taps the screen's Buy button. */
        fun tap(activity: Activity) {
            val view = activity.requireViewById<View>(BUY)
            // ACTION_DOWN and ACTION_UP at (5, 5) go out back to back, so they record as a short
            // tap.
            val time = SystemClock.uptimeMillis()
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 5f, 5f, 0))
            }
        }
    }
}
