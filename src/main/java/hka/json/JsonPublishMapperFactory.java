/*
 * Builds JsonPublishMapper instances for Dagger from providers of the config, the JSON path
 * evaluator, the deserializer and the write registry. Each get or provide call reads every
 * provider and passes the values to newInstance. The constructor and create only store the
 * providers.
 */
package hka.json;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import hka.evaluation.MapperConfig;
import hka.evaluation.WriteRegistry;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class JsonPublishMapperFactory implements Factory<JsonPublishMapper> {
  private final Provider<MapperConfig> configProvider;

  /**
   * Typed to the concrete JsonPathEvaluator, because that is what the mapper's constructor takes.
   */
  private final Provider<JsonPathEvaluator> pathEvaluatorProvider;

  private final Provider<JsonDeserializer> deserializerProvider;

  private final Provider<WriteRegistry> writeRegistryProvider;

  public JsonPublishMapperFactory(Provider<MapperConfig> configProvider,
      Provider<JsonPathEvaluator> pathEvaluatorProvider,
      Provider<JsonDeserializer> deserializerProvider,
      Provider<WriteRegistry> writeRegistryProvider) {
    this.configProvider = configProvider;
    this.pathEvaluatorProvider = pathEvaluatorProvider;
    this.deserializerProvider = deserializerProvider;
    this.writeRegistryProvider = writeRegistryProvider;
  }

  @Override
  public JsonPublishMapper get() {
    return provide();
  }

  public JsonPublishMapper provide() {
    // The order follows JsonPublishMapper's constructor, with config and path evaluator before the
    // deserializer, unlike AvroPublishMapper. The distinct parameter types make a mix-up fail at
    // compile time.
    return newInstance(configProvider.get(), pathEvaluatorProvider.get(), deserializerProvider.get(), writeRegistryProvider.get());
  }

  public static JsonPublishMapperFactory create(Provider<MapperConfig> configProvider,
      Provider<JsonPathEvaluator> pathEvaluatorProvider,
      Provider<JsonDeserializer> deserializerProvider,
      Provider<WriteRegistry> writeRegistryProvider) {
    return new JsonPublishMapperFactory(configProvider, pathEvaluatorProvider, deserializerProvider, writeRegistryProvider);
  }

  /**
   * Static route for building a mapper from ready instances, without going through providers.
   */
  public static JsonPublishMapper newInstance(MapperConfig config, JsonPathEvaluator jsonPathEvaluator,
      JsonDeserializer deserializer, WriteRegistry writeRegistry) {
    return new JsonPublishMapper(config, jsonPathEvaluator, deserializer, writeRegistry);
  }
}
