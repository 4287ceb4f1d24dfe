/*
 * Dagger factory that supplies TransformerTaskFactory. It holds ten providers, one per constructor
 * parameter, and on each get call resolves them all and passes the values by position. The scope
 * metadata is empty, so no scope is recorded for the target. The two qualifiers listed tell apart
 * the two ExecutorService inputs: one selects the consumer executor and the other the processor
 * executor. The factory keeps no instance, so every get call builds a new TransformerTaskFactory.
 */
package app.kafka.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.commons.rate.limiter.RateLimiter;
import com.hivemq.extension.sdk.api.services.publish.PublishService;
import com.hivemq.platform.sdk.api.services.tracing.TracingService;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import com.hivemq.extensions.kafka.ExtensionContext;
import kafka.monitoring.ForwardingConfig;
import kafka.metrics.GlobalMetrics;
import hka.settings.ConsumerConfig;

import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.Nullable;

@ScopeMetadata
@QualifierMetadata({
    "com.hivemq.extensions.kafka.ioc.qualifier.KafkaToMqttConsumerExecutor",
    "com.hivemq.extensions.kafka.ioc.qualifier.KafkaToMqttProcessorExecutor"
})
@DaggerGenerated
public final class TransformerTaskFactoryFactory implements Factory<TransformerTaskFactory> {
  private final Provider<ExecutorService> consumerExecutorProvider;

  // Has the same type as consumerExecutorProvider, so only its position tells the two apart.
  // Swapping them in create or in the constructor would still compile, but would give the
  // processor executor to the polling loop.
  private final Provider<ExecutorService> processorExecutorProvider;

  private final Provider<PublishService> publishServiceProvider;

  private final Provider<TracingService> tracingServiceProvider;

  private final Provider<ConsumerConfig> consumerConfigProvider;

  private final Provider<ExtensionContext> extensionContextProvider;

  private final Provider<GlobalMetrics> globalMetricsProvider;

  // May yield null, which matches the Nullable forwardingConfig parameter of newInstance and of
  // the target constructor.
  private final Provider<ForwardingConfig> forwardingConfigProvider;

  private final Provider<RateLimiter> rateLimiterProvider;

  private final Provider<MetricRegistry> metricRegistryProvider;

  // Only stores the providers; none is invoked until get.
  public TransformerTaskFactoryFactory(Provider<ExecutorService> consumerExecutorProvider,
      Provider<ExecutorService> processorExecutorProvider,
      Provider<PublishService> publishServiceProvider,
      Provider<TracingService> tracingServiceProvider,
      Provider<ConsumerConfig> consumerConfigProvider,
      Provider<ExtensionContext> extensionContextProvider,
      Provider<GlobalMetrics> globalMetricsProvider,
      Provider<ForwardingConfig> forwardingConfigProvider,
      Provider<RateLimiter> rateLimiterProvider, Provider<MetricRegistry> metricRegistryProvider) {
    this.consumerExecutorProvider = consumerExecutorProvider;
    this.processorExecutorProvider = processorExecutorProvider;
    this.publishServiceProvider = publishServiceProvider;
    this.tracingServiceProvider = tracingServiceProvider;
    this.consumerConfigProvider = consumerConfigProvider;
    this.extensionContextProvider = extensionContextProvider;
    this.globalMetricsProvider = globalMetricsProvider;
    this.forwardingConfigProvider = forwardingConfigProvider;
    this.rateLimiterProvider = rateLimiterProvider;
    this.metricRegistryProvider = metricRegistryProvider;
  }

  @Override
  public TransformerTaskFactory get() {
    // Each provider is called once per get. The executors come first, consumer then processor,
    // matching the positions in the TransformerTaskFactory constructor.
    return newInstance(consumerExecutorProvider.get(), processorExecutorProvider.get(), publishServiceProvider.get(), tracingServiceProvider.get(), consumerConfigProvider.get(), extensionContextProvider.get(), globalMetricsProvider.get(), forwardingConfigProvider.get(), rateLimiterProvider.get(), metricRegistryProvider.get());
  }

  // Static entry point for wiring code; equivalent to calling the constructor with the same
  // providers in the same order.
  public static TransformerTaskFactoryFactory create(
      Provider<ExecutorService> consumerExecutorProvider,
      Provider<ExecutorService> processorExecutorProvider,
      Provider<PublishService> publishServiceProvider,
      Provider<TracingService> tracingServiceProvider,
      Provider<ConsumerConfig> consumerConfigProvider,
      Provider<ExtensionContext> extensionContextProvider,
      Provider<GlobalMetrics> globalMetricsProvider,
      Provider<ForwardingConfig> forwardingConfigProvider,
      Provider<RateLimiter> rateLimiterProvider, Provider<MetricRegistry> metricRegistryProvider) {
    return new TransformerTaskFactoryFactory(consumerExecutorProvider, processorExecutorProvider, publishServiceProvider, tracingServiceProvider, consumerConfigProvider, extensionContextProvider, globalMetricsProvider, forwardingConfigProvider, rateLimiterProvider, metricRegistryProvider);
  }

  // Builds the factory directly from resolved values, bypassing the providers. The two
  // ExecutorService arguments are again matched by position.
  public static TransformerTaskFactory newInstance(ExecutorService consumerExecutor,
      ExecutorService processorExecutor, PublishService publishService,
      TracingService tracingService, ConsumerConfig consumerConfig,
      ExtensionContext extensionContext, GlobalMetrics globalMetrics,
      @Nullable ForwardingConfig forwardingConfig, RateLimiter rateLimiter,
      MetricRegistry metricRegistry) {
    return new TransformerTaskFactory(consumerExecutor, processorExecutor, publishService, tracingService, consumerConfig, extensionContext, globalMetrics, forwardingConfig, rateLimiter, metricRegistry);
  }
}
