package hka.charts;

/**
 * How a MetricChart shows its data: a status text, or the latest value with a line of the history.
 */
public enum ChartType {
    STATUS,
    LINE_CHART
}
