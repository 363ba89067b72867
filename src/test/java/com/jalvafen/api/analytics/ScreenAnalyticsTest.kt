package com.jalvafen.api.analytics

import android.app.Activity
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Bundle
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jalvafen.api.analytics.enums.EventEnums
import com.jalvafen.api.analytics.stubs.CollectionServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ScreenAnalyticsTest {
    /**
     * JUnit makes a new instance for each test, so each test has its own server.
     */
    private val server = CollectionServer()
    private val application get() = RuntimeEnvironment.getApplication()
    private val sensorManager get() = application.getSystemService(SensorManager::class.java)

    /** An activity of an app that keeps its own Application and forwards its events. */
    class ForwardingActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(AnalyticsExample.buttons(this))
        }

        // Each event is forwarded after the activity's own step has run.
        override fun onStart() = super.onStart().also { AnalyticsApplication.registerJalvafenEvents(EventEnums.EVENT_STARTED, this) }
        override fun onResume() = super.onResume().also { AnalyticsApplication.registerJalvafenEvents(EventEnums.EVENT_RESUMED, this) }
        override fun onPause() = super.onPause().also { AnalyticsApplication.registerJalvafenEvents(EventEnums.EVENT_PAUSED, this) }
        override fun onStop() = super.onStop().also { AnalyticsApplication.registerJalvafenEvents(EventEnums.EVENT_STOPPED, this) }
    }

    @Before
    fun setUp() {
        AnalyticsConstants.environment = server.url
        AnalyticsConstants.isReadyToCollect = true
        AnalyticsConstants.collectAnalyticsAppLevel = true
        // The form session outlives each test, so it is cleared.
        AnalyticsConstants.formSession = null
        // Level 40 of scale 80 should report battery_level 50 and charging.
        application.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 80).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
        )
    }

    @After
    fun tearDown() = server.close()

    /** Runs the screen through start, resume, a tap on Buy, pause and stop, as the device would. */
    private fun assertScreenTracked(screen: Class<out Activity>) {
        // The sensor value is sent after start and before resume, so it appears in the opening
        // payload.
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
        shadowOf(sensorManager).addSensor(sensor)
        val controller = Robolectric.buildActivity(screen).create().start()
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(12f)).build())
        // Starting the activity registers the battery receiver.
        assertTrue(shadowOf(application).hasReceiverForIntent(Intent(Intent.ACTION_BATTERY_CHANGED)))
        controller.resume()
        AnalyticsExample.tap(controller.get())
        controller.pause().stop()
        // Stopping releases both the sensor listener and the battery receiver.
        assertFalse(shadowOf(sensorManager).hasListener(SensorData.getSensorDataObj(application)))
        assertFalse(shadowOf(application).hasReceiverForIntent(Intent(Intent.ACTION_BATTERY_CHANGED)))

        // The opening post is sent on resume and the closing one on pause.
        val (opened, closed) = server.awaitPayloads(2).map { form(it) }
        assertTrue(opened["screen_name"].asString.endsWith(screen.simpleName))
        assertEquals(50, opened["battery_level"].asInt)
        assertTrue(opened["is_charging"].asBoolean)
        assertEquals("portrait", opened["orientation"].asString)
        assertEquals(12f, opened["sensor_data"].asJsonObject.entrySet().single().value.asJsonArray[0].asFloat)
        // Gson leaves null fields out, so no taps means no key.
        assertFalse(opened.has("button_sessions"))
        assertEquals("Tapped", closed["submission_type"].asString)
        assertEquals("Buy", closed["button_sessions"].asJsonArray.single().asJsonObject["button_title"].asString)
        assertEquals(
            closed["submission_timestamp"].asLong - closed["screen_start_timestamp"].asLong,
            closed["ms_screen_total_time"].asLong
        )
    }

    private fun form(json: String): JsonObject = JsonParser.parseString(json).asJsonObject["form_data"].asJsonObject

    @Test
    @Config(application = JalvafenAnalyticsApplication::class)
    fun tracksScreenThroughApplicationClass() = assertScreenTracked(AnalyticsExample.CheckoutActivity::class.java)

    @Test
    fun tracksScreenThroughForwardedEvents() {
        // An app that forwards events calls init before its activities start.
        AnalyticsApplication.init()
        assertScreenTracked(ForwardingActivity::class.java)
    }

    @Test
    fun dropsForwardedEventsUntilReady() {
        AnalyticsConstants.isReadyToCollect = false
        // While not ready, a whole lifecycle leaves no form session.
        Robolectric.buildActivity(ForwardingActivity::class.java).setup().pause().stop()
        assertNull(AnalyticsConstants.formSession)
    }

    @Test
    fun releasesReceiversOnStopAfterReadinessEnds() {
        val controller = Robolectric.buildActivity(ForwardingActivity::class.java).create().start()
        // Readiness ends between start and stop, and the stop must still release the receiver.
        AnalyticsConstants.isReadyToCollect = false
        controller.stop()
        assertFalse(shadowOf(application).hasReceiverForIntent(Intent(Intent.ACTION_BATTERY_CHANGED)))
    }

    @Test
    @Config(application = JalvafenAnalyticsApplication::class)
    fun unregistersCallbacksWhenAppLevelCollectionIsOff() {
        // With app-level collection off, the first activity removes the callbacks. Turning it back
        // on does not bring them back for the second activity.
        AnalyticsConstants.collectAnalyticsAppLevel = false
        Robolectric.buildActivity(AnalyticsExample.CheckoutActivity::class.java).setup()
        AnalyticsConstants.collectAnalyticsAppLevel = true
        Robolectric.buildActivity(AnalyticsExample.CheckoutActivity::class.java).setup()
        assertNull(AnalyticsConstants.formSession)
        assertFalse(shadowOf(application).hasReceiverForIntent(Intent(Intent.ACTION_BATTERY_CHANGED)))
    }

    @Test
    @Config(application = JalvafenAnalyticsApplication::class)
    fun tracksEachFragmentAsAScreen() {
        // The screen is named after the fragment's class, not the activity's.
        val controller = Robolectric.buildActivity(AnalyticsExample.ProfileActivity::class.java).setup()
        AnalyticsExample.tap(controller.get())
        controller.pause()
        val (opened, closed) = server.awaitPayloads(2).map { form(it) }
        assertEquals("ProfileFragment", opened["screen_name"].asString)
        assertFalse(opened.has("button_sessions"))
        assertEquals("ProfileFragment", closed["screen_name"].asString)
        assertEquals("Buy", closed["button_sessions"].asJsonArray.single().asJsonObject["button_title"].asString)
    }
}
