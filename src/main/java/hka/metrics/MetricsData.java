package hka.metrics;

import java.util.Collections;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

/**
 * One sampled metric: its registry name and its raw values by sample time (epoch millis).
 * Immutable; the values are copied on construction.
 */
public final class MetricsData {

    private final @NotNull String name;
    private final @NotNull NavigableMap<Long, Double> values;

    public MetricsData(final @NotNull String name, final @NotNull NavigableMap<Long, Double> values) {
        this.name = name;
        this.values = Collections.unmodifiableNavigableMap(new TreeMap<>(values));
    }

    public @NotNull String getName() {
        return name;
    }

    public @NotNull NavigableMap<Long, Double> getValues() {
        return values;
    }
}
