package com.gallanor.walkietalkie.net

import android.content.Context
import android.content.SharedPreferences

/**
 * Pich2Pich — Meshtastic MQTT configuration.
 *
 * Persists user settings for the optional Meshtastic MQTT bridge:
 *  - enabled            : master toggle (default false, opt-in)
 *  - mqtt_host          : MQTT broker host
 *  - mqtt_port          : MQTT broker port (default 1883)
 *  - mqtt_topic         : Subscribe topic pattern (default "msh/+/2/json/#")
 *  - mqtt_send_topic    : Publish topic for outgoing mesh messages
 */
class MeshtasticPrefs(context: Context) {
    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences("pich_meshtastic", Context.MODE_PRIVATE)

    /**
     * Guarded by a marker key so the reset runs once per install; afterwards user choices for
     * these toggles persist.
     */
    init {
        // One-time reset of the BLE and LoRa fallback toggles to off.
        if (!sp.getBoolean("opt_in_cleared_v111", false)) {
            // apply() writes asynchronously; the in-memory values are updated immediately so
            // getters below already see false.
            sp.edit()
                .putBoolean("ble_enabled", false)
                .putBoolean("lora_auto_fallback", false)
                .putBoolean("opt_in_cleared_v111", true)
                .apply()
        }
    }

    /**
     * Master toggle for the bridge; defaults to false so nothing connects until the user opts in.
     */
    var enabled: Boolean
        get() = sp.getBoolean("enabled", false)
        set(v) = sp.edit().putBoolean("enabled", v).apply()

    /** Enable Meshtastic BLE transport. User opt-in. */
    var bleEnabled: Boolean
        get() = sp.getBoolean("ble_enabled", false)
        set(v) = sp.edit().putBoolean("ble_enabled", v).apply()

    /** Use LoRa (MQTT) as an automatic fallback. User opt-in. */
    var loraAutoFallback: Boolean
        get() = sp.getBoolean("lora_auto_fallback", false)
        set(v) = sp.edit().putBoolean("lora_auto_fallback", v).apply()

    /** MQTT broker host */
    var mqttHost: String
        get() = sp.getString("mqtt_host", "192.168.0.1") ?: "192.168.0.1"
        set(v) = sp.edit().putString("mqtt_host", v.trim()).apply()

    /** MQTT broker port */
    var mqttPort: Int
        get() = sp.getInt("mqtt_port", 1883)
        set(v) = sp.edit().putInt("mqtt_port", v).apply()

    /** Topic to subscribe for incoming mesh messages (supports MQTT wildcards). */
    var mqttTopic: String
        get() = sp.getString("mqtt_topic", "msh/+/2/json/#") ?: "msh/+/2/json/#"
        set(v) = sp.edit().putString("mqtt_topic", v.trim()).apply()

    /** Topic to publish our outgoing messages. */
    var mqttSendTopic: String
        get() = sp.getString("mqtt_send_topic", "msh/2/json/mqtt/") ?: "msh/2/json/mqtt/"
        set(v) = sp.edit().putString("mqtt_send_topic", v.trim()).apply()
}
