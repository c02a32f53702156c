/*
 * Produces scaled thumbnail icons for image files in a file panel without blocking the caller. A
 * request returns a cached icon at once, or returns null and queues a background load for that
 * file, size, timestamp and bound. A load tries the disk cache, then ImageIO (with JPEG EXIF
 * orientation and subsampling), then the macOS sips tool for AVIF files. Each result, including a
 * failure, goes into an LRU memory cache, and the waiting callbacks run on the Swing event thread.
 * A generation counter, bumped when the visible items change, makes queued and running loads from
 * earlier generations discard their work.
 */
package com.vd.tyrix.ui.view;

import com.vd.txviewer.image.ExifOrientation;
import com.vd.tyrix.model.FileItem;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

final class FilePanelThumbnailProvider
        implements FilePanelIconGridItemView.ThumbnailProvider {
    private static final int MAX_EXIF_BYTES = 256 * 1024;
    private static final int MAX_SIGNATURE_BYTES = 16 * 1024;
    private static final int MAX_CACHE_ENTRIES = 256;
    /**
     * Clamps the pool size to between 2 and 4 threads, so 8 cores give 4 and a single core gives
     * 2.
     */
    private static final int THUMBNAIL_LOADER_THREADS =
            Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors()));
    private static final Path MAC_OS_SIPS = Path.of("/usr/bin/sips");
    /**
     * Remembers, per lowercase extension and across all instances, whether ImageIO has a reader,
     * so the service lookup runs once per extension.
     */
    private static final Map<String, Boolean> IMAGE_READER_BY_EXTENSION = new ConcurrentHashMap<>();
    /**
     * Gives each scheduled task an increasing number, used to keep request order among tasks of
     * the same generation.
     */
    private static final AtomicLong TASK_SEQUENCE = new AtomicLong();
    /**
     * ThreadPoolExecutor.execute puts the Runnable itself into the PriorityBlockingQueue, so
     * queued tasks are ordered by ThumbnailLoadTask.compareTo. The threads are daemons and do not
     * keep the JVM running.
     */
    private static final ExecutorService SHARED_THUMBNAIL_LOADER = new ThreadPoolExecutor(
            THUMBNAIL_LOADER_THREADS, THUMBNAIL_LOADER_THREADS,
            0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(),
            task -> {
                Thread thread = new Thread(task, "Tyrix file thumbnail loader");
                thread.setDaemon(true);
                return thread;
            });

    private final Executor thumbnailLoader;
    private final FilePanelThumbnailDiskCache diskCache;
    /**
     * Each load records the value at scheduling time; a load whose value no longer matches is
     * dropped at the next check.
     */
    private final AtomicLong visibleItemsGeneration = new AtomicLong();
    /**
     * Access order (the true argument) makes get move an entry to the tail, so removeEldestEntry
     * evicts the least recently used entry once there are more than 256. An empty Optional records
     * a failed load so it is not retried while the key is unchanged. LinkedHashMap is not
     * thread-safe, so every access synchronizes on the map.
     */
    private final Map<FilePanelThumbnailDiskCache.Key, Optional<Icon>> cache =
            new LinkedHashMap<>(32, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<FilePanelThumbnailDiskCache.Key, Optional<Icon>> eldest) {
                    return size() > MAX_CACHE_ENTRIES;
                }
            };
    /**
     * Holds one entry per key and generation while a task is queued or running, so duplicate
     * requests do not queue duplicate tasks.
     */
    private final Set<ThumbnailLoadKey> loadingKeys = ConcurrentHashMap.newKeySet();
    /**
     * Keyed by the file key alone, without the generation, and cleared when the visible items
     * change.
     */
    private final Map<FilePanelThumbnailDiskCache.Key, Set<Runnable>> pendingCallbacks =
            new ConcurrentHashMap<>();

    FilePanelThumbnailProvider() {
        this(SHARED_THUMBNAIL_LOADER, FilePanelThumbnailDiskCache.defaultCache());
    }

    FilePanelThumbnailProvider(Executor thumbnailLoader) {
        this(thumbnailLoader, FilePanelThumbnailDiskCache.disabled());
    }

    /**
     * Null arguments fall back to the shared pool and a disabled disk cache.
     */
    FilePanelThumbnailProvider(Executor thumbnailLoader, FilePanelThumbnailDiskCache diskCache) {
        this.thumbnailLoader = thumbnailLoader == null ? SHARED_THUMBNAIL_LOADER : thumbnailLoader;
        this.diskCache = diskCache == null ? FilePanelThumbnailDiskCache.disabled() : diskCache;
    }

    @Override
    public Icon thumbnailFor(FileItem item, int maxWidth, int maxHeight, Runnable loadedCallback) {
        FilePanelThumbnailDiskCache.Key key = thumbnailKey(item, maxWidth, maxHeight);
        if (key == null) {
            return null;
        }

        Optional<Icon> cached;
        synchronized (cache) {
            cached = cache.get(key);
        }
        // An empty Optional means an earlier load failed, so null comes back without scheduling
        // another load.
        if (cached != null) {
            return cached.orElse(null);
        }

        scheduleThumbnailLoad(key, loadedCallback);
        return null;
    }

    @Override
    public void visibleItemsChanged() {
        visibleItemsGeneration.incrementAndGet();
        loadingKeys.clear();
        pendingCallbacks.clear();
    }

    /**
     * Returns null for directories, non-positive bounds, blank or unsupported extensions,
     * non-regular files and I/O errors. Size and modification time are part of the key, so an
     * edited file yields a new key and a fresh load; the bounds are too, so each thumbnail size is
     * cached separately.
     */
    private FilePanelThumbnailDiskCache.Key thumbnailKey(FileItem item, int maxWidth, int maxHeight) {
        if (item == null || item.directory() || item.path() == null || maxWidth <= 0 || maxHeight <= 0) {
            return null;
        }

        String extension = item.extension() == null
                ? ""
                : item.extension().trim().toLowerCase(Locale.ROOT);
        // AVIF passes even without an ImageIO reader, because the sips fallback can decode it.
        if (extension.isBlank() || (!hasImageReader(extension) && !isNativeThumbnailCandidateExtension(extension))) {
            return null;
        }

        try {
            Path path = item.path().toAbsolutePath().normalize();
            if (!Files.isRegularFile(path)) {
                return null;
            }
            long size = Files.size(path);
            long modifiedMillis = Files.getLastModifiedTime(path).toMillis();
            return new FilePanelThumbnailDiskCache.Key(path, size, modifiedMillis, maxWidth, maxHeight);
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }

    private boolean hasImageReader(String extension) {
        // Readers created only to answer the check are disposed in the finally block.
        return IMAGE_READER_BY_EXTENSION.computeIfAbsent(extension, value -> {
            Iterator<ImageReader> readers = ImageIO.getImageReadersBySuffix(value);
            try {
                return readers.hasNext();
            } finally {
                while (readers.hasNext()) {
                    readers.next().dispose();
                }
            }
        });
    }

    private static boolean isNativeThumbnailCandidateExtension(String extension) {
        return "avif".equals(extension);
    }

    private void scheduleThumbnailLoad(FilePanelThumbnailDiskCache.Key key, Runnable loadedCallback) {
        if (key == null) {
            return;
        }

        // The generation is read once, so the task and its load key carry the same value.
        long generation = visibleItemsGeneration.get();
        ThumbnailLoadKey loadKey = new ThumbnailLoadKey(key, generation);
        // The callback is registered before the duplicate check, so a second request for a key
        // already loading adds its callback and then returns without queueing.
        if (loadedCallback != null) {
            pendingCallbacks.computeIfAbsent(key, ignored -> ConcurrentHashMap.newKeySet())
                    .add(loadedCallback);
        }

        // Set.add returns false when a task for this key and generation already exists.
        if (!loadingKeys.add(loadKey)) {
            return;
        }

        thumbnailLoader.execute(new ThumbnailLoadTask(loadKey, TASK_SEQUENCE.getAndIncrement()));
    }

    /**
     * The generation is checked before and after the slow load, so a stale result is neither
     * cached nor announced. The finally block removes the load key even after an early return or
     * an exception, letting later requests schedule again.
     */
    private void runThumbnailLoad(ThumbnailLoadKey loadKey) {
        try {
            if (loadKey.generation() != visibleItemsGeneration.get()) {
                return;
            }
            Optional<Icon> loadedIcon = loadIcon(loadKey);
            if (loadKey.generation() != visibleItemsGeneration.get()) {
                return;
            }

            synchronized (cache) {
                cache.put(loadKey.key(), loadedIcon);
            }
            // The key stops loading before the callbacks are taken, so a callback registered after
            // that schedules a load of its own instead of waiting on this one.
            loadingKeys.remove(loadKey);

            // Removing the set takes all callbacks for the key at once, so each runs at most once.
            Set<Runnable> callbacks = pendingCallbacks.remove(loadKey.key());
            if (callbacks == null || callbacks.isEmpty()) {
                return;
            }

            // Callbacks run on the Swing event thread, where UI components may be touched.
            SwingUtilities.invokeLater(() -> callbacks.forEach(Runnable::run));
        } finally {
            loadingKeys.remove(loadKey);
        }
    }

    /**
     * A disk-cache hit skips decoding. A freshly decoded image is written to disk only if its
     * generation is still current, and failures are never written there.
     */
    private Optional<Icon> loadIcon(ThumbnailLoadKey loadKey) {
        Optional<BufferedImage> cachedImage = diskCache.read(loadKey.key());
        if (cachedImage.isPresent()) {
            return Optional.of(new ImageIcon(cachedImage.get()));
        }

        BufferedImage image = loadThumbnail(loadKey.key());
        if (image == null) {
            return Optional.empty();
        }
        if (loadKey.generation() == visibleItemsGeneration.get()) {
            diskCache.write(loadKey.key(), image);
        }
        return Optional.of(new ImageIcon(image));
    }

    /**
     * The sips fallback runs only when ImageIO produced nothing; its exceptions become null, which
     * ends up as a cached empty result.
     */
    private BufferedImage loadThumbnail(FilePanelThumbnailDiskCache.Key key) {
        BufferedImage imageIoThumbnail = loadImageIoThumbnail(key);
        if (imageIoThumbnail != null) {
            return imageIoThumbnail;
        }

        try {
            return loadMacOsNativeThumbnail(key);
        } catch (IOException | RuntimeException | LinkageError ex) {
            return null;
        }
    }

    private BufferedImage loadImageIoThumbnail(FilePanelThumbnailDiskCache.Key key) {
        try (ImageInputStream input = ImageIO.createImageInputStream(key.path().toFile())) {
            if (input == null) {
                return null;
            }

            // Orientation is read before the reader lookup and restores the stream position
            // itself.
            ExifOrientation orientation = readOrientation(input, key.path());
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                return null;
            }

            ImageReader reader = readers.next();
            try {
                // The stream is marked seek-forward-only and metadata is ignored.
                reader.setInput(input, true, true);
                // Only the first image in the file is read.
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                if (width <= 0 || height <= 0) {
                    return null;
                }

                // Subsampling is computed on the displayed dimensions, so a rotated portrait image
                // is matched against the bounds it will be shown at.
                int displayWidth = orientation.displayWidth(width, height);
                int displayHeight = orientation.displayHeight(width, height);
                ImageReadParam readParam = reader.getDefaultReadParam();
                int subsampling = subsamplingFor(displayWidth, displayHeight, key.maxWidth(), key.maxHeight());
                if (subsampling > 1) {
                    // The same factor on both axes keeps the aspect ratio; scaleToFit then brings
                    // the result within the exact bounds.
                    readParam.setSourceSubsampling(subsampling, subsampling, 0, 0);
                }

                BufferedImage image = reader.read(0, readParam);
                if (image == null) {
                    return null;
                }

                BufferedImage orientedImage = orientation.apply(image);
                return scaleToFit(orientedImage, key.maxWidth(), key.maxHeight());
            } finally {
                // Disposes the chosen reader and every reader left unused in the iterator.
                reader.dispose();
                while (readers.hasNext()) {
                    readers.next().dispose();
                }
            }
        } catch (IOException | RuntimeException | LinkageError ex) {
            return null;
        }
    }

    /**
     * Runs sips to write a PNG whose longer side is limited to the larger bound, then scaleToFit
     * enforces both bounds. For a 400x300 file and bounds 160x90, sips gives 160x120 and scaling
     * by 0.75 gives 120x90.
     */
    private static BufferedImage loadMacOsNativeThumbnail(FilePanelThumbnailDiskCache.Key key) throws IOException {
        if (!canUseMacOsNativeAvifDecoder(key.path())) {
            return null;
        }

        // The temporary file is deleted in the finally block whether or not conversion succeeds.
        Path tempOutput = Files.createTempFile("tyrix-thumbnail-native-", ".png");
        try {
            Process process = new ProcessBuilder(
                    MAC_OS_SIPS.toString(),
                    "-s", "format", "png",
                    "-Z", Integer.toString(Math.max(key.maxWidth(), key.maxHeight())),
                    key.path().toString(),
                    "--out", tempOutput.toString())
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            try {
                // Limits the conversion to 15 seconds and kills the process on timeout.
                if (!process.waitFor(15, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                    return null;
                }
            } catch (InterruptedException ex) {
                process.destroyForcibly();
                // Restores the interrupt flag so code further up the thread can still see it.
                Thread.currentThread().interrupt();
                return null;
            }
            if (process.exitValue() != 0) {
                return null;
            }

            BufferedImage image = ImageIO.read(tempOutput.toFile());
            return image == null ? null : scaleToFit(image, key.maxWidth(), key.maxHeight());
        } finally {
            deleteQuietly(tempOutput);
        }
    }

    /**
     * Requires macOS, an executable sips and AVIF content, judged by signature rather than by
     * extension.
     */
    private static boolean canUseMacOsNativeAvifDecoder(Path path) throws IOException {
        return isMacOs()
                && Files.isExecutable(MAC_OS_SIPS)
                && isAvifFile(path);
    }

    private static boolean isMacOs() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    }

    private static boolean isAvifFile(Path path) throws IOException {
        return "image/avif".equals(detectIsoImageType(readPrefix(path, MAX_SIGNATURE_BYTES)));
    }

    /**
     * An ISO base media file begins with a box holding a 4-byte big-endian size and the type ftyp,
     * followed by the major brand at offset 8 and compatible brands from offset 16. Scanning every
     * 4-byte word from offset 8 to the end of that box covers those brands. With a size of 32 and
     * a 16 KiB sample, offsets 8 to 28 are checked; a size of 0 or under 12 widens the scan to the
     * whole sample.
     */
    private static String detectIsoImageType(byte[] sample) {
        if (sample.length < 12 || !asciiEquals(sample, 4, "ftyp")) {
            return "";
        }

        int boxSize = int32(sample, 0);
        int scanLimit = boxSize > 0 ? Math.min(sample.length, boxSize) : sample.length;
        if (scanLimit < 12) {
            scanLimit = sample.length;
        }

        for (int offset = 8; offset + 4 <= scanLimit; offset += 4) {
            if (asciiEquals(sample, offset, "avif") || asciiEquals(sample, offset, "avis")) {
                return "image/avif";
            }
        }
        return "";
    }

    /**
     * Reads a big-endian value, so bytes 00 00 00 20 give 32; fewer than 4 bytes give 0.
     */
    private static int int32(byte[] sample, int offset) {
        if (sample.length < offset + 4) {
            return 0;
        }
        return ((sample[offset] & 0xff) << 24)
                | ((sample[offset + 1] & 0xff) << 16)
                | ((sample[offset + 2] & 0xff) << 8)
                | (sample[offset + 3] & 0xff);
    }

    /**
     * Compares each character, cast to a byte, with the sample, so it only matches ASCII text.
     */
    private static boolean asciiEquals(byte[] sample, int offset, String text) {
        if (offset < 0 || sample.length < offset + text.length()) {
            return false;
        }
        for (int index = 0; index < text.length(); index++) {
            if (sample[offset + index] != (byte) text.charAt(index)) {
                return false;
            }
        }
        return true;
    }

    private static byte[] readPrefix(Path path, int maxBytes) throws IOException {
        try (InputStream input = Files.newInputStream(path)) {
            // Returns fewer bytes than asked for when the file is shorter.
            return input.readNBytes(maxBytes);
        }
    }

    private static ExifOrientation readOrientation(ImageInputStream input, Path path) throws IOException {
        // Only file names ending in .jpg, .jpeg or .jpe are searched for EXIF orientation.
        if (!isJpeg(path)) {
            return ExifOrientation.NORMAL;
        }

        long position = input.getStreamPosition();
        try {
            // Reading from the start and seeking back afterwards leaves the stream where the image
            // reader expects it.
            input.seek(0);
            return ExifOrientation.read(readPrefix(input, MAX_EXIF_BYTES));
        } finally {
            input.seek(position);
        }
    }

    private static boolean isJpeg(Path path) {
        String fileName = path == null || path.getFileName() == null
                ? ""
                : path.getFileName().toString();
        String lower = fileName.toLowerCase(Locale.ROOT);
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".jpe");
    }

    private static byte[] readPrefix(ImageInputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(maxBytes, 32 * 1024));
        byte[] buffer = new byte[16 * 1024];
        int remaining = maxBytes;
        // Loops because a single read may return fewer bytes than requested; it stops at end of
        // stream or after maxBytes.
        while (remaining > 0) {
            int read = input.read(buffer, 0, Math.min(buffer.length, remaining));
            if (read < 0) {
                break;
            }
            output.write(buffer, 0, read);
            remaining -= read;
        }
        return output.toByteArray();
    }

    private static void deleteQuietly(Path path) {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException ex) {
            // Best-effort cleanup.
        }
    }

    /**
     * Integer division rounds down, so the result can leave the image slightly above the bounds.
     * 1000x600 into 128x128 gives factors 7 and 4, so 7, and reading yields 143x86; scaleToFit
     * then turns that into 128x77.
     */
    private static int subsamplingFor(int width, int height, int maxWidth, int maxHeight) {
        if (width <= maxWidth && height <= maxHeight) {
            return 1;
        }
        int xSubsampling = Math.max(1, width / Math.max(1, maxWidth));
        int ySubsampling = Math.max(1, height / Math.max(1, maxHeight));
        return Math.max(1, Math.max(xSubsampling, ySubsampling));
    }

    private static BufferedImage scaleToFit(BufferedImage source, int maxWidth, int maxHeight) {
        int width = Math.max(1, source.getWidth());
        int height = Math.max(1, source.getHeight());
        // The smaller ratio fits both dimensions while keeping the aspect ratio.
        double scale = Math.min((double) maxWidth / width, (double) maxHeight / height);
        // Do not upscale small source images to fill the icon area.
        scale = Math.min(1.0, Math.max(0.01, scale));
        int targetWidth = Math.max(1, (int) Math.round(width * scale));
        int targetHeight = Math.max(1, (int) Math.round(height * scale));
        // An ARGB target keeps transparency from the source.
        BufferedImage target = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = target.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.drawImage(source, 0, 0, targetWidth, targetHeight, null);
        } finally {
            graphics.dispose();
        }
        return target;
    }

    /**
     * Record equality covers the key and the generation, so the same file in a new generation
     * counts as a separate load.
     */
    private record ThumbnailLoadKey(
            FilePanelThumbnailDiskCache.Key key,
            long generation) {
    }

    private final class ThumbnailLoadTask implements Runnable, Comparable<ThumbnailLoadTask> {
        private final ThumbnailLoadKey loadKey;
        private final long sequence;

        private ThumbnailLoadTask(ThumbnailLoadKey loadKey, long sequence) {
            this.loadKey = loadKey;
            this.sequence = sequence;
        }

        @Override
        public void run() {
            runThumbnailLoad(loadKey);
        }

        @Override
        public int compareTo(ThumbnailLoadTask other) {
            // Higher generations sort first, so the newest visible set loads before leftovers from
            // older sets.
            int generationOrder = Long.compare(other.loadKey.generation(), loadKey.generation());
            if (generationOrder != 0) {
                return generationOrder;
            }
            // Within a generation, lower sequence numbers run first, keeping request order.
            return Long.compare(sequence, other.sequence);
        }
    }
}
