/*
 * Builds AvroPublishMapper instances for Dagger from four providers: the deserializer, the mapper
 * config, the Avro path evaluator and the write registry. Each get or provide call asks every
 * provider for a value at that moment and passes the results to newInstance. The public
 * constructor and create only store the providers.
 */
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

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class AvroPublishMapperFactory implements Factory<AvroPublishMapper> {
  /**
   * Providers are read on each provide call, not when the factory is built, so what each one
   * yields depends on how the caller scoped it.
   */
  private final Provider<AvroDeserializer> deserializerProvider;

  private final Provider<MapperConfig> configProvider;

  private final Provider<PathEvaluator<GenericRecord>> pathEvaluatorProvider;

  private final Provider<WriteRegistry> writeRegistryProvider;

  public AvroPublishMapperFactory(Provider<AvroDeserializer> deserializerProvider,
      Provider<MapperConfig> configProvider,
      Provider<PathEvaluator<GenericRecord>> pathEvaluatorProvider,
      Provider<WriteRegistry> writeRegistryProvider) {
    this.deserializerProvider = deserializerProvider;
    this.configProvider = configProvider;
    this.pathEvaluatorProvider = pathEvaluatorProvider;
    this.writeRegistryProvider = writeRegistryProvider;
  }

  @Override
  public AvroPublishMapper get() {
    return provide();
  }

  public AvroPublishMapper provide() {
    // The argument order must match AvroPublishMapper's constructor: deserializer first, then
    // config, path evaluator and write registry. JsonPublishMapperFactory uses a different order
    // for its own mapper.
    return newInstance(deserializerProvider.get(), configProvider.get(), pathEvaluatorProvider.get(), writeRegistryProvider.get());
  }

  public static AvroPublishMapperFactory create(Provider<AvroDeserializer> deserializerProvider,
      Provider<MapperConfig> configProvider,
      Provider<PathEvaluator<GenericRecord>> pathEvaluatorProvider,
      Provider<WriteRegistry> writeRegistryProvider) {
    return new AvroPublishMapperFactory(deserializerProvider, configProvider, pathEvaluatorProvider, writeRegistryProvider);
  }

  /**
   * Static route for building a mapper from ready instances, without going through providers.
   */
  public static AvroPublishMapper newInstance(AvroDeserializer deserializer, MapperConfig config,
      PathEvaluator<GenericRecord> pathEvaluator, WriteRegistry writeRegistry) {
    return new AvroPublishMapper(deserializer, config, pathEvaluator, writeRegistry);
  }
}
