/*
 * Plays an audio file in a Swing pane and keeps its controls, time label, position slider and
 * spectrum meter in step with playback. The constructor builds the controls and then
 * initializeAudio opens the file as 16-bit little-endian PCM, fills the track label and calls
 * play. play starts a daemon thread running playbackLoop, which reads about 40 ms of PCM at a time
 * under playbackLock, scales it by the volatile gain, advances currentFrame, posts spectrum levels
 * to the event thread and writes to the SourceDataLine. A 50 ms Swing timer reads currentFrame to
 * move the slider and time label, while seeks, pause and stop first halt the thread, then skip in
 * or reopen the stream under the same lock. Changes to volume, spectrum and auto-next settings go
 * out through settingsUpdater as new ViewerSettings values.
 */
package com.vd.txviewer.audio;

import static com.vd.txviewer.tracker.TxTrackerModuleViewerPane.gainForVolumeSlider;
import static com.vd.txviewer.tracker.TxTrackerModuleViewerPane.icon;
import static com.vd.txviewer.tracker.TxTrackerModuleViewerPane.iconButton;
import static com.vd.txviewer.tracker.TxTrackerModuleViewerPane.toggleIconButton;

import com.vd.txviewer.ViewerBackgroundControl;
import com.vd.txviewer.ViewerFocusTarget;
import com.vd.txviewer.ViewerMessages;
import com.vd.txviewer.ViewerPlaybackControl;
import com.vd.txviewer.ViewerPlaybackNavigation;
import com.vd.txviewer.ViewerSettings;
import com.vd.txviewer.swing.ViewerActionBar;
import com.vd.txviewer.swing.ViewerContentSizePreference;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.sourceforge.jaad.mp4.MP4InputStream;
import net.sourceforge.jaad.spi.javasound.AACAudioFileReader;

/**
 * Audio player viewer. WAV, AIFF and AU decode through Java Sound, MP3 through the mp3spi provider
 * and M4A/M4B (AAC) through the javasound-aac reader; the pane plays 16-bit PCM on a SourceDataLine
 * and feeds its spectrum meter from the PCM it writes.
 *
 * <p>
 * It has the tracker module player's shape: transport, position slider, volume and mute, auto-next
 * and wrap, background playback, plus the track's title, artist and album where the file names
 * them, and the spectrum toggle that the settings remember.
 * </p>
 */
public final class TxAudioViewerPane extends JPanel implements ViewerFocusTarget, ViewerContentSizePreference,
        ViewerPlaybackControl, AutoCloseable {
    /**
     * Resolution of the position slider: a frame maps to frame / durationFrames * 1000, so 30 s
     * into a 120 s track is value 250.
     */
    private static final int SLIDER_MAX = 1000;
    private static final int VOLUME_MAX = 100;
    /**
     * Step used by increaseVolume and decreaseVolume; setVolumeSliderValue keeps the result within
     * 0 to VOLUME_MAX.
     */
    private static final int VOLUME_STEP = 5;
    /**
     * Period of positionTimer, which refreshes the slider and time label from currentFrame on the
     * event thread.
     */
    private static final int POSITION_REFRESH_MS = 50;
    /**
     * Distance of rewind and forward; at 44100 frames per second this is 441000 frames.
     */
    private static final int SEEK_SECONDS = 10;
    /** Each write to the line holds 40 ms of sound, which is also how often the spectrum moves. */
    private static final int CHUNKS_PER_SECOND = 25;
    /**
     * Must be a power of two for fft. At 44.1 kHz one bin spans about 43 Hz, and a 40 ms chunk of
     * 1764 frames supplies the last 1024 frames; at 22.05 kHz a chunk has 882 frames and the rest
     * of the FFT input stays zero.
     */
    private static final int FFT_SIZE = 1024;
    /**
     * A band at -70 dBFS or below shows as level 0, one at 0 dBFS as level 1.
     */
    private static final double MIN_DBFS = -70.0;
    private static final double LOWEST_BAND_HZ = 40.0;
    private static final double HIGHEST_BAND_HZ = 20_000.0;
    /**
     * Extensions, compared in lower case, whose files go to the AAC reader instead of AudioSystem.
     */
    private static final Set<String> MP4_EXTENSIONS = Set.of("m4a", "m4b");

    private final Path audioPath;
    private final boolean deleteOnClose;
    private final ViewerMessages messages;
    private final Consumer<ViewerSettings> settingsUpdater;
    private final ViewerPlaybackNavigation playbackNavigation;
    private final ViewerBackgroundControl backgroundControl;
    /**
     * Guards stream, its replacement during seeks and close, and the reads that advance
     * currentFrame, so the playback thread never reads a stream that a seek is closing.
     */
    private final Object playbackLock = new Object();

    private final JButton rewindButton;
    private final JButton playPauseButton;
    private final JButton stopButton;
    private final JButton forwardButton;
    private final JToggleButton autoNextButton;
    private final JToggleButton wrapToFirstButton;
    private final JToggleButton spectrumButton;
    private final JButton backgroundButton;
    private final JButton volumeButton;
    private final JSlider positionSlider = new JSlider(0, SLIDER_MAX, 0);
    private final JSlider volumeSlider = new JSlider(0, VOLUME_MAX, VOLUME_MAX);
    private final JLabel timeLabel = new JLabel();
    private final JLabel statusLabel = new JLabel();
    private final JLabel trackLabel = new JLabel();
    private final TxAudioSpectrumPanel spectrumPanel;
    /**
     * Runs only while playing; it is started in startPlaybackThread and stopped by pause, stop,
     * finish, error and close.
     */
    private final Timer positionTimer = new Timer(POSITION_REFRESH_MS, event -> updatePositionFromPlayer());

    private ViewerSettings settings;
    /**
     * The PCM format of stream, set once by initializeAudio; formatFrames copes with it being null
     * before then.
     */
    private AudioFormat format;
    private AudioInputStream stream;
    private SourceDataLine line;
    /**
     * Shared between the event thread, which starts and joins it, and isPlaying; a finished thread
     * object may linger until stopPlaybackThread clears it.
     */
    private volatile Thread playbackThread;
    /**
     * Cleared to ask the playback loop to stop after its current chunk; the loop checks it before
     * each read.
     */
    private volatile boolean playbackRequested;
    /**
     * Set first in close so the playback loop and any callbacks it has already posted to the event
     * thread do nothing more.
     */
    private volatile boolean closed;
    /** Set on the event thread, read by the playback thread, so that thread never reads Swing state. */
    private volatile double gain;
    /**
     * Mirror of the spectrum toggle for the playback thread, which skips the FFT work while it is
     * false.
     */
    private volatile boolean spectrumShown;
    /**
     * Zero when the length is unknown; then the position slider neither seeks nor moves and
     * clampFrames has no upper bound.
     */
    private long durationFrames;
    /**
     * Advanced by the playback thread when a chunk is read and set by seekTo, both under
     * playbackLock; the timer reads it without the lock.
     */
    private volatile long currentFrame;
    /**
     * True while code moves the position slider, so its change listener does not take that as a
     * seek.
     */
    private boolean updatingSlider;
    /**
     * True while the knob is being dragged, so the timer does not pull it back to the playing
     * position.
     */
    private boolean sliderAdjusting;
    private boolean muted;
    /**
     * Volume that unmuting restores when the slider sits at 0; it only ever holds values above 0.
     */
    private int lastAudibleVolume = VOLUME_MAX;

    /**
     * Opens the file, shows its details and starts playing it.
     *
     * @throws IllegalArgumentException when the file cannot be decoded; the renderer reports it
     */
    public TxAudioViewerPane(Path audioPath,
                             boolean deleteOnClose,
                             ViewerSettings settings,
                             Consumer<ViewerSettings> settingsUpdater,
                             ViewerPlaybackNavigation playbackNavigation,
                             ViewerBackgroundControl backgroundControl,
                             ViewerMessages messages) {
        super(new BorderLayout(0, 10));
        this.audioPath = audioPath;
        this.deleteOnClose = deleteOnClose;
        // Each missing collaborator is replaced by a default or a no-op, so later code never
        // checks these fields for null.
        this.settings = settings == null ? ViewerSettings.defaults() : settings;
        this.settingsUpdater = settingsUpdater == null ? ignored -> { } : settingsUpdater;
        this.playbackNavigation = playbackNavigation == null ? ViewerPlaybackNavigation.NONE : playbackNavigation;
        this.backgroundControl = backgroundControl == null ? ViewerBackgroundControl.NONE : backgroundControl;
        this.messages = messages == null ? ViewerMessages.defaults() : messages;
        // As in the module player, a stored volume of 0 starts muted and unmuting goes to full volume.
        this.muted = this.settings.audioVolume() == 0;
        // A stored volume of 40 gives 40 here; a stored 0 gives VOLUME_MAX, the level unmuting
        // returns to.
        this.lastAudibleVolume = this.settings.audioVolume() > 0 ? this.settings.audioVolume() : VOLUME_MAX;
        // Rewind and forward seek by SEEK_SECONDS relative to currentFrame.
        this.rewindButton = iconButton("icons/toolbar/audio/rewind.svg", this.messages.text("txviewer.audio.rewind"), () -> seekRelative(-SEEK_SECONDS));
        this.playPauseButton = iconButton("icons/toolbar/audio/play.svg", this.messages.text("txviewer.audio.play"), this::togglePlayback);
        this.stopButton = iconButton("icons/toolbar/audio/square.svg", this.messages.text("txviewer.audio.stop"), this::stopPlayback);
        this.forwardButton = iconButton("icons/toolbar/audio/fast-forward.svg", this.messages.text("txviewer.audio.forward"), () -> seekRelative(SEEK_SECONDS));
        // Both navigation toggles store their state through persistPlaybackNavigation each time
        // either changes.
        this.autoNextButton = toggleIconButton("icons/toolbar/audio/list-music.svg", this.messages.text("txviewer.audio.auto_next"), this.settings.audioAutoNext(), this::persistPlaybackNavigation);
        this.wrapToFirstButton = toggleIconButton("icons/toolbar/audio/list-restart.svg", this.messages.text("txviewer.audio.wrap_to_first"), this.settings.audioWrapToFirst(), this::persistPlaybackNavigation);
        this.backgroundButton = iconButton("icons/toolbar/audio/send-to-back.svg", this.messages.text("dialog.operation_background"), this.backgroundControl::sendToBackground);
        this.volumeButton = iconButton("icons/toolbar/audio/volume-2.svg", this.messages.text("txviewer.audio.mute"), this::toggleMute);
        // The spectrum toggle is a text button whose initial state comes from the settings.
        this.spectrumButton = new JToggleButton(this.messages.text("txviewer.audio.spectrum"), this.settings.audioSpectrumEnabled());
        this.spectrumPanel = new TxAudioSpectrumPanel(this.settings.colors());
        setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        setFocusable(true);
        // Listeners and initial values are set before the content is laid out; the controls start
        // disabled here.
        configureControls();
        add(content(), BorderLayout.CENTER);
        // Loading runs last: it enables the controls, fills the labels and starts playback.
        initializeAudio();
    }

    @Override
    public JComponent preferredFocusTarget() {
        return this;
    }

    @Override
    public Dimension preferredViewerContentSize(Dimension defaultContentSize) {
        // The height is the layout's own preferred height; only the width is adjusted.
        Dimension contentSize = super.getPreferredSize();
        // The spectrum meter spans the width inside the border; that width is aligned to its bars.
        Insets insets = getInsets();
        int border = insets.left + insets.right;
        // The bar alignment works on the width inside the border, and the border is added back so
        // the result is the whole pane's width.
        return new Dimension(TxAudioSpectrumPanel.alignedWidthAtLeast(contentSize.width - border) + border,
                contentSize.height);
    }

    @Override
    public void close() throws IOException {
        // Set before anything else so the playback thread leaves its loop and posted callbacks
        // return early.
        closed = true;
        backgroundControl.updatePlaybackActive(false);
        positionTimer.stop();
        // The thread is stopped and the line closed before the stream is closed under the lock; a
        // thread still inside a read holds the lock, so the stream is not closed under it.
        stopPlaybackThread();
        closeLine();
        synchronized (playbackLock) {
            closeStream();
        }
        // Only files handed over as deletable are removed, and only after the stream that reads
        // them is closed.
        if (deleteOnClose) {
            Files.deleteIfExists(audioPath);
        }
    }

    @Override
    public void togglePlayback() {
        if (isPlaying()) {
            pausePlayback();
        } else {
            resumePlayback();
        }
    }

    @Override
    public void pausePlayback() {
        // Without this check a stopped player would still switch to the paused status.
        if (isPlaying()) {
            pause();
        }
    }

    @Override
    public void resumePlayback() {
        // play restarts from the beginning when the position is at the end.
        play();
    }

    @Override
    public void increaseVolume() {
        adjustVolume(VOLUME_STEP);
    }

    @Override
    public void decreaseVolume() {
        adjustVolume(-VOLUME_STEP);
    }

    /**
     * Spectrum levels of the last FFT_SIZE frames of 16-bit little-endian PCM: 40 log-spaced bands
     * per channel from 40 Hz up to 20 kHz or half the sample rate, each clamp((dBFS + 70) / 70), laid
     * out as channel * 40 + band. A mono source fills both halves with the same levels.
     */
    static float[] spectrumLevels(byte[] pcm, int length, int channels, float sampleRate) {
        // Bytes per frame for 16-bit samples: 4 for stereo, 2 for mono.
        int frameSize = channels * 2;
        int frames = length / frameSize;
        // Only the newest FFT_SIZE frames are analysed; with fewer frames the analysis starts at
        // frame 0 and the tail of the FFT input stays zero.
        int first = Math.max(0, frames - FFT_SIZE);
        // Bands never run past the Nyquist frequency: at 32 kHz the top band ends at 16 kHz.
        double top = Math.min(HIGHEST_BAND_HZ, sampleRate / 2.0);
        float[] levels = new float[TxAudioSpectrumPanel.TOTAL_BANDS];
        for (int channel = 0; channel < TxAudioSpectrumPanel.CHANNELS; channel++) {
            // A mono source has channels 1, so both output channels read channel 0 and show the
            // same levels.
            int source = Math.min(channel, channels - 1);
            double[] real = new double[FFT_SIZE];
            double[] imaginary = new double[FFT_SIZE];
            for (int index = 0; index < frames - first; index++) {
                int offset = (first + index) * frameSize + source * 2;
                // Hann window over the FFT length, which lowers leakage between bins.
                double hann = 0.5 - 0.5 * Math.cos(2 * Math.PI * index / (FFT_SIZE - 1));
                // Low byte is masked to 0..255 and the high byte keeps its sign, so 0x00 0x80
                // becomes -32768 and scales to -1.0.
                real[index] = (short) ((pcm[offset] & 0xff) | (pcm[offset + 1] << 8)) / 32768.0 * hann;
            }
            fft(real, imaginary);
            double binHz = sampleRate / FFT_SIZE;
            for (int band = 0; band < TxAudioSpectrumPanel.FREQUENCY_BANDS; band++) {
                // Band edges grow by the same ratio: from 40 Hz to 20 kHz the ratio is 500, so
                // each of 40 bands is about 1.168 times wider than the one below, and band 0 spans
                // 40 to 46.7 Hz.
                double low = LOWEST_BAND_HZ * Math.pow(top / LOWEST_BAND_HZ, band / (double) TxAudioSpectrumPanel.FREQUENCY_BANDS);
                double high = LOWEST_BAND_HZ * Math.pow(top / LOWEST_BAND_HZ, (band + 1) / (double) TxAudioSpectrumPanel.FREQUENCY_BANDS);
                // At 44.1 kHz band 0 gives from 1 and a raw to of 0, so the max keeps to at from
                // and the band reads bin 1; narrow low bands can share bins.
                int from = Math.min(FFT_SIZE / 2, (int) Math.round(low / binHz));
                // Both ends are capped at bin FFT_SIZE / 2, the Nyquist bin, so every loop index
                // is within the arrays.
                int to = Math.min(FFT_SIZE / 2, Math.max(from, (int) Math.round(high / binHz) - 1));
                double peak = 0.0;
                for (int bin = from; bin <= to; bin++) {
                    peak = Math.max(peak, Math.hypot(real[bin], imaginary[bin]));
                }
                // A full-scale sine peaks at FFT_SIZE / 4 under the Hann window, which is 0 dBFS.
                double dbfs = 20.0 * Math.log10(Math.max(peak / (FFT_SIZE / 4.0), 1e-9));
                // Maps -70 dBFS to 0, -35 dBFS to 0.5 and 0 dBFS to 1; the 1e-9 floor turns
                // silence into -180 dBFS, which clamps to 0.
                levels[channel * TxAudioSpectrumPanel.FREQUENCY_BANDS + band] =
                        (float) Math.max(0.0, Math.min(1.0, (dbfs - MIN_DBFS) / -MIN_DBFS));
            }
        }
        return levels;
    }

    /** In-place radix-2 FFT; the arrays' length is a power of two. */
    private static void fft(double[] real, double[] imaginary) {
        // First reorders the input into bit-reversed index order, then combines pairs in stages of
        // doubling length.
        int size = real.length;
        // reversed counts in bit-reversed order by carrying from the top bit down; for size 8,
        // index 1 gives 4, index 2 gives 2 and index 3 gives 6.
        for (int index = 1, reversed = 0; index < size; index++) {
            int bit = size >> 1;
            for (; (reversed & bit) != 0; bit >>= 1) {
                reversed ^= bit;
            }
            reversed ^= bit;
            // Swapping only when index is below its partner swaps each pair once instead of
            // swapping it back.
            if (index < reversed) {
                double swap = real[index];
                real[index] = real[reversed];
                real[reversed] = swap;
                swap = imaginary[index];
                imaginary[index] = imaginary[reversed];
                imaginary[reversed] = swap;
            }
        }
        // Each stage merges transforms of length / 2 into transforms of length; the negative angle
        // gives the forward transform.
        for (int length = 2; length <= size; length <<= 1) {
            double angle = -2 * Math.PI / length;
            for (int start = 0; start < size; start += length) {
                for (int k = 0; k < length / 2; k++) {
                    double cos = Math.cos(angle * k);
                    double sin = Math.sin(angle * k);
                    int a = start + k;
                    int b = a + length / 2;
                    // Twiddle factor times the odd element, then the even and odd outputs are
                    // formed as sum and difference.
                    double re = real[b] * cos - imaginary[b] * sin;
                    double im = real[b] * sin + imaginary[b] * cos;
                    real[b] = real[a] - re;
                    imaginary[b] = imaginary[a] - im;
                    real[a] += re;
                    imaginary[a] += im;
                }
            }
        }
    }

    private void configureControls() {
        setControlsEnabled(false);
        positionSlider.addChangeListener(event -> {
            // Programmatic updates are not seeks; without a known duration there is nothing to seek in.
            if (updatingSlider || durationFrames <= 0) {
                return;
            }
            // The slider value is turned into frames, so 250 of a 8,820,000-frame track is frame
            // 2,205,000.
            long target = sliderPositionFrames();
            setTime(target, durationFrames);
            // While the knob is dragged only the time follows it; the seek happens on release.
            if (positionSlider.getValueIsAdjusting()) {
                sliderAdjusting = true;
                return;
            }
            sliderAdjusting = false;
            // Seeking only on release avoids reopening the file for every step of a backward drag.
            seekTo(target);
        });
        // Set before the change listener is attached, so restoring the stored volume does not
        // store it again.
        setVolumeSliderValue(settings.audioVolume());
        volumeSlider.setPreferredSize(new Dimension(88, 24));
        volumeSlider.setMinimumSize(new Dimension(72, 24));
        volumeSlider.addChangeListener(event -> handleVolumeSliderChanged());
        // Computes the first gain and volume icon from the muted state the constructor derived.
        updateVolume();
        spectrumButton.setFocusable(false);
        spectrumButton.addActionListener(event -> toggleSpectrum());
        // The playback thread reads this copy rather than the button.
        spectrumShown = spectrumButton.isSelected();
        spectrumPanel.setVisible(spectrumShown);
        setStatus(messages.text("txviewer.audio.loading"));
        setTime(0, 0);
    }

    private JPanel content() {
        JPanel middle = new JPanel(new BorderLayout(0, 8));
        middle.add(trackLabel, BorderLayout.NORTH);
        middle.add(positionSlider, BorderLayout.CENTER);
        middle.add(spectrumPanel, BorderLayout.SOUTH);
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.add(toolbarRow(), BorderLayout.NORTH);
        panel.add(middle, BorderLayout.CENTER);
        panel.add(statusLabel, BorderLayout.SOUTH);
        return panel;
    }

    private JPanel toolbarRow() {
        JPanel transportToolbar = ViewerActionBar.panel();
        transportToolbar.add(rewindButton);
        transportToolbar.add(playPauseButton);
        transportToolbar.add(stopButton);
        transportToolbar.add(forwardButton);
        transportToolbar.add(ViewerActionBar.separator());
        transportToolbar.add(autoNextButton);
        transportToolbar.add(wrapToFirstButton);
        transportToolbar.add(spectrumButton);
        // The background button is added only when the host can take playback to the background.
        if (backgroundControl.available()) {
            transportToolbar.add(backgroundButton);
        }
        transportToolbar.add(ViewerActionBar.separator());
        transportToolbar.add(timeLabel);

        JPanel volumeToolbar = ViewerActionBar.panel();
        volumeToolbar.setLayout(new FlowLayout(FlowLayout.TRAILING, 6, 0));
        volumeToolbar.add(volumeButton);
        volumeToolbar.add(volumeSlider);

        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.add(transportToolbar, BorderLayout.CENTER);
        row.add(volumeToolbar, BorderLayout.EAST);
        return row;
    }

    private void initializeAudio() {
        // Tags and duration are read in a separate pass that yields an empty map on failure, so
        // missing tags never stop playback.
        Map<String, Object> properties = fileProperties();
        try {
            // Any failure to decode becomes the IllegalArgumentException that the constructor
            // documents.
            stream = openStream(audioPath);
        } catch (IOException | UnsupportedAudioFileException | IllegalArgumentException ex) {
            throw new IllegalArgumentException(messages.text("txviewer.audio.error"), ex);
        }
        format = stream.getFormat();
        // getFrameLength returns -1 when the length is unknown; the max turns that into 0.
        durationFrames = Math.max(0L, stream.getFrameLength());
        // Compressed sources such as MP3 know their length only from the file's header.
        if (durationFrames == 0L && properties.get("duration") instanceof Long micros) {
            // The duration property is in microseconds: 180,000,000 at 44100 frames per second
            // gives 7,938,000 frames.
            durationFrames = Math.round(micros / 1_000_000.0 * format.getFrameRate());
        }
        // Title, artist and album are joined by three spaces; blank or missing values are left
        // out, so an untagged file leaves the label empty.
        StringJoiner details = new StringJoiner("   ");
        addDetail(details, "txviewer.audio.track_title", properties.get("title"));
        addDetail(details, "txviewer.audio.artist", properties.get("author"));
        addDetail(details, "txviewer.audio.album", properties.get("album"));
        trackLabel.setText(details.toString());
        setControlsEnabled(true);
        setTime(0, durationFrames);
        setStatus(messages.text("txviewer.audio.ready"));
        // Playback starts as soon as the file is loaded.
        play();
    }

    private void addDetail(StringJoiner details, String key, Object value) {
        if (value != null && !value.toString().isBlank()) {
            details.add(messages.text(key) + ": " + value.toString().strip());
        }
    }

    /** The tags and duration that a Java Sound reader finds in the file. */
    private Map<String, Object> fileProperties() {
        try {
            if (isMp4(audioPath)) {
                try (InputStream mp4 = mp4File(audioPath)) {
                    // The MP4 file is opened just to read its properties and closed again by the
                    // try block.
                    return new AACAudioFileReader().getAudioFileFormat(mp4).properties();
                }
            }
            return AudioSystem.getAudioFileFormat(audioPath.toFile()).properties();
        } catch (IOException | UnsupportedAudioFileException ex) {
            return Map.of();
        }
    }

    /**
     * Compares the text after the last dot in lower case, so "Song.M4A" matches; a name without a
     * dot is compared whole.
     */
    private static boolean isMp4(Path path) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return MP4_EXTENSIONS.contains(name.substring(name.lastIndexOf('.') + 1));
    }

    /** Opens the file from its start as 16-bit signed little-endian PCM at its own rate and channels. */
    static AudioInputStream openStream(Path path) throws IOException, UnsupportedAudioFileException {
        AudioInputStream source = isMp4(path) ? openMp4(path) : AudioSystem.getAudioInputStream(path.toFile());
        AudioFormat base = source.getFormat();
        // The PCM shape playbackLoop, applyGain and spectrumLevels expect: 16-bit, signed,
        // little-endian, at the source's rate and channel count.
        AudioFormat pcm = new AudioFormat(base.getSampleRate(), 16, base.getChannels(), true, false);
        // A source already in that shape is used as it is, without a conversion stream.
        if (pcm.matches(base)) {
            return source;
        }
        try {
            return AudioSystem.getAudioInputStream(pcm, source);
        } catch (IllegalArgumentException ex) {
            // The source is closed so a failed conversion leaves no file open.
            source.close();
            throw ex;
        }
    }

    /**
     * Decodes the first AAC track of an MP4 file with javasound-aac, whose converter gives big-endian
     * PCM only.
     */
    private static AudioInputStream openMp4(Path path) throws IOException, UnsupportedAudioFileException {
        MP4InputStream file = mp4File(path);
        try {
            // The AAC stream is converted to big-endian PCM here; openStream then converts it
            // again to little-endian because it does not match.
            AudioInputStream aac = new AACAudioFileReader().getAudioInputStream(file);
            AudioFormat base = aac.getFormat();
            return AudioSystem.getAudioInputStream(
                    new AudioFormat(base.getSampleRate(), 16, base.getChannels(), true, true), aac);
        } catch (IOException | UnsupportedAudioFileException | RuntimeException ex) {
            // Closing the MP4 stream on failure releases the file it opened.
            file.close();
            throw ex;
        }
    }

    /**
     * The MP4 file, seekable so that the AAC reader reads its boxes in place. The reader skips a box
     * that runs past the end of a cut-off file for ever, so a skip at the end fails instead.
     */
    private static MP4InputStream mp4File(Path path) throws IOException {
        // An anonymous RandomAccessFile that changes only skipBytes; reads pass through unchanged.
        return MP4InputStream.open(new RandomAccessFile(path.toFile(), "r") {
            @Override
            public int skipBytes(int count) throws IOException {
                // A positive skip from at or past the end throws instead of returning, which ends
                // the reader's skipping.
                if (count > 0 && getFilePointer() >= length()) {
                    throw new EOFException("The MP4 file ends inside a box.");
                }
                return super.skipBytes(count);
            }
        });
    }

    private void adjustVolume(int delta) {
        // Before loading and after an error the slider is disabled, so volume keys do nothing
        // then.
        if (volumeSlider.isEnabled()) {
            // setValue fires handleVolumeSliderChanged, which updates the gain and stores the new
            // volume.
            setVolumeSliderValue(volumeSlider.getValue() + delta);
        }
    }

    private void play() {
        // After close, or when nothing was opened, play is ignored.
        if (closed || stream == null) {
            return;
        }
        // Pressing play at the end starts again from the beginning.
        if (durationFrames > 0 && currentFrame >= durationFrames) {
            seekTo(0);
        }
        try {
            // An already running thread makes this a no-op inside startPlaybackThread.
            startPlaybackThread();
        } catch (LineUnavailableException | IllegalArgumentException ex) {
            // This is where a machine without a sound device ends up.
            showError(ex);
        }
    }

    private void pause() {
        // The stream stays where it is, so resuming continues from the paused frame.
        stopPlaybackThread();
        backgroundControl.updatePlaybackActive(false);
        positionTimer.stop();
        spectrumPanel.clear();
        showPlayButton();
        setStatus(messages.text("txviewer.audio.paused"));
        // A last refresh shows the exact frame where reading stopped.
        updatePositionFromPlayer();
    }

    private void stopPlayback() {
        stopPlaybackThread();
        backgroundControl.updatePlaybackActive(false);
        positionTimer.stop();
        spectrumPanel.clear();
        showPlayButton();
        // The thread is already stopped, so seekTo sees no playback and does not resume; rewinding
        // to 0 reopens the file.
        seekTo(0);
        setStatus(messages.text("txviewer.audio.ready"));
    }

    private void finishPlayback() {
        if (closed) {
            return;
        }
        // Cleared before seekTo so the rewind does not restart playback.
        playbackRequested = false;
        backgroundControl.updatePlaybackActive(false);
        // The line is stopped and flushed here because the loop ended without a pause request.
        stopLine();
        showPlayButton();
        positionTimer.stop();
        spectrumPanel.clear();
        seekTo(0);
        setStatus(messages.text("txviewer.audio.finished"));
        // Auto-advance runs last, once the pane is back at the start with the finished status.
        if (settings.audioAutoNext()) {
            playbackNavigation.advanceToNext(settings.audioWrapToFirst());
        }
    }

    private void seekRelative(int seconds) {
        // 10 s at 44100 frames per second adds 441000 frames; seekTo clamps the result to the
        // track.
        seekTo(currentFrame + Math.round(seconds * format.getFrameRate()));
    }

    /**
     * Moves to the frame: forward by skipping in the open stream, backward by opening the file
     * again. A seek while playing goes on playing from there.
     */
    private void seekTo(long requestedFrame) {
        // Read before the thread is stopped, because stopping makes isPlaying false.
        boolean resume = isPlaying();
        stopPlaybackThread();
        long target = clampFrames(requestedFrame);
        try {
            synchronized (playbackLock) {
                // A stream cannot go back, so the file is opened again from frame 0; the new
                // stream is opened before the old one is closed, so a failed reopen keeps the old
                // stream.
                if (target < currentFrame) {
                    AudioInputStream reopened = openStream(audioPath);
                    closeStream();
                    stream = reopened;
                    currentFrame = 0;
                }
                // Distance in bytes; moving 1000 frames forward in stereo is 4000 bytes.
                long remaining = (target - currentFrame) * format.getFrameSize();
                while (remaining > 0) {
                    long skipped = stream.skip(remaining);
                    // skip may return 0 at the end of the stream; the loop stops rather than
                    // spinning.
                    if (skipped <= 0) {
                        break;
                    }
                    remaining -= skipped;
                }
                // The frame reached follows from what was skipped: aiming at frame 1000 from 0
                // with 1000 bytes left gives frame 750.
                currentFrame = target - remaining / format.getFrameSize();
            }
        } catch (IOException | UnsupportedAudioFileException ex) {
            // A failed reopen disables the controls through showError and keeps the previous
            // position.
            showError(ex);
            return;
        }
        updateSliderForFrame(currentFrame);
        setTime(currentFrame, durationFrames);
        if (resume) {
            play();
        }
    }

    private void startPlaybackThread() throws LineUnavailableException {
        synchronized (playbackLock) {
            // A thread that is still alive keeps playing; no second thread is started.
            if (playbackThread != null && playbackThread.isAlive()) {
                return;
            }
            // The line is opened on first play and reused while it stays open.
            ensureLineOpen();
            // Set before the thread starts so its first loop check sees playback requested.
            playbackRequested = true;
            line.start();
            playbackThread = new Thread(this::playbackLoop, "Tyrix audio player");
            // A daemon thread does not keep the program running after the windows are gone.
            playbackThread.setDaemon(true);
            playbackThread.start();
        }
        backgroundControl.updatePlaybackActive(true);
        positionTimer.start();
        playPauseButton.setIcon(icon("icons/toolbar/audio/pause.svg"));
        playPauseButton.setToolTipText(messages.text("txviewer.audio.pause"));
        setStatus(messages.text("txviewer.audio.playing"));
        updatePositionFromPlayer();
    }

    private void playbackLoop() {
        int frameSize = format.getFrameSize();
        // One chunk is 1/25 s of frames: 1764 frames or 7056 bytes for 44.1 kHz stereo; the max
        // keeps at least one frame at very low rates.
        byte[] buffer = new byte[Math.max(1, Math.round(format.getFrameRate() / CHUNKS_PER_SECOND)) * frameSize];
        boolean ended = false;
        IOException failure = null;
        try {
            while (!closed && playbackRequested) {
                int read;
                synchronized (playbackLock) {
                    read = stream.readNBytes(buffer, 0, buffer.length);
                    // A partial trailing frame is dropped so only whole frames go to the line and
                    // the frame count.
                    read -= read % frameSize;
                    if (read <= 0) {
                        ended = true;
                        break;
                    }
                    // Gain is applied before the spectrum is computed, so the meter shows the
                    // attenuated sound and falls to zero when muted.
                    applyGain(buffer, read, gain);
                    // currentFrame counts frames read, which runs ahead of what is heard by up to
                    // the line's buffer.
                    currentFrame += read / frameSize;
                }
                if (spectrumShown) {
                    float[] levels = spectrumLevels(buffer, read, format.getChannels(), format.getSampleRate());
                    SwingUtilities.invokeLater(() -> {
                        // Levels posted just before a pause are dropped so they do not redraw the
                        // cleared meter.
                        if (playbackRequested) {
                            spectrumPanel.updateLevels(levels);
                        }
                    });
                }
                // The line is written outside the lock, so a seek or stop never waits for a full line.
                SourceDataLine currentLine = line;
                // closeLine sets line to null, which ends the loop.
                if (currentLine == null) {
                    break;
                }
                currentLine.write(buffer, 0, read);
            }
            SourceDataLine currentLine = line;
            // Draining only at the natural end lets the buffered tail play before the finished
            // state is shown.
            if (ended && currentLine != null && !closed) {
                currentLine.drain();
            }
        } catch (IOException ex) {
            failure = ex;
        } finally {
            boolean playbackEnded = ended;
            IOException playbackFailure = failure;
            // Exactly one outcome is posted to the event thread: an error, the end of the track,
            // or a stop after a pause request.
            SwingUtilities.invokeLater(() -> {
                if (closed) {
                    return;
                }
                if (playbackFailure != null) {
                    showError(playbackFailure);
                } else if (playbackEnded) {
                    finishPlayback();
                } else if (!playbackRequested) {
                    stopLine();
                }
            });
        }
    }

    /** Scales 16-bit little-endian samples by a gain of 0 to 1. */
    private static void applyGain(byte[] pcm, int length, double gain) {
        // Full volume leaves the samples as decoded.
        if (gain >= 1.0) {
            return;
        }
        // Steps over whole 16-bit samples; index + 1 < length leaves an odd trailing byte alone.
        for (int index = 0; index + 1 < length; index += 2) {
            // A sample of 10000 at gain 0.5 becomes 5000; with gain below 1 the result stays
            // within 16 bits, and it is stored low byte first.
            int sample = (int) Math.round((short) ((pcm[index] & 0xff) | (pcm[index + 1] << 8)) * gain);
            pcm[index] = (byte) sample;
            pcm[index + 1] = (byte) (sample >> 8);
        }
    }

    private void updatePositionFromPlayer() {
        // While the knob is dragged the timer leaves the slider and time label to the user.
        if (sliderAdjusting) {
            return;
        }
        long position = clampFrames(currentFrame);
        updateSliderForFrame(position);
        setTime(position, durationFrames);
    }

    private void updateSliderForFrame(long frame) {
        // Without a known duration there is no scale, so the slider stays put.
        if (durationFrames <= 0) {
            return;
        }
        // Frame 2,205,000 of 8,820,000 gives value 250.
        int value = (int) Math.round((double) frame / durationFrames * SLIDER_MAX);
        updatingSlider = true;
        try {
            positionSlider.setValue(Math.max(0, Math.min(SLIDER_MAX, value)));
        } finally {
            updatingSlider = false;
        }
    }

    private long sliderPositionFrames() {
        return clampFrames(Math.round(positionSlider.getValue() / (double) SLIDER_MAX * durationFrames));
    }

    private long clampFrames(long frame) {
        // Negative targets, such as rewinding in the first seconds, land on frame 0.
        if (frame <= 0) {
            return 0;
        }
        return durationFrames <= 0 ? frame : Math.min(frame, durationFrames);
    }

    private void toggleMute() {
        // Muting keeps the slider where it is; unmuting at 0 goes back to the last audible level.
        if (!muted && volumeSlider.getValue() != 0) {
            muted = true;
        } else {
            muted = false;
            if (volumeSlider.getValue() == 0) {
                // The new slider value fires handleVolumeSliderChanged, which also stores it.
                setVolumeSliderValue(Math.max(1, lastAudibleVolume));
            }
        }
        updateVolume();
    }

    private void handleVolumeSliderChanged() {
        int value = volumeSlider.getValue();
        // Any level above 0 becomes the level to restore and unmutes; moving the slider to 0
        // counts as muting.
        if (value > 0) {
            lastAudibleVolume = value;
            muted = false;
        } else {
            muted = true;
        }
        updateVolume();
        int audioVolume = ViewerSettings.clampAudioVolume(value);
        // Only a real change is stored, so repeated events with the same value do not call the
        // settings updater.
        if (settings.audioVolume() != audioVolume) {
            settings = settings.withAudioVolume(audioVolume);
            settingsUpdater.accept(settings);
        }
    }

    private void updateVolume() {
        boolean effectiveMuted = muted || volumeSlider.getValue() == 0;
        // The playback thread picks up the new gain with its next chunk, so the change is heard
        // within about 40 ms plus the line buffer.
        gain = effectiveMuted ? 0.0 : gainForVolumeSlider(volumeSlider.getValue());
        volumeButton.setIcon(icon(effectiveMuted ? "icons/toolbar/audio/volume-x.svg" : "icons/toolbar/audio/volume-2.svg"));
        volumeButton.setToolTipText(messages.text(effectiveMuted ? "txviewer.audio.unmute" : "txviewer.audio.mute"));
    }

    private void setVolumeSliderValue(int value) {
        // Values outside the slider's range are clamped: 98 plus a step of 5 gives 100.
        volumeSlider.setValue(Math.max(0, Math.min(VOLUME_MAX, value)));
    }

    private void persistPlaybackNavigation() {
        boolean autoNext = autoNextButton.isSelected();
        boolean wrapToFirst = wrapToFirstButton.isSelected();
        // Both toggles are written together, and only when one of them differs from the stored
        // settings.
        if (settings.audioAutoNext() != autoNext || settings.audioWrapToFirst() != wrapToFirst) {
            settings = settings.withAudioAutoNext(autoNext).withAudioWrapToFirst(wrapToFirst);
            settingsUpdater.accept(settings);
        }
    }

    private void toggleSpectrum() {
        spectrumShown = spectrumButton.isSelected();
        // Old levels are cleared so turning the meter back on does not show stale bars.
        spectrumPanel.clear();
        spectrumPanel.setVisible(spectrumShown);
        // The meter's visibility changes the pane's layout height.
        revalidate();
        if (settings.audioSpectrumEnabled() != spectrumShown) {
            settings = settings.withAudioSpectrumEnabled(spectrumShown);
            settingsUpdater.accept(settings);
        }
    }

    private boolean isPlaying() {
        Thread thread = playbackThread;
        // Both the flag and a live thread are needed: a thread that has ended but whose finish
        // callback has not run yet counts as not playing.
        return playbackRequested && thread != null && thread.isAlive();
    }

    /**
     * Only transport and volume controls are switched; the spectrum, auto-next, wrap and
     * background buttons stay usable.
     */
    private void setControlsEnabled(boolean enabled) {
        rewindButton.setEnabled(enabled);
        playPauseButton.setEnabled(enabled);
        stopButton.setEnabled(enabled);
        forwardButton.setEnabled(enabled);
        volumeButton.setEnabled(enabled);
        volumeSlider.setEnabled(enabled);
        positionSlider.setEnabled(enabled);
    }

    private void ensureLineOpen() throws LineUnavailableException {
        if (line != null && line.isOpen()) {
            return;
        }
        // The line takes the stream's PCM format, so chunks can be written without conversion.
        line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, format));
        // About 0.2 s of buffered sound bounds how much plays on after a pause or seek.
        line.open(format, Math.max(1, Math.round(format.getFrameRate() / 5)) * format.getFrameSize());
    }

    private void stopPlaybackThread() {
        playbackRequested = false;
        // Stopping the line first lets a blocked write return, so the join can finish.
        stopLine();
        Thread thread = playbackThread;
        // The playback thread never joins itself, which would block forever.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                // The wait is bounded to 500 ms; the thread reference is cleared either way.
                thread.join(500L);
            } catch (InterruptedException ex) {
                // The interrupt flag is restored for the caller.
                Thread.currentThread().interrupt();
            }
        }
        playbackThread = null;
    }

    private void stopLine() {
        SourceDataLine currentLine = line;
        if (currentLine != null) {
            currentLine.stop();
            // flush discards sound already buffered, so a pause or seek is heard at once.
            currentLine.flush();
        }
    }

    private void closeLine() {
        SourceDataLine currentLine = line;
        // Cleared before closing so the playback loop sees null and leaves instead of writing to a
        // closed line.
        line = null;
        if (currentLine != null) {
            currentLine.stop();
            currentLine.flush();
            currentLine.close();
        }
    }

    private void closeStream() throws IOException {
        if (stream != null) {
            stream.close();
        }
    }

    private void showError(Throwable throwable) {
        playbackRequested = false;
        backgroundControl.updatePlaybackActive(false);
        positionTimer.stop();
        spectrumPanel.clear();
        // The transport stays disabled after this; nothing in the pane enables it again.
        setControlsEnabled(false);
        showPlayButton();
        String base = messages.text("txviewer.audio.error");
        // The exception's message, when it has one, is appended to the generic error text.
        String detail = throwable == null ? "" : throwable.getMessage();
        setStatus(detail == null || detail.isBlank() ? base : base + " " + detail);
    }

    private void setStatus(String text) {
        statusLabel.setText(text == null ? "" : text);
    }

    private void setTime(long positionFrames, long totalFrames) {
        timeLabel.setText(messages.text("txviewer.audio.time", formatFrames(positionFrames), formatFrames(totalFrames)));
    }

    private String formatFrames(long frames) {
        // Partial seconds are cut off: 7,938,000 frames at 44100 per second is 180 s and shows as
        // "3:00".
        long seconds = format == null || frames <= 0 ? 0L : (long) (frames / format.getFrameRate());
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        // Hours appear only from one hour on: 3725 s shows as "1:02:05".
        if (hours > 0L) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds % 60L);
        }
        return String.format(Locale.ROOT, "%d:%02d", minutes, seconds % 60L);
    }

    private void showPlayButton() {
        playPauseButton.setIcon(icon("icons/toolbar/audio/play.svg"));
        playPauseButton.setToolTipText(messages.text("txviewer.audio.play"));
    }
}
