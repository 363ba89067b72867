package com.jalvafen.api.analytics.model

import androidx.annotation.Keep

@Keep
data class FormSession (

    var screen_name: String? = null,

    var screen_start_timestamp: Long = 0,

    var screen_stop_timestamp: Long = 0,

    var submission_type: String? = null,

    var submission_timestamp: Long = 0,

    var ms_screen_total_time: Long = 0,

    var is_rooted: Boolean? = null,

    var orientation: String? = null,

    var battery_level: Int? = null,

    var is_charging: Boolean? = null,

    var sensor_data: Map<String, List<Float>>? = null,

    var button_sessions: List<ButtonSession>? = null

)
