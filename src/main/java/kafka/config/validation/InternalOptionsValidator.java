/*
 * Validates the optional internal-option entries by running them through option readers and
 * collecting messages in the caller's error list. In strict mode it also requires each entry to
 * have a key and a value, and rejects any key that no reader consumed. In lenient mode only the
 * identifier checks on the consumer group ID prefix and postfix and the producer client ID prefix
 * can add errors.
 */
package kafka.config.validation;

import com.hivemq.extensions.kafka.configuration.entities.InternalOptionEntity;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import hka.settings.ConsumerConfig;
import hka.config.ExtensionConfig;

class InternalOptionsValidator {
    static void validate(
            final @NotNull List<String> errors,
            final @Nullable List<InternalOptionEntity> internalOptions,
            final boolean strict) {
        
        if (internalOptions == null || internalOptions.isEmpty()) {
            return;
        }
        
        // A missing key and a missing value are reported per entry without stopping, so one bad
        // entry can add two messages, and processing continues to the reading step either way.
        if (strict) {
            for (final InternalOptionEntity internalOption : internalOptions) {
                if (internalOption.getKey() == null || internalOption.getKey().isEmpty()) {
                    errors.add("An internal option is missing a key.");
                }
                if (internalOption.getValue() == null) {
                    errors.add("An internal option is missing a value.");
                }
            }
        }

        final var options = new InternalOptions(internalOptions);
        // Internal Options needs to be consumed
        new ConsumerConfig(options, 0);

        final var extensionConfig = new ExtensionConfig(options);
        // The consume calls get no-op consumers and the ConsumerConfig instance is discarded; what
        // matters is that all these readers run on options before the remaining-keys check below.
        extensionConfig.consumeConsumerOptions((key, value) -> {});
        extensionConfig.consumeProducerOptions((key, value) -> {});
        extensionConfig.consumeCommonOptions((key, value) -> {});

        // Outside strict mode, leftover keys are accepted silently.
        if (strict && options.hasRemainingKeys()) {
            errors.add("Unsupported internal configuration keys: " + options.getRemainingKeys());
        }

        // An empty value skips the check, so the identifier rules apply only to a prefix or
        // postfix that is actually set.
        if (!extensionConfig.getConsumerGroupIdPrefix().isEmpty()) {
            IdentifierValidator.validate(
                    errors,
                    "Internal Option",
                    "kafka.consumer.consumer.group.id.prefix",
                    extensionConfig.getConsumerGroupIdPrefix());
        }

        if (!extensionConfig.getConsumerGroupIdPostfix().isEmpty()) {
            IdentifierValidator.validate(
                    errors,
                    "Internal Option",
                    "kafka.consumer.consumer.group.id.postfix",
                    extensionConfig.getConsumerGroupIdPostfix());
        }

        if (!extensionConfig.getProducerClientIdPrefix().isEmpty()) {
            IdentifierValidator.validate(
                    errors,
                    "Internal Option",
                    "kafka.producer.client.id.prefix",
                    extensionConfig.getProducerClientIdPrefix());
        }
    }
}
