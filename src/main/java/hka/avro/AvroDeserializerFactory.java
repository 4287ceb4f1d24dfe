/*
 * Hands out AvroDeserializer instances for Dagger. Both get and provide build a new one through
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
public final class AvroDeserializerFactory implements Factory<AvroDeserializer> {
  @Override
  public AvroDeserializer get() {
    return provide();
  }

  public AvroDeserializer provide() {
    return newInstance();
  }

  public static AvroDeserializerFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AvroDeserializer newInstance() {
    return new AvroDeserializer();
  }

  /**
   * The JVM initializes this holder on first access from create, so the shared factory is built
   * once and thread-safely.
   */
  private static final class InstanceHolder {
    static final AvroDeserializerFactory INSTANCE = new AvroDeserializerFactory();
  }
}
