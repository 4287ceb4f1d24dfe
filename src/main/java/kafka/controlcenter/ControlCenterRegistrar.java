/*
 * Hooks the Kafka dashboard into the HiveMQ Control Center and drives the metrics collector's
 * lifecycle. start registers the view permission, initializes the collector, registers one menu
 * entry with the dashboard as its only child view, and then starts the collector. stop only stops
 * the collector and leaves the views and permission registered. The menu entry is built here
 * around the injected dashboard, so the entry and the page share one KafkaDashboardView.
 */
package kafka.controlcenter;

import com.hivemq.extension.sdk.api.services.builders.EnterpriseBuilders;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterService;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ExtensionView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ControlCenterRegistrar {

    @NotNull
    private static final Logger log = LoggerFactory.getLogger(ControlCenterRegistrar.class);
    @NotNull
    private final KafkaDashboardView dashboardView;
    @NotNull
    private final KafkaMenuEntry menuEntry;
    @NotNull
    private final ControlCenterService controlCenterService;
    @NotNull
    private final MetricsCollector collector;

    @Inject
    public ControlCenterRegistrar(
            final @NotNull KafkaDashboardView dashboardView, final @NotNull ControlCenterService controlCenterService,
            final @NotNull MetricsCollector collector) {
        this.dashboardView = dashboardView;
        // The entry is created here rather than injected, and its title, URL, view and CSS come
        // from this same dashboard instance.
        this.menuEntry = new KafkaMenuEntry(dashboardView);
        this.controlCenterService = controlCenterService;
        this.collector = collector;
    }

    public void start() {

        log.debug("Starting Control Center View for Kafka Extension");

        registerPermission();

        collector.initialize();

        // The key is the menu entry and the value lists the views opened under it. List.of gives
        // an immutable list that rejects null elements.
        final Map<ExtensionView, List<ExtensionView>> views = new HashMap<>();
        views.put(menuEntry, List.of(dashboardView));

        controlCenterService.addViews(views);

        // The collector is started only after initialize and after the views are handed to the
        // Control Center.
        collector.start();
    }

    public void stop() {
        log.debug("Stopping Control Center View for Kafka Extension");
        // Only the collector is stopped here. Nothing registered in start is removed.
        collector.stop();
    }

    private void registerPermission() {
        // A RuntimeException from building or adding the permission is logged rather than
        // rethrown, so start goes on and the views are still registered.
        try {
            controlCenterService.addPermission(EnterpriseBuilders.controlCenterPermission()
                    .id("HIVEMQ_VIEW_PAGE_KAFKA_DASHBOARD")
                    .displayName("View HiveMQ Extension for Kafka Dashboard")
                    .description("Permission to view the Dashboard page of the HiveMQ Extension for Kafka")
                    .group("HiveMQ Extension for Kafka")
                    .build());
        } catch (RuntimeException ex) {
            log.warn("No permissions in Control Center. Reason: " +
                    "EnterpriseBuilders.controlCenterPermission() was called from the wrong classloader. " +
                    "Original Exception: {}", ex.getMessage());
        }
    }
}
