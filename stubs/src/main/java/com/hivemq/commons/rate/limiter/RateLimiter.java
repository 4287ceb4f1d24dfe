package com.hivemq.commons.rate.limiter;

import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the maker's rate limiter of repeated log messages. Per key, the action runs at most
 * once per time frame; the calls held back in a frame are reported, with the frame, before the
 * action runs again in a later frame.
 */
public class RateLimiter {

    private final @NotNull Duration timeFrame;
    private final @NotNull ConcurrentHashMap<String, Frame> frames = new ConcurrentHashMap<>();

    public RateLimiter(final @NotNull Duration timeFrame) {
        this.timeFrame = timeFrame;
    }

    public void execute(
            final @NotNull String key,
            final @NotNull Runnable action,
            final @NotNull BiConsumer<Long, Duration> onHeldBack) {
        final long now = System.nanoTime();
        final long[] heldBack = {-1};
        frames.compute(key, (k, frame) -> {
            if (frame == null || now - frame.start >= timeFrame.toNanos()) {
                heldBack[0] = frame == null ? 0 : frame.heldBack;
                return new Frame(now);
            }
            frame.heldBack++;
            return frame;
        });
        if (heldBack[0] < 0) {
            return;
        }
        if (heldBack[0] > 0) {
            onHeldBack.accept(heldBack[0], timeFrame);
        }
        action.run();
    }

    private static final class Frame {
        private final long start;
        private long heldBack;

        private Frame(final long start) {
            this.start = start;
        }
    }
}
