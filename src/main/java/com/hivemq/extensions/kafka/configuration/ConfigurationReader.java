/*
 * Turns the extension's XML configuration into the runtime model in two steps. read checks that
 * the file exists, unmarshals it with JAXB and runs the validator; it returns null after logging
 * on any failure, so callers only test for null. toModel expects an entity that read accepted. It
 * first builds one cluster model per id, in file order, with security properties derived from the
 * TLS and authentication elements. It then converts the four kinds of mappings and transformers,
 * and each of them looks up its cluster in that map. All helpers are static, and the class holds
 * no state.
 */
package com.hivemq.extensions.kafka.configuration;

import app.kafka.producer.MqttToKafkaHandler;
import com.hivemq.extensions.kafka.configuration.entities.KafkaClusterEntity;
import com.hivemq.extensions.kafka.configuration.entities.KafkaExtensionEntity;
import com.hivemq.extensions.kafka.configuration.entities.KafkaPatternWrapperEntity;
import com.hivemq.extensions.kafka.configuration.entities.KafkaTopicOrPatternEntity;
import com.hivemq.extensions.kafka.configuration.entities.auth.AuthenticationEntity;
import com.hivemq.extensions.kafka.configuration.entities.auth.AwsCredentialAuthenticationEntity;
import com.hivemq.extensions.kafka.configuration.entities.auth.GssapiAuthenticationEntity;
import com.hivemq.extensions.kafka.configuration.entities.auth.MicrosoftEntraIdAuthenticationEntity;
import com.hivemq.extensions.kafka.configuration.entities.auth.PlainAuthenticationEntity;
import com.hivemq.extensions.kafka.configuration.entities.auth.ScramSha256AuthenticationEntity;
import com.hivemq.extensions.kafka.configuration.entities.auth.ScramSha512AuthenticationEntity;
import com.hivemq.extensions.kafka.configuration.entities.kafkatomqtt.KafkaToMqttMappingEntity;
import com.hivemq.extensions.kafka.configuration.entities.kafkatomqtt.KafkaToMqttTransformerEntity;
import com.hivemq.extensions.kafka.configuration.entities.kafkatomqtt.MqttPublishFieldsEntity;
import com.hivemq.extensions.kafka.configuration.entities.kafkatomqtt.UserPropertyEntity;
import com.hivemq.extensions.kafka.configuration.entities.mqtttokafka.KafkaHeaderEntity;
import com.hivemq.extensions.kafka.configuration.entities.mqtttokafka.MqttToKafkaMappingEntity;
import com.hivemq.extensions.kafka.configuration.entities.mqtttokafka.MqttToKafkaTransformerEntity;
import com.hivemq.extensions.kafka.configuration.entities.schemaregistry.SchemaRegistriesEntity;
import com.hivemq.extensions.kafka.configuration.entities.tls.StoreEntity;
import com.hivemq.extensions.kafka.configuration.entities.tls.TlsEntity;

import config.mapping.OutboundEntry;
import config.mapping.TopicSpec;
import config.model.AckLevel;
import config.model.ExtensionConfig;
import config.model.KafkaClusterConfig;
import config.model.KafkaHeader;
import config.model.KafkaPatternWrapper;
import config.model.KafkaTopicWrapper;
import config.model.MqttPublishFields;
import config.model.MqttTopicWrapper;
import config.model.OutboundContextPropagation;
import config.model.OutboundTracing;
import config.model.Sampling;
import config.model.TopicWrapper;
import config.model.Tracing;
import config.options.ConsumerConfig;
import config.options.RestartPolicy;
import config.security.SecuritySettings;
import config.settings.AvroSchemaEntry;
import config.settings.ConfluentSchemaRegistry;
import config.settings.JsonSchemaEntry;
import config.settings.LocalSchemaRegistry;
import config.settings.SchemaRegistries;
import config.settings.Settings;
import hka.inbound.TransformerInfo;
import hka.mapping.MappingConfig;
import kafka.config.validation.ConfigValidator;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads conf/config.xml of the extension home, validates it and turns it into the model.
 */
public final class ConfigurationReader {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(ConfigurationReader.class);

    /**
     * Only static helpers; no instances.
     */
    private ConfigurationReader() {
    }

    public static @NotNull File configFile(final @NotNull File home) {
        // A relative path, so the file always lies under the given home directory.
        return new File(home, "conf/config.xml");
    }

    /**
     * @return the configuration file's content, or null when it cannot be read or is invalid (each
     * error is logged)
     */
    public static @Nullable KafkaExtensionEntity read(final @NotNull File home) {
        final File file = configFile(home);
        if (!file.isFile()) {
            LOG.error("The configuration file {} is missing.", file);
            return null;
        }
        final KafkaExtensionEntity entity;
        try {
            entity = (KafkaExtensionEntity) JAXBContext.newInstance(KafkaExtensionEntity.class)
                    .createUnmarshaller()
                    .unmarshal(file);
        } catch (final JAXBException e) {
            // JAXB usually wraps the XML parser's error as its linked exception. That message says
            // where the file is malformed, so it is logged in preference to the wrapper's own
            // message.
            LOG.error("Could not read the configuration file {}: {}", file,
                    e.getLinkedException() != null ? e.getLinkedException().getMessage() : e.getMessage());
            return null;
        }
        // The validator returns all problems at once; each is logged before null is returned, so a
        // single run shows every error.
        final List<String> errors = ConfigValidator.validate(entity);
        if (!errors.isEmpty()) {
            errors.forEach(error -> LOG.error("Invalid configuration: {}", error));
            return null;
        }
        return entity;
    }

    /**
     * Turns a valid configuration file into the model.
     */
    public static @NotNull ExtensionConfig toModel(final @NotNull KafkaExtensionEntity entity, final @NotNull File home) {
        // For duplicate cluster ids the merge function keeps the first entry. The LinkedHashMap
        // keeps file order, so the cluster list and the admin clients follow the order of the
        // file.
        final Map<String, KafkaClusterConfig> clusters = entity.getKafkaClusters().stream()
                .map(cluster -> new KafkaClusterConfig(cluster.getId(), cluster.getName(), List.of(),
                        new SecuritySettings(securityProperties(cluster, home)), cluster.getBootstrapServers()))
                .collect(Collectors.toMap(KafkaClusterConfig::getId, Function.identity(), (a, b) -> a, LinkedHashMap::new));
        // The consumer options and the restart policy are always defaults here; nothing in the
        // file sets them.
        return new ExtensionConfig(
                List.copyOf(clusters.values()),
                entity.getMqttToKafkaMappings().stream().map(m -> toTopicSpec(m, clusters)).collect(Collectors.toList()),
                entity.getKafkaToMqttMappings().stream().map(m -> toMappingConfig(m, clusters)).collect(Collectors.toList()),
                entity.getMqttToKafkaTransformers().stream().map(t -> toOutboundEntry(t, clusters)).collect(Collectors.toList()),
                entity.getKafkaToMqttTransformers().stream().map(t -> toTransformerInfo(t, clusters)).collect(Collectors.toList()),
                toSettings(entity.getSchemaRegistries()),
                new ConsumerConfig(),
                new RestartPolicy());
    }

    private static @NotNull MappingConfig toMappingConfig(
            final @NotNull KafkaToMqttMappingEntity m, final @NotNull Map<String, KafkaClusterConfig> clusters) {
        final MqttPublishFieldsEntity f = m.getMqttPublishFields();
        final Map<String, String> userProperties = new LinkedHashMap<>();
        for (final UserPropertyEntity property : f.getUserProperties()) {
            // A user property without a value becomes the empty string. A repeated key keeps its
            // first position but takes the last value.
            userProperties.put(property.getKey(), property.getValue() == null ? "" : property.getValue());
        }
        // The cluster comes from the map built in toModel, so all entries naming the same id share
        // one cluster object.
        return new MappingConfig(m.getId(), clusters.get(m.getKafkaClusterId()),
                toTopics(m.getKafkaTopicOrPatterns()),
                m.getMqttTopics().stream().map(MqttTopicWrapper::new).collect(Collectors.toCollection(LinkedHashSet::new)),
                m.getSchemaRegistryEnum(),
                new MqttPublishFields(f.getQos(), f.getRetained(), f.getMessageExpiryInterval(), f.getPayloadFormatIndicator(),
                        f.getContentType(), f.getResponseTopic(), f.getCorrelationData(), userProperties),
                m.getMqttPayload(),
                new Tracing(new Sampling(m.getTracingEntity().getSamplingEntity().isEnabled())));
    }

    private static @NotNull TransformerInfo toTransformerInfo(
            final @NotNull KafkaToMqttTransformerEntity t, final @NotNull Map<String, KafkaClusterConfig> clusters) {
        return new TransformerInfo(t.getId(), clusters.get(t.getKafkaClusterId()), t.getTransformer(),
                toTopics(t.getKafkaTopicOrPatterns()),
                new Tracing(new Sampling(t.getTracingEntity().getSamplingEntity().isEnabled())));
    }

    /**
     * Each header becomes a fixed key and value plus, when set, the name of the MQTT property it
     * copies.
     */
    private static @NotNull TopicSpec toTopicSpec(
            final @NotNull MqttToKafkaMappingEntity m, final @NotNull Map<String, KafkaClusterConfig> clusters) {
        final List<KafkaHeader> headers = m.getKafkaHeaderEntities().stream()
                .map(h -> new KafkaHeader(h.getKey(), h.getValue(), mqttProperty(h)))
                .collect(Collectors.toList());
        return new TopicSpec(m.getId(), clusters.get(m.getKafkaClusterId()), toSet(m.getTopicFilters()), m.getKafkaTopic(),
                AckLevel.valueOf(m.getKafkaAcks().name()), m.getMaxRequestSizeBytes(), headers,
                new OutboundTracing(new OutboundContextPropagation(
                        m.getTracingEntity().getOutboundContextPropagationEntity().isEnabled())));
    }

    private static @NotNull OutboundEntry toOutboundEntry(
            final @NotNull MqttToKafkaTransformerEntity t, final @NotNull Map<String, KafkaClusterConfig> clusters) {
        return new OutboundEntry(t.getId(), clusters.get(t.getKafkaClusterId()), t.getTransformer(), toSet(t.getTopicFilters()),
                AckLevel.valueOf(t.getKafkaAcks().name()), t.getMaxRequestSizeBytes(),
                new OutboundTracing(new OutboundContextPropagation(
                        t.getTracingEntity().getOutboundContextPropagationEntity().isEnabled())));
    }

    /**
     * Null when the file has no schema-registries element. Within it, the local and the remote
     * registry are each optional on their own.
     */
    private static @Nullable Settings toSettings(final @Nullable SchemaRegistriesEntity registries) {
        if (registries == null) {
            return null;
        }
        final SchemaRegistriesEntity.Local local = registries.getLocal();
        final SchemaRegistriesEntity.Confluent confluent = registries.getConfluent();
        return new Settings(new SchemaRegistries(
                local == null ? null : new LocalSchemaRegistry(
                        local.getAvroSchemas().stream()
                                .map(s -> new AvroSchemaEntry(s.getKafkaTopic(), s.getFile(), s.getEncoding()))
                                .collect(Collectors.toList()),
                        local.getJsonSchemas().stream()
                                .map(s -> new JsonSchemaEntry(s.getKafkaTopic(), s.getFile()))
                                .collect(Collectors.toList())),
                confluent == null ? null : new ConfluentSchemaRegistry(confluent.getId(), confluent.getUrl())));
    }

    private static @NotNull Set<TopicWrapper> toTopics(final @Nullable Set<KafkaTopicOrPatternEntity> entities) {
        final Set<TopicWrapper> topics = new LinkedHashSet<>();
        if (entities != null) {
            for (final KafkaTopicOrPatternEntity entity : entities) {
                // The entity's subclass decides the wrapper: a pattern element yields a pattern
                // wrapper, and anything else a plain topic name.
                topics.add(entity instanceof KafkaPatternWrapperEntity ?
                        new KafkaPatternWrapper(entity.getValue()) :
                        new KafkaTopicWrapper(entity.getValue()));
            }
        }
        return topics;
    }

    private static @NotNull Set<String> toSet(final @Nullable Set<String> values) {
        // Copies the set, so the model does not share it with the entity; a missing set becomes an
        // empty one.
        return values == null ? new LinkedHashSet<>() : new LinkedHashSet<>(values);
    }

    /**
     * @return the name of the mqtt-* element of a header, or null for a fixed value
     */
    private static @Nullable String mqttProperty(final @NotNull KafkaHeaderEntity h) {
        // Checks the handler's MQTT properties in list order and takes the first whose element is
        // set on the header. If several are set, the earliest in that list wins.
        return MqttToKafkaHandler.MQTT_PROPERTIES.stream()
                .filter(p -> p.element().apply(h) != null)
                .map(MqttToKafkaHandler.MqttProperty::name)
                .findFirst()
                .orElse(null);
    }

    /**
     * The Kafka client properties of a cluster's TLS and authentication settings.
     */
    static @NotNull Map<String, String> securityProperties(final @NotNull KafkaClusterEntity cluster, final @NotNull File home) {
        final Map<String, String> properties = new LinkedHashMap<>();
        // Only the first authentication entry is used. A none element and an empty list both match
        // no branch below, so the mechanism stays null.
        final AuthenticationEntity auth = cluster.getAuthentication().isEmpty() ? null : cluster.getAuthentication().get(0);
        String mechanism = null;
        if (auth instanceof PlainAuthenticationEntity plain) {
            mechanism = "PLAIN";
            // The username and password go into the JAAS line as given, each inside double quotes.
            properties.put("sasl.jaas.config", "org.apache.kafka.common.security.plain.PlainLoginModule required username=\"" +
                    plain.getUsername() + "\" password=\"" + plain.getPassword() + "\";");
        } else if (auth instanceof ScramSha256AuthenticationEntity scram) {
            mechanism = "SCRAM-SHA-256";
            properties.put("sasl.jaas.config", scramLogin(scram.getUsername(), scram.getPassword(), scram.getTokenBasedAuthentication()));
        } else if (auth instanceof ScramSha512AuthenticationEntity scram) {
            mechanism = "SCRAM-SHA-512";
            properties.put("sasl.jaas.config", scramLogin(scram.getUsername(), scram.getPassword(), scram.getTokenBasedAuthentication()));
        } else if (auth instanceof GssapiAuthenticationEntity gssapi) {
            mechanism = "GSSAPI";
            properties.put("sasl.kerberos.service.name", gssapi.getKerberosServiceName());
            // option leaves out each Kerberos setting that is null, so the module line carries
            // only the settings present in the file.
            properties.put("sasl.jaas.config", "com.sun.security.auth.module.Krb5LoginModule required" +
                    option("useKeyTab", gssapi.getUseKeyTab()) + option("storeKey", gssapi.getStoreKey()) +
                    option("keyTab", gssapi.getKeyTabFile()) + option("principal", gssapi.getPrincipal()) +
                    option("useTicketCache", gssapi.getUseTicketCache()) + ";");
        } else if (auth instanceof AwsCredentialAuthenticationEntity aws) {
            mechanism = "AWS_MSK_IAM";
            // The profile and role options are left out when their element is missing, as option
            // drops null values.
            properties.put("sasl.jaas.config", "software.amazon.msk.auth.iam.IAMLoginModule required" +
                    option("awsProfileName", aws.getCredentialProfileEntity() == null ? null : aws.getCredentialProfileEntity().getProfileName()) +
                    option("awsRoleArn", aws.getIamRoleEntity() == null ? null : aws.getIamRoleEntity().getArn()) +
                    option("awsRoleSessionName", aws.getIamRoleEntity() == null ? null : aws.getIamRoleEntity().getSessionName()) +
                    option("awsStsRegion", aws.getIamRoleEntity() == null ? null : aws.getIamRoleEntity().getStsRegion()) + ";");
            properties.put("sasl.client.callback.handler.class", "software.amazon.msk.auth.iam.IAMClientCallbackHandler");
        } else if (auth instanceof MicrosoftEntraIdAuthenticationEntity) {
            mechanism = "OAUTHBEARER";
            // The login module itself carries no options; the login callback handler class is set
            // next.
            properties.put("sasl.jaas.config", "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule required;");
            properties.put("sasl.login.callback.handler.class", "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginCallbackHandler");
        }
        final TlsEntity tls = cluster.getTls();
        final boolean ssl = tls != null && tls.isEnabled();
        // The SASL_ prefix comes from having a mechanism, the suffix from TLS. SCRAM with TLS
        // gives SASL_SSL, PLAIN without TLS gives SASL_PLAINTEXT, and no authentication without
        // TLS gives PLAINTEXT.
        properties.put("security.protocol", (mechanism == null ? "" : "SASL_") + (ssl ? "SSL" : "PLAINTEXT"));
        if (mechanism != null) {
            properties.put("sasl.mechanism", mechanism);
        }
        if (ssl) {
            // Key and trust stores are only set when TLS is enabled; a tls element with enabled
            // false contributes nothing.
            putStore(properties, "ssl.keystore.", tls.getKeystore(), home);
            putStore(properties, "ssl.truststore.", tls.getTruststore(), home);
        }
        return properties;
    }

    private static @NotNull String scramLogin(final @NotNull String username, final @NotNull String password, final boolean token) {
        // The token flag adds tokenauth="true" before the closing semicolon; otherwise the line
        // ends right after the password.
        return "org.apache.kafka.common.security.scram.ScramLoginModule required username=\"" + username +
                "\" password=\"" + password + "\"" + (token ? " tokenauth=\"true\"" : "") + ";";
    }

    private static @NotNull String option(final @NotNull String key, final @Nullable Object value) {
        if (value == null) {
            return "";
        }
        // Booleans stay unquoted and other values are quoted. option("useKeyTab", true) gives "
        // useKeyTab=true", and option("principal", "client") gives " principal=\"client\"". The
        // leading space separates it from the module name or the previous option.
        return " " + key + (value instanceof Boolean ? "=" + value : "=\"" + value + "\"");
    }

    private static void putStore(
            final @NotNull Map<String, String> properties,
            final @NotNull String prefix,
            final @Nullable StoreEntity store,
            final @NotNull File home) {
        // A store without a path is skipped entirely, including any password it names.
        if (store == null || store.getPath() == null) {
            return;
        }
        final File path = new File(store.getPath());
        // A relative path is resolved against the extension home: with home /opt/ext,
        // "conf/ks.jks" becomes /opt/ext/conf/ks.jks. An absolute path is kept as it is.
        properties.put(prefix + "location", (path.isAbsolute() ? path : new File(home, store.getPath())).getPath());
        // The password property is set only when the element has one.
        if (store.getPassword() != null) {
            properties.put(prefix + "password", store.getPassword());
        }
    }
}
