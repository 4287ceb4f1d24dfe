/*
 * Dagger factory that builds GlobalMetrics by passing the MetricRegistry from its provider to the
 * constructor.
 */
package kafka.metrics;

import com.codahale.metrics.MetricRegistry;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class GlobalMetricsFactory implements Factory<GlobalMetrics> {
  private final Provider<MetricRegistry> registryProvider;

  public GlobalMetricsFactory(Provider<MetricRegistry> registryProvider) {
    this.registryProvider = registryProvider;
  }

  @Override
  public GlobalMetrics get() {
    // Fetches a registry and builds a new GlobalMetrics on every call. The singleton scope
    // recorded in ScopeMetadata is not applied here, so sharing one instance depends on the caller
    // keeping it.
    return newInstance(registryProvider.get());
  }

  public static GlobalMetricsFactory create(Provider<MetricRegistry> registryProvider) {
    return new GlobalMetricsFactory(registryProvider);
  }

  public static GlobalMetrics newInstance(MetricRegistry registry) {
    return new GlobalMetrics(registry);
  }
}
