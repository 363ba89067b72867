package com.jalvafen.api.analytics

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import java.util.concurrent.ConcurrentHashMap

/**
 * Listens to every sensor of the device and keeps the latest values of each, by sensor name.
 */
class SensorData private constructor(private val context: Context) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val latestValues = ConcurrentHashMap<String, List<Float>>()

    fun registerAllSensors() {
        for (sensor in sensorManager.getSensorList(Sensor.TYPE_ALL)) {
            // One listener for all sensors, so a single unregisterListener(this) removes them all.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    fun unRegisterAllSensors() {
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // The key is the name, or the type number when there is no name. Sensors that share a name
        // overwrite each other's entry.
        latestValues[event.sensor.name ?: event.sensor.type.toString()] = event.values.toList()
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    companion object {
        private var instance: SensorData? = null

        /** The one instance of the application. */
        @JvmStatic
        fun getSensorDataObj(context: Context): SensorData {
            val application = context.applicationContext
            // Rebuilt only when the application context differs, as with a new Application in each
            // test.
            return instance?.takeIf { it.context === application } ?: SensorData(application).also { instance = it }
        }
    }
}
