package com.hivemq.extension.sdk.api.services.publish;

import com.hivemq.platform.sdk.api.services.publish.PlatformPublish;

import java.util.concurrent.CompletableFuture;

/**
 * Stand-in for the broker SDK's publish service: hands a publish to the broker, which delivers it.
 */
public interface PublishService {

    /**
     * @return completes when the broker took the publish, or fails (for example with a
     * RateLimitExceededException)
     */
    CompletableFuture<Void> publish(PlatformPublish publish);
}
