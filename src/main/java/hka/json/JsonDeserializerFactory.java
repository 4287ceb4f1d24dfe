/*
 * Hands out JsonDeserializer instances for Dagger. Both get and provide build a new one through
 * newInstance, while create returns one shared factory kept in a holder class.
 */
package hka.json;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class JsonDeserializerFactory implements Factory<JsonDeserializer> {
  @Override
  public JsonDeserializer get() {
    return provide();
  }

  public JsonDeserializer provide() {
    return newInstance();
  }

  public static JsonDeserializerFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static JsonDeserializer newInstance() {
    return new JsonDeserializer();
  }

  /**
   * The JVM initializes this holder on first access from create, so the shared factory is built
   * once and thread-safely.
   */
  private static final class InstanceHolder {
    static final JsonDeserializerFactory INSTANCE = new JsonDeserializerFactory();
  }
}
