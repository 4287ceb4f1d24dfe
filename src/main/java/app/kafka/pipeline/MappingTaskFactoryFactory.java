/*
 * Dagger factory that supplies MappingTaskFactory. It holds one provider per constructor parameter
 * and, on each get call, resolves all seven and passes the values by position. The scope metadata
 * names Singleton, and the qualifier metadata names the consumer-executor qualifier that selects
 * which ExecutorService is injected. The factory keeps no instance itself, so every get call
 * builds a new MappingTaskFactory.
 */
package app.kafka.pipeline;

import com.hivemq.commons.rate.limiter.RateLimiter;
import com.hivemq.platform.sdk.api.services.tracing.TracingService;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import com.hivemq.extensions.kafka.ExtensionContext;
import hka.cache.MappingCache;
import hka.processing.ConsumerRecordProcessor;
import hka.settings.ConsumerConfig;

import java.util.concurrent.ExecutorService;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("com.hivemq.extensions.kafka.ioc.qualifier.KafkaToMqttConsumerExecutor")
@DaggerGenerated
public final class MappingTaskFactoryFactory implements Factory<MappingTaskFactory> {
  /**
   * Providers are held rather than values, so nothing is resolved until get is called.
   */
  private final Provider<ExecutorService> consumerExecutorProvider;

  private final Provider<TracingService> tracingServiceProvider;

  private final Provider<ExtensionContext> extensionContextProvider;

  private final Provider<ConsumerConfig> consumerConfigProvider;

  private final Provider<ConsumerRecordProcessor> recordProcessorProvider;

  private final Provider<MappingCache> cacheProvider;

  private final Provider<RateLimiter> rateLimiterProvider;

  /**
   * Only stores the providers. No provider is invoked here, so construction order between bindings
   * does not matter at this point.
   */
  public MappingTaskFactoryFactory(Provider<ExecutorService> consumerExecutorProvider,
      Provider<TracingService> tracingServiceProvider,
      Provider<ExtensionContext> extensionContextProvider,
      Provider<ConsumerConfig> consumerConfigProvider,
      Provider<ConsumerRecordProcessor> recordProcessorProvider,
      Provider<MappingCache> cacheProvider, Provider<RateLimiter> rateLimiterProvider) {
    this.consumerExecutorProvider = consumerExecutorProvider;
    this.tracingServiceProvider = tracingServiceProvider;
    this.extensionContextProvider = extensionContextProvider;
    this.consumerConfigProvider = consumerConfigProvider;
    this.recordProcessorProvider = recordProcessorProvider;
    this.cacheProvider = cacheProvider;
    this.rateLimiterProvider = rateLimiterProvider;
  }

  @Override
  public MappingTaskFactory get() {
    // Each provider is called once per get, and the arguments follow the target constructor's
    // parameter order: executor, tracing, extension context, consumer config, record processor,
    // cache, rate limiter.
    return newInstance(consumerExecutorProvider.get(), tracingServiceProvider.get(), extensionContextProvider.get(), consumerConfigProvider.get(), recordProcessorProvider.get(), cacheProvider.get(), rateLimiterProvider.get());
  }

  /**
   * Static entry point for wiring code; equivalent to calling the constructor with the same
   * providers.
   */
  public static MappingTaskFactoryFactory create(
      Provider<ExecutorService> consumerExecutorProvider,
      Provider<TracingService> tracingServiceProvider,
      Provider<ExtensionContext> extensionContextProvider,
      Provider<ConsumerConfig> consumerConfigProvider,
      Provider<ConsumerRecordProcessor> recordProcessorProvider,
      Provider<MappingCache> cacheProvider, Provider<RateLimiter> rateLimiterProvider) {
    return new MappingTaskFactoryFactory(consumerExecutorProvider, tracingServiceProvider, extensionContextProvider, consumerConfigProvider, recordProcessorProvider, cacheProvider, rateLimiterProvider);
  }

  /**
   * Builds the factory directly from resolved values, which lets code outside this package create
   * MappingTaskFactory even though its constructor is package-private.
   */
  public static MappingTaskFactory newInstance(ExecutorService consumerExecutor,
      TracingService tracingService, ExtensionContext extensionContext,
      ConsumerConfig consumerConfig, ConsumerRecordProcessor recordProcessor,
      MappingCache cache, RateLimiter rateLimiter) {
    return new MappingTaskFactory(consumerExecutor, tracingService, extensionContext, consumerConfig, recordProcessor, cache, rateLimiter);
  }
}
