package config.model;

import org.jetbrains.annotations.NotNull;

/**
 * The Kafka producer ack levels.
 */
public enum AckLevel {

    /**
     * These are the strings the Kafka producer acks setting takes: "0", "1" and "all".
     */
    ZERO("0"), 
    
    ONE("1"), 
    
    ALL("all");

    @NotNull
    private final String value;

    /**
     * Sets the value.
     *
     * @param value The value.
     */
    AckLevel(@NotNull final String value) {
        
        this.value = value;
    }

    /**
     * The value.
     *
     * @return The value.
     */
    @NotNull
    public String getValue() {
        
        return this.value;
    }

}
