/*
 * Draws several series stacked in one SVG: update takes samples keyed by time, each holding a
 * value per series key, and builds one filled polygon per key on top of the running total of the
 * keys before it. Keys are sorted, so a key keeps its colour and place in the stack between
 * updates. The legend is rebuilt each time with the newest value per key. Colours and number
 * format come from MetricChart.
 */
package hka.charts;

import com.google.common.html.HtmlEscapers;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;

import org.jetbrains.annotations.NotNull;

/**
 * Series stacked over time as SVG areas, with a legend (series prefix + key, latest value) and
 * description lines below.
 */
public class StackedMetricChart extends CustomComponent {

    static final int WIDTH = 600;
    static final int HEIGHT = 200;

    private final @NotNull UI ui;
    private final int historySize;
    private final @NotNull String seriesPrefix;
    private final int sampleInterval;
    private final @NotNull Label chartLabel = new Label("", ContentMode.HTML);
    private final @NotNull CssLayout legend = new CssLayout();

    public StackedMetricChart(
            final @NotNull String title,
            final @NotNull UI ui,
            final int historySize,
            final @NotNull String seriesPrefix,
            final int sampleInterval,
            final @NotNull String... descriptionLines) {
        this.ui = ui;
        this.historySize = historySize;
        this.seriesPrefix = seriesPrefix;
        this.sampleInterval = sampleInterval;
        final Label titleLabel = new Label(title);
        titleLabel.setStyleName("kafka-chart-title");
        chartLabel.setStyleName("kafka-stacked-chart-svg");
        chartLabel.setWidth("100%");
        legend.setStyleName("kafka-stacked-legend");
        final VerticalLayout layout = new VerticalLayout(titleLabel, chartLabel, legend);
        layout.setMargin(false);
        layout.setSpacing(false);
        for (final String line : descriptionLines) {
            final Label description = new Label(line);
            description.setStyleName("kafka-stacked-description");
            layout.addComponent(description);
        }
        setCompositionRoot(layout);
        setStyleName("kafka-stacked-chart");
    }

    /**
     * @param data sample time (millis) to series key to value
     */
    public void update(final @NotNull ConcurrentSkipListMap<Long, ? extends Map<String, ? extends Number>> data) {
        // The legend is rebuilt from scratch, so keys that have left the window disappear from it.
        legend.removeAllComponents();
        if (data.isEmpty()) {
            chartLabel.setValue("");
            return;
        }
        // Same time window as MetricChart: historySize - 1 intervals of sampleInterval seconds, in
        // millis, at least 1.
        final long window = Math.max(1L, (long) (historySize - 1) * sampleInterval * 1000L);
        final long start = data.lastKey() - window;
        final NavigableMap<Long, ? extends Map<String, ? extends Number>> shown = data.tailMap(start, true);
        final TreeSet<String> keys = new TreeSet<>();
        double max = 0;
        for (final Map<String, ? extends Number> values : shown.values()) {
            keys.addAll(values.keySet());
            // max is the largest stacked total at any one time, so the top of the stack just
            // reaches the top of the chart.
            max = Math.max(max, values.values().stream().mapToDouble(Number::doubleValue).sum());
        }
        final List<Long> times = new ArrayList<>(shown.keySet());
        // below holds, for each time, the sum of the series drawn so far; it starts at zero.
        final double[] below = new double[times.size()];
        final StringBuilder svg = new StringBuilder("<svg viewBox=\"0 0 " + WIDTH + " " + HEIGHT
                + "\" preserveAspectRatio=\"none\" width=\"100%\" height=\"" + HEIGHT + "\">");
        int series = 0;
        for (final String key : keys) {
            final double[] above = new double[times.size()];
            final StringBuilder upper = new StringBuilder();
            final StringBuilder lower = new StringBuilder();
            for (int i = 0; i < times.size(); i++) {
                final Number value = shown.get(times.get(i)).get(key);
                // A key missing at a time adds 0 there, so its band narrows to nothing.
                above[i] = below[i] + (value == null ? 0 : value.doubleValue());
                final double x = (times.get(i) - start) * WIDTH / (double) window;
                upper.append(point(x, y(above[i], max)));
                // The lower edge is built backwards, so the polygon runs left to right along the
                // top and back along the bottom. Example with two times and max 4: key a with 1, 2
                // spans 0 to 1 and 0 to 2; key b with 3, 1 then spans 1 to 4 and 2 to 3.
                lower.insert(0, point(x, y(below[i], max)));
            }
            svg.append("<polygon fill=\"").append(MetricChart.color(series)).append("\" fill-opacity=\"0.8\" points=\"")
                    .append(upper).append(lower.toString().trim()).append("\"/>");
            // The legend shows the newest sample, which always lies within the window; a key
            // absent there shows 0.
            final Number latest = data.lastEntry().getValue().get(key);
            // Only the text is escaped; the swatch span is markup that sets the series colour.
            legend.addComponent(new Label("<span class=\"kafka-legend-swatch\" style=\"background:"
                    + MetricChart.color(series) + "\"></span>"
                    + HtmlEscapers.htmlEscaper().escape(seriesPrefix + key + ": "
                    + MetricChart.format(latest == null ? 0 : latest, ui)), ContentMode.HTML));
            // The top of this series becomes the floor of the next.
            System.arraycopy(above, 0, below, 0, above.length);
            series++;
        }
        chartLabel.setValue(svg.append("</svg>").toString());
    }

    private static double y(final double value, final double max) {
        // Unlike MetricChart, zero maps to HEIGHT, the very bottom, and a total equal to max maps
        // to 2.
        return max > 0 ? HEIGHT - value / max * (HEIGHT - 2) : HEIGHT;
    }

    private static @NotNull String point(final double x, final double y) {
        return String.format(Locale.ROOT, "%.1f,%.1f ", x, y);
    }
}
