/*
 * Supplies JsonPathEvaluator instances for Dagger. Each get or provide call reads the
 * ConsumerConfig provider at that moment and builds a new evaluator through newInstance. Unlike
 * the factories here that have no dependencies, create returns a new factory each time, because it
 * must hold the provider it is given.
 */
package hka.json;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import hka.settings.ConsumerConfig;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class JsonPathEvaluatorFactory implements Factory<JsonPathEvaluator> {
  /**
   * Read on every provide call, so the config passed to each evaluator is whatever the provider
   * yields at that time.
   */
  private final Provider<ConsumerConfig> configProvider;

  public JsonPathEvaluatorFactory(Provider<ConsumerConfig> configProvider) {
    this.configProvider = configProvider;
  }

  @Override
  public JsonPathEvaluator get() {
    return provide();
  }

  public JsonPathEvaluator provide() {
    return newInstance(configProvider.get());
  }

  public static JsonPathEvaluatorFactory create(Provider<ConsumerConfig> configProvider) {
    return new JsonPathEvaluatorFactory(configProvider);
  }

  public static JsonPathEvaluator newInstance(ConsumerConfig config) {
    return new JsonPathEvaluator(config);
  }
}
