/*
 * Builds human-readable device descriptions from android.os.Build fields and the default Bluetooth
 * adapter, falling back to "Unknown" where the adapter or its name is unavailable.
 */
package app.cards

import android.bluetooth.BluetoothAdapter
import android.os.Build

object DeviceInfo {
    private fun capitalize(s: String): String {
        if (s.length == 0) {
            return ""
        }
        val first = s.get(0)
        return if (Character.isUpperCase(first)) {
            s
        } else {
            Character.toUpperCase(first).toString() + s.substring(1)
        }
    }

    @JvmStatic
    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // Manufacturer "Google" with model "Pixel 7" gives "Google Pixel 7", while a model
        // starting with the manufacturer stands alone.
        var device: String = if (model.startsWith(manufacturer)) {
            capitalize(model)
        } else {
            capitalize(manufacturer) + " " + model
        }
        if (Build.DEVICE != null) {
            // The codename is appended without a space, and only while the combined length stays
            // under 47.
            if (device.length + Build.DEVICE.length < 47) {
                device += "(" + Build.DEVICE + ")"
            }
        }
        return device
    }


    val osVersion: String
        get() = Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")"

    val bluetoothName: String?
        get() {
            var bName: String?
            try {
                val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                // A null adapter or name, or any exception, gives "Unknown", so null is never
                // returned.
                bName = mBluetoothAdapter?.getName() ?: "Unknown"
            } catch (e: Exception) {
                e.printStackTrace()
                bName = "Unknown"

            }
            return bName
        }
}
