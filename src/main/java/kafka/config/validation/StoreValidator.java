package kafka.config.validation;

import com.hivemq.extensions.kafka.configuration.entities.tls.StoreEntity;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks a keystore or truststore of a TLS section. A store left out is valid.
 */
class StoreValidator {

    /**
     * @return true when the store is absent or names a path; otherwise one error is added
     */
    static boolean validate(
            final @NotNull List<String> errors,
            final @NotNull String type,
            final @NotNull String id,
            final @Nullable StoreEntity store) {
        if (store == null) {
            return true;
        }
        if (store.getPath() == null || store.getPath().isBlank()) {
            errors.add("A keystore or truststore of " + type + " '" + id + "' is missing a path.");
            return false;
        }
        return true;
    }
}
