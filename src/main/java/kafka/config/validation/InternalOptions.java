/*
 * Wraps a list of key/value option entries, answers typed lookups with fallbacks, and tracks which
 * keys have been read. The constructor copies all keys into remainingKeys; each lookup through
 * resolve and each prefix scan removes keys from it, so once all readers have run,
 * hasRemainingKeys reveals entries nobody asked for. The entity list itself is not modified, so
 * values stay readable repeatedly, and hasKey checks presence without marking a key as used.
 */
package kafka.config.validation;

import com.hivemq.extensions.kafka.configuration.entities.InternalOptionEntity;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InternalOptions {
    private static final @NotNull Logger log = LoggerFactory.getLogger(InternalOptions.class);
    
    @NotNull
    private final List<String> remainingKeys;
    
    @NotNull
    private final List<InternalOptionEntity> entities;

    public InternalOptions(@NotNull final List<InternalOptionEntity> entities) {
        // Keys are copied in list order, with null keys and duplicates kept as separate elements.
        remainingKeys = entities.stream().map(InternalOptionEntity::getKey).collect(Collectors.toList());
        this.entities = entities;
    }
    
    public boolean hasRemainingKeys() {
        return !remainingKeys.isEmpty();
    }
    
    @NotNull
    public List<String> getRemainingKeys() {
        // Returns the tracking list itself, so a caller changing it changes what later counts as
        // remaining.
        return remainingKeys;
    }

    public boolean getBoolean(@NotNull final String key, final boolean defaultValue) {
        // Boolean.parseBoolean never throws: any value other than "true" in any letter case, such
        // as "yes" or "1", reads as false rather than the default.
        return resolve(key, Boolean::parseBoolean, defaultValue);
    }

    public int getInt(@NotNull final String key, final int defaultValue) {
        // A value that does not parse, such as "12a" with getInt("k", 5), is logged at debug and
        // returns 5; the key still counts as used.
        return resolve(key, Integer::parseInt, defaultValue);
    }

    public long getLong(@NotNull final String key, final long defaultValue) {
        return resolve(key, Long::parseLong, defaultValue);
    }

    public @NotNull String getStringOrDefault(
            @NotNull final String key,
            @NotNull final String defaultValue) {
        var result = getString(key);

        // Only an absent key or a null value gives the default; an empty value is returned as "".
        if (result == null) {
            return defaultValue;
        }

        return result;
    }

    public @Nullable String getString(@NotNull final String key) {
        return resolve(key, Function.identity(), null);
    }
    
    public boolean hasKey(@NotNull String key) {
        return entities.stream().anyMatch(entity -> key.equals(entity.getKey()));
    }

    public void consumeByPrefix(final @NotNull String prefix, final @NotNull BiConsumer<String, String> consumer) {
        for (final InternalOptionEntity entity : entities) {
            final String key = entity.getKey();
            if ((key != null) && key.startsWith(prefix)) {
                // One removal runs per matching entity, so duplicate keys under the prefix are all
                // cleared; the consumer also receives null values unfiltered.
                remainingKeys.remove(key);
                consumer.accept(key, entity.getValue());
            }
        }
    }
    
    private @Nullable <T> T resolve(
            @NotNull final String key,
            @NotNull final Function<String, T> parser,
            @Nullable final T defaultValue) {
        // The key is consumed before parsing, so even a lookup that falls back to the default
        // marks it as used.
        String value = consumeValue(key);

        if (value == null) {
            return defaultValue;
        }

        try {
            return parser.apply(value);
        } catch (Exception e) {
            log.debug(
                    "{}: Illegal format for internal configuration {} using default value {}",
                    "Example Enterprise Extension for Kafka",
                    key,
                    defaultValue,
                    e);

            return defaultValue;
        }
    }
    
    // Marks the key as used; the last matching entry wins
    private @Nullable String consumeValue(@NotNull String key) {
        // List.remove drops only the first occurrence, so a key listed twice stays once in
        // remainingKeys after a single lookup. Because the later entry wins, entries ("a","1")
        // then ("a",null) yield null, and callers get the default.
        remainingKeys.remove(key);
        String value = null;
        for (final InternalOptionEntity entity : entities) {
            if (key.equals(entity.getKey())) {
                value = entity.getValue();
            }
        }
        return value;
    }
}
