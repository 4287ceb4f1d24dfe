/*
 * Checks the configured Kafka cluster entries and appends a readable message to the caller's error
 * list for each problem instead of throwing. validate walks the clusters in order and runs a fixed
 * chain of checks on each one: ID present, identifier format, uniqueness, TLS stores, then
 * authentication. It stops at the first failing check for that cluster and moves on to the next.
 * The caller-supplied clusterIds set is shared state: it collects the IDs of clusters that passed
 * every check, and later entries are compared against it.
 */
package kafka.config.validation;

import com.hivemq.extensions.kafka.configuration.entities.KafkaClusterEntity;
import com.hivemq.extensions.kafka.configuration.entities.auth.AuthenticationEntity;
import com.hivemq.extensions.kafka.configuration.entities.auth.AwsCredentialAuthenticationEntity;
import com.hivemq.extensions.kafka.configuration.entities.auth.NoneAuthenticationEntity;
import com.hivemq.extensions.kafka.configuration.entities.auth.PlainAuthenticationEntity;
import com.hivemq.extensions.kafka.configuration.entities.auth.ScramSha256AuthenticationEntity;
import com.hivemq.extensions.kafka.configuration.entities.auth.ScramSha512AuthenticationEntity;
import com.hivemq.extensions.kafka.configuration.entities.tls.TlsEntity;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

class ClusterValidator {
    /**
     * Results come back only through the two mutable arguments: errors gains messages and
     * clusterIds gains accepted IDs, so both must be modifiable.
     */
    static void validate(
            final @NotNull List<String> errors,
            final @NotNull List<KafkaClusterEntity> clusters,
            final @NotNull Set<String> clusterIds) {
        
        // An empty list yields exactly one error and leaves clusterIds untouched.
        if (clusters.isEmpty()) {
            errors.add("No Kafka clusters were configured for Kafka Extension.");
            return;
        }
        
        for (final KafkaClusterEntity cluster : clusters) {
            if (cluster.getId() == null || cluster.getId().isEmpty()) {
                errors.add("A kafka-cluster is missing an ID.");
                continue;
            }
            
            // A false result from IdentifierValidator skips the remaining checks for this cluster,
            // so its ID is neither compared for duplicates nor recorded.
            if (!IdentifierValidator.validate(errors, "kafka-cluster", cluster.getId(), cluster.getId())) {
                continue;
            }
            
            // Duplicates are judged only against IDs already accepted: if two clusters both use ID
            // A and the first fails its TLS check, A was never added, so the second is not
            // reported as a duplicate and is checked in full.
            if (clusterIds.contains(cluster.getId())) {
                errors.add("Duplicate ID '" + cluster.getId() + "' for kafka-cluster.");
                continue;
            }
            
            if (!validateTls(errors, cluster)) {
                continue;
            }
            
            if (!validateAuthentication(errors, cluster)) {
                continue;
            }
            
            // Reached only after every check passed, so clusterIds ends up holding the valid
            // clusters' IDs plus whatever the caller put in beforehand.
            clusterIds.add(cluster.getId());
        }
    }
    
    /**
     * Absent or disabled TLS needs no stores and passes.
     */
    private static boolean validateTls(final @NotNull List<String> errors, final @NotNull KafkaClusterEntity cluster) {
        final TlsEntity tls = cluster.getTls();
        
        if (tls == null || !tls.isEnabled()) {
            return true;
        }
        
        // Both stores are validated into locals before combining, so a broken keystore does not
        // hide truststore problems; writing && between the two calls would skip the second one.
        final boolean keystoreValid = StoreValidator.validate(errors, "kafka-cluster", cluster.getId(), tls.getKeystore());
        final boolean truststoreValid = StoreValidator.validate(errors, "kafka-cluster", cluster.getId(), tls.getTruststore());
        return keystoreValid && truststoreValid;
    }
    
    private static boolean validateAuthentication(
            final @NotNull List<String> errors,
            final @NotNull KafkaClusterEntity cluster) {
        
        final List<AuthenticationEntity> authentication = cluster.getAuthentication();
        
        // No authentication list, or an empty one, counts as valid.
        if (authentication == null || authentication.isEmpty()) {
            return true;
        }
        
        // With two entries, for example plain and SCRAM, one error is added and none of the
        // entries' fields are inspected.
        if (authentication.size() > 1) {
            errors.add(
                    "Multiple authentication methods configured for kafka-cluster '" +
                    cluster.getId() +
                    "', only one method is supported.");
            return false;
        }
        
        // valid starts true and is only ever cleared, so one entity can add up to two messages
        // (missing username and missing password) while the method still returns a single false.
        boolean valid = true;
        final AuthenticationEntity entity = authentication.get(0);
        
        if (entity instanceof NoneAuthenticationEntity) {
            // nothing to verify here
        } else if (entity instanceof PlainAuthenticationEntity) {
            final var plainAuthenticationEntity = (PlainAuthenticationEntity) entity;
            
            // Null and empty strings are both treated as missing; a whitespace-only username
            // passes.
            if (plainAuthenticationEntity.getUsername() == null || plainAuthenticationEntity.getUsername().isEmpty()) {
                errors.add("Plain authentication for kafka-cluster '" + cluster.getId() + "' is missing a username.");
                valid = false;
            }
            
            if (plainAuthenticationEntity.getPassword() == null || plainAuthenticationEntity.getPassword().isEmpty()) {
                errors.add("Plain authentication for kafka-cluster '" + cluster.getId() + "' is missing a password.");
                valid = false;
            }
        } else if (entity instanceof ScramSha256AuthenticationEntity) {
            final var scramSha256AuthenticationEntity = (ScramSha256AuthenticationEntity) entity;
            
            if (scramSha256AuthenticationEntity.getUsername() == null ||
                scramSha256AuthenticationEntity.getUsername().isEmpty()) {
                errors.add("ScramSha256 authentication for kafka-cluster '" + cluster.getId() + "' is missing a username.");
                valid = false;
            }
            
            if (scramSha256AuthenticationEntity.getPassword() == null ||
                scramSha256AuthenticationEntity.getPassword().isEmpty()) {
                errors.add("ScramSha256 authentication for kafka-cluster '" + cluster.getId() + "' is missing a password.");
                valid = false;
            }
        } else if (entity instanceof ScramSha512AuthenticationEntity) {
            final var scramSha512AuthenticationEntity = (ScramSha512AuthenticationEntity) entity;
            
            if (scramSha512AuthenticationEntity.getUsername() == null ||
                scramSha512AuthenticationEntity.getUsername().isEmpty()) {
                errors.add("ScramSha512 authentication for kafka-cluster '" + cluster.getId() + "' is missing a username.");
                valid = false;
            }
            
            if (scramSha512AuthenticationEntity.getPassword() == null ||
                scramSha512AuthenticationEntity.getPassword().isEmpty()) {
                errors.add("ScramSha512 authentication for kafka-cluster '" + cluster.getId() + "' is missing a password.");
                valid = false;
            }
        } else if (entity instanceof AwsCredentialAuthenticationEntity) {
            final var awsCredentialAuthenticationEntity = (AwsCredentialAuthenticationEntity) entity;
            
            // The ARN is required only when an IAM role block is present; without one the entity
            // passes, and an empty ARN string is not flagged since only null is tested.
            if (awsCredentialAuthenticationEntity.getIamRoleEntity() != null
                && awsCredentialAuthenticationEntity.getIamRoleEntity().getArn() == null) {
                errors.add("AWS Credential authentication for kafka-cluster '" + cluster.getId() + "' is missing an AWS IAM Role ARN.");
                valid = false;
            }
        }
        
        // Any AuthenticationEntity subtype not matched above falls through with valid still true.
        return valid;
    }
    
}
