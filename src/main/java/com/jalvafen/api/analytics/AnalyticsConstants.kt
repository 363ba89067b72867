package com.jalvafen.api.analytics

import com.jalvafen.api.analytics.model.DeviceData
import com.jalvafen.api.analytics.model.FormSession

/**
 * Settings that the app sets and state that the SDK's callbacks share.
 */
object AnalyticsConstants {
    /**
     * While false, forwarded lifecycle events are dropped.
     */
    var isReadyToCollect = false
    var collectAnalyticsAppLevel = true
    var collectAnalyticsScreenLevel = true
    var collectDeviceDataForSession = false
    var activityPaused = false
    var formSession: FormSession? = null
    var formSessionId: String? = null
    var screenName: String? = null
    var screenStartTimestamp: Long = 0
    var sessionId: String? = null
    var merchantId: String? = null

    /** URL of the collection server that payloads are posted to. */
    var environment: String? = null
    var deviceData: DeviceData? = null
    /**
     * Starts at NOT_STARTED. These live for the whole process, so tests reset them.
     */
    var deviceDataCollectionStatus: DeviceDataCollector.CollectionStatus? =
        DeviceDataCollector.CollectionStatus.NOT_STARTED
}
