/*
 * Holds one button tap: its ids, title, begin and end timestamps, long-press flag, and position
 * and size. @Keep stops shrinking from removing or renaming the class.
 */
package com.jalvafen.api.analytics.model

import androidx.annotation.Keep

@Keep
data class ButtonSession (

    var button_session_id: String? = null,

    var button_tap_begin_timestamp: Long = 0,

    var button_tap_end_timestamp: Long = 0,

    var button_title: String? = null,

    var element_id: String? = null,

    var is_long_pressed: Boolean? = false,

    var x_coordinate: Double? = null,

    var y_coordinate: Double? = null,

    var height: Int? = null,

    var width: Int? = null

)
