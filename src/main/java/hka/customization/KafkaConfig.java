package hka.customization;

import kafka.context.MappingContext;
import kafka.sdk.Transformer;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The customizations of the extension: the transformer classes in the jars of the customizations
 * folder of the extension home.
 */
public class KafkaConfig {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(KafkaConfig.class);

    private final @NotNull File folder;
    private final @NotNull AtomicReference<URLClassLoader> classLoader = new AtomicReference<>();
    private final @NotNull AtomicInteger generation = new AtomicInteger();

    public KafkaConfig(final @NotNull File home) {
        folder = new File(home, "customizations");
        reload();
    }

    /**
     * Reads the jars of the customizations folder again; transformers created later use them.
     */
    public void reload() {
        final List<URL> jars = new ArrayList<>();
        for (final File jar : Objects.requireNonNullElse(folder.listFiles((dir, name) -> name.endsWith(".jar")), new File[0])) {
            try {
                jars.add(jar.toURI().toURL());
            } catch (final MalformedURLException e) {
                LOG.warn("Customization {} cannot be loaded: {}", jar, e.getMessage());
            }
        }
        classLoader.set(new URLClassLoader(jars.toArray(URL[]::new), KafkaConfig.class.getClassLoader()));
        generation.incrementAndGet();
        LOG.debug("Loaded {} customization jar(s) from {}.", jars.size(), folder);
    }

    /**
     * @return a new instance of the transformer class
     * @throws ReflectiveOperationException when the class is missing, is no Transformer or has no
     *                                      public constructor without parameters
     */
    public @NotNull MappingContext createContext(final @NotNull String transformerClass) throws ReflectiveOperationException {
        final ClassLoader loader = classLoader.get();
        final Class<?> type = Class.forName(transformerClass, true, loader);
        final Transformer transformer = (Transformer) type.getConstructor().newInstance();
        return new MappingContext(transformerClass + "#" + generation.get(), transformer, loader);
    }
}
