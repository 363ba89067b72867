/*
 * Top-level record bundling device data, a form session, a merchant id and a session id, kept
 * intact by @Keep.
 */
package com.jalvafen.api.analytics.model

import androidx.annotation.Keep

@Keep
data class PostPayLoad (
    var device_data: DeviceData? = null,
    var form_data: FormSession? = null,
    var merchant_id: String? = null,
    var session_id: String? = null
)
