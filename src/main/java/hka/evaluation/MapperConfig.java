package hka.evaluation;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.avro.generic.GenericRecord;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The syntax of references to values of a decoded record in the configured publish fields: "${path}"
 * stands for the value at the path (see PathEvaluator), for example "sensors/${device/id}".
 */
@Singleton
public class MapperConfig {

    private static final @NotNull Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)}");

    @Inject
    public MapperConfig() {
    }

    /**
     * @return the path when the whole value is one reference, otherwise null
     */
    public @Nullable String referencePath(final @NotNull String configured) {
        final Matcher matcher = REFERENCE.matcher(configured);
        return matcher.matches() ? matcher.group(1) : null;
    }

    /**
     * Replaces each reference by the value at its path. Without a record the value stays as it is.
     *
     * @throws IllegalArgumentException when a path has no value in the record
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public @NotNull String resolve(
            final @NotNull String configured,
            final @Nullable GenericRecord record,
            final @NotNull PathEvaluator evaluator) {
        if (record == null) {
            return configured;
        }
        final Matcher matcher = REFERENCE.matcher(configured);
        final StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            final Object value = evaluator.evaluate(record, matcher.group(1));
            if (value == null) {
                throw new IllegalArgumentException("No value at path '" + matcher.group(1) + "'");
            }
            final String text = value instanceof byte[] ?
                    new String((byte[]) value, PathEvaluator.TEXT_CHARSET) : Objects.toString(value);
            matcher.appendReplacement(result, Matcher.quoteReplacement(text));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
