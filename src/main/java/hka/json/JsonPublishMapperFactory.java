package hka.json;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import hka.evaluation.MapperConfig;
import hka.evaluation.WriteRegistry;

/**
 * Generated provider. Argument order must match the JsonPublishMapper constructor: MapperConfig,
 * evaluator, deserializer, WriteRegistry, which differs from the Avro mapper's order.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class JsonPublishMapperFactory implements Factory<JsonPublishMapper> {
  /**
   * Supplies the MapperConfig.
   */
  private final Provider<MapperConfig> schemaProvider;

  private final Provider<JsonPathEvaluator> pathEvaluatorProvider;

  private final Provider<JsonDeserializer> deserializerProvider;

  /**
   * Supplies the WriteRegistry, passed as the mapper's last argument.
   */
  private final Provider<WriteRegistry> configProvider;

  public JsonPublishMapperFactory(Provider<MapperConfig> schemaProvider,
      Provider<JsonPathEvaluator> pathEvaluatorProvider,
      Provider<JsonDeserializer> deserializerProvider,
      Provider<WriteRegistry> configProvider) {
    this.schemaProvider = schemaProvider;
    this.pathEvaluatorProvider = pathEvaluatorProvider;
    this.deserializerProvider = deserializerProvider;
    this.configProvider = configProvider;
  }

  @Override
  public JsonPublishMapper get() {
    return provide();
  }

  public JsonPublishMapper provide() {
    // Each call asks every provider afresh; the Singleton scope is applied by the wrapping
    // component.
    return newInstance(schemaProvider.get(), pathEvaluatorProvider.get(), deserializerProvider.get(), configProvider.get());
  }

  public static JsonPublishMapperFactory create(Provider<MapperConfig> schemaProvider,
      Provider<JsonPathEvaluator> pathEvaluatorProvider,
      Provider<JsonDeserializer> deserializerProvider,
      Provider<WriteRegistry> configProvider) {
    return new JsonPublishMapperFactory(schemaProvider, pathEvaluatorProvider, deserializerProvider, configProvider);
  }

  public static JsonPublishMapper newInstance(MapperConfig schema, JsonPathEvaluator jsonPathEvaluator,
      JsonDeserializer deserializer, WriteRegistry config) {
    return new JsonPublishMapper(schema, jsonPathEvaluator, deserializer, config);
  }
}
