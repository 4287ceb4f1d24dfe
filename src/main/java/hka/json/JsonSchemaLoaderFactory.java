/*
 * Hands out JsonSchemaLoader instances for Dagger. Both get and provide build a new loader through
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
public final class JsonSchemaLoaderFactory implements Factory<JsonSchemaLoader> {
  @Override
  public JsonSchemaLoader get() {
    return provide();
  }

  public JsonSchemaLoader provide() {
    return newInstance();
  }

  public static JsonSchemaLoaderFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static JsonSchemaLoader newInstance() {
    return new JsonSchemaLoader();
  }

  /**
   * The JVM initializes this holder on first access from create, so the shared factory is built
   * once and thread-safely.
   */
  private static final class InstanceHolder {
    static final JsonSchemaLoaderFactory INSTANCE = new JsonSchemaLoaderFactory();
  }
}
