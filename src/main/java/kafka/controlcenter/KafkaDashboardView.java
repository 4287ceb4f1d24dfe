/*
 * Describes the Kafka dashboard page and builds its content for the Control Center. Each getView
 * call creates a new DashboardContent, whose component has two sections, HiveMQ to Kafka and Kafka
 * to HiveMQ. Each section holds a row of overview charts and a row of stacked detail charts. The
 * content stays hidden behind a loading panel until the shared MetricsCollector has at least two
 * samples. Updates reach each page through a listener registered on the collector; it runs chart
 * updates under the UI lock, pushes them to the browser, and is removed when the page's root
 * layout detaches.
 */
package kafka.controlcenter;

import com.google.common.annotations.VisibleForTesting;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ExtensionView;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.Resource;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import hka.charts.ChartType;
import hka.charts.MetricChart;
import hka.charts.StackedMetricChart;
import hka.metrics.MetricsData;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaDashboardView implements ExtensionView {

    @NotNull
    private static final Logger log = LoggerFactory.getLogger(KafkaDashboardView.class);

    @NotNull
    private final MetricsCollector collector;
    /**
     * Both values are read from the collector once in the constructor and passed unchanged to
     * every chart of every page built by this view.
     */
    private final int sampleInterval;
    private final int historySize;

    public KafkaDashboardView(final @NotNull MetricsCollector collector) {
        this.collector = collector;
        this.historySize = collector.getHistorySize();
        this.sampleInterval = collector.getSampleInterval();
    }

    @Override
    public @Nullable Resource getIcon() {
        return null;
    }

    @Override
    public @NotNull String getTitle() {
        return "Dashboard";
    }

    @Override
    public @NotNull String getUrl() {
        return "KafkaDashboard";
    }

    @Override
    public @Nullable String getCss() {
        return "VAADIN/kafka.css";
    }

    @Override
    public @NotNull View getView() {
        // A new content object per call, so every opened page has its own charts, layouts, UI
        // reference and listener.
        return new DashboardContent();
    }

    @Override
    public @Nullable String getPermissionId() {
        // Must match the id that ControlCenterRegistrar registers as a permission, since both use
        // the same literal.
        return "HIVEMQ_VIEW_PAGE_KAFKA_DASHBOARD";
    }

    @VisibleForTesting
    class DashboardContent implements View {

        // HiveMQ to Kafka
        private @Nullable MetricChart statusChart;
        private @Nullable MetricChart consumedMqttChart;
        private @Nullable MetricChart writtenKafkaChart;
        private @Nullable MetricChart producerTopicChart;
        private @Nullable MetricChart producerTransformersChart;
        private @Nullable MetricChart kafkaClustersChart;
        private @Nullable MetricChart kafkaBrokersChart;
        private @Nullable StackedMetricChart consumedMqttPublishChart;
        private @Nullable StackedMetricChart writtenKafkaMessagesChart;

        // Kafka to HiveMQ
        private @Nullable MetricChart nonDeserializableChart;
        private @Nullable MetricChart consumerTopicChart;
        private @Nullable MetricChart createdMqttChart;
        private @Nullable MetricChart polledKafkaChart;
        private @Nullable MetricChart consumerTransformersChart;
        private @Nullable MetricChart consumerKafkaClustersChart;
        private @Nullable MetricChart consumerKafkaBrokersChart;
        private @Nullable StackedMetricChart createdMqttPublishChart;
        private @Nullable StackedMetricChart polledKafkaMessagesChart;

        private @Nullable VerticalLayout contentLayout;
        private @Nullable VerticalLayout loadingPanel;

        /**
         * Set by enter. getViewComponent creates charts only when this is non-null, and the update
         * listener reads this field each time it runs.
         */
        @Nullable UI ui;

        @Override
        public void enter(final ViewChangeListener.ViewChangeEvent event) {
            this.ui = event.getNavigator().getUI();
        }

        @Override
        public @NotNull Component getViewComponent() {
            // Builds the whole component tree. contentLayout starts hidden and loadingPanel
            // visible, and updateCharts later swaps the two once enough samples exist.
            final VerticalLayout rootLayout = new VerticalLayout();
            rootLayout.setSpacing(false);
            rootLayout.setMargin(false);
            contentLayout = new VerticalLayout();
            contentLayout.setMargin(false);
            contentLayout.setVisible(false);

            loadingPanel = createLoadingPanel();
            rootLayout.addComponents(contentLayout, loadingPanel);

            final Label hivemqToKafkaTitle = new Label("HiveMQ to Kafka");
            final HorizontalLayout htKTitleLayout = new HorizontalLayout();
            htKTitleLayout.addComponent(hivemqToKafkaTitle);
            contentLayout.addComponent(htKTitleLayout);
            htKTitleLayout.setStyleName("kafka-layout-headline-hivemq-to-kafka");

            final HorizontalLayout htKOverviewMetricsLayout = new HorizontalLayout();
            htKOverviewMetricsLayout.setSpacing(false);
            htKOverviewMetricsLayout.setStyleName("kafka-dashboard-overview");

            final HorizontalLayout htKDetailLayout = new HorizontalLayout();
            htKDetailLayout.setSpacing(true);
            htKDetailLayout.setStyleName("kafka-dashboard-detail-wrapper");

            htKOverviewMetricsLayout.setSizeFull();
            htKDetailLayout.setSizeFull();

            contentLayout.addComponent(htKOverviewMetricsLayout);
            contentLayout.addComponent(htKDetailLayout);

            final Label kafkaToHivemQTitle = new Label("Kafka to HiveMQ");
            final HorizontalLayout kToHTitleLayout = new HorizontalLayout();
            kToHTitleLayout.addComponent(kafkaToHivemQTitle);
            kToHTitleLayout.setStyleName("kafka-layout-headline-kafka-to-hivemq");
            contentLayout.addComponent(kToHTitleLayout);

            final HorizontalLayout kToHOverviewMetricsLayout = new HorizontalLayout();
            kToHOverviewMetricsLayout.setSpacing(false);
            kToHOverviewMetricsLayout.setStyleName("kafka-dashboard-overview");

            final HorizontalLayout kToHDetailLayout = new HorizontalLayout();
            kToHDetailLayout.setSpacing(true);
            kToHDetailLayout.setStyleName("kafka-dashboard-detail-wrapper");

            kToHOverviewMetricsLayout.setSizeFull();
            kToHDetailLayout.setSizeFull();

            contentLayout.addComponent(kToHOverviewMetricsLayout);
            contentLayout.addComponent(kToHDetailLayout);

            // Without a UI, no charts are built and no listener is registered, so the page shows
            // only the loading panel and the empty section layouts.
            if (ui == null) {
                return rootLayout;
            }

            statusChart =
                    new MetricChart(
                            ChartType.STATUS, "Current Status", 6, historySize, sampleInterval, ui);
            consumedMqttChart =
                    new MetricChart(
                            ChartType.LINE_CHART, "Consumed MQTT Messages", " / s", 0, historySize, sampleInterval, ui);
            writtenKafkaChart =
                    new MetricChart(
                            ChartType.LINE_CHART, "Written To Kafka", " / s", 1, historySize, sampleInterval, ui);
            producerTopicChart =
                    new MetricChart(
                            ChartType.LINE_CHART, "Producer Topic Mappings", 2, historySize, sampleInterval, ui);
            producerTransformersChart =
                    new MetricChart(
                            ChartType.LINE_CHART, "Producer Transformers", 3, historySize, sampleInterval, ui);
            kafkaClustersChart =
                    new MetricChart(
                            ChartType.LINE_CHART, "Kafka Clusters", 4, historySize, sampleInterval, ui);
            kafkaBrokersChart =
                    new MetricChart(
                            ChartType.LINE_CHART, "Kafka Brokers", 5, historySize, sampleInterval, ui);

            consumedMqttPublishChart =
                    new StackedMetricChart(
                            "Consumed MQTT Publish Messages",
                            ui,
                            historySize,
                            "Node ",
                            sampleInterval,
                            "This chart shows the count of all inbound MQTT Publish messages that will be written to Kafka.",
                            "The values are stacked and grouped by HiveMQ cluster node.",
                            "An inbound MQTT publish message is shown here, if its topic matches any configured MQTT Topic Filter of a Topic Mapping.",
                            "The chart shows the number of Publish messages per second for the last 60 minutes.");
            writtenKafkaMessagesChart =
                    new StackedMetricChart(
                            "Messages Written To Kafka",
                            ui,
                            historySize,
                            "Kafka ",
                            sampleInterval,
                            "This chart shows the count of all messages that have been written to Kafka.",
                            "The values are stacked and grouped by Kafka cluster.",
                            "The chart shows the number of Publish messages per second for the last 60 minutes.");

            // The order of components here is the left-to-right order of the overview row.
            htKOverviewMetricsLayout.addComponents(
                    statusChart,
                    consumedMqttChart,
                    writtenKafkaChart,
                    producerTopicChart,
                    producerTransformersChart,
                    kafkaClustersChart,
                    kafkaBrokersChart);

            htKDetailLayout.addComponents(
                    consumedMqttPublishChart, writtenKafkaMessagesChart);

            nonDeserializableChart =
                    new MetricChart(
                            ChartType.LINE_CHART,
                            "Non-deserializable Kafka Messages",
                            6,
                            historySize,
                            sampleInterval, ui);
            consumerTopicChart =
                    new MetricChart(
                            ChartType.LINE_CHART, "Consumer Topic Mappings", 2, historySize, sampleInterval, ui);
            createdMqttChart =
                    new MetricChart(
                            ChartType.LINE_CHART, "Created MQTT Messages", " / s", 0, historySize, sampleInterval, ui);
            polledKafkaChart =
                    new MetricChart(
                            ChartType.LINE_CHART, "Polled From Kafka", " / s", 1, historySize, sampleInterval, ui);
            consumerTransformersChart =
                    new MetricChart(
                            ChartType.LINE_CHART, "Consumer Transformers", 3, historySize, sampleInterval, ui);
            consumerKafkaClustersChart =
                    new MetricChart(
                            ChartType.LINE_CHART, "Kafka Clusters", 4, historySize, sampleInterval, ui);
            consumerKafkaBrokersChart =
                    new MetricChart(
                            ChartType.LINE_CHART, "Kafka Brokers", 5, historySize, sampleInterval, ui);

            createdMqttPublishChart =
                    new StackedMetricChart(
                            "Created MQTT Publish Messages",
                            ui,
                            historySize,
                            "Node ",
                            sampleInterval,
                            "This chart shows the count of all outbound MQTT Publish messages that will be written to HiveMQ.",
                            "The values are stacked and grouped by HiveMQ cluster node.",
                            "An inbound Kafka record is shown here, if its topic matches any configured Kafka topic of a kafka-to-mqtt-mapping.",
                            "The chart shows the number of Publish messages per second for the last 60 minutes.");
            polledKafkaMessagesChart =
                    new StackedMetricChart(
                            "Messages Polled From Kafka",
                            ui,
                            historySize,
                            "Kafka ",
                            sampleInterval,
                            "This chart shows the count of all messages that have been polled from Kafka.",
                            "The values are stacked and grouped by Kafka cluster.",
                            "The chart shows the number of Kafka Records per second for the last 60 minutes.");

            // Skips updates for a UI that is no longer attached. ui.access runs the update while
            // holding the session lock. A failing update is logged and does not propagate to the
            // collector, and the finally block always pushes so the browser receives whatever did
            // change.
            final Consumer<Map<String, MetricsData>> listener = charts -> {
                if (ui.isAttached()) {
                    ui.access(() -> {
                        try {
                            updateCharts(charts);
                        } catch (Exception e) {
                            log.warn("Not able to update charts for control center", e);
                        } finally {
                            ui.push();
                        }
                    });
                }
            };
            collector.registerUpdateListener(listener);
            // A page that is left or closed gets no more updates; showing it again builds a new
            // component with a listener of its own.
            rootLayout.addDetachListener(event -> collector.removeUpdateListener(listener));

            // This runs after registerUpdateListener, so if the trigger notifies listeners, this
            // page's new listener is among them.
            collector.triggerUpdate();

            kToHOverviewMetricsLayout.addComponents(
                    nonDeserializableChart,
                    createdMqttChart,
                    polledKafkaChart,
                    consumerTopicChart,
                    consumerTransformersChart,
                    consumerKafkaClustersChart,
                    consumerKafkaBrokersChart);

            kToHDetailLayout.addComponents(
                    createdMqttPublishChart, polledKafkaMessagesChart);

            return rootLayout;
        }

        @VisibleForTesting
        void updateCharts(final @NotNull Map<String, MetricsData> charts) {
            // With sampleCount 1 the method returns and the loading panel stays up. At 2 or more
            // the panels swap and every chart is updated.
            if (collector.getSampleCount() < 2) {
                // not enough data points available
                return;
            }

            // If the layouts were never built, requireNonNull throws here. When this runs from the
            // listener, that exception is caught and logged.
            Objects.requireNonNull(loadingPanel).setVisible(false);
            Objects.requireNonNull(contentLayout).setVisible(true);

            // hivemq to kafka
            final ConcurrentSkipListMap<Long, Map<String, Double>> consumedMqttPublish =
                    collector.getConsumedMqttMessages(charts);
            final ConcurrentSkipListMap<Long, Map<String, Double>> writtenKafkaMessages =
                    collector.getWrittenToKafkaMessages(charts);
            // The line chart gets a single series derived from the same per-group map that the
            // stacked chart receives, so both come from one fetch of the metrics.
            final ConcurrentSkipListMap<Long, Double> consumedMqtt =
                    collector.aggregateConsumedMqtt(consumedMqttPublish);
            final ConcurrentSkipListMap<Long, Double> writtenKafka =
                    collector.aggregateWrittenToKafka(writtenKafkaMessages);
            final ConcurrentSkipListMap<Long, Double> producerTopics =
                    collector.getProducerTopicMappings();
            final ConcurrentSkipListMap<Long, Double> producerTransformers =
                    collector.getProducerTransformers();
            final ConcurrentSkipListMap<Long, Double> kafkaBrokers =
                    collector.getProducerKafkaBrokers();
            // The same getKafkaClusters series also feeds the cluster chart of the Kafka to HiveMQ
            // section.
            final ConcurrentSkipListMap<Long, Double> kafkaClusters =
                    collector.getKafkaClusters();

            Objects.requireNonNull(statusChart).update(collector.getStatus());
            Objects.requireNonNull(consumedMqttChart).update(consumedMqtt);
            Objects.requireNonNull(writtenKafkaChart).update(writtenKafka);
            Objects.requireNonNull(producerTopicChart).update(producerTopics);
            Objects.requireNonNull(producerTransformersChart).update(producerTransformers);
            Objects.requireNonNull(kafkaClustersChart).update(kafkaClusters);
            Objects.requireNonNull(kafkaBrokersChart).update(kafkaBrokers);

            Objects.requireNonNull(consumedMqttPublishChart).update(consumedMqttPublish);
            Objects.requireNonNull(writtenKafkaMessagesChart).update(writtenKafkaMessages);

            // kafka to hivemq
            final ConcurrentSkipListMap<Long, Map<String, Double>> createdMqttPublish =
                    collector.getCreatedMqttMessages(charts);
            final ConcurrentSkipListMap<Long, Map<String, Double>> polledKafkaMessages =
                    collector.getPolledFromKafkaMessages(charts);
            // The per-group non-deserializable map is used only to build its aggregate, and no
            // stacked chart shows it.
            final ConcurrentSkipListMap<Long, Map<String, Double>> nonDeserializableMessages =
                    collector.getNonDeserializableMessages(charts);
            final ConcurrentSkipListMap<Long, Double> createdMqtt =
                    collector.aggregateCreatedMqtt(createdMqttPublish);
            final ConcurrentSkipListMap<Long, Double> polledKafka =
                    collector.aggregatePolledFromKafka(polledKafkaMessages);
            final ConcurrentSkipListMap<Long, Double> nonDeserializable =
                    collector.aggregateNonDeserializable(nonDeserializableMessages);
            final ConcurrentSkipListMap<Long, Double> consumerTopics =
                    collector.getConsumerTopicMappings();
            final ConcurrentSkipListMap<Long, Double> consumerTransformers =
                    collector.getConsumerTransformers();
            final ConcurrentSkipListMap<Long, Double> consumerKafkaBrokers =
                    collector.getConsumerKafkaBrokers();
            // Same source as kafkaClusters above, so both cluster charts show identical data.
            final ConcurrentSkipListMap<Long, Double> consumerKafkaClusters =
                    collector.getKafkaClusters();

            Objects.requireNonNull(nonDeserializableChart)
                    .update(nonDeserializable);
            Objects.requireNonNull(polledKafkaChart)
                    .update(polledKafka);
            Objects.requireNonNull(consumerTopicChart).update(consumerTopics);
            Objects.requireNonNull(consumerKafkaClustersChart).update(consumerKafkaClusters);
            Objects.requireNonNull(consumerKafkaBrokersChart).update(consumerKafkaBrokers);
            Objects.requireNonNull(createdMqttChart)
                    .update(createdMqtt);
            Objects.requireNonNull(consumerTransformersChart)
                    .update(consumerTransformers);

            Objects.requireNonNull(createdMqttPublishChart).update(createdMqttPublish);
            Objects.requireNonNull(polledKafkaMessagesChart).update(polledKafkaMessages);
        }

        private @NotNull VerticalLayout createLoadingPanel() {
            // Visible from the start so the page shows progress until the first update with at
            // least two samples hides it. The progress bar is indeterminate because the wait has
            // no known length.
            final VerticalLayout loadingPanel = new VerticalLayout();
            loadingPanel.setSpacing(true);
            loadingPanel.setMargin(true);
            loadingPanel.setId("hmq-loading");
            loadingPanel.setStyleName("hmq-loading");
            loadingPanel.addStyleName("kafka-dashboard-loading");
            loadingPanel.setVisible(true);
            final ProgressBar progressBar = new ProgressBar();
            progressBar.setStyleName("hmq-loading-progress");
            progressBar.addStyleName("kafka-loading-progress");
            progressBar.setEnabled(false);
            progressBar.setIndeterminate(true);
            final HorizontalLayout barInfo = new HorizontalLayout();
            barInfo.setSpacing(false);
            barInfo.setMargin(false);
            barInfo.setStyleName("hmq-loading-refresh-info");
            barInfo.addComponent(new Label("Refreshing Dashboard Data...."));
            final Label influence = new Label(
                    "Depending on the number of cluster nodes this can take a few seconds.");
            influence.setStyleName("hmq-loading-take-time-info");
            loadingPanel.addComponents(
                    progressBar,
                    barInfo,
                    influence);
            return loadingPanel;
        }
    }
}
