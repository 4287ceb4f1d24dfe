/*
 * Hands out AvroSchemaLoader instances for Dagger. Both get and provide build a new loader through
 * newInstance, while create returns one shared factory kept in a holder class.
 */
package hka.avro;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class AvroSchemaLoaderFactory implements Factory<AvroSchemaLoader> {
  @Override
  public AvroSchemaLoader get() {
    return provide();
  }

  public AvroSchemaLoader provide() {
    return newInstance();
  }

  public static AvroSchemaLoaderFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AvroSchemaLoader newInstance() {
    return new AvroSchemaLoader();
  }

  /**
   * The JVM initializes this holder on first access from create, so the shared factory is built
   * once and thread-safely.
   */
  private static final class InstanceHolder {
    static final AvroSchemaLoaderFactory INSTANCE = new AvroSchemaLoaderFactory();
  }
}
