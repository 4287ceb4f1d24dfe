/*
 * Carries the outcome of transforming one topic-partition: whether every record went through, the
 * range of offsets to go on from, and the publishes to send.
 */
package kafka.transform;

import com.google.common.collect.ImmutableList;
import com.hivemq.platform.sdk.api.services.publish.PlatformPublish;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TransformResult {

    private final boolean success;
    private final long maxOffset;
    private final long minOffset;
    private final @NotNull ImmutableList<PlatformPublish> publishes;

    /**
     * The max offset comes before the publishes and the min after them. For (false, -1, null, 10)
     * the result has max 10, min 10 and an empty publish list.
     */
    public TransformResult(
            final boolean success,
            final long polledMaxOffset,
            final @Nullable ImmutableList<PlatformPublish> publishes,
            final long polledMinOffset) {
        this.success = success;
        // the max offset never lies below the polled min offset
        maxOffset = Math.max(polledMaxOffset, polledMinOffset);
        minOffset = polledMinOffset;
        // A null list becomes an empty one, so getPublishes never returns null.
        this.publishes = Objects.requireNonNullElse(publishes, ImmutableList.of());
    }

    public boolean isSuccess() {
        return success;
    }

    public long getMaxOffset() {
        return maxOffset;
    }

    public long getMinOffset() {
        return minOffset;
    }

    public @NotNull ImmutableList<PlatformPublish> getPublishes() {
        return publishes;
    }
}
