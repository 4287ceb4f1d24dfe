package standin;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterService;
import com.hivemq.extension.sdk.api.services.publish.PublishService;
import com.hivemq.platform.sdk.api.services.publish.PlatformPublish;
import com.hivemq.platform.sdk.api.services.tracing.TracingService;

import java.io.File;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * What the stand-in broker hands an extension when it starts it.
 */
public interface BrokerServices {

    /**
     * @return the extension's home folder (its conf/ and customizations/ lie there)
     */
    @NotNull File extensionHome();

    @NotNull PublishService publishService();

    @NotNull MetricRegistry metricRegistry();

    @NotNull ControlCenterService controlCenterService();

    @NotNull TracingService tracingService();

    /**
     * Registers a listener that sees every inbound publish the broker receives from clients.
     */
    void addInboundPublishListener(@NotNull Consumer<PlatformPublish> listener);
}
