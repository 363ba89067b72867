package com.jalvafen.api.analytics.enums

/**
 * The lifecycle events an app forwards when it keeps its own Application class.
 */
enum class EventEnums {
    EVENT_CREATED, EVENT_STARTED, EVENT_RESUMED, EVENT_PAUSED, EVENT_STOPPED, EVENT_DESTROYED
}
