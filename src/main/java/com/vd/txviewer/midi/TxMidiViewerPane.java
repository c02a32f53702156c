/*
 * Loads the file into a sequencer that is not linked to the default synthesizer, then starts
 * playback at the end of the constructor; play opens the synthesizer when it is needed and routes
 * the sequencer's transmitter into it. A 50 ms Swing timer copies the sequencer position into the
 * slider and the time label, while user moves of the slider seek back into the sequencer. The
 * end-of-track meta event is passed to the event thread, which rewinds and may move on to the next
 * file. Volume goes out as a universal master volume message, settings changes go to
 * settingsUpdater, and close releases both devices and can delete the file.
 */
package com.vd.txviewer.midi;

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
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.function.Consumer;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.SysexMessage;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * MIDI player viewer: the JDK's sequencer plays the file into the JDK's synthesizer, with the
 * tracker module player's controls (transport, position, volume and mute, auto-next and wrap,
 * background playback).
 */
public final class TxMidiViewerPane extends JPanel implements ViewerFocusTarget, ViewerContentSizePreference,
        ViewerPlaybackControl, AutoCloseable {
    private static final int MIN_VIEWER_WIDTH = 560;
    /**
     * The position slider runs 0..1000, so each step is a thousandth of the song.
     */
    private static final int SLIDER_MAX = 1000;
    private static final int VOLUME_MAX = 100;
    private static final int VOLUME_STEP = 5;
    private static final int POSITION_REFRESH_MS = 50;
    /**
     * Rewind and forward jump 10 seconds, given in microseconds.
     */
    private static final long SEEK_MICROS = 10_000_000L;
    private static final int END_OF_TRACK = 0x2F;
    /** The highest value of the 14-bit universal master volume. */
    private static final int MASTER_VOLUME_MAX = 16383;

    private final Path midiPath;
    /**
     * When true, close deletes midiPath after releasing the devices.
     */
    private final boolean deleteOnClose;
    private final ViewerMessages messages;
    private final Consumer<ViewerSettings> settingsUpdater;
    private final ViewerPlaybackNavigation playbackNavigation;
    private final ViewerBackgroundControl backgroundControl;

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
     * A Swing Timer, so position updates run on the event thread; play starts it, and showStopped,
     * showError and close stop it.
     */
    private final Timer positionTimer = new Timer(POSITION_REFRESH_MS, event -> updatePositionFromPlayer());

    private ViewerSettings settings;
    private Sequencer sequencer;
    private Synthesizer synthesizer;
    /**
     * 0 when the length is unknown, in which case slider seeks are ignored and the slider is never
     * moved.
     */
    private long durationMicros;
    /**
     * Set first in close so that a late play call or a queued end-of-track event does nothing
     * afterwards.
     */
    private boolean closed;
    /**
     * True while code moves the slider, so its change listener does not treat that move as a user
     * seek.
     */
    private boolean updatingSlider;
    /**
     * True while the user drags the knob, so timer updates do not pull it back to the playing
     * position.
     */
    private boolean sliderAdjusting;
    private boolean muted;
    /**
     * The level that unmuting returns to when the slider sits at 0.
     */
    private int lastAudibleVolume = VOLUME_MAX;

    /**
     * Reads the file, shows its length and starts playing it.
     *
     * @throws IOException when the file is no MIDI file or no sequencer can be had
     */
    public TxMidiViewerPane(Path midiPath,
                            boolean deleteOnClose,
                            ViewerSettings settings,
                            Consumer<ViewerSettings> settingsUpdater,
                            ViewerPlaybackNavigation playbackNavigation,
                            ViewerBackgroundControl backgroundControl,
                            ViewerMessages messages) throws IOException {
        super(new BorderLayout(0, 10));
        this.midiPath = midiPath;
        this.deleteOnClose = deleteOnClose;
        // Each null argument is replaced with a default or no-op, so the rest of the class never
        // checks these fields for null.
        this.settings = settings == null ? ViewerSettings.defaults() : settings;
        this.settingsUpdater = settingsUpdater == null ? ignored -> { } : settingsUpdater;
        this.playbackNavigation = playbackNavigation == null ? ViewerPlaybackNavigation.NONE : playbackNavigation;
        this.backgroundControl = backgroundControl == null ? ViewerBackgroundControl.NONE : backgroundControl;
        this.messages = messages == null ? ViewerMessages.defaults() : messages;
        // As in the module player, a stored volume of 0 starts muted and unmuting goes to full volume.
        this.muted = this.settings.audioVolume() == 0;
        this.lastAudibleVolume = this.settings.audioVolume() > 0 ? this.settings.audioVolume() : VOLUME_MAX;
        // Rewind and forward are relative to the current position; seekTo clamps the target, so
        // rewinding at 4 s lands on 0.
        this.rewindButton = iconButton("icons/toolbar/audio/rewind.svg", this.messages.text("txviewer.audio.rewind"), () -> seekTo(position() - SEEK_MICROS));
        this.playPauseButton = iconButton("icons/toolbar/audio/play.svg", this.messages.text("txviewer.audio.play"), this::togglePlayback);
        this.stopButton = iconButton("icons/toolbar/audio/square.svg", this.messages.text("txviewer.audio.stop"), this::stopPlayback);
        this.forwardButton = iconButton("icons/toolbar/audio/fast-forward.svg", this.messages.text("txviewer.audio.forward"), () -> seekTo(position() + SEEK_MICROS));
        this.autoNextButton = toggleIconButton("icons/toolbar/audio/list-music.svg", this.messages.text("txviewer.audio.auto_next"), this.settings.audioAutoNext(), this::persistPlaybackNavigation);
        this.wrapToFirstButton = toggleIconButton("icons/toolbar/audio/list-restart.svg", this.messages.text("txviewer.audio.wrap_to_first"), this.settings.audioWrapToFirst(), this::persistPlaybackNavigation);
        // The button is built here but added to the toolbar only when the background control is
        // available.
        this.backgroundButton = iconButton("icons/toolbar/audio/send-to-back.svg", this.messages.text("dialog.operation_background"), this.backgroundControl::sendToBackground);
        this.volumeButton = iconButton("icons/toolbar/audio/volume-2.svg", this.messages.text("txviewer.audio.mute"), this::toggleMute);
        setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        setFocusable(true);
        configureControls();
        add(content(), BorderLayout.CENTER);
        // Loading runs last: it enables the controls, fills the labels and starts playback.
        initializeSequence();
    }

    @Override
    public JComponent preferredFocusTarget() {
        return this;
    }

    @Override
    public Dimension preferredViewerContentSize(Dimension defaultContentSize) {
        // Keeps the viewer at least 560 pixels wide; the height is the layout's own.
        Dimension contentSize = super.getPreferredSize();
        return new Dimension(Math.max(MIN_VIEWER_WIDTH, contentSize.width), contentSize.height);
    }

    @Override
    public void close() throws IOException {
        closed = true;
        backgroundControl.updatePlaybackActive(false);
        positionTimer.stop();
        // The sequencer was opened without a link to the synthesizer, so each device is closed
        // separately.
        if (sequencer != null) {
            sequencer.close();
        }
        if (synthesizer != null) {
            synthesizer.close();
        }
        if (deleteOnClose) {
            Files.deleteIfExists(midiPath);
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
        // Pausing while stopped does nothing and leaves the status as it is.
        if (isPlaying()) {
            sequencer.stop();
            showStopped(messages.text("txviewer.midi.paused"));
        }
    }

    @Override
    public void resumePlayback() {
        play();
    }

    @Override
    public void increaseVolume() {
        // adjustVolume does nothing while the slider is disabled, which is before loading finishes
        // and after an error.
        adjustVolume(VOLUME_STEP);
    }

    @Override
    public void decreaseVolume() {
        adjustVolume(-VOLUME_STEP);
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
        // Controls stay disabled until initializeSequence has loaded the file.
        setControlsEnabled(false);
        positionSlider.addChangeListener(event -> {
            // Programmatic updates are not seeks; without a length there is nothing to seek in.
            if (updatingSlider || durationMicros <= 0) {
                return;
            }
            // Example: value 500 with a 180,000,000 µs song gives a target of 90,000,000 µs, i.e.
            // 1:30.
            long target = Math.round(positionSlider.getValue() / (double) SLIDER_MAX * durationMicros);
            setTime(target);
            // While the knob is dragged only the time follows it; the seek happens on release.
            if (positionSlider.getValueIsAdjusting()) {
                sliderAdjusting = true;
                return;
            }
            sliderAdjusting = false;
            seekTo(target);
        });
        // Set before the change listener is added, so the stored value is not written back to the
        // settings.
        setVolumeSliderValue(settings.audioVolume());
        volumeSlider.setPreferredSize(new Dimension(88, 24));
        volumeSlider.setMinimumSize(new Dimension(72, 24));
        volumeSlider.addChangeListener(event -> handleVolumeSliderChanged());
        // The synthesizer is not open yet, so this only sets the mute icon and tooltip.
        updateVolume();
        setStatus(messages.text("txviewer.midi.loading"));
        setTime(0);
    }

    private JPanel content() {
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
        // The trailing FlowLayout keeps the mute button and the volume slider at the right edge.
        volumeToolbar.setLayout(new FlowLayout(FlowLayout.TRAILING, 6, 0));
        volumeToolbar.add(volumeButton);
        volumeToolbar.add(volumeSlider);

        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.add(transportToolbar, BorderLayout.CENTER);
        row.add(volumeToolbar, BorderLayout.EAST);
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.add(row, BorderLayout.NORTH);
        panel.add(positionSlider, BorderLayout.CENTER);
        panel.add(statusLabel, BorderLayout.SOUTH);
        return panel;
    }

    private void initializeSequence() throws IOException {
        try {
            Sequence sequence = MidiSystem.getSequence(midiPath.toFile());
            // With false the sequencer is not connected to the default synthesizer, so the
            // connection made in play is its only output.
            sequencer = MidiSystem.getSequencer(false);
            sequencer.open();
            sequencer.setSequence(sequence);
            // A negative reported length is stored as 0, which turns off slider seeking.
            durationMicros = Math.max(0L, sequence.getMicrosecondLength());
        } catch (InvalidMidiDataException | MidiUnavailableException ex) {
            // Releases the sequencer when it was opened but the sequence could not be set.
            if (sequencer != null) {
                sequencer.close();
            }
            throw new IOException(messages.text("txviewer.midi.error"), ex);
        }
        // The sequencer reports the end of the song as an end-of-track meta event, off the event thread.
        sequencer.addMetaEventListener(meta -> {
            if (meta.getType() == END_OF_TRACK) {
                SwingUtilities.invokeLater(this::finishPlayback);
            }
        });
        setControlsEnabled(true);
        setTime(0);
        setStatus(messages.text("txviewer.midi.ready"));
        // Playing at the end of loading means a missing sound device shows up as an error status
        // instead of as an exception from the constructor.
        play();
    }

    private void adjustVolume(int delta) {
        if (volumeSlider.isEnabled()) {
            setVolumeSliderValue(volumeSlider.getValue() + delta);
        }
    }

    private void play() {
        if (closed || sequencer == null || isPlaying()) {
            return;
        }
        // Pressing play at the end starts again from the beginning.
        if (durationMicros > 0 && position() >= durationMicros) {
            sequencer.setMicrosecondPosition(0L);
        }
        try {
            // The synthesizer is opened on the first play, and again if it has been closed;
            // otherwise the existing connection is reused.
            if (synthesizer == null || !synthesizer.isOpen()) {
                // Opening the synthesizer opens the sound device; without one this fails.
                synthesizer = MidiSystem.getSynthesizer();
                synthesizer.open();
                sequencer.getTransmitter().setReceiver(synthesizer.getReceiver());
                // Sends the current slider level now, since earlier volume changes could not reach
                // a closed synthesizer.
                updateVolume();
            }
            sequencer.start();
        } catch (MidiUnavailableException | IllegalArgumentException | IllegalStateException ex) {
            showError(ex);
            return;
        }
        backgroundControl.updatePlaybackActive(true);
        positionTimer.start();
        playPauseButton.setIcon(icon("icons/toolbar/audio/pause.svg"));
        playPauseButton.setToolTipText(messages.text("txviewer.audio.pause"));
        setStatus(messages.text("txviewer.midi.playing"));
        updatePositionFromPlayer();
    }

    private void stopPlayback() {
        // Reached only from the stop button, which is enabled only after a sequencer has been
        // loaded, so sequencer is not null here.
        sequencer.stop();
        sequencer.setMicrosecondPosition(0L);
        showStopped(messages.text("txviewer.midi.ready"));
    }

    private void finishPlayback() {
        // A pause or stop right at the end can leave the event queued after the sequencer stopped.
        if (closed || sequencer.isRunning() && position() < durationMicros) {
            return;
        }
        sequencer.stop();
        sequencer.setMicrosecondPosition(0L);
        showStopped(messages.text("txviewer.midi.finished"));
        // Auto-advance runs last, once the pane is back at the start with the finished status.
        if (settings.audioAutoNext()) {
            playbackNavigation.advanceToNext(settings.audioWrapToFirst());
        }
    }

    private void showStopped(String status) {
        backgroundControl.updatePlaybackActive(false);
        positionTimer.stop();
        playPauseButton.setIcon(icon("icons/toolbar/audio/play.svg"));
        playPauseButton.setToolTipText(messages.text("txviewer.audio.play"));
        setStatus(status);
        updatePositionFromPlayer();
    }

    private void seekTo(long requestedMicros) {
        // Example: seeking to -3 s gives 0, and seeking past the end gives durationMicros.
        long target = Math.max(0L, Math.min(requestedMicros, durationMicros));
        sequencer.setMicrosecondPosition(target);
        updatePositionFromPlayer();
    }

    private long position() {
        return sequencer == null ? 0L : sequencer.getMicrosecondPosition();
    }

    private void updatePositionFromPlayer() {
        if (sliderAdjusting) {
            return;
        }
        // Capped at the song length, so the label never shows a time past the end.
        long position = Math.min(position(), durationMicros);
        setTime(position);
        if (durationMicros > 0) {
            updatingSlider = true;
            try {
                // Example: 45 s into a 180 s song gives round(0.25 * 1000) = 250.
                positionSlider.setValue((int) Math.round((double) position / durationMicros * SLIDER_MAX));
            } finally {
                updatingSlider = false;
            }
        }
    }

    private void toggleMute() {
        // Muting keeps the slider where it is; unmuting at 0 goes back to the last audible level.
        if (!muted && volumeSlider.getValue() != 0) {
            muted = true;
        } else {
            muted = false;
            if (volumeSlider.getValue() == 0) {
                setVolumeSliderValue(Math.max(1, lastAudibleVolume));
            }
        }
        updateVolume();
    }

    private void handleVolumeSliderChanged() {
        int value = volumeSlider.getValue();
        // Dragging the slider to 0 counts as muting, and any level above 0 unmutes and is
        // remembered.
        if (value > 0) {
            lastAudibleVolume = value;
            muted = false;
        } else {
            muted = true;
        }
        updateVolume();
        int audioVolume = ViewerSettings.clampAudioVolume(value);
        // Settings are replaced and sent on only when the clamped value differs from the stored
        // one.
        if (settings.audioVolume() != audioVolume) {
            settings = settings.withAudioVolume(audioVolume);
            settingsUpdater.accept(settings);
        }
    }

    /**
     * Shows the mute state and sends the volume to the synthesizer as a universal master volume
     * message, so the song's own channel volumes stay as they are.
     */
    private void updateVolume() {
        boolean effectiveMuted = muted || volumeSlider.getValue() == 0;
        volumeButton.setIcon(icon(effectiveMuted ? "icons/toolbar/audio/volume-x.svg" : "icons/toolbar/audio/volume-2.svg"));
        volumeButton.setToolTipText(messages.text(effectiveMuted ? "txviewer.audio.unmute" : "txviewer.audio.mute"));
        if (synthesizer == null || !synthesizer.isOpen()) {
            return;
        }
        // The slider's gain scaled to the 14-bit range, or 0 while muted: a gain of 1.0 gives
        // 16383.
        int volume = (int) Math.round((effectiveMuted ? 0.0 : gainForVolumeSlider(volumeSlider.getValue())) * MASTER_VOLUME_MAX);
        // The universal real-time master volume message for all devices: F0 7F 7F 04 01, the low 7
        // bits, the high 7 bits, F7. Example: 8192 splits into 0x00 and 0x40.
        byte[] message = {(byte) 0xF0, 0x7F, 0x7F, 0x04, 0x01, (byte) (volume & 0x7F), (byte) (volume >> 7), (byte) 0xF7};
        try {
            // A timestamp of -1 asks the receiver to handle the message at once.
            synthesizer.getReceiver().send(new SysexMessage(message, message.length), -1L);
        } catch (InvalidMidiDataException | MidiUnavailableException ex) {
            showError(ex);
        }
    }

    private void setVolumeSliderValue(int value) {
        volumeSlider.setValue(Math.max(0, Math.min(VOLUME_MAX, value)));
    }

    private void persistPlaybackNavigation() {
        boolean autoNext = autoNextButton.isSelected();
        boolean wrapToFirst = wrapToFirstButton.isSelected();
        // Settings are written only when one of the two toggles differs from the stored value.
        if (settings.audioAutoNext() != autoNext || settings.audioWrapToFirst() != wrapToFirst) {
            settings = settings.withAudioAutoNext(autoNext).withAudioWrapToFirst(wrapToFirst);
            settingsUpdater.accept(settings);
        }
    }

    private boolean isPlaying() {
        return sequencer != null && sequencer.isRunning();
    }

    private void setControlsEnabled(boolean enabled) {
        rewindButton.setEnabled(enabled);
        playPauseButton.setEnabled(enabled);
        stopButton.setEnabled(enabled);
        forwardButton.setEnabled(enabled);
        volumeButton.setEnabled(enabled);
        volumeSlider.setEnabled(enabled);
        positionSlider.setEnabled(enabled);
    }

    private void showError(Throwable throwable) {
        backgroundControl.updatePlaybackActive(false);
        positionTimer.stop();
        setControlsEnabled(false);
        String base = messages.text("txviewer.midi.error");
        String detail = throwable == null ? "" : throwable.getMessage();
        // The exception message is appended only when there is one and it is not blank.
        setStatus(detail == null || detail.isBlank() ? base : base + " " + detail);
    }

    private void setStatus(String text) {
        statusLabel.setText(text == null ? "" : text);
    }

    private void setTime(long positionMicros) {
        timeLabel.setText(messages.text("txviewer.audio.time", formatMicros(positionMicros), formatMicros(durationMicros)));
    }

    private static String formatMicros(long micros) {
        // Example: 3,725,000,000 µs is 3725 s and prints as 1:02:05; 65 s prints as 1:05.
        long seconds = Math.max(0L, micros / 1_000_000L);
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        if (hours > 0L) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds % 60L);
        }
        return String.format(Locale.ROOT, "%d:%02d", minutes, seconds % 60L);
    }
}
