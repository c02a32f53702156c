/*
 * Plays a tracker module file as audio inside a Swing panel. The constructor reads the file into
 * an ibxm Module, builds an IBXM mixer at 48 kHz and starts playback at once. A daemon thread
 * pulls mixed stereo frames from the player, scales them by the volume gain, packs them as 16-bit
 * little-endian PCM and writes them to a SourceDataLine. Meanwhile a Swing timer copies the shared
 * currentSample into the position slider and time label. playbackLock guards the player, line
 * start-up and currentSample between that thread and the event thread. Seeks and stops halt the
 * thread before moving the player, and close() must be called to release the line.
 */
package com.vd.txviewer.tracker;

import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.vd.txviewer.ViewerBackgroundControl;
import com.vd.txviewer.ViewerFocusTarget;
import com.vd.txviewer.ViewerMessages;
import com.vd.txviewer.ViewerPlaybackControl;
import com.vd.txviewer.ViewerPlaybackNavigation;
import com.vd.txviewer.ViewerSettings;
import com.vd.txviewer.swing.ViewerActionBar;
import com.vd.txviewer.swing.ViewerContentSizePreference;

import ibxm.IBXM;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Native module playback viewer for tracker/module audio files.
 *
 * <p>
 * This viewer owns the player lifecycle: IBXM setup, PCM output, playback controls, module metadata and
 * slider/time display.
 * </p>
 */
public final class TxTrackerModuleViewerPane extends JPanel implements ViewerFocusTarget, ViewerContentSizePreference,
        ViewerPlaybackControl, AutoCloseable {
    private static final int ICON_SIZE = 18;
    /**
     * Rate of both the mixer and the output line; every position, duration and seek step in this
     * class counts frames at this rate, so 48000 frames is one second.
     */
    private static final int SAMPLE_RATE = 48000;
    private static final int MIN_VIEWER_WIDTH = 560;
    /**
     * Resolution of the position slider across the whole song: value 500 is the midpoint whatever
     * the song length.
     */
    private static final int SLIDER_MAX = 1000;
    private static final int VOLUME_MAX = 100;
    private static final int VOLUME_STEP = 5;
    private static final int POSITION_REFRESH_MS = 50;
    /**
     * 480000 frames, i.e. ten seconds per rewind or fast-forward press.
     */
    private static final int SEEK_SAMPLES = SAMPLE_RATE * 10;
    /**
     * Slider values map to gain as (value/100) squared, so 50 gives 0.25 and 100 gives 1.0.
     */
    private static final double VOLUME_CURVE_EXPONENT = 2.0;

    private final Path modulePath;
    private final boolean deleteOnClose;
    private final ViewerMessages messages;
    private final Consumer<ViewerSettings> settingsUpdater;
    private final ViewerPlaybackNavigation playbackNavigation;
    private final ViewerBackgroundControl backgroundControl;
    /**
     * Held while the mixing thread renders a chunk and while the event thread seeks, stops or
     * starts, so the player is never moved mid-mix and currentSample stays consistent.
     */
    private final Object playbackLock = new Object();

    private final JButton rewindButton;
    private final JButton playPauseButton;
    private final JButton stopButton;
    private final JButton forwardButton;
    private final JToggleButton autoNextButton;
    private final JToggleButton wrapToFirstButton;
    private final JButton backgroundButton;
    private final JButton volumeButton;
    private final JSlider positionSlider = new JSlider(0, SLIDER_MAX, 0);
    private final JSlider volumeSlider = new JSlider(0, VOLUME_MAX, VOLUME_MAX);
    private final JLabel timeLabel = new JLabel();
    private final JLabel statusLabel = new JLabel();
    /**
     * Fires on the event thread every 50 ms while playing; it is started and stopped alongside the
     * playback thread.
     */
    private final Timer positionTimer = new Timer(POSITION_REFRESH_MS, event -> updatePositionFromPlayer());

    private ViewerSettings settings;
    private ibxm.Module module;
    private IBXM player;
    private SourceDataLine line;
    /**
     * Volatile because the mixing thread and the event thread both read these; currentSample
     * counts frames written since the song start and is advanced only under playbackLock.
     */
    private volatile Thread playbackThread;
    private volatile boolean playbackRequested;
    private volatile boolean closed;
    private int durationSamples;
    private volatile int currentSample;
    /**
     * Set around programmatic slider updates so the change listener does not mistake them for a
     * user seek.
     */
    private boolean updatingSlider;
    /**
     * True while the user drags the position slider; the timer refresh skips updates then so the
     * thumb is not pulled back under the pointer.
     */
    private boolean sliderAdjusting;
    private boolean muted;
    /**
     * Volume restored by unmuting when the slider has been dragged to zero.
     */
    private int lastAudibleVolume = VOLUME_MAX;

    public TxTrackerModuleViewerPane(Path modulePath,
                                     boolean deleteOnClose,
                                     ViewerSettings settings,
                                     Consumer<ViewerSettings> settingsUpdater,
                                     ViewerPlaybackNavigation playbackNavigation,
                                     ViewerBackgroundControl backgroundControl,
                                     ViewerMessages messages) throws IOException {
        super(new BorderLayout(0, 10));
        this.modulePath = modulePath;
        this.deleteOnClose = deleteOnClose;
        this.settings = settings == null ? ViewerSettings.defaults() : settings;
        this.settingsUpdater = settingsUpdater == null ? ignored -> { } : settingsUpdater;
        this.playbackNavigation = playbackNavigation == null ? ViewerPlaybackNavigation.NONE : playbackNavigation;
        this.backgroundControl = backgroundControl == null ? ViewerBackgroundControl.NONE : backgroundControl;
        this.messages = messages == null ? ViewerMessages.defaults() : messages;
        // A saved volume of 0 starts the viewer muted, and unmuting then falls back to full volume
        // because no audible level is known.
        this.muted = this.settings.audioVolume() == 0;
        this.lastAudibleVolume = this.settings.audioVolume() > 0 ? this.settings.audioVolume() : VOLUME_MAX;
        // Rewind and forward seek ten seconds relative to the current frame; seekTo clamps the
        // result to the song.
        this.rewindButton = iconButton("icons/toolbar/audio/rewind.svg", this.messages.text("txviewer.audio.rewind"), () -> seekRelative(-SEEK_SAMPLES));
        this.playPauseButton = iconButton("icons/toolbar/audio/play.svg", this.messages.text("txviewer.audio.play"), this::togglePlayback);
        this.stopButton = iconButton("icons/toolbar/audio/square.svg", this.messages.text("txviewer.audio.stop"), this::stopPlayback);
        this.forwardButton = iconButton("icons/toolbar/audio/fast-forward.svg", this.messages.text("txviewer.audio.forward"), () -> seekRelative(SEEK_SAMPLES));
        this.autoNextButton = toggleIconButton("icons/toolbar/audio/list-music.svg", this.messages.text("txviewer.audio.auto_next"), this.settings.audioAutoNext(), this::toggleAutoNext);
        this.wrapToFirstButton = toggleIconButton("icons/toolbar/audio/list-restart.svg", this.messages.text("txviewer.audio.wrap_to_first"), this.settings.audioWrapToFirst(), this::toggleWrapToFirst);
        this.backgroundButton = iconButton("icons/toolbar/audio/send-to-back.svg", this.messages.text("dialog.operation_background"), this.backgroundControl::sendToBackground);
        this.volumeButton = iconButton("icons/toolbar/audio/volume-2.svg", this.messages.text("txviewer.audio.mute"), this::toggleMute);
        setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        setFocusable(true);
        // Controls are built disabled with a loading status before the module is read; if
        // initializeModule throws, the constructor fails with that IOException.
        configureControls();
        add(content(), BorderLayout.CENTER);
        initializeModule();
    }

    @Override
    public JComponent preferredFocusTarget() {
        return this;
    }

    @Override
    public Dimension preferredViewerContentSize(Dimension defaultContentSize) {
        // Ignores the offered default and uses the layout's own preferred size, only widening it
        // to at least 560 pixels.
        Dimension contentSize = super.getPreferredSize();
        return new Dimension(Math.max(MIN_VIEWER_WIDTH, contentSize.width), contentSize.height);
    }

    @Override
    public void close() throws IOException {
        // Set first so the mixing loop and any queued invokeLater callback see it and skip
        // finishPlayback and auto-advance.
        closed = true;
        backgroundControl.updatePlaybackActive(false);
        positionTimer.stop();
        stopPlaybackThread();
        closeLine();
        if (deleteOnClose) {
            Files.deleteIfExists(modulePath);
        }
    }

    /**
     * Exposes the current status text.
     *
     * @return rendered status text
     */
    String statusText() {
        return statusLabel.getText();
    }

    /**
     * Exposes the current time text.
     *
     * @return rendered playback position text
     */
    String timeText() {
        return timeLabel.getText();
    }

    private void configureControls() {
        setControlsEnabled(false);
        positionSlider.setValue(0);
        // Drags update only the time label; the seek happens once the user releases the thumb.
        // Example: value 250 of a 4,800,000-frame song gives frame 1,200,000, shown as 0:25.
        positionSlider.addChangeListener(event -> {
            // Programmatic updates and songs of unknown length never turn into seeks.
            if (updatingSlider || durationSamples <= 0) {
                return;
            }
            int target = sliderPositionSamples();
            setTime(target, durationSamples);
            if (positionSlider.getValueIsAdjusting()) {
                sliderAdjusting = true;
                return;
            }
            if (sliderAdjusting) {
                sliderAdjusting = false;
            }
            seekTo(target);
        });
        // The initial value is set before the listener is attached, so loading the saved volume
        // does not write settings back.
        setVolumeSliderValue(settings.audioVolume());
        volumeSlider.setPreferredSize(new Dimension(88, 24));
        volumeSlider.setMinimumSize(new Dimension(72, 24));
        updateVolumeButton(isEffectivelyMuted());
        volumeSlider.addChangeListener(event -> handleVolumeSliderChanged());
        setStatus(messages.text("txviewer.module.loading"));
        setTime(0, 0);
    }

    private JPanel content() {
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.add(toolbarRow(), BorderLayout.NORTH);
        panel.add(positionSlider, BorderLayout.CENTER);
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

    /**
     * A parse or permission failure is wrapped in an IOException carrying the localized error
     * text; on success controls are enabled and playback starts immediately.
     */
    private void initializeModule() throws IOException {
        try (InputStream input = Files.newInputStream(modulePath)) {
            module = new ibxm.Module(input);
            player = new IBXM(module, SAMPLE_RATE);
            player.setInterpolation(1);
            // A negative duration is stored as 0; with 0 the mixing loop ends at once and the
            // slider never moves.
            durationSamples = Math.max(0, player.calculateSongDuration());
            setControlsEnabled(true);
            setTime(0, durationSamples);
            setStatus(readyStatusText());
            play();
        } catch (IllegalArgumentException | SecurityException ex) {
            closeLine();
            throw new IOException(messages.text("txviewer.module.error"), ex);
        }
    }

    /**
     * Toggles playback through the standard viewer playback control contract.
     */
    @Override
    public void togglePlayback() {
        // Decides by isPlaying, which needs both the request flag and a live thread, so a thread
        // that just ended counts as stopped.
        if (isPlaying()) {
            pausePlayback();
        } else {
            resumePlayback();
        }
    }

    /**
     * Pauses playback through the standard viewer playback control contract.
     */
    @Override
    public void pausePlayback() {
        if (isPlaying()) {
            pause();
        }
    }

    /**
     * Resumes playback through the standard viewer playback control contract.
     */
    @Override
    public void resumePlayback() {
        // Goes through play, which rewinds to the start first when the position is already at the
        // end.
        play();
    }

    /**
     * Increases the playback volume through the standard viewer playback control contract.
     */
    @Override
    public void increaseVolume() {
        adjustVolume(VOLUME_STEP);
    }

    /**
     * Decreases the playback volume through the standard viewer playback control contract.
     */
    @Override
    public void decreaseVolume() {
        adjustVolume(-VOLUME_STEP);
    }

    private void adjustVolume(int delta) {
        // While controls are disabled, after a load or line error, volume shortcuts have no
        // effect.
        if (!volumeSlider.isEnabled()) {
            return;
        }
        setVolumeSliderValue(volumeSlider.getValue() + delta);
    }

    /**
     * Does nothing after close or without a loaded player; failures to open the audio line are
     * shown in the status label instead of being thrown.
     */
    private void play() {
        if (closed || player == null) {
            return;
        }
        if (durationSamples > 0 && currentSample >= durationSamples) {
            seekTo(0);
        }
        try {
            startPlaybackThread();
        } catch (LineUnavailableException | IllegalArgumentException ex) {
            showError(ex);
        }
    }

    /**
     * The thread is stopped before the timer, and one last refresh then shows the exact frame
     * where mixing stopped.
     */
    private void pause() {
        stopPlaybackThread();
        backgroundControl.updatePlaybackActive(false);
        positionTimer.stop();
        showPlayButton();
        setStatus(messages.text("txviewer.module.paused"));
        updatePositionFromPlayer();
    }

    /**
     * Unlike pause, rewinds the player's sequence to the start and resets the display to 0:00 with
     * the ready text.
     */
    private void stopPlayback() {
        stopPlaybackThread();
        backgroundControl.updatePlaybackActive(false);
        synchronized (playbackLock) {
            if (player != null) {
                player.setSequencePos(0);
            }
            currentSample = 0;
        }
        positionTimer.stop();
        showPlayButton();
        updateSliderForSample(0);
        setTime(0, durationSamples);
        setStatus(readyStatusText());
    }

    /**
     * Runs on the event thread, queued by playbackLoop when the song reached its end; it rewinds
     * to the start and then may ask navigation to open the next item.
     */
    private void finishPlayback() {
        if (closed) {
            return;
        }
        playbackRequested = false;
        backgroundControl.updatePlaybackActive(false);
        stopLine();
        showPlayButton();
        positionTimer.stop();
        synchronized (playbackLock) {
            currentSample = 0;
            if (player != null) {
                player.setSequencePos(0);
            }
        }
        updateSliderForSample(0);
        setTime(0, durationSamples);
        setStatus(messages.text("txviewer.module.finished"));
        advancePlaybackAfterEnd();
    }

    private void seekRelative(int deltaSamples) {
        seekTo(currentSample + deltaSamples);
    }

    /**
     * Remembers whether playback was running, stops the thread so the player is not mixed during
     * the seek, and restarts it afterwards. The player's seek result becomes currentSample, so the
     * displayed position follows where the player actually landed.
     */
    private void seekTo(int requestedSample) {
        boolean resume = isPlaying();
        stopPlaybackThread();
        int target = clampSamples(requestedSample);
        synchronized (playbackLock) {
            if (player != null) {
                currentSample = player.seek(target);
            } else {
                currentSample = target;
            }
        }
        updateSliderForSample(currentSample);
        setTime(currentSample, durationSamples);
        if (resume) {
            play();
        }
    }

    /**
     * A still-running thread makes this a no-op inside the lock, though the UI is still switched
     * to the playing state below. The line is opened lazily, and playbackRequested is set before
     * the thread starts so the loop condition holds on entry.
     */
    private void startPlaybackThread() throws LineUnavailableException {
        synchronized (playbackLock) {
            if (playbackThread != null && playbackThread.isAlive()) {
                return;
            }
            ensureLineOpen();
            playbackRequested = true;
            line.start();
            playbackThread = new Thread(this::playbackLoop, "Tyrix IBXM player");
            playbackThread.setDaemon(true);
            playbackThread.start();
        }
        backgroundControl.updatePlaybackActive(true);
        positionTimer.start();
        playPauseButton.setIcon(icon("icons/toolbar/audio/pause.svg"));
        playPauseButton.setToolTipText(messages.text("txviewer.audio.pause"));
        setStatus(messages.text("txviewer.module.playing"));
        updatePositionFromPlayer();
    }

    /**
     * Each mix-buffer int becomes two bytes, giving four bytes per stereo frame; the byte buffer
     * has at least 4 bytes even for an empty mix buffer.
     */
    private void playbackLoop() {
        int[] mixBuffer;
        synchronized (playbackLock) {
            mixBuffer = player == null ? new int[0] : new int[player.getMixBufferLength()];
        }
        byte[] audioBuffer = new byte[Math.max(4, mixBuffer.length * 2)];
        boolean ended = false;
        try {
            while (!closed && playbackRequested) {
                int frames;
                synchronized (playbackLock) {
                    // Only reaching the known duration counts as a natural end; a missing player
                    // or zero duration just stops the loop.
                    if (player == null || durationSamples <= 0 || currentSample >= durationSamples) {
                        ended = durationSamples > 0 && currentSample >= durationSamples;
                        break;
                    }
                    frames = player.getAudio(mixBuffer);
                    if (frames <= 0) {
                        ended = true;
                        break;
                    }
                    // Trims the last chunk so currentSample never passes the duration. Example:
                    // duration 1000, position 900, mixer returns 1024 frames, so only 100 are
                    // written.
                    frames = Math.min(frames, durationSamples - currentSample);
                    writeStereoSamples(mixBuffer, frames, effectiveGain(), audioBuffer);
                    currentSample += frames;
                }
                SourceDataLine currentLine = line;
                if (currentLine == null || frames <= 0) {
                    break;
                }
                // Written outside the lock, so a blocking write does not keep seek or stop waiting
                // on playbackLock; stopLine's flush lets a blocked write return.
                currentLine.write(audioBuffer, 0, frames * 4);
            }
            SourceDataLine currentLine = line;
            if (ended && currentLine != null && !closed) {
                // Drains only on a natural end so the buffered tail is heard before finishPlayback
                // resets the position.
                currentLine.drain();
            }
        } finally {
            boolean playbackEnded = ended;
            // UI follow-up is posted to the event thread: a natural end finishes playback, while a
            // requested stop just halts the line and leaves it open for reuse.
            SwingUtilities.invokeLater(() -> {
                if (playbackEnded && !closed) {
                    finishPlayback();
                } else if (!closed && !playbackRequested) {
                    stopLine();
                }
            });
        }
    }

    /**
     * Called by the timer and after pauses; skipped while the user drags so the label keeps
     * showing the drag target.
     */
    private void updatePositionFromPlayer() {
        if (sliderAdjusting) {
            return;
        }
        int position = clampSamples(currentSample);
        updateSliderForSample(position);
        setTime(position, durationSamples);
    }

    private void updateSliderForSample(int sample) {
        if (durationSamples <= 0) {
            return;
        }
        // Maps frames to slider steps, e.g. frame 2,400,000 of 4,800,000 gives 500; the result is
        // clamped to 0..1000.
        int value = (int) Math.round((double) sample / durationSamples * SLIDER_MAX);
        updatingSlider = true;
        try {
            positionSlider.setValue(Math.max(0, Math.min(SLIDER_MAX, value)));
        } finally {
            updatingSlider = false;
        }
    }

    private int sliderPositionSamples() {
        if (durationSamples <= 0) {
            return 0;
        }
        // Inverse of updateSliderForSample: slider 1000 yields exactly the duration.
        return clampSamples((int) Math.round(positionSlider.getValue() / (double) SLIDER_MAX * durationSamples));
    }

    /**
     * Negative requests become 0; the upper bound applies only once the duration is known.
     */
    private int clampSamples(int sample) {
        if (sample <= 0) {
            return 0;
        }
        return durationSamples <= 0 ? sample : Math.min(sample, durationSamples);
    }

    /**
     * Muting leaves the slider and saved volume untouched. Unmuting from a zero slider restores
     * the last audible level, at least 1, which fires the slider listener and persists it.
     */
    private void toggleMute() {
        if (!muted && volumeSlider.getValue() != 0) {
            muted = true;
        } else {
            muted = false;
            if (volumeSlider.getValue() == 0) {
                setVolumeSliderValue(Math.max(1, lastAudibleVolume));
            }
        }
        updateVolumeButton(isEffectivelyMuted());
    }

    /**
     * Dragging to zero counts as muting, any positive value unmutes and becomes the level restored
     * later, and every value is offered for persistence.
     */
    private void handleVolumeSliderChanged() {
        int value = volumeSlider.getValue();
        if (value > 0) {
            lastAudibleVolume = value;
            muted = false;
        } else {
            muted = true;
        }
        updateVolumeButton(isEffectivelyMuted());
        persistVolume(value);
    }

    private boolean isEffectivelyMuted() {
        return muted || volumeSlider.getValue() == 0;
    }

    /**
     * Read by the mixing thread once per chunk, so volume and mute changes take effect from the
     * next mixed buffer.
     */
    private double effectiveGain() {
        return isEffectivelyMuted() ? 0.0 : gainForVolumeSlider(volumeSlider.getValue());
    }

    private void setVolumeSliderValue(int value) {
        volumeSlider.setValue(Math.max(0, Math.min(VOLUME_MAX, value)));
    }

    /**
     * Clamps through ViewerSettings before squaring, so out-of-range slider values still yield a
     * gain between 0 and 1.
     */
    public static double gainForVolumeSlider(int value) {
        double normalized = ViewerSettings.clampAudioVolume(value) / (double) VOLUME_MAX;
        return Math.pow(normalized, VOLUME_CURVE_EXPONENT);
    }

    /**
     * Source holds interleaved left and right ints; each frame writes four bytes. Gain is clamped
     * to 0..1 and products are clipped to 16 bits. Example: 40000 at gain 0.25 gives 10000,
     * written as bytes 0x10 then 0x27.
     */
    static void writeStereoSamples(int[] source, int frames, double gain, byte[] target) {
        if (source == null || target == null || frames <= 0) {
            return;
        }
        double safeGain = Math.max(0.0, Math.min(1.0, gain));
        for (int frame = 0, in = 0, out = 0; frame < frames; frame++, in += 2, out += 4) {
            writeLittleEndian16(clampSample((int) Math.round(source[in] * safeGain)), target, out);
            writeLittleEndian16(clampSample((int) Math.round(source[in + 1] * safeGain)), target, out + 2);
        }
    }

    /**
     * Clips to the signed 16-bit range so loud mixes saturate rather than wrap around.
     */
    private static int clampSample(int sample) {
        return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
    }

    /**
     * Low byte first; negative values work through two's complement, e.g. -1 writes 0xff, 0xff.
     */
    private static void writeLittleEndian16(int value, byte[] target, int offset) {
        target[offset] = (byte) (value & 0xff);
        target[offset + 1] = (byte) ((value >>> 8) & 0xff);
    }

    /**
     * Skips unchanged values so repeated slider events with the same level do not call the
     * updater; the new settings replace the local copy before being handed on.
     */
    private void persistVolume(int value) {
        int audioVolume = ViewerSettings.clampAudioVolume(value);
        if (settings.audioVolume() == audioVolume) {
            return;
        }
        ViewerSettings updated = settings.withAudioVolume(audioVolume);
        settings = updated;
        settingsUpdater.accept(updated);
    }

    private void updateVolumeButton(boolean effectiveMuted) {
        volumeButton.setIcon(icon(effectiveMuted ? "icons/toolbar/audio/volume-x.svg" : "icons/toolbar/audio/volume-2.svg"));
        volumeButton.setToolTipText(messages.text(effectiveMuted ? "txviewer.audio.unmute" : "txviewer.audio.mute"));
    }

    /**
     * Each toggle combines its own button state with the other flag as currently stored in
     * settings.
     */
    private void toggleAutoNext() {
        persistPlaybackNavigation(autoNextButton.isSelected(), settings.audioWrapToFirst());
    }

    private void toggleWrapToFirst() {
        persistPlaybackNavigation(settings.audioAutoNext(), wrapToFirstButton.isSelected());
    }

    /**
     * Both flags are written together so one updater call carries a consistent pair.
     */
    private void persistPlaybackNavigation(boolean autoNext, boolean wrapToFirst) {
        if (settings.audioAutoNext() == autoNext && settings.audioWrapToFirst() == wrapToFirst) {
            return;
        }
        ViewerSettings updated = settings
                .withAudioAutoNext(autoNext)
                .withAudioWrapToFirst(wrapToFirst);
        settings = updated;
        settingsUpdater.accept(updated);
    }

    /**
     * Advances only when auto-next is on; the wrap flag tells navigation whether to go back to the
     * first item after the last one.
     */
    private void advancePlaybackAfterEnd() {
        if (!closed && settings.audioAutoNext()) {
            playbackNavigation.advanceToNext(settings.audioWrapToFirst());
        }
    }

    private boolean isPlaying() {
        Thread thread = playbackThread;
        return playbackRequested && thread != null && thread.isAlive();
    }

    /**
     * Auto-next, wrap and background buttons are left out, so they stay usable after an error.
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

    /**
     * The format is 16-bit signed little-endian stereo at 48 kHz, matching writeStereoSamples;
     * 38400 bytes is 9600 frames, a fifth of a second of buffering.
     */
    private void ensureLineOpen() throws LineUnavailableException {
        if (line != null && line.isOpen()) {
            return;
        }
        AudioFormat format = new AudioFormat(SAMPLE_RATE, 16, 2, true, false);
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
        line = (SourceDataLine) AudioSystem.getLine(info);
        line.open(format, 38400);
    }

    /**
     * Clears the request flag and stops the line so a blocked write returns, then waits up to 500
     * ms for the thread. The join is skipped on the playback thread itself to avoid waiting on
     * itself, and the reference is cleared even if the wait timed out.
     */
    private void stopPlaybackThread() {
        playbackRequested = false;
        stopLine();
        Thread thread = playbackThread;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(500L);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        playbackThread = null;
    }

    /**
     * Stops and flushes but keeps the line open so the next play can reuse it; only closeLine
     * releases it.
     */
    private void stopLine() {
        SourceDataLine currentLine = line;
        if (currentLine == null) {
            return;
        }
        currentLine.stop();
        currentLine.flush();
    }

    private void closeLine() {
        SourceDataLine currentLine = line;
        line = null;
        if (currentLine != null) {
            currentLine.stop();
            currentLine.flush();
            currentLine.close();
        }
    }

    /**
     * Disables the transport and volume controls and appends the exception message to the
     * localized error text when it has any content.
     */
    private void showError(Throwable throwable) {
        playbackRequested = false;
        backgroundControl.updatePlaybackActive(false);
        setControlsEnabled(false);
        showPlayButton();
        String base = messages.text("txviewer.module.error");
        String detail = throwable == null ? "" : throwable.getMessage();
        setStatus(detail == null || detail.isBlank() ? base : base + " " + detail);
    }

    private void setStatus(String text) {
        statusLabel.setText(text == null ? "" : text);
    }

    /**
     * A blank song name or the name "Blank" shows only the ready text; otherwise the stripped
     * title is appended.
     */
    private String readyStatusText() {
        String title = module == null ? "" : module.songName.strip();
        if (title.isEmpty() || "Blank".equals(title)) {
            return messages.text("txviewer.module.ready");
        }
        return messages.text("txviewer.module.ready") + " - " + title;
    }

    private void setTime(int positionSamples, int totalSamples) {
        timeLabel.setText(messages.text("txviewer.audio.time", formatSamples(positionSamples), formatSamples(totalSamples)));
    }

    /**
     * Whole seconds, rounded down; hours appear only when nonzero. Example: 7,200,000 frames is
     * 150 s, giving 2:30, and 180,000,000 frames is 3750 s, giving 1:02:30.
     */
    private static String formatSamples(int samples) {
        if (samples <= 0) {
            return "0:00";
        }
        long seconds = samples / SAMPLE_RATE;
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long remainder = seconds % 60L;
        if (hours > 0L) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, remainder);
        }
        return String.format(Locale.ROOT, "%d:%02d", minutes, remainder);
    }

    private void showPlayButton() {
        playPauseButton.setIcon(icon("icons/toolbar/audio/play.svg"));
        playPauseButton.setToolTipText(messages.text("txviewer.audio.play"));
    }

    /** A fixed-size toolbar button with the SVG icon at resourcePath, shared by the other players. */
    public static JButton iconButton(String resourcePath, String tooltip, Runnable action) {
        // Icon-only with a fixed 34x30 size; not focusable, so clicks leave keyboard focus on the
        // viewer panel.
        JButton button = ViewerActionBar.button("", action);
        button.setIcon(icon(resourcePath));
        button.setToolTipText(tooltip);
        button.setPreferredSize(new Dimension(34, 30));
        button.setMinimumSize(new Dimension(34, 30));
        button.setFocusable(false);
        return button;
    }

    /** The toggle form of iconButton, starting selected or not. */
    public static JToggleButton toggleIconButton(String resourcePath, String tooltip, boolean selected, Runnable action) {
        // With no text, the tooltip also becomes the accessible name; a null action is ignored
        // when clicked.
        JToggleButton button = new JToggleButton(icon(resourcePath));
        button.setToolTipText(tooltip);
        button.getAccessibleContext().setAccessibleName(tooltip);
        button.setSelected(selected);
        button.setPreferredSize(new Dimension(34, 30));
        button.setMinimumSize(new Dimension(34, 30));
        button.setFocusable(false);
        button.addActionListener(event -> {
            if (action != null) {
                action.run();
            }
        });
        return button;
    }

    /** The SVG icon at resourcePath, painted in the look and feel's button colours. */
    public static Icon icon(String resourcePath) {
        return new TrackerModuleSvgIcon(resourcePath);
    }

    /**
     * Wraps an 18-pixel SVG icon and recolours it at paint time, so it follows look-and-feel
     * changes and the component's enabled state.
     */
    private static final class TrackerModuleSvgIcon implements Icon {
        private final FlatSVGIcon delegate;

        private TrackerModuleSvgIcon(String resourcePath) {
            this.delegate = new FlatSVGIcon(resourcePath, ICON_SIZE, ICON_SIZE,
                    TxTrackerModuleViewerPane.class.getClassLoader());
        }

        @Override
        public int getIconWidth() {
            return delegate.getIconWidth();
        }

        @Override
        public int getIconHeight() {
            return delegate.getIconHeight();
        }

        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            // Keeps each SVG colour's shape alpha but replaces its RGB with the target colour and
            // scales alpha by the target's, e.g. opaque source with target alpha 96 paints at
            // alpha 96.
            FlatSVGIcon.ColorFilter filter = new FlatSVGIcon.ColorFilter(color -> {
                Color target = component == null || component.isEnabled()
                        ? enabledIconColor(component)
                        : disabledIconColor(component);
                int alpha = Math.max(0, Math.min(255, Math.round(color.getAlpha() * (target.getAlpha() / 255f))));
                return new Color(target.getRed(), target.getGreen(), target.getBlue(), alpha);
            });
            delegate.setColorFilter(filter);
            delegate.paintIcon(component, graphics, x, y);
        }

        /**
         * Prefers the look-and-feel button foreground, then the component's foreground, then dark
         * gray when there is no component.
         */
        private static Color enabledIconColor(Component component) {
            Color color = UIManager.getColor("Button.foreground");
            return color == null ? (component == null ? Color.DARK_GRAY : component.getForeground()) : color;
        }

        /**
         * Without a look-and-feel disabled colour, uses the enabled colour at alpha 96 so disabled
         * icons appear faded.
         */
        private static Color disabledIconColor(Component component) {
            Color color = UIManager.getColor("Button.disabledText");
            if (color != null) {
                return color;
            }
            Color enabled = enabledIconColor(component);
            return new Color(enabled.getRed(), enabled.getGreen(), enabled.getBlue(), 96);
        }
    }
}
