/*
 * Turns a file-backed image into an ImagePreviewModel shown by TxImageViewerPane. createComponent
 * chooses readPreview or readEditablePreview. Both read metadata-extractor Metadata and an EXIF
 * orientation from a leading byte window, then decode with ImageIO, apply the orientation and pass
 * raw and oriented sizes to ImagePreviewMetadataBuilder. Preview mode subsamples large images
 * toward a 16-million-pixel budget and, for AVIF on macOS, falls back to converting through sips.
 * Reads of the source prefer the "localPath" file from source metadata; otherwise they reopen the
 * source stream wrapped in BoundedInputStream, which caps it at 128 MiB.
 */
package com.vd.txviewer.image;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerProbe;
import com.vd.txviewer.ViewerRenderer;
import com.vd.txviewer.ViewerSourceKind;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.swing.JComponent;

public final class ImageViewerRenderer implements ViewerRenderer {
    /**
     * Byte cap on the source, 134,217,728 bytes, enforced against the declared size, the local
     * file size or a BoundedInputStream count.
     */
    private static final long MAX_IMAGE_BYTES = 128L * 1024L * 1024L;
    /**
     * Length of the leading byte window handed to ExifOrientation.read: 262,144 bytes.
     */
    private static final int MAX_EXIF_BYTES = 256 * 1024;
    /**
     * Pixel budget for preview decoding: sampleSize derives subsampling from it, and sips output
     * above it is rejected. Edit mode uses its own 48,000,000 limit instead.
     */
    private static final long MAX_DECODED_IMAGE_PIXELS = 16_000_000L;
    /**
     * canUseMacOsNativeDecoder requires this path to be executable before the native fallback is
     * considered.
     */
    private static final Path MAC_OS_SIPS = Path.of("/usr/bin/sips");

    @Override
    public String id() {
        return "image";
    }

    @Override
    public String displayName() {
        return "Image";
    }

    @Override
    public int priority() {
        return 90;
    }

    @Override
    public boolean supports(ViewerProbe probe) {
        // hasImageReader also accepts AVIF on macOS with sips present, even when no ImageIO reader
        // exists for it.
        return probe != null
                && probe.sourceKind() == ViewerSourceKind.FILE
                && probe.likelyImage()
                && hasImageReader(probe);
    }

    @Override
    public JComponent createComponent(ViewerContext context) throws IOException {
        // The size is checked only when the source declares one; unknown sizes are caught later by
        // the bounded reads. Edit mode skips this check because readEditablePreview repeats it
        // with its own message.
        if (!context.imageEditMode() && context.source().size().isPresent() && context.source().size().getAsLong() > MAX_IMAGE_BYTES) {
            throw new IOException(context.messages().text("txviewer.image.too_large"));
        }
        ImagePreviewModel preview = context.imageEditMode() ? readEditablePreview(context) : readPreview(context);
        return new TxImageViewerPane(preview, context);
    }

    /**
     * Exceptions thrown inside the ImageIO path, such as too_large, propagate without trying sips;
     * only a null result, meaning no reader recognised the stream, leads to the native fallback.
     */
    static ImagePreviewModel readPreview(ViewerContext context) throws IOException {
        Metadata metadata = readMetadata(context);
        ExifOrientation orientation = ExifOrientation.read(readExifBytes(context));
        ImagePreviewModel imageIoPreview = readImageIoPreview(context, metadata, orientation);
        if (imageIoPreview != null) {
            return imageIoPreview;
        }
        ImagePreviewModel nativePreview = readMacOsNativePreview(context, metadata, orientation);
        if (nativePreview != null) {
            return nativePreview;
        }
        throw new IOException(context.messages().text("txviewer.image.decode_failed"));
    }

    static ImagePreviewModel readEditablePreview(ViewerContext context) throws IOException {
        // Preconditions run in order: an editable format, then a local file, then the size cap,
        // each with its own message.
        if (!ImageEditSupport.isEditableProbe(context.probe())) {
            throw new IOException(context.messages().text("txviewer.image.edit_unsupported_format"));
        }
        if (ImageEditSupport.localPath(context.source()).isEmpty()) {
            throw new IOException(context.messages().text("txviewer.image.edit_local_only"));
        }
        if (context.source().size().isPresent() && context.source().size().getAsLong() > MAX_IMAGE_BYTES) {
            throw new IOException(context.messages().text("txviewer.image.edit_too_large"));
        }
        Metadata metadata = readMetadata(context);
        ExifOrientation orientation = ExifOrientation.read(readExifBytes(context));
        ImagePreviewModel preview = readImageIoEditablePreview(context, metadata, orientation);
        if (preview != null) {
            return preview;
        }
        throw new IOException(context.messages().text("txviewer.image.decode_failed"));
    }

    private static ImagePreviewModel readImageIoPreview(
            ViewerContext context,
            Metadata metadata,
            ExifOrientation orientation
    ) throws IOException {
        // try-with-resources closes the ImageInputStream and, for non-local sources, the bounded
        // source stream as well.
        try (ImageInput input = openImageInput(context)) {
            ImageInputStream imageInput = input.stream();
            // Only the first matching reader is tried; the others are never attempted.
            Iterator<ImageReader> readers = ImageIO.getImageReaders(imageInput);
            if (!readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            try {
                // seekForwardOnly is false because frameCount may scan the whole stream before
                // read(0) has to seek back to frame 0. Image metadata is ignored here because
                // metadata comes from metadata-extractor.
                reader.setInput(imageInput, false, true);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                // The dimensions come from the header, so the check runs before any pixel data is
                // decoded.
                if (hasInvalidDimensions(width, height)) {
                    throw new IOException(context.messages().text("txviewer.image.too_large"));
                }
                String formatName = formatName(reader);
                Integer frameCount = frameCount(reader);
                // sampleSize uses only width times height, so swapping the axes for orientation
                // does not change the subsampling factor.
                BufferedImage image = reader.read(0, readParam(reader, orientation.displayWidth(width, height), orientation.displayHeight(width, height)));
                if (image == null) {
                    throw new IOException(context.messages().text("txviewer.image.decode_failed"));
                }
                // Orientation is applied after decoding; width and height stay the raw header
                // values, and the display sizes come from the orientation.
                BufferedImage orientedImage = orientation.apply(image);
                return new ImagePreviewModel(
                        orientedImage,
                        ImagePreviewMetadataBuilder.build(
                                context,
                                formatName,
                                width,
                                height,
                                orientation.displayWidth(width, height),
                                orientation.displayHeight(width, height),
                                frameCount,
                                orientedImage,
                                metadata
                        )
                );
            } finally {
                reader.dispose();
            }
        }
    }

    private static ImagePreviewModel readImageIoEditablePreview(
            ViewerContext context,
            Metadata metadata,
            ExifOrientation orientation
    ) throws IOException {
        try (ImageInput input = openImageInput(context, MAX_IMAGE_BYTES)) {
            ImageInputStream imageInput = input.stream();
            Iterator<ImageReader> readers = ImageIO.getImageReaders(imageInput);
            if (!readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(imageInput, false, true);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                // Editing decodes at full resolution, so the limit is 48,000,000 pixels, computed
                // in long. An image of 8000x6000 passes, while 8001x6000 or 50000x50000 is
                // rejected; the latter product would overflow an int.
                if (hasInvalidDimensions(width, height) || (long) width * height > 48_000_000L) {
                    throw new IOException(context.messages().text("txviewer.image.edit_too_large"));
                }
                String formatName = formatName(reader);
                Integer frameCount = frameCount(reader);
                // Only multi-frame TIFF is refused; other multi-frame formats pass, and only frame
                // 0 is decoded.
                if (isUnsupportedEditableSequence(formatName, frameCount)) {
                    throw new IOException(context.messages().text("txviewer.image.edit_multiframe_unsupported"));
                }
                // No read parameters are passed, so the image is never subsampled in edit mode.
                BufferedImage image = reader.read(0);
                if (image == null) {
                    throw new IOException(context.messages().text("txviewer.image.decode_failed"));
                }
                BufferedImage orientedImage = orientation.apply(image);
                return new ImagePreviewModel(
                        orientedImage,
                        ImagePreviewMetadataBuilder.build(
                                context,
                                formatName,
                                width,
                                height,
                                orientation.displayWidth(width, height),
                                orientation.displayHeight(width, height),
                                frameCount,
                                orientedImage,
                                metadata
                        )
                );
            } finally {
                reader.dispose();
            }
        }
    }

    private static ImagePreviewModel readMacOsNativePreview(
            ViewerContext context,
            Metadata metadata,
            ExifOrientation orientation
    ) throws IOException {
        // Returning null here makes readPreview report decode_failed.
        if (!canUseMacOsNativeDecoder(context.probe())) {
            return null;
        }
        Path tempInput = null;
        // The output file is created before the try block, so the finally clause deletes it on
        // every path. tempInput stays null unless a copy is needed.
        Path tempOutput = Files.createTempFile("txviewer-image-preview-", ".png");
        try {
            Path input = localPath(context.source().metadata());
            if (input == null || !Files.isRegularFile(input)) {
                // sips takes a file path, so non-local sources are first copied to a temp file.
                // The copy is bounded by the byte cap, and a partial copy is removed in the
                // finally clause.
                tempInput = Files.createTempFile("txviewer-image-source-", nativeSourceSuffix(context.probe()));
                try (InputStream sourceInput = new BoundedInputStream(
                        context.source().openInput(),
                        MAX_IMAGE_BYTES,
                        context.messages().text("txviewer.image.too_large")
                )) {
                    Files.copy(sourceInput, tempInput, StandardCopyOption.REPLACE_EXISTING);
                }
                input = tempInput;
            } else if (Files.size(input) > MAX_IMAGE_BYTES) {
                throw new IOException(context.messages().text("txviewer.image.too_large"));
            }
            runMacOsSips(input, tempOutput, context);
            BufferedImage image = ImageIO.read(tempOutput.toFile());
            if (image == null || hasInvalidDimensions(image.getWidth(), image.getHeight())) {
                throw new IOException(context.messages().text("txviewer.image.decode_failed"));
            }
            // sips output is not subsampled, so an image over the 16,000,000-pixel budget is
            // rejected outright.
            if (exceedsDecodedPixelLimit(image.getWidth(), image.getHeight())) {
                throw new IOException(context.messages().text("txviewer.image.too_large"));
            }
            // Display sizes here are read from the oriented image itself. The frame count passed
            // on is null, meaning unknown.
            BufferedImage orientedImage = orientation.apply(image);
            return new ImagePreviewModel(
                    orientedImage,
                    ImagePreviewMetadataBuilder.build(
                            context,
                            nativeFormatName(context.probe()),
                            image.getWidth(),
                            image.getHeight(),
                            orientedImage.getWidth(),
                            orientedImage.getHeight(),
                            null,
                            orientedImage,
                            metadata
                    )
            );
        } finally {
            deleteQuietly(tempOutput);
            deleteQuietly(tempInput);
        }
    }

    private static void runMacOsSips(Path input, Path output, ViewerContext context) throws IOException {
        // Converts the input to PNG. Output and error streams are discarded so that the child
        // process cannot block on full pipes.
        Process process = new ProcessBuilder(
                MAC_OS_SIPS.toString(),
                "-s",
                "format",
                "png",
                input.toString(),
                "--out",
                output.toString()
        )
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        try {
            // Waits at most 15 seconds; a process still running after that is killed and the
            // conversion counts as failed.
            if (!process.waitFor(15, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException(context.messages().text("txviewer.image.decode_failed"));
            }
        } catch (InterruptedException ex) {
            process.destroyForcibly();
            // Restores the interrupt flag so that callers further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IOException(context.messages().text("txviewer.image.decode_failed"), ex);
        }
        // exitValue is only read once the process is known to have ended, so it cannot throw
        // IllegalThreadStateException.
        if (process.exitValue() != 0) {
            throw new IOException(context.messages().text("txviewer.image.decode_failed"));
        }
    }

    /**
     * Any failure, including exceeding the byte cap, yields null Metadata, so the preview
     * continues without it.
     */
    private static Metadata readMetadata(ViewerContext context) {
        Path localPath = localPath(context.source().metadata());
        try {
            if (localPath != null && Files.isRegularFile(localPath)) {
                // A local file is handed to the reader directly, without the stream byte cap.
                return ImageMetadataReader.readMetadata(localPath.toFile());
            }
            try (InputStream input = new BoundedInputStream(
                    context.source().openInput(),
                    MAX_IMAGE_BYTES,
                    context.messages().text("txviewer.image.too_large")
            )) {
                return ImageMetadataReader.readMetadata(input);
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Builds the first 256 KiB of the source from the probe sample plus the bytes after it. For a
     * 64 KiB sample, it skips 65,536 bytes and then reads up to 196,608 more in 16 KiB chunks. A
     * sample already at or above the window is returned whole, and a stream shorter than the
     * sample yields only the sample.
     */
    private static byte[] readExifBytes(ViewerContext context) throws IOException {
        byte[] sample = context.probe().sample();
        if (sample.length >= MAX_EXIF_BYTES) {
            return sample;
        }
        try (InputStream input = context.source().openInput();
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            output.write(sample, 0, sample.length);
            if (sample.length >= MAX_EXIF_BYTES) {
                return output.toByteArray();
            }
            if (!skipFully(input, sample.length)) {
                return output.toByteArray();
            }
            byte[] buffer = new byte[16 * 1024];
            long copied = 0;
            // Stops at end of stream or once the window is full.
            for (int remaining = MAX_EXIF_BYTES - sample.length; remaining > 0; ) {
                int read = input.read(buffer, 0, Math.min(buffer.length, remaining));
                if (read < 0) {
                    break;
                }
                copied += read;
                if (copied + sample.length > MAX_IMAGE_BYTES) {
                    throw new IOException(context.messages().text("txviewer.image.too_large"));
                }
                output.write(buffer, 0, read);
                remaining -= read;
            }
            return output.toByteArray();
        }
    }

    private static ImageInput openImageInput(ViewerContext context) throws IOException {
        return openImageInput(context, MAX_IMAGE_BYTES);
    }

    /**
     * A local regular file gets a random-access FileImageInputStream after a size check. Any other
     * source is bounded and cached in memory. sourceInput is kept because closing a
     * MemoryCacheImageInputStream does not close the stream beneath it.
     */
    private static ImageInput openImageInput(ViewerContext context, long maxBytes) throws IOException {
        Path localPath = localPath(context.source().metadata());
        if (localPath != null && Files.isRegularFile(localPath)) {
            if (Files.size(localPath) > maxBytes) {
                throw new IOException(context.messages().text("txviewer.image.too_large"));
            }
            return new ImageInput(new FileImageInputStream(localPath.toFile()), null);
        }
        InputStream sourceInput = new BoundedInputStream(
                context.source().openInput(),
                maxBytes,
                context.messages().text("txviewer.image.too_large")
        );
        return new ImageInput(new MemoryCacheImageInputStream(sourceInput), sourceInput);
    }

    /**
     * skip may return 0 without being at end of stream, so a read is used to tell real progress
     * from end of stream. Returns false if end of stream comes before length bytes are consumed.
     * The Math.min clamp keeps a skip that over-reports from driving remaining negative.
     */
    private static boolean skipFully(InputStream input, int length) throws IOException {
        int remaining = length;
        byte[] buffer = new byte[16 * 1024];
        while (remaining > 0) {
            long skipped = input.skip(remaining);
            if (skipped > 0) {
                remaining -= (int) Math.min(skipped, remaining);
                continue;
            }
            int read = input.read(buffer, 0, Math.min(buffer.length, remaining));
            if (read < 0) {
                return false;
            }
            remaining -= read;
        }
        return true;
    }

    /**
     * A blank or unparsable "localPath" value gives null, and callers then fall back to opening
     * the source stream.
     */
    private static Path localPath(Map<String, String> metadata) {
        String value = metadata == null ? null : metadata.get("localPath");
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Path.of(value);
        } catch (InvalidPathException ex) {
            return null;
        }
    }

    /**
     * When a detected MIME type is present, only it decides; the extension is consulted only when
     * no type was detected.
     */
    private static boolean hasImageReader(ViewerProbe probe) {
        if (probe == null) {
            return false;
        }
        if (canUseMacOsNativeDecoder(probe)) {
            return true;
        }
        String detectedType = probe.detectedType();
        if (detectedType != null && !detectedType.isBlank()) {
            return ImageIO.getImageReadersByMIMEType(detectedType).hasNext();
        }
        String extension = probe.extension();
        return extension != null && !extension.isBlank() && ImageIO.getImageReadersBySuffix(extension).hasNext();
    }

    private static boolean canUseMacOsNativeDecoder(ViewerProbe probe) {
        return probe != null
                && isMacOs()
                && Files.isExecutable(MAC_OS_SIPS)
                && "image/avif".equalsIgnoreCase(probe.detectedType());
    }

    private static boolean isMacOs() {
        // Any os.name containing "mac" in lowercase counts as macOS.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    }

    /**
     * The extension is lowercased and stripped to letters and digits: "AVIF" gives ".avif" and
     * "a.v-if!" gives ".avif". If nothing remains, ".img" is used.
     */
    private static String nativeSourceSuffix(ViewerProbe probe) {
        String extension = probe == null ? "" : probe.extension();
        if (extension == null || extension.isBlank()) {
            return ".img";
        }
        String normalized = extension.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        return normalized.isBlank() ? ".img" : "." + normalized;
    }

    private static String nativeFormatName(ViewerProbe probe) {
        String detectedType = probe == null ? "" : probe.detectedType();
        if ("image/avif".equalsIgnoreCase(detectedType)) {
            return "AVIF";
        }
        return "Image";
    }

    private static boolean exceedsDecodedPixelLimit(int width, int height) {
        // Non-positive dimensions never count as over the limit; hasInvalidDimensions rejects them
        // separately.
        return width > 0
                && height > 0
                && (long) width * height > MAX_DECODED_IMAGE_PIXELS;
    }

    private static void deleteQuietly(Path path) {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
            // Temporary files are best-effort cleanup only.
        }
    }

    /**
     * Subsamples both axes by the same factor with zero offsets; a factor of 1 leaves the default
     * parameters unchanged.
     */
    private static ImageReadParam readParam(ImageReader reader, int width, int height) {
        ImageReadParam param = reader.getDefaultReadParam();
        int sampleSize = sampleSize(width, height);
        if (sampleSize > 1) {
            param.setSourceSubsampling(sampleSize, sampleSize, 0, 0);
        }
        return param;
    }

    /**
     * 8000x6000 is 48,000,000 pixels; 48,000,000 / 16,000,000 = 3, sqrt(3) is about 1.73 and ceil
     * gives 2. Every second pixel is then read, giving 4000x3000 = 12,000,000. Rounding up keeps
     * the result at or near the budget rather than above it.
     */
    static int sampleSize(int width, int height) {
        long pixels = (long) width * height;
        if (pixels <= MAX_DECODED_IMAGE_PIXELS) {
            return 1;
        }
        double scale = Math.sqrt((double) pixels / MAX_DECODED_IMAGE_PIXELS);
        return Math.max(1, (int) Math.ceil(scale));
    }

    private static boolean hasInvalidDimensions(int width, int height) {
        return width <= 0 || height <= 0;
    }

    /**
     * The uppercased name feeds both the TIFF check and the metadata builder; a blank name or a
     * failure yields null.
     */
    private static String formatName(ImageReader reader) {
        if (reader == null) {
            return null;
        }
        try {
            String formatName = reader.getFormatName();
            return formatName == null || formatName.isBlank() ? null : formatName.toUpperCase(Locale.ROOT);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * With allowSearch true the reader may scan the whole stream. A count of zero or less, an
     * unsupported operation or an I/O failure becomes null, meaning unknown.
     */
    private static Integer frameCount(ImageReader reader) {
        if (reader == null) {
            return null;
        }
        try {
            int count = reader.getNumImages(true);
            return count > 0 ? count : null;
        } catch (IOException | UnsupportedOperationException ex) {
            return null;
        }
    }

    /**
     * A null or single-frame count never blocks editing. The name is trimmed and uppercased first,
     * so "tiff " with 3 frames counts as unsupported.
     */
    static boolean isUnsupportedEditableSequence(String formatName, Integer frameCount) {
        if (frameCount == null || frameCount <= 1 || formatName == null) {
            return false;
        }
        String normalized = formatName.trim().toUpperCase(Locale.ROOT);
        return "TIFF".equals(normalized) || "TIF".equals(normalized);
    }

    /**
     * Closes the image stream first and then the source stream, even if the first close failed.
     * The first failure is thrown, and a second is attached to it as suppressed.
     */
    private record ImageInput(ImageInputStream stream, InputStream sourceInput) implements AutoCloseable {
        @Override
        public void close() throws IOException {
            IOException failure = null;
            try {
                stream.close();
            } catch (IOException ex) {
                failure = ex;
            }
            if (sourceInput != null) {
                try {
                    sourceInput.close();
                } catch (IOException ex) {
                    if (failure == null) {
                        failure = ex;
                    } else {
                        failure.addSuppressed(ex);
                    }
                }
            }
            if (failure != null) {
                throw failure;
            }
        }
    }

    /**
     * Counts bytes passing through read and skip and throws failureMessage once the total exceeds
     * maxBytes. Exactly maxBytes is allowed, and one byte more fails. FilterInputStream routes
     * read(byte[]) through the three-argument read, so that path is counted too.
     */
    private static final class BoundedInputStream extends FilterInputStream {
        private final long maxBytes;
        private final String failureMessage;
        private long readBytes;

        private BoundedInputStream(InputStream input, long maxBytes, String failureMessage) {
            super(input);
            this.maxBytes = maxBytes;
            this.failureMessage = failureMessage;
        }

        @Override
        public int read() throws IOException {
            int value = super.read();
            if (value >= 0) {
                count(1);
            }
            return value;
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            int read = super.read(bytes, offset, length);
            if (read > 0) {
                count(read);
            }
            return read;
        }

        @Override
        public long skip(long count) throws IOException {
            long skipped = super.skip(count);
            if (skipped > 0) {
                count(skipped);
            }
            return skipped;
        }

        private void count(long amount) throws IOException {
            // Counting happens after the delegate returns, so the call that crosses the limit
            // throws even though its bytes were already read.
            readBytes += amount;
            if (readBytes > maxBytes) {
                throw new IOException(failureMessage);
            }
        }
    }
}
