/*
 * Throttles transfer bytes with one bucket per direction. Each bucket records the earliest time
 * the next bytes may flow. Callers get a TransferThrottle from throttleFor and call throttle for
 * each chunk. The throttle reserves time in the relevant buckets and then sleeps in short slices,
 * running a cancellation check between slices. Buckets are shared by every throttle from the same
 * limiter and synchronize their reservations, so concurrent transfers split one limit.
 * updateLimits can change the rates at any time. The clock and sleeper can be injected.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.settings.model.TransferBandwidthSettings;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Objects;

/**
 * Reusable transfer throttle based on independent per-direction token buckets.
 */
public final class TransferBandwidthLimiter {
    /**
     * Caps each sleep slice at 100 ms, so the cancellation check runs at least that often during a
     * long wait.
     */
    private static final long MAX_SLEEP_NANOS = 100_000_000L;
    private static final NanoClock SYSTEM_CLOCK = System::nanoTime;
    /**
     * Splits the wait into whole milliseconds plus a sub-millisecond remainder, as
     * Thread.sleep(long, int) expects. For example, 1_500_000 ns becomes 1 ms plus 500_000 ns.
     */
    private static final Sleeper SYSTEM_SLEEPER = nanos -> {
        long millis = nanos / 1_000_000L;
        int nanosPart = (int) (nanos % 1_000_000L);
        Thread.sleep(millis, nanosPart);
    };
    /**
     * Both buckets are null, so this shared instance never waits.
     */
    private static final TransferThrottle NO_OP_THROTTLE =
            new TransferThrottle(null, null, TransferBandwidthLimiter.SYSTEM_CLOCK, TransferBandwidthLimiter.SYSTEM_SLEEPER);

    private final NanoClock clock;
    private final Sleeper sleeper;
    private final BandwidthBucket downloadBucket;
    private final BandwidthBucket uploadBucket;

    public TransferBandwidthLimiter() {
        this(SYSTEM_CLOCK, SYSTEM_SLEEPER);
    }

    /**
     * Null clock or sleeper falls back to the system ones. Both buckets read the same clock so
     * their times are comparable.
     */
    TransferBandwidthLimiter(NanoClock clock, Sleeper sleeper) {
        this.clock = clock == null ? SYSTEM_CLOCK : clock;
        this.sleeper = sleeper == null ? SYSTEM_SLEEPER : sleeper;
        this.downloadBucket = new BandwidthBucket(this.clock);
        this.uploadBucket = new BandwidthBucket(this.clock);
    }

    /**
     * Creates a limiter with no limits applied.
     *
     * @return unlimited bandwidth limiter
     */
    public static TransferBandwidthLimiter unlimited() {
        return new TransferBandwidthLimiter();
    }

    /**
     * Applies download and upload limits from the provided settings.
     *
     * @param settings transfer bandwidth settings
     */
    public void updateLimits(TransferBandwidthSettings settings) {
        TransferBandwidthSettings sanitized = settings == null
                ? TransferBandwidthSettings.defaults()
                : settings;
        updateLimits(sanitized.downloadBytesPerSecond(), sanitized.uploadBytesPerSecond());
    }

    /**
     * Applies independent custom byte-rate limits; zero values mean unlimited.
     *
     * @param downloadBytesPerSecond custom download byte rate
     * @param uploadBytesPerSecond custom upload byte rate
     */
    public void updateLimits(long downloadBytesPerSecond, long uploadBytesPerSecond) {
        // Setting a limit resets the bucket's next-available time to now, which drops any backlog
        // reserved under the old rate.
        downloadBucket.setLimitBytesPerSecond(downloadBytesPerSecond);
        uploadBucket.setLimitBytesPerSecond(uploadBytesPerSecond);
    }

    /**
     * A transfer marked as both download and upload is charged against both buckets for every
     * chunk.
     */
    TransferThrottle throttleFor(boolean download, boolean upload) {
        BandwidthBucket downloadTarget = download ? downloadBucket : null;
        BandwidthBucket uploadTarget = upload ? uploadBucket : null;
        if (downloadTarget == null && uploadTarget == null) {
            return NO_OP_THROTTLE;
        }
        return new TransferThrottle(downloadTarget, uploadTarget, clock, sleeper);
    }

    @FunctionalInterface
    interface NanoClock {
        long nanoTime();
    }

    @FunctionalInterface
    interface Sleeper {
        void sleepNanos(long nanos) throws InterruptedException;
    }

    static final class TransferThrottle {
        private final BandwidthBucket downloadBucket;
        private final BandwidthBucket uploadBucket;
        private final NanoClock clock;
        private final Sleeper sleeper;

        private TransferThrottle(
                BandwidthBucket downloadBucket,
                BandwidthBucket uploadBucket,
                NanoClock clock,
                Sleeper sleeper
        ) {
            this.downloadBucket = downloadBucket;
            this.uploadBucket = uploadBucket;
            this.clock = Objects.requireNonNull(clock, "clock");
            this.sleeper = Objects.requireNonNull(sleeper, "sleeper");
        }

        /**
         * The download wait finishes before the upload reservation is made, so for a two-way
         * throttle the delays run one after the other.
         */
        void throttle(long bytes, Runnable cancellationCheck) throws IOException {
            if (bytes <= 0) {
                return;
            }
            waitFor(downloadBucket, bytes, cancellationCheck);
            waitFor(uploadBucket, bytes, cancellationCheck);
        }

        private void waitFor(BandwidthBucket bucket, long bytes, Runnable cancellationCheck) throws IOException {
            if (bucket == null) {
                return;
            }
            long delayNanos = bucket.reserveDelayNanos(bytes);
            sleep(delayNanos, cancellationCheck);
        }

        private void sleep(long nanos, Runnable cancellationCheck) throws IOException {
            if (nanos <= 0) {
                return;
            }
            // A null check becomes a no-op. A non-null check runs before every slice and before
            // returning, and anything it throws propagates out of throttle.
            Runnable check = cancellationCheck == null ? () -> {
            } : cancellationCheck;
            // The deadline is fixed once and the remaining time is recomputed after each slice, so
            // an early or late wake-up does not shift the total wait.
            long targetNanos = saturatingAdd(clock.nanoTime(), nanos);
            while (true) {
                check.run();
                long remaining = targetNanos - clock.nanoTime();
                if (remaining <= 0) {
                    return;
                }
                try {
                    sleeper.sleepNanos(Math.min(remaining, MAX_SLEEP_NANOS));
                } catch (InterruptedException ex) {
                    // The interrupt flag is restored before the wait is converted to an
                    // InterruptedIOException, so callers higher up can still see it.
                    Thread.currentThread().interrupt();
                    InterruptedIOException interrupted =
                            new InterruptedIOException("Transfer bandwidth wait interrupted");
                    interrupted.initCause(ex);
                    throw interrupted;
                }
            }
        }
    }

    private static final class BandwidthBucket {
        private final NanoClock clock;
        /**
         * A limit of zero or less means unlimited. A new bucket starts this way until updateLimits
         * is called.
         */
        private long bytesPerSecond;
        private long availableAtNanos;

        private BandwidthBucket(NanoClock clock) {
            this.clock = Objects.requireNonNull(clock, "clock");
            this.availableAtNanos = clock.nanoTime();
        }

        synchronized void setLimitBytesPerSecond(long bytesPerSecond) {
            this.bytesPerSecond = TransferBandwidthSettings.sanitize(bytesPerSecond);
            this.availableAtNanos = clock.nanoTime();
        }

        /**
         * Each caller waits until the current availability time, and its own bytes push that time
         * forward for the next caller. For example, at 1000 B/s, two back-to-back 500-byte
         * reservations get delays of 0 and 500 ms.
         */
        synchronized long reserveDelayNanos(long bytes) {
            long limit = bytesPerSecond;
            if (limit <= 0 || bytes <= 0) {
                return 0;
            }
            long now = clock.nanoTime();
            // Idle time is not saved up. A time in the past is moved to now, so a quiet period
            // never grants a burst.
            if (availableAtNanos < now) {
                availableAtNanos = now;
            }
            long delay = Math.max(0, availableAtNanos - now);
            availableAtNanos = saturatingAdd(availableAtNanos, nanosForBytes(bytes, limit));
            return delay;
        }

        private static long nanosForBytes(long bytes, long bytesPerSecond) {
            // Rounds up and returns at least 1 ns. For example, 1 byte at 3 B/s is 333_333_333.33
            // ns, which becomes 333_333_334. Values too large for a long saturate at
            // Long.MAX_VALUE.
            double nanos = ((double) bytes / (double) bytesPerSecond) * 1_000_000_000d;
            if (nanos >= Long.MAX_VALUE) {
                return Long.MAX_VALUE;
            }
            return Math.max(1L, (long) Math.ceil(nanos));
        }
    }

    /**
     * Clamps to the long range instead of wrapping, so huge reservations or deadlines stay far in
     * the future rather than turning negative.
     */
    private static long saturatingAdd(long left, long right) {
        if (right > 0 && left > Long.MAX_VALUE - right) {
            return Long.MAX_VALUE;
        }
        if (right < 0 && left < Long.MIN_VALUE - right) {
            return Long.MIN_VALUE;
        }
        return left + right;
    }
}
