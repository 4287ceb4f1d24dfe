/*
 * Runs one Kafka consumer's poll loop for a task and leaves the handling of records to subclasses.
 * A RecordBatchHandler runs on the executor. It subscribes once through reload. Then, each round,
 * it calls refreshCache, waits out any back-off set by ConsumerGuard.pause, polls, and blocks on
 * its done future until the subclass completes the batch. The stopped flag ends the loop after the
 * current round, and an interrupt ends it at once. Either way, shutdown closes the consumer and
 * completes stopFuture, which stop implementations can hand to their callers.
 */
package app.kafka.pipeline;

import com.codahale.metrics.Timer;
import com.hivemq.platform.sdk.api.services.tracing.TracerProvider;
import com.hivemq.platform.sdk.api.services.tracing.TracingService;

import config.model.KafkaPatternWrapper;
import config.model.TopicWrapper;
import hka.settings.ConsumerConfig;
import hka.task.ExecutorHandle;
import kafka.metrics.PipelineMetrics;

import java.time.Duration;
import java.time.Instant;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.CloseOptions;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.OffsetCommitCallback;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A kafka-to-mqtt task on its own Kafka consumer: its record handler polls on the executor, hands
 * each batch to the subclass and waits until the subclass completes the batch (and commits),
 * until the task is stopped.
 */
public abstract class AbstractKafkaTask {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(AbstractKafkaTask.class);
    private static final @NotNull Duration RETRY_BACKOFF = Duration.ofSeconds(1);

    protected final @NotNull ExecutorService executor;
    protected final @NotNull Consumer<byte[], byte[]> consumer;
    protected final @NotNull ExecutorHandle taskInfo;
    protected final @NotNull Duration pollDuration;
    /**
     * Read by the poll loop before each round; once it is true, the loop exits after the current
     * round and the consumer is closed.
     */
    protected final @NotNull AtomicBoolean stopped = new AtomicBoolean();
    protected final @NotNull AtomicBoolean refreshRequested = new AtomicBoolean();
    /**
     * Atomic so that a switch made on another thread through setTracingEnabled is seen by the
     * thread that handles records.
     */
    protected final @NotNull AtomicBoolean tracingEnabled;
    /**
     * Completed by shutdown whether or not closing the consumer succeeds, so anything waiting on
     * it is always released.
     */
    protected final @NotNull CompletableFuture<Void> stopFuture = new CompletableFuture<>();
    protected final @NotNull ConsumerGuard consumerGuard = new ConsumerGuard();
    protected final @NotNull OffsetCommitCallback commitCallback;
    private final @NotNull PipelineMetrics metrics;
    private final @NotNull TracingService tracingService;

    protected AbstractKafkaTask(
            final @NotNull ExecutorService executor,
            final @NotNull ConsumerConfig consumerConfig,
            final @NotNull Consumer<byte[], byte[]> consumer,
            final @NotNull PipelineMetrics metrics,
            final @NotNull ExecutorHandle taskInfo,
            final @NotNull TracingService tracingService,
            final boolean tracingEnabled) {
        this.executor = executor;
        this.consumer = consumer;
        this.metrics = metrics;
        this.taskInfo = taskInfo;
        this.tracingService = tracingService;
        this.tracingEnabled = new AtomicBoolean(tracingEnabled);
        // The configured poll duration is in milliseconds; the task uses it as the close timeout
        // in shutdown.
        pollDuration = Duration.ofMillis(consumerConfig.getPollDuration());
        // Only logs a failed commit and throws nothing, so a failed commit does not interrupt
        // polling.
        commitCallback = (offsets, exception) -> {
            if (exception != null) {
                LOG.warn("Committing the offsets of {} '{}' failed: {}", taskInfo.getKind(), taskInfo.getId(), exception.getMessage());
            }
        };
    }

    /**
     * Stops polling; the returned future completes when the consumer is closed.
     */
    public abstract @NotNull CompletableFuture<Void> stop();

    abstract @NotNull Set<TopicWrapper> getTopicFilters();

    /**
     * Switches the tracing of the records of this task.
     */
    public void setTracingEnabled(final boolean enabled) {
        tracingEnabled.set(enabled);
    }

    /**
     * Closes the consumer, waiting at most one poll duration, and completes the stop future.
     */
    protected void shutdown() {
        try {
            // Bounded by one poll duration: a configured 500 ms means close waits at most 500 ms.
            consumer.close(CloseOptions.timeout(pollDuration));
        } catch (final RuntimeException e) {
            LOG.debug("Closing the consumer of {} '{}' failed.", taskInfo.getKind(), taskInfo.getId(), e);
        } finally {
            // In finally so that the stop future completes even when close throws.
            stopFuture.complete(null);
        }
    }

    /**
     * Subscribes the consumer to the current topics; with any pattern among them, to one pattern
     * that matches the topics and the patterns.
     */
    protected void reload() {
        final Set<TopicWrapper> filters = getTopicFilters();
        // A Kafka subscription is either a set of names or one pattern, so a single pattern among
        // the filters forces all of them into one regular expression.
        if (filters.stream().anyMatch(filter -> filter instanceof KafkaPatternWrapper)) {
            // Plain topic names are quoted so that characters such as '.' match literally: a topic
            // a.b and a pattern x-.* give the subscription pattern \Qa.b\E|x-.*. Each subscribe
            // call replaces the previous subscription.
            consumer.subscribe(Pattern.compile(filters.stream()
                    .map(filter -> filter instanceof KafkaPatternWrapper ? filter.toString() : Pattern.quote(filter.toString()))
                    .collect(Collectors.joining("|"))));
        } else {
            consumer.subscribe(filters.stream().map(TopicWrapper::toString).collect(Collectors.toSet()));
        }
    }

    /**
     * Counts the task as running (init and release) and holds polling back after a failed batch
     * (pause and resume).
     */
    protected class ConsumerGuard {

        /**
         * Compare-and-set makes init and release report only transitions, so repeated init calls
         * count one start and a release without init counts nothing.
         */
        private final @NotNull AtomicBoolean running = new AtomicBoolean();
        /**
         * Volatile because pause and resume may be called on a thread other than the poll loop
         * that reads it.
         */
        private volatile boolean paused;

        void init() {
            if (running.compareAndSet(false, true)) {
                metrics.onRequestStart();
            }
        }

        void release() {
            if (running.compareAndSet(true, false)) {
                metrics.onRequestEnd();
            }
        }

        /**
         * The next poll waits for the retry back-off.
         */
        void pause() {
            metrics.onRetry();
            paused = true;
        }

        void resume() {
            paused = false;
        }

        private void awaitResume() throws InterruptedException {
            if (paused) {
                // Sleeps the whole back-off of 1 second; an interrupt here ends the loop through
                // the InterruptedException handling in run.
                Thread.sleep(RETRY_BACKOFF.toMillis());
                paused = false;
            }
        }
    }

    /**
     * The poll loop of a task.
     */
    abstract class RecordBatchHandler implements Runnable {

        /**
         * Sets the poll timeout and the pause after a failed round; it can differ from the task's
         * own poll duration, which bounds closing the consumer.
         */
        final @NotNull Duration pollDuration;
        /**
         * The batch in process; the subclass completes it when the batch is done.
         */
        volatile @NotNull CompletableFuture<Void> done = CompletableFuture.completedFuture(null);

        RecordBatchHandler(final long pollDuration) {
            this.pollDuration = Duration.ofMillis(pollDuration);
        }

        abstract void processRecords(
                @NotNull ConsumerRecords<byte[], byte[]> records,
                @Nullable TracerProvider tracerProvider,
                @Nullable Instant receivedTimestamp);

        /**
         * Runs before each poll.
         */
        abstract void refreshCache();

        @Override
        public void run() {
            try {
                // Subscribes before the first poll; a runtime exception from it is not caught
                // here, so the finally block closes the consumer and the exception leaves run.
                reload();
                while (!stopped.get()) {
                    try {
                        refreshCache();
                        // If the previous batch failed and called pause, this poll is delayed by
                        // the back-off.
                        consumerGuard.awaitResume();
                        final ConsumerRecords<byte[], byte[]> records = consumer.poll(pollDuration);
                        // An empty poll starts no batch and leaves done as it was.
                        if (records.isEmpty()) {
                            continue;
                        }
                        metrics.onPolled(records.count());
                        final Timer.Context timer = metrics.startTimer();
                        // A fresh future for each batch, created before processRecords so that the
                        // subclass completes the future of this batch.
                        done = new CompletableFuture<>();
                        processRecords(records, tracingService.getTracerProvider(), Instant.now());
                        // Blocks the loop until the subclass completes done, so the next poll
                        // starts only after the batch is finished and only one batch is in process
                        // at a time. A future completed exceptionally makes join throw a
                        // CompletionException, which the RuntimeException branch handles.
                        done.join();
                        timer.stop();
                    } catch (final InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    } catch (final RuntimeException e) {
                        LOG.warn("Polling of {} '{}' failed: {}", taskInfo.getKind(), taskInfo.getId(), e.getMessage());
                        LOG.debug("Original exception", e);
                        // Completes the batch's future so nothing waiting on it stays blocked;
                        // completing a future that is already complete has no effect.
                        done.complete(null);
                        // Waits one poll duration before the next round; an interrupt during this
                        // sleep reaches the outer catch and ends the loop.
                        Thread.sleep(pollDuration.toMillis());
                    }
                }
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                // Runs on every exit: a normal stop, an interrupt or an uncaught exception.
                shutdown();
            }
        }
    }
}
