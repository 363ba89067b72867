package com.jalvafen.api.analytics.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.jalvafen.api.analytics.AnalyticsConstants
import com.jalvafen.api.analytics.model.PostPayLoad
import com.jalvafen.api.analytics.utils.Utils
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Posts the payload as JSON to the collection server at [AnalyticsConstants.environment].
 * The JSON is made at once, since the callers keep changing the form session after the call;
 * posts go out one at a time, in the order they were made.
 */
class PostData(payload: PostPayLoad, context: Context) {
    init {
        // Serialized on the caller's thread before queuing.
        val json = Gson().toJson(payload)
        // Read now, so a later change of environment does not redirect posts already queued.
        val url = AnalyticsConstants.environment
        sender.execute {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Kotlin's toByteArray encodes the JSON as UTF-8.
                connection.outputStream.use { it.write(json.toByteArray()) }
                // Reading responseCode waits for the reply. The status is only logged.
                Log.d(TAG, "Posted to $url: ${connection.responseCode}")
                connection.disconnect()
            } catch (e: Exception) {
                Utils.logException(TAG, e)
            }
        }
    }

    companion object {
        private const val TAG = "PostData"
        /**
         * One thread keeps the posts in order. As a daemon, it does not keep the process alive.
         */
        private val sender = Executors.newSingleThreadExecutor { Thread(it, TAG).apply { isDaemon = true } }
    }
}
