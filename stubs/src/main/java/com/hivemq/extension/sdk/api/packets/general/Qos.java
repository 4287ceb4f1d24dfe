package com.hivemq.extension.sdk.api.packets.general;

/**
 * Stand-in for the broker SDK's MQTT quality of service levels.
 */
public enum Qos {
    AT_MOST_ONCE,
    AT_LEAST_ONCE,
    EXACTLY_ONCE;

    /**
     * @return the MQTT number of the level: 0, 1 or 2
     */
    public int getQosNumber() {
        return ordinal();
    }
}
