package hka.avro;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import hka.evaluation.MapperConfig;
import hka.evaluation.PathEvaluator;
import hka.evaluation.WriteRegistry;

import org.apache.avro.generic.GenericRecord;

/**
 * Generated provider. Constructor argument order must match AvroPublishMapper: deserializer,
 * MapperConfig, PathEvaluator, WriteRegistry.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class AvroPublishMapperFactory implements Factory<AvroPublishMapper> {
  private final Provider<AvroDeserializer> deserializerProvider;

  /**
   * Supplies the MapperConfig.
   */
  private final Provider<MapperConfig> schemaProvider;

  private final Provider<PathEvaluator<GenericRecord>> pathEvaluatorProvider;

  /**
   * Supplies the WriteRegistry, passed as the mapper's last argument.
   */
  private final Provider<WriteRegistry> configProvider;

  public AvroPublishMapperFactory(Provider<AvroDeserializer> deserializerProvider,
      Provider<MapperConfig> schemaProvider,
      Provider<PathEvaluator<GenericRecord>> pathEvaluatorProvider,
      Provider<WriteRegistry> configProvider) {
    this.deserializerProvider = deserializerProvider;
    this.schemaProvider = schemaProvider;
    this.pathEvaluatorProvider = pathEvaluatorProvider;
    this.configProvider = configProvider;
  }

  @Override
  public AvroPublishMapper get() {
    return provide();
  }

  public AvroPublishMapper provide() {
    // Each call asks every provider afresh; the Singleton scope is applied by the wrapping
    // component, not here.
    return newInstance(deserializerProvider.get(), schemaProvider.get(), pathEvaluatorProvider.get(), configProvider.get());
  }

  public static AvroPublishMapperFactory create(Provider<AvroDeserializer> deserializerProvider,
      Provider<MapperConfig> schemaProvider,
      Provider<PathEvaluator<GenericRecord>> pathEvaluatorProvider,
      Provider<WriteRegistry> configProvider) {
    return new AvroPublishMapperFactory(deserializerProvider, schemaProvider, pathEvaluatorProvider, configProvider);
  }

  public static AvroPublishMapper newInstance(AvroDeserializer deserializer, MapperConfig schema,
      PathEvaluator<GenericRecord> pathEvaluator, WriteRegistry config) {
    return new AvroPublishMapper(deserializer, schema, pathEvaluator, config);
  }
}
