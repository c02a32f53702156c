/*
 * Stand-in for the ibxm tracker-module library, which no package registry serves. Written from
 * TxTrackerModuleViewerPane's calls alone: it plays a ProTracker MOD Module into interleaved stereo
 * ints, with the common effects (arpeggio, portamento, vibrato, tremolo, volume slides, sample
 * offset, jumps, breaks, loops, retrigger, cut, delay, speed and tempo).
 */
package ibxm;

import java.util.Arrays;

/** Sequences a module tick by tick and mixes its channels at a given sampling rate. */
public class IBXM {
    /** Half the PAL Amiga clock: a note's frequency is this divided by its period. */
    private static final double PAULA_CLOCK = 3546894.6;
    private static final int MIN_PERIOD = 113;
    private static final int MAX_PERIOD = 856;
    private static final int MIN_TEMPO = 32;
    private static final int[] SINE = new int[32];

    static {
        for (int index = 0; index < SINE.length; index++) {
            SINE[index] = (int) Math.round(255 * Math.sin(Math.PI * index / 32));
        }
    }

    private final Module module;
    private final int samplingRate;
    private final Channel[] channels;
    private final boolean[] playedRows = new boolean[128 * Module.ROWS];
    private boolean linear;
    private int speed;
    private int tempo;
    private int order;
    private int row;
    private int tick;
    private int delayRows;
    private int jumpOrder;
    private int breakRow;
    private int loopRow;
    private boolean stop;

    public IBXM(Module module, int samplingRate) {
        this.module = module;
        this.samplingRate = samplingRate;
        channels = new Channel[module.channels];
        for (int index = 0; index < channels.length; index++) {
            channels[index] = new Channel(index);
        }
        setSequencePos(0);
    }

    /** 0 picks the nearest sample point; any other value interpolates linearly between two. */
    public void setInterpolation(int interpolation) {
        linear = interpolation != 0;
    }

    /** The int[] length that getAudio needs for the longest tick, in interleaved left/right values. */
    public int getMixBufferLength() {
        return (samplingRate * 5 / (MIN_TEMPO * 2) + 1) * 2;
    }

    /**
     * Counts the sample frames from the start until the song ends or comes back to a row it has
     * played, then rewinds to the start.
     */
    public int calculateSongDuration() {
        setSequencePos(0);
        long frames = tickLength();
        // Every row can be reached only a bounded number of times, so the count ends.
        while (nextTick() && frames < Integer.MAX_VALUE) {
            frames += tickLength();
        }
        setSequencePos(0);
        return (int) Math.min(frames, Integer.MAX_VALUE);
    }

    /**
     * Mixes one tick into the buffer as left/right pairs and moves on to the next one.
     *
     * @return the number of frames written
     */
    public int getAudio(int[] mixBuffer) {
        int frames = tickLength();
        Arrays.fill(mixBuffer, 0, frames * 2, 0);
        for (Channel channel : channels) {
            channel.mix(mixBuffer, frames);
        }
        nextTick();
        return frames;
    }

    /**
     * Plays silently from the start up to the tick that holds the sample frame.
     *
     * @return the frame reached: the start of that tick, never past the one asked for
     */
    public int seek(int samplePos) {
        setSequencePos(0);
        int position = 0;
        while (position + tickLength() <= samplePos) {
            int frames = tickLength();
            for (Channel channel : channels) {
                channel.skip(frames);
            }
            position += frames;
            nextTick();
        }
        return position;
    }

    /** Starts over at the given entry of the order list, with the default speed and tempo. */
    public void setSequencePos(int pos) {
        order = pos >= 0 && pos < module.songLength ? pos : 0;
        row = 0;
        tick = 0;
        speed = 6;
        tempo = 125;
        delayRows = 0;
        jumpOrder = -1;
        breakRow = -1;
        loopRow = -1;
        stop = false;
        Arrays.fill(playedRows, false);
        for (Channel channel : channels) {
            channel.reset();
        }
        playedRows[order * Module.ROWS] = true;
        readRow();
    }

    private int tickLength() {
        // 2.5 ticks of 125 BPM per beat: 960 frames at 48 kHz.
        return samplingRate * 5 / (tempo * 2);
    }

    /** Applies the next tick; false when it starts a row that has played already. */
    private boolean nextTick() {
        tick++;
        if (tick < speed * (delayRows + 1)) {
            for (Channel channel : channels) {
                channel.tickEffects();
            }
            return true;
        }
        tick = 0;
        delayRows = 0;
        int nextOrder = order;
        int nextRow = row + 1;
        if (loopRow >= 0) {
            nextRow = loopRow;
            // A pattern loop plays its rows again on purpose.
            Arrays.fill(playedRows, order * Module.ROWS, (order + 1) * Module.ROWS, false);
        } else if (jumpOrder >= 0 || breakRow >= 0) {
            nextOrder = jumpOrder >= 0 ? jumpOrder : order + 1;
            nextRow = Math.max(0, breakRow);
        } else if (nextRow >= Module.ROWS) {
            nextOrder++;
            nextRow = 0;
        }
        jumpOrder = -1;
        breakRow = -1;
        loopRow = -1;
        boolean ended = stop;
        stop = false;
        if (nextOrder >= module.songLength) {
            nextOrder = module.restart;
            ended = true;
        }
        order = nextOrder;
        row = nextRow < Module.ROWS ? nextRow : 0;
        ended |= playedRows[order * Module.ROWS + row];
        if (ended) {
            Arrays.fill(playedRows, false);
        }
        playedRows[order * Module.ROWS + row] = true;
        readRow();
        return !ended;
    }

    private void readRow() {
        byte[] pattern = module.patterns[module.sequence[order]];
        for (int index = 0; index < channels.length; index++) {
            int cell = (row * channels.length + index) * 4;
            channels[index].row(pattern[cell] & 0xff, pattern[cell + 1] & 0xff, pattern[cell + 2] & 0xff,
                    pattern[cell + 3] & 0xff);
        }
    }

    private static int waveform(int position) {
        int value = SINE[position & 31];
        return (position & 32) == 0 ? value : -value;
    }

    /** One voice: the note, instrument and effect state of a column, and its place in the sample. */
    private final class Channel {
        private final int defaultPanning;
        private Module.Sample instrument;
        private Module.Sample playing;
        private long position;
        private long step;
        private int shownVolume;
        private int period;
        private int volume;
        private int panning;
        private int effect;
        private int param;
        private int portaTarget;
        private int portaSpeed;
        private int vibratoSpeed;
        private int vibratoDepth;
        private int vibratoPosition;
        private int tremoloSpeed;
        private int tremoloDepth;
        private int tremoloPosition;
        private int offset;
        private int delayedPeriod;
        private int loopStartRow;
        private int loopCount;

        private Channel(int index) {
            // The Amiga's left, right, right, left, softened a little for headphones.
            int side = index % 4;
            defaultPanning = side == 0 || side == 3 ? 64 : 192;
        }

        private void reset() {
            instrument = null;
            playing = null;
            period = 0;
            volume = 0;
            panning = defaultPanning;
            portaTarget = 0;
            portaSpeed = 0;
            vibratoSpeed = 0;
            vibratoDepth = 0;
            tremoloSpeed = 0;
            tremoloDepth = 0;
            offset = 0;
            loopStartRow = 0;
            loopCount = 0;
            step = 0;
        }

        private void row(int byte0, int byte1, int byte2, int byte3) {
            int sampleNumber = (byte0 & 0xf0) | (byte2 >> 4);
            int notePeriod = ((byte0 & 0x0f) << 8) | byte1;
            effect = byte2 & 0x0f;
            param = byte3;
            delayedPeriod = 0;
            if (sampleNumber > 0 && sampleNumber <= 31) {
                instrument = module.samples[sampleNumber];
                volume = instrument.volume;
            }
            if (effect == 0x9 && param > 0) {
                offset = param * 256;
            }
            if (notePeriod > 0) {
                int target = instrument == null ? notePeriod
                        : (int) Math.round(notePeriod * Math.pow(2, -instrument.finetune / 96.0));
                if (effect == 0x3 || effect == 0x5) {
                    portaTarget = target;
                } else if (effect == 0xE && (param >> 4) == 0xD && (param & 0x0f) > 0) {
                    delayedPeriod = target;
                } else {
                    trigger(target);
                }
            }
            int x = param >> 4;
            int y = param & 0x0f;
            switch (effect) {
                case 0x3 -> portaSpeed = param > 0 ? param : portaSpeed;
                case 0x4 -> {
                    vibratoSpeed = x > 0 ? x : vibratoSpeed;
                    vibratoDepth = y > 0 ? y : vibratoDepth;
                }
                case 0x7 -> {
                    tremoloSpeed = x > 0 ? x : tremoloSpeed;
                    tremoloDepth = y > 0 ? y : tremoloDepth;
                }
                case 0x8 -> panning = param;
                case 0xB -> jumpOrder = param < module.songLength ? param : 0;
                case 0xC -> volume = Math.min(64, param);
                case 0xD -> breakRow = Math.min(x * 10 + y, Module.ROWS - 1);
                case 0xE -> extendedRow(x, y);
                case 0xF -> {
                    if (param == 0) {
                        stop = true;
                    } else if (param < 32) {
                        speed = param;
                    } else {
                        tempo = param;
                    }
                }
                default -> {
                }
            }
            update(period, volume);
        }

        private void extendedRow(int command, int value) {
            switch (command) {
                case 0x1 -> period = Math.max(MIN_PERIOD, period - value);
                case 0x2 -> period = Math.min(MAX_PERIOD, period + value);
                case 0x6 -> {
                    if (value == 0) {
                        loopStartRow = row;
                    } else if (loopCount == 0) {
                        loopCount = value;
                        loopRow = loopStartRow;
                    } else if (--loopCount > 0) {
                        loopRow = loopStartRow;
                    }
                }
                case 0xA -> volume = Math.min(64, volume + value);
                case 0xB -> volume = Math.max(0, volume - value);
                case 0xC -> volume = value == 0 ? 0 : volume;
                case 0xE -> delayRows = delayRows == 0 ? value : delayRows;
                default -> {
                }
            }
        }

        private void tickEffects() {
            int x = param >> 4;
            int y = param & 0x0f;
            int shownPeriod = period;
            int shownVolume = volume;
            switch (effect) {
                case 0x0 -> {
                    int semitones = tick % 3 == 1 ? x : tick % 3 == 2 ? y : 0;
                    shownPeriod = (int) Math.round(period / Math.pow(2, semitones / 12.0));
                }
                case 0x1 -> shownPeriod = period = Math.max(MIN_PERIOD, period - param);
                case 0x2 -> shownPeriod = period = Math.min(MAX_PERIOD, period + param);
                case 0x3 -> shownPeriod = tonePortamento();
                case 0x4 -> shownPeriod = vibrato();
                case 0x5 -> {
                    shownPeriod = tonePortamento();
                    shownVolume = volumeSlide(x, y);
                }
                case 0x6 -> {
                    shownPeriod = vibrato();
                    shownVolume = volumeSlide(x, y);
                }
                case 0x7 -> {
                    shownVolume = Math.max(0, Math.min(64, volume + (waveform(tremoloPosition) * tremoloDepth >> 6)));
                    tremoloPosition += tremoloSpeed;
                }
                case 0xA -> shownVolume = volumeSlide(x, y);
                case 0xE -> {
                    if (x == 0x9 && y > 0 && tick % y == 0) {
                        start(0L);
                    } else if (x == 0xC && tick == y) {
                        shownVolume = volume = 0;
                    } else if (x == 0xD && tick == y && delayedPeriod > 0) {
                        trigger(delayedPeriod);
                        shownPeriod = period;
                        shownVolume = volume;
                    }
                }
                default -> {
                }
            }
            update(shownPeriod, shownVolume);
        }

        private int tonePortamento() {
            if (portaTarget > 0) {
                period = period < portaTarget ? Math.min(period + portaSpeed, portaTarget)
                        : Math.max(period - portaSpeed, portaTarget);
            }
            return period;
        }

        private int vibrato() {
            int shown = period + (waveform(vibratoPosition) * vibratoDepth >> 7);
            vibratoPosition += vibratoSpeed;
            return shown;
        }

        private int volumeSlide(int up, int down) {
            volume = up > 0 ? Math.min(64, volume + up) : Math.max(0, volume - down);
            return volume;
        }

        private void trigger(int notePeriod) {
            period = notePeriod;
            portaTarget = notePeriod;
            vibratoPosition = 0;
            tremoloPosition = 0;
            start(effect == 0x9 ? (long) offset << 16 : 0L);
        }

        /** Plays the instrument from the given place, or nothing when that lies past its end. */
        private void start(long from) {
            position = from;
            playing = instrument != null && from < (long) instrument.data.length << 16 ? instrument : null;
        }

        /** Sets the step through the sample and the loudness that this tick plays at. */
        private void update(int shownPeriod, int volumeNow) {
            shownVolume = volumeNow;
            step = shownPeriod <= 0 ? 0L
                    : (long) (PAULA_CLOCK * 65536.0 / (Math.max(28, shownPeriod) * (double) samplingRate));
        }

        private void mix(int[] mixBuffer, int frames) {
            int leftGain = shownVolume * (256 - panning);
            int rightGain = shownVolume * panning;
            for (int frame = 0; frame < frames && playing != null && step > 0; frame++) {
                byte[] data = playing.data;
                int index = (int) (position >> 16);
                int sample = data[index] << 8;
                if (linear) {
                    int next = index + 1 < data.length ? data[index + 1]
                            : playing.loopLength > 0 ? data[playing.loopStart] : 0;
                    sample += ((next - data[index]) * (int) (position & 0xffff)) >> 8;
                }
                // 16-bit sample, volume 0-64 and gain 0-256: at most about 16384 a channel.
                mixBuffer[frame * 2] += (int) ((long) sample * leftGain >> 15);
                mixBuffer[frame * 2 + 1] += (int) ((long) sample * rightGain >> 15);
                position += step;
                wrap();
            }
        }

        private void skip(int frames) {
            if (playing != null) {
                position += step * frames;
                wrap();
            }
        }

        /** Brings the place back into the loop, or ends a sample that plays once. */
        private void wrap() {
            long loopStart = (long) playing.loopStart << 16;
            long loopLength = (long) playing.loopLength << 16;
            if (loopLength > 0 && position >= loopStart + loopLength) {
                position = loopStart + (position - loopStart) % loopLength;
            } else if (loopLength == 0 && position >= (long) playing.data.length << 16) {
                playing = null;
            }
        }
    }
}
