package kafka.sdk;

import kafka.records.ErrorSink;
import kafka.records.KafkaRecord;

import org.jetbrains.annotations.NotNull;

/**
 * What a kafka-to-mqtt transformer gets: the record and where to report problems with it.
 */
public class TransformerInput {

    private final @NotNull KafkaRecord record;
    private final @NotNull ErrorSink errorSink;

    public TransformerInput(final @NotNull KafkaRecord record, final @NotNull ErrorSink errorSink) {
        this.record = record;
        this.errorSink = errorSink;
    }

    public @NotNull KafkaRecord getRecord() {
        return record;
    }

    public @NotNull ErrorSink getErrorSink() {
        return errorSink;
    }
}
