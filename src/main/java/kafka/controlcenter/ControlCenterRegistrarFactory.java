/*
 * Dagger factory that builds a ControlCenterRegistrar from providers of the dashboard view, the
 * Control Center service and the metrics collector. get and provide resolve all three providers
 * anew and construct a new registrar on every call. Singleton scope is only recorded in the
 * annotation, and this class itself keeps no instance.
 */
package kafka.controlcenter;

import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterService;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class ControlCenterRegistrarFactory implements Factory<ControlCenterRegistrar> {
    private final Provider<KafkaDashboardView> dashboardViewProvider;

    private final Provider<ControlCenterService> controlCenterServiceProvider;

    private final Provider<MetricsCollector> collectorProvider;

    public ControlCenterRegistrarFactory(Provider<KafkaDashboardView> dashboardViewProvider,
            Provider<ControlCenterService> controlCenterServiceProvider,
            Provider<MetricsCollector> collectorProvider) {
        this.dashboardViewProvider = dashboardViewProvider;
        this.controlCenterServiceProvider = controlCenterServiceProvider;
        this.collectorProvider = collectorProvider;
    }

    /**
     * Calls each provider's get once, in constructor argument order, and passes the results to
     * newInstance.
     */
    public ControlCenterRegistrar provide() {
        return newInstance(dashboardViewProvider.get(), controlCenterServiceProvider.get(), collectorProvider.get());
    }

    /**
     * Static entry point that wraps the given providers without resolving any of them yet.
     */
    public static ControlCenterRegistrarFactory create(
            Provider<KafkaDashboardView> dashboardViewProvider,
            Provider<ControlCenterService> controlCenterServiceProvider,
            Provider<MetricsCollector> collectorProvider) {
        return new ControlCenterRegistrarFactory(dashboardViewProvider, controlCenterServiceProvider, collectorProvider);
    }

    public static ControlCenterRegistrar newInstance(
            KafkaDashboardView dashboardView, ControlCenterService controlCenterService, MetricsCollector collector) {
        return new ControlCenterRegistrar(dashboardView, controlCenterService, collector);
    }

    @Override
    public ControlCenterRegistrar get() {
        // Delegates to provide, so every get yields a fresh registrar.
        return provide();
    }
}
