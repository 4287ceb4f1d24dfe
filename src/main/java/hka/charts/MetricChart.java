/*
 * Renders one metric as a dashboard tile: update takes time-stamped samples, shows the newest
 * value in a label and, for a LINE_CHART, rebuilds an SVG polyline string of the recent samples.
 * The index picks both the tile's CSS colour class and the stroke colour. The static color and
 * format helpers are shared with StackedMetricChart, which draws its series in the same palette
 * and number format.
 */
package hka.charts;

import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.jetbrains.annotations.NotNull;

/**
 * A dashboard tile: a title and the latest value shown big. A LINE_CHART also draws the history
 * as an SVG line over the last historySize samples; a STATUS tile shows the status text.
 */
public class MetricChart extends CustomComponent {

    /**
     * Palette cycled by index, so the chart with index 7 reuses the first colour.
     */
    private static final @NotNull String[] COLORS =
            {"#2f80c8", "#27a17a", "#e08a1e", "#8a5cc2", "#d14b6a", "#4aa3a8", "#6b7a8f"};
    /**
     * Size of the SVG viewBox; the line is stretched to the label width, with a non-scaling
     * stroke.
     */
    static final int WIDTH = 200;
    static final int HEIGHT = 40;

    private final @NotNull ChartType type;
    private final @NotNull String unit;
    private final int index;
    private final int historySize;
    private final int sampleInterval;
    private final @NotNull UI ui;
    private final @NotNull Label valueLabel = new Label("-");
    private final @NotNull Label lineLabel = new Label("", ContentMode.HTML);

    public MetricChart(
            final @NotNull ChartType type,
            final @NotNull String title,
            final int index,
            final int historySize,
            final int sampleInterval,
            final @NotNull UI ui) {
        this(type, title, "", index, historySize, sampleInterval, ui);
    }

    public MetricChart(
            final @NotNull ChartType type,
            final @NotNull String title,
            final @NotNull String unit,
            final int index,
            final int historySize,
            final int sampleInterval,
            final @NotNull UI ui) {
        this.type = type;
        this.unit = unit;
        this.index = index;
        this.historySize = historySize;
        this.sampleInterval = sampleInterval;
        this.ui = ui;
        final Label titleLabel = new Label(title);
        titleLabel.setStyleName("kafka-chart-title");
        valueLabel.setStyleName("kafka-chart-value");
        lineLabel.setStyleName("kafka-chart-line");
        // A STATUS tile hides the line label and never updates it.
        lineLabel.setVisible(type == ChartType.LINE_CHART);
        final VerticalLayout layout = new VerticalLayout(titleLabel, valueLabel, lineLabel);
        layout.setMargin(false);
        layout.setSpacing(false);
        setCompositionRoot(layout);
        setStyleName("kafka-chart");
        addStyleName("kafka-chart-color-" + (index % COLORS.length));
        addStyleName(type == ChartType.STATUS ? "kafka-chart-status" : "kafka-chart-line-chart");
    }

    /**
     * @param data sample time (millis) to value: a number, or a text for STATUS
     */
    public void update(final @NotNull ConcurrentSkipListMap<Long, ?> data) {
        final Map.Entry<Long, ?> last = data.lastEntry();
        if (last == null) {
            valueLabel.setValue("-");
            lineLabel.setValue("");
            return;
        }
        final Object value = last.getValue();
        // The unit is appended to numbers only; a status text is shown as is.
        valueLabel.setValue(value instanceof Number ? format((Number) value, ui) + unit : String.valueOf(value));
        if (type == ChartType.LINE_CHART) {
            lineLabel.setValue(svgLine(data, last.getKey()));
        }
    }

    private @NotNull String svgLine(final @NotNull ConcurrentSkipListMap<Long, ?> data, final long lastTime) {
        // The window spans historySize - 1 sample intervals in millis, e.g. 60 samples every 5 s
        // give 59 * 5 * 1000 = 295000 ms; the minimum of 1 keeps a historySize of 1 from dividing
        // by zero.
        final long window = Math.max(1L, (long) (historySize - 1) * sampleInterval * 1000L);
        final long start = lastTime - window;
        double max = 0;
        // max starts at 0, so the scale always includes zero, and non-numeric samples are ignored.
        for (final Object value : data.tailMap(start).values()) {
            if (value instanceof Number) {
                max = Math.max(max, ((Number) value).doubleValue());
            }
        }
        final StringBuilder points = new StringBuilder();
        for (final Map.Entry<Long, ?> entry : data.tailMap(start).entrySet()) {
            if (entry.getValue() instanceof Number) {
                // x runs from 0 at the window start to WIDTH at the newest sample.
                final double x = (entry.getKey() - start) * WIDTH / (double) window;
                final double v = ((Number) entry.getValue()).doubleValue();
                // y is flipped for SVG: with max 10, value 10 maps to 1, value 5 to 20 and value 0
                // to 39; when max is 0 every point lies on the bottom line.
                final double y = max > 0 ? HEIGHT - 1 - v / max * (HEIGHT - 2) : HEIGHT - 1;
                // Locale.ROOT keeps the decimal point, which SVG coordinates need whatever the
                // default locale is.
                points.append(String.format(Locale.ROOT, "%.1f,%.1f ", x, y));
            }
        }
        return "<svg viewBox=\"0 0 " + WIDTH + " " + HEIGHT + "\" preserveAspectRatio=\"none\" width=\"100%\" height=\""
                + HEIGHT + "\"><polyline fill=\"none\" stroke=\"" + color(index) + "\" stroke-width=\"2\" "
                + "vector-effect=\"non-scaling-stroke\" points=\"" + points.toString().trim() + "\"/></svg>";
    }

    /**
     * The colour of a chart or series index.
     */
    static @NotNull String color(final int index) {
        // floorMod keeps negative indexes inside the palette.
        return COLORS[Math.floorMod(index, COLORS.length)];
    }

    /**
     * Up to two decimals, in the UI's locale when it has one.
     */
    static @NotNull String format(final @NotNull Number value, final @NotNull UI ui) {
        // Example: 1234.567 shows as "1,234.57" with English symbols; a locale with other grouping
        // and decimal symbols shows those instead.
        final Locale locale = ui.getLocale() != null ? ui.getLocale() : Locale.ROOT;
        return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(locale)).format(value.doubleValue());
    }
}
