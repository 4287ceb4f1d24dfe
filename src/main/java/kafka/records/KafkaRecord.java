package kafka.records;

import java.util.List;

import org.apache.kafka.common.header.Header;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Kafka record as transformers see it: one that was polled, or one to write (then partition,
 * timestamp and offset may be left unset).
 */
public class KafkaRecord {

    private final @NotNull String topic;
    private final @Nullable Integer partition;
    private final @Nullable Long timestamp;
    private final long offset;
    private final byte @Nullable [] key;
    private final byte @Nullable [] value;
    private final @NotNull List<Header> headers;

    public KafkaRecord(
            final @NotNull String topic,
            final @Nullable Integer partition,
            final @Nullable Long timestamp,
            final long offset,
            final byte @Nullable [] key,
            final byte @Nullable [] value,
            final @NotNull List<Header> headers) {
        this.topic = topic;
        this.partition = partition;
        this.timestamp = timestamp;
        this.offset = offset;
        this.key = key;
        this.value = value;
        this.headers = headers;
    }

    public @NotNull String getTopic() {
        return topic;
    }

    public @Nullable Integer getPartition() {
        return partition;
    }

    public @Nullable Long getTimestamp() {
        return timestamp;
    }

    /**
     * @return the offset of a polled record, -1 for one to write
     */
    public long getOffset() {
        return offset;
    }

    public byte @Nullable [] getKey() {
        return key;
    }

    public byte @Nullable [] getValue() {
        return value;
    }

    public @NotNull List<Header> getHeaders() {
        return headers;
    }
}
