package kafka.config.validation;

import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Checks that an identifier uses only the characters Kafka allows in client and group ids.
 */
class IdentifierValidator {

    private static final @NotNull Pattern ALLOWED = Pattern.compile("[a-zA-Z0-9._-]+");

    /**
     * @return true when the value is a valid identifier; otherwise one error is added
     */
    static boolean validate(
            final @NotNull List<String> errors,
            final @NotNull String type,
            final @NotNull String id,
            final @NotNull String value) {
        if (ALLOWED.matcher(value).matches()) {
            return true;
        }
        errors.add("Invalid value '" + value + "' for " + type + " '" + id +
                "': only the characters a-z, A-Z, 0-9, '.', '_' and '-' are allowed.");
        return false;
    }
}
