/*
 * Fluent setters fill mutable fields and return the same builder, so calls can be chained in any
 * order before build(). build() then turns them into one KafkaRecord. Fields left unset stay null,
 * except the offset, which stays -1. Each call to header() adds one more header.
 */
package kafka.builders;

import kafka.records.KafkaRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds a KafkaRecord; only the topic is required.
 */
public class KafkaRecordBuilder {

    private @Nullable String topic;
    private @Nullable Integer partition;
    private @Nullable Long timestamp;
    /**
     * KafkaRecord treats offset -1 as a record to write, so a builder never given an offset yields
     * such a record.
     */
    private long offset = -1;
    private byte @Nullable [] key;
    private byte @Nullable [] value;
    /**
     * Headers keep the order they were added in; a repeated key adds a second header and does not
     * replace the first.
     */
    private final @NotNull List<Header> headers = new ArrayList<>();

    public @NotNull KafkaRecordBuilder topic(final @NotNull String topic) {
        this.topic = topic;
        return this;
    }

    public @NotNull KafkaRecordBuilder partition(final int partition) {
        this.partition = partition;
        return this;
    }

    public @NotNull KafkaRecordBuilder timestamp(final long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public @NotNull KafkaRecordBuilder offset(final long offset) {
        this.offset = offset;
        return this;
    }

    public @NotNull KafkaRecordBuilder key(final byte @NotNull [] key) {
        this.key = key;
        return this;
    }

    public @NotNull KafkaRecordBuilder value(final byte @NotNull [] value) {
        this.value = value;
        return this;
    }

    public @NotNull KafkaRecordBuilder header(final @NotNull String key, final byte @Nullable [] value) {
        headers.add(new RecordHeader(key, value));
        return this;
    }

    /**
     * @throws NullPointerException without a topic
     */
    public @NotNull KafkaRecord build() {
        // List.copyOf takes a snapshot, so header() calls made after build() do not change a
        // record already built. The builder can be reused: a second build() carries the same topic
        // and values. A missing topic fails with the message "topic".
        return new KafkaRecord(Objects.requireNonNull(topic, "topic"), partition, timestamp, offset, key, value, List.copyOf(headers));
    }
}
