package com.jalvafen.api.analytics

import android.Manifest
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import com.google.gson.JsonParser
import com.jalvafen.api.DataCollector
import com.jalvafen.api.analytics.stubs.CollectionServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The shadow Geocoder answers Lisbon for any coordinates.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceDataCollectorTest.LisbonGeocoder::class])
class DeviceDataCollectorTest {
    private val server = CollectionServer()
    private val application get() = RuntimeEnvironment.getApplication()

    @Implements(Geocoder::class)
    class LisbonGeocoder {
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOf(Address(Locale.US).apply { locality = "Lisbon" })
    }

    @Before
    fun setUp() {
        AnalyticsConstants.environment = server.url
        // A null session makes the collector generate one.
        AnalyticsConstants.sessionId = null
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun collectsAndPostsDeviceData() {
        AnalyticsConstants.merchantId = "123456"
        // Gives a last known GPS location at 38.72, -9.14, with the permission granted.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(application.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 38.72; longitude = -9.14 })
        val completed = CountDownLatch(1)
        var reportedSession: String? = null
        DeviceDataCollector(application).startDeviceDataCollection({
            reportedSession = it
            completed.countDown()
        }, { _, _ -> })
        assertTrue(completed.await(10, TimeUnit.SECONDS))

        val payload = JsonParser.parseString(server.awaitPayloads(1).single()).asJsonObject
        val data = payload["device_data"].asJsonObject
        assertEquals(Build.MODEL, data["model"].asString)
        assertEquals(Build.VERSION.RELEASE, data["os_version"].asString)
        assertEquals(Locale.getDefault().toString(), data["language"].asString)
        assertTrue(data.has("timezone_now") && data.has("timezone_february") && data.has("timezone_august"))
        // The cookie is a UUID string with dashes, 36 characters.
        assertEquals(36, data["device_cookie"].asString.length)
        assertEquals(38.72, data["latitude"].asDouble, 0.0)
        assertEquals("Lisbon", data["city"].asString)
        assertEquals(reportedSession, payload["session_id"].asString)
        assertEquals("123456", payload["merchant_id"].asString)
        assertEquals(DeviceDataCollector.CollectionStatus.COMPLETED, AnalyticsConstants.deviceDataCollectionStatus)
    }

    @Test
    fun reportsInvalidSessionOrMerchant() {
        // The failure is read straight after the call with no wait, so it must be reported on the
        // calling thread.
        fun failure(sessionId: String?, merchantId: String?): Pair<String?, DataCollector.Error> {
            AnalyticsConstants.sessionId = sessionId
            AnalyticsConstants.merchantId = merchantId
            var failure: Pair<String?, DataCollector.Error>? = null
            DeviceDataCollector(application).startDeviceDataCollection({}, { session, error -> failure = session to error })
            assertEquals(DeviceDataCollector.CollectionStatus.FAILED, AnalyticsConstants.deviceDataCollectionStatus)
            assertEquals(failure!!.second, AnalyticsConstants.deviceDataCollectionStatus!!.error)
            return failure!!
        }
        // The space and '!' break the session rule while the merchant is valid.
        assertEquals("bad session!" to DataCollector.Error.INVALID_SESSION, failure("bad session!", "123456"))
        // "12345x" is not six digits.
        assertEquals("session-1" to DataCollector.Error.INVALID_MERCHANT, failure("session-1", "12345x"))
        // With both null, a session id is generated as 32 hex digits, and the null merchant then
        // fails.
        val (generated, error) = failure(null, null)
        assertEquals(DataCollector.Error.INVALID_MERCHANT, error)
        assertTrue(generated!!.matches(Regex("[0-9a-f]{32}")))
    }
}
