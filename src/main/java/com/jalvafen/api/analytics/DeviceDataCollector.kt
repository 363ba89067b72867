/*
 * Validates a shared session ID and merchant ID, configures the singleton DataCollector, and
 * starts a device data collection whose result arrives through a completion handler. On success
 * the returned hashtable is copied field by field into a DeviceData object stored in
 * AnalyticsConstants, and PostData is built from Utils.postPayload. All state is shared through
 * AnalyticsConstants: merchantId and a non-null environment must be set before collection starts,
 * while sessionId is generated if missing. deviceDataCollectionStatus moves to INPROGRESS and then
 * to COMPLETED or FAILED, with FAILED also carrying an Error.
 */
package com.jalvafen.api.analytics

import android.Manifest
import android.content.Context

import com.jalvafen.api.DataCollector
import com.jalvafen.api.DataCollector.Error
import com.jalvafen.api.analytics.model.DeviceData
import com.jalvafen.api.analytics.network.PostData
import com.jalvafen.api.analytics.utils.Utils

import java.util.Hashtable

/**
 * Holds the Android context that is handed to the singleton collector on every start, so one
 * instance can be reused for repeated collections.
 */
class DeviceDataCollector(var context: Context) {
    /**
     * Method use to fetch the device data and post it to end point URL
     * this method use the SDK singleton collectForSession method to fetch
     * the device data.
     * After fetching device data successfully it format the data and post it to endpoint URL
     * @param onCompletion - returns session ID which the data collector has handled internally.
     * @param onFailure - returns session ID and Error which data collector has handled internally.
     */
    fun startDeviceDataCollection(
        onCompletion: (sessionID: String?) -> Unit,
        onFailure: (sessionID: String?, error: Error) -> Unit
    ) {
        // The collector is a shared singleton, and its context is overwritten on each call, so the
        // context of the most recent caller is the one in use.
        val dataCollector = DataCollector.getInstance()
        dataCollector.setContext(this.context)
        // A missing or empty session ID is replaced with Utils.getUUID() and stored globally, so
        // later calls reuse the same ID until something else clears it.
        if (AnalyticsConstants.sessionId.isNullOrEmpty()) {
            AnalyticsConstants.sessionId =
                Utils.getUUID()
        }
        // The session ID and the merchant ID are checked by the same validator with different
        // first arguments. The session check runs first, so when both are invalid only
        // INVALID_SESSION is reported.
        if (AnalyticsConstants.sessionId != null && Utils.validateWithRegex(
                2,
                AnalyticsConstants.sessionId!!
            )
        ) {
            // Once the merchant ID passes, environment is read with !!, so a null environment
            // throws NullPointerException here, before any status is set or any callback runs.
            if (AnalyticsConstants.merchantId != null && Utils.validateWithRegex(
                    1,
                    AnalyticsConstants.merchantId!!
                )
            ) {
                // Set merchant ID
                dataCollector.merchantID = AnalyticsConstants.merchantId!!

                //Set required environment
                dataCollector.environment = AnalyticsConstants.environment!!

                //Configure location collector
                if (Utils.isPermissionGranted(this.context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Location is collected only when fine location permission is granted. With
                    // coarse permission alone the collector is told to SKIP.
                    dataCollector.setLocationCollectorConfig(DataCollector.LocationConfig.COLLECT)
                } else {
                    dataCollector.setLocationCollectorConfig(DataCollector.LocationConfig.SKIP)
                }

                // Start device dataCollection
                AnalyticsConstants.deviceDataCollectionStatus =
                    CollectionStatus.INPROGRESS // to make sure when dataCollector is running it will set INPROGRESS
                // The status is set to INPROGRESS before this call, so anything polling
                // deviceDataCollectionStatus sees the run as active until a handler method
                // replaces it.
                dataCollector.collectForSession(
                    AnalyticsConstants.sessionId,
                    object : DataCollector.CompletionHandler {
                        override fun completed(sessionID: String?) {
                            AnalyticsConstants.deviceDataCollectionStatus =
                                CollectionStatus.COMPLETED
                            // formatDeviceData runs before PostData so
                            // AnalyticsConstants.deviceData is filled first. When the collector
                            // exposes no device data, nothing is posted, but onCompletion is still
                            // called.
                            if (dataCollector.deviceData != null) {
                                formatDeviceData(dataCollector.deviceData)
                                PostData(Utils.postPayload, context)
                            }
                            onCompletion(sessionID)
                        }

                        override fun failed(sessionID: String?, error: Error) {
                            AnalyticsConstants.deviceDataCollectionStatus =
                                CollectionStatus.FAILED
                            // The error is stored on the shared FAILED constant, and onFailure
                            // receives the same Error.
                            AnalyticsConstants.deviceDataCollectionStatus?.error = error
                            onFailure(sessionID, error)
                        }
                    })
            } else {
                // These validation failures report through onFailure directly and never start the
                // collector. The session ID passed back may be one generated moments earlier.
                AnalyticsConstants.deviceDataCollectionStatus = CollectionStatus.FAILED
                AnalyticsConstants.deviceDataCollectionStatus?.error =
                    Error.INVALID_MERCHANT
                onFailure(AnalyticsConstants.sessionId, Error.INVALID_MERCHANT)
            }
        } else {
            AnalyticsConstants.deviceDataCollectionStatus = CollectionStatus.FAILED
            AnalyticsConstants.deviceDataCollectionStatus?.error =
                Error.INVALID_SESSION
            onFailure(AnalyticsConstants.sessionId, Error.INVALID_SESSION)
        }
    }

    /**
     * formatting device data values and assigns to global variable which is later
     * used to generate Json element.
     * @param data : takes hash table of string type
     */
    private fun formatDeviceData(data: Hashtable<String, String>) {
        try {
            AnalyticsConstants.deviceData = DeviceData()
            AnalyticsConstants.deviceData!!.city = if (data["city"] != null) data["city"] else null
            AnalyticsConstants.deviceData!!.country = if (data["country"] != null) data["country"] else null
            AnalyticsConstants.deviceData!!.device_cookie = if (data["dc"] != null) data["dc"] else null
            AnalyticsConstants.deviceData!!.device_cookie_elapsed_time = data["dc_et"]?.toDoubleOrNull()
            AnalyticsConstants.deviceData!!.fingerprint_collector_elapsed_time = data["fingerprint_et"]?.toDoubleOrNull()
            AnalyticsConstants.deviceData!!.geocoding_elapsed_time = data["geocoding_et"]?.toDoubleOrNull()
            AnalyticsConstants.deviceData!!._instant_app = if (data["fst"] != null) data["fst"]?.toBoolean() else null
            AnalyticsConstants.deviceData!!.iso_country_code = if (data["iso_country_code"] != null) data["iso_country_code"] else null
            AnalyticsConstants.deviceData!!.language = if (data["ln"] != null) data["ln"] else null
            AnalyticsConstants.deviceData!!.language_elapsed_time = data["ln_et"]?.toDoubleOrNull()
            AnalyticsConstants.deviceData!!.last_modified_time = if (data["ltm"] != null) data["ltm"]?.toLongOrNull() else null
            AnalyticsConstants.deviceData!!.latitude = if (data["lat"] != null) data["lat"]?.toDoubleOrNull() else null
            AnalyticsConstants.deviceData!!.longitude = if (data["lon"] != null) data["lon"]?.toDoubleOrNull() else null
            AnalyticsConstants.deviceData!!.model = if (data["mdl"] != null) data["mdl"] else null
            AnalyticsConstants.deviceData!!.model_elapsed_time = data["mdl_et"]?.toDoubleOrNull()
            AnalyticsConstants.deviceData!!.old_device_cookie = if (data["odc"] != null) data["odc"] else null
            AnalyticsConstants.deviceData!!.old_device_cookie_elapsed_time = data["odc_et"]?.toDoubleOrNull()
            AnalyticsConstants.deviceData!!.org_name = if (data["org_name"] != null) data["org_name"] else null
            AnalyticsConstants.deviceData!!.os_version = if (data["os"] != null) data["os"] else null
            AnalyticsConstants.deviceData!!.os_version_elapsed_time = data["os_et"]?.toDoubleOrNull()
            AnalyticsConstants.deviceData!!.postal_code = if (data["postal_code"] != null) data["postal_code"]?.toLongOrNull() else null
            AnalyticsConstants.deviceData!!.region = if (data["region"] != null) data["region"] else null
            AnalyticsConstants.deviceData!!.screen_available = if (data["sa"] != null) data["sa"] else null
            AnalyticsConstants.deviceData!!.screen_available_elapsed_time = data["sa_et"]?.toDoubleOrNull()
            AnalyticsConstants.deviceData!!.sdk_type = if (data["st"] != null) data["st"] else null
            AnalyticsConstants.deviceData!!.sdk_version = if (data["sv"] != null) data["sv"] else null
            AnalyticsConstants.deviceData!!.street = if (data["street"] != null) data["street"] else null
            AnalyticsConstants.deviceData!!.system_collector_elapsed_time = data["system_et"]?.toDoubleOrNull()
            AnalyticsConstants.deviceData!!.timezone_august = if (data["ta"] != null) data["ta"] else null
            AnalyticsConstants.deviceData!!.timezone_february = if (data["tf"] != null) data["tf"] else null
            AnalyticsConstants.deviceData!!.timezone_now = if (data["t0"] != null) data["t0"] else null
            AnalyticsConstants.deviceData!!.location_collector_elapsed_time = data["location_et"]?.toDoubleOrNull()
            AnalyticsConstants.deviceData!!.timezone_august_elapsed_time = data["ta_et"]?.toDoubleOrNull()
            AnalyticsConstants.deviceData!!.timezone_february_elapsed_time = data["tf_et"]?.toDoubleOrNull()
            AnalyticsConstants.deviceData!!.timezone_now_elapsed_time = data["t0_et"]?.toDoubleOrNull()
            AnalyticsConstants.deviceData!!.total_client_time = if (data["e"] != null) data["e"]?.toLongOrNull() else null
            AnalyticsConstants.deviceData!!.total_client_time_elapsed_time = data["e_et"]?.toDoubleOrNull()
            AnalyticsConstants.deviceData!!.total_memory = if (data["dmm"] != null) data["dmm"] else null
            AnalyticsConstants.deviceData!!.total_memory_elapsed_time = data["dmm_et"]?.toDoubleOrNull()
        } catch (e: NumberFormatException) {
            Utils.logException(this.javaClass.simpleName, e)
        } catch (e: NullPointerException) {
            Utils.logException(this.javaClass.simpleName, e)
        } catch (e: Exception) {
            Utils.logException(this.javaClass.simpleName, e)
        }
    }

    /**
     * Each constant carries its own name as a string, and deviceDataCollectionStatus holds one of
     * these constants.
     */
    enum class CollectionStatus(private var collectionStatus: String) {
        INPROGRESS("INPROGRESS"), FAILED("FAILED"), COMPLETED("COMPLETED"), NOT_STARTED("NOT_STARTED");

        /**
         * An enum constant is a single shared instance, so this error belongs to the constant
         * itself. FAILED keeps the last error assigned to it across runs until a later failure
         * overwrites it.
         */
        var error: Error? = null

    }

}
