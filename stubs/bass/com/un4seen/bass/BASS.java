// Stand-in for the BASS audio library (an audio output library, not available here): a plain stand-in that lets the player's code run, not a synthesiser.
package com.un4seen.bass;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * No sound is made. A stream is a clock: its byte position is 44.1 kHz 16-bit stereo (176400
 * bytes a second) and advances with the wall clock while it plays, scaled by the speed attribute.
 * All state is guarded by the BASS.class monitor; END syncs run on one daemon timer thread.
 */
public class BASS {
    public static final int BASS_OK = 0;
    public static final int BASS_ERROR_FILEOPEN = 2;
    public static final int BASS_ERROR_HANDLE = 5;
    public static final int BASS_ERROR_POSITION = 7;
    public static final int BASS_ERROR_INIT = 8;
    public static final int BASS_ERROR_ALREADY = 14;
    public static final int BASS_ERROR_ILLTYPE = 19;
    public static final int BASS_ERROR_ILLPARAM = 20;
    public static final int BASS_ERROR_NOPLAY = 24;
    public static final int BASS_ERROR_NOTAVAIL = 37;
    public static final int BASS_ERROR_FILEFORM = 41;

    public static final int BASS_DEFAULT = 0;
    public static final int BASS_POS_BYTE = 0;
    public static final int BASS_SYNC_END = 2;
    public static final int BASS_ACTIVE_STOPPED = 0;
    public static final int BASS_ACTIVE_PLAYING = 1;
    public static final int BASS_ACTIVE_PAUSED = 3;

    static final long BYTES_PER_SECOND = 176400; // 44100 Hz * 2 channels * 2 bytes
    private static final int ATTRIB_SPEED = 0x12008; // a ratio: 1 = normal, 0.85 = 85 %, 1.3 = 130 %

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    /** One open stream. MIDI streams also carry the fonts and events BASSMIDI was given. */
    static final class Stream {
        final int handle;
        final long length;
        final boolean midi;
        long basePos, baseNanos; // position at baseNanos; it moves on from there only while playing
        boolean playing, paused;
        float speed = 1f;
        ScheduledFuture<?> endTask;
        final List<Object[]> syncs = new ArrayList<>(); // {sync handle, SYNCPROC, user}
        BASSMIDI.BASS_MIDI_FONT[] fonts;
        final Map<Long, Integer> events = new HashMap<>(); // (channel << 32 | event) -> last param
        Stream(int handle, long length, boolean midi) { this.handle = handle; this.length = length; this.midi = midi; }
    }

    private static final ThreadLocal<Integer> error = ThreadLocal.withInitial(() -> BASS_OK);
    private static final Map<Integer, Stream> streams = new HashMap<>();
    private static boolean initialized;
    private static int nextHandle = 1;
    private static ScheduledExecutorService timer;

    static void setError(int code) { error.set(code); }

    public static int BASS_ErrorGetCode() { return error.get(); }

    public static synchronized boolean BASS_Init(int device, int freq, int flags) {
        if (initialized) { setError(BASS_ERROR_ALREADY); return false; }
        initialized = true;
        setError(BASS_OK);
        return true;
    }

    /** Frees every stream; their handles become invalid, as the player's reinit expects. */
    public static synchronized boolean BASS_Free() {
        if (!initialized) { setError(BASS_ERROR_INIT); return false; }
        for (Stream s : streams.values()) cancelEnd(s);
        streams.clear();
        initialized = false;
        setError(BASS_OK);
        return true;
    }

    /**
     * Length comes from javax.sound.sampled where it can read the file (WAV, AIFF, AU). Otherwise
     * (MP3 and the like, or no javax.sound at all) nothing here can decode it, so the file's own
     * size is taken as if it were raw 44.1 kHz 16-bit stereo PCM: derived from the file, not its
     * real duration.
     */
    public static int BASS_StreamCreateFile(String path, long offset, long length, int flags) {
        File f = readableFile(path, offset, length);
        if (f == null) return 0;
        long bytes = f.length();
        try (AudioInputStream in = AudioSystem.getAudioInputStream(f)) {
            float rate = in.getFormat().getFrameRate();
            if (in.getFrameLength() > 0 && rate > 0) bytes = secondsToBytes(in.getFrameLength() / (double) rate);
        } catch (Exception | LinkageError unreadable) {
            // keep the file-size value described above
        }
        return newStream(bytes, false);
    }

    /** The file as a readable regular file, or null with the error set. Only whole files (0, 0) are taken. */
    static File readableFile(String path, long offset, long length) {
        if (offset != 0 || length != 0) { setError(BASS_ERROR_NOTAVAIL); return null; }
        File f = path == null ? null : new File(path);
        if (f == null || !f.isFile() || !f.canRead()) { setError(BASS_ERROR_FILEOPEN); return null; }
        return f;
    }

    static long secondsToBytes(double seconds) { return ((long) (seconds * BYTES_PER_SECOND)) & ~3L; }

    static synchronized int newStream(long lengthBytes, boolean midi) {
        if (!initialized) { setError(BASS_ERROR_INIT); return 0; }
        Stream s = new Stream(nextHandle++, lengthBytes, midi);
        if (midi) s.fonts = BASSMIDI.defaultFonts();
        streams.put(s.handle, s);
        setError(BASS_OK);
        return s.handle;
    }

    /** The open stream for a handle, brought up to date, or null with BASS_ERROR_HANDLE. Caller holds the lock. */
    static Stream stream(int handle) {
        Stream s = streams.get(handle);
        if (s == null) { setError(BASS_ERROR_HANDLE); return null; }
        setError(BASS_OK);
        position(s);
        return s;
    }

    /** Current byte position; a playing stream that has reached its length stops here and its END syncs are sent. */
    private static long position(Stream s) {
        if (!s.playing) return s.basePos;
        long elapsed = System.nanoTime() - s.baseNanos;
        long pos = s.basePos + secondsToBytes(elapsed / 1e9 * s.speed);
        if (pos < s.length) return pos;
        s.playing = false;
        s.basePos = s.length;
        cancelEnd(s);
        for (Object[] sync : s.syncs) {
            final int syncHandle = (Integer) sync[0];
            final SYNCPROC proc = (SYNCPROC) sync[1];
            final Object user = sync[2];
            timer().execute(() -> proc.SYNCPROC(syncHandle, s.handle, 0, user));
        }
        return s.length;
    }

    /** Re-bases the clock at the current position, e.g. before a speed or play-state change. */
    private static void rebase(Stream s) { s.basePos = position(s); s.baseNanos = System.nanoTime(); }

    private static void cancelEnd(Stream s) {
        if (s.endTask != null) s.endTask.cancel(false);
        s.endTask = null;
    }

    /** Wakes the timer thread when the playing stream should reach its end. */
    private static void scheduleEnd(Stream s) {
        cancelEnd(s);
        if (!s.playing) return;
        long nanos = (long) ((s.length - s.basePos) * 1e9 / BYTES_PER_SECOND / s.speed);
        s.endTask = timer().schedule(() -> {
            synchronized (BASS.class) {
                if (streams.get(s.handle) != s || !s.playing) return;
                if (position(s) < s.length) scheduleEnd(s); // woke early: wait again
            }
        }, Math.max(0, nanos) + 1_000_000, TimeUnit.NANOSECONDS);
    }

    private static synchronized ScheduledExecutorService timer() {
        if (timer == null) timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "BASS stand-in timer");
            t.setDaemon(true);
            return t;
        });
        return timer;
    }

    public static synchronized boolean BASS_StreamFree(int handle) {
        Stream s = streams.remove(handle);
        if (s == null) { setError(BASS_ERROR_HANDLE); return false; }
        cancelEnd(s);
        setError(BASS_OK);
        return true;
    }

    /** Plays from the current position (from 0 with restart); a stream already at its end ends again at once. */
    public static synchronized boolean BASS_ChannelPlay(int handle, boolean restart) {
        Stream s = stream(handle);
        if (s == null) return false;
        if (restart) { s.basePos = 0; s.playing = false; }
        if (!s.playing) {
            s.baseNanos = System.nanoTime();
            s.playing = true;
            s.paused = false;
            position(s);
            scheduleEnd(s);
        }
        return true;
    }

    public static synchronized boolean BASS_ChannelPause(int handle) {
        Stream s = stream(handle);
        if (s == null) return false;
        if (!s.playing) { setError(BASS_ERROR_NOPLAY); return false; }
        rebase(s);
        s.playing = false;
        s.paused = true;
        cancelEnd(s);
        return true;
    }

    /** Stops and goes back to the start. */
    public static synchronized boolean BASS_ChannelStop(int handle) {
        Stream s = stream(handle);
        if (s == null) return false;
        s.playing = s.paused = false;
        s.basePos = 0;
        cancelEnd(s);
        return true;
    }

    public static synchronized int BASS_ChannelIsActive(int handle) {
        Stream s = stream(handle);
        if (s == null || !(s.playing || s.paused)) return BASS_ACTIVE_STOPPED;
        return s.playing ? BASS_ACTIVE_PLAYING : BASS_ACTIVE_PAUSED;
    }

    public static synchronized long BASS_ChannelGetPosition(int handle, int mode) {
        Stream s = stream(handle);
        if (s == null) return -1;
        if (mode != BASS_POS_BYTE) { setError(BASS_ERROR_NOTAVAIL); return -1; }
        return position(s);
    }

    public static synchronized long BASS_ChannelGetLength(int handle, int mode) {
        Stream s = stream(handle);
        if (s == null) return -1;
        if (mode != BASS_POS_BYTE) { setError(BASS_ERROR_NOTAVAIL); return -1; }
        return s.length;
    }

    public static synchronized double BASS_ChannelBytes2Seconds(int handle, long pos) {
        if (stream(handle) == null) return -1;
        return pos / (double) BYTES_PER_SECOND;
    }

    public static synchronized boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        Stream s = stream(handle);
        if (s == null) return false;
        if (mode != BASS_POS_BYTE) { setError(BASS_ERROR_NOTAVAIL); return false; }
        if (pos < 0 || pos > s.length) { setError(BASS_ERROR_POSITION); return false; }
        s.basePos = pos & ~3L;
        s.baseNanos = System.nanoTime();
        position(s);
        scheduleEnd(s);
        return true;
    }

    /** Only the speed attribute (0x12008, a ratio > 0) is known; it applies to any stream here. */
    public static synchronized boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
        Stream s = stream(handle);
        if (s == null) return false;
        if (attrib != ATTRIB_SPEED) { setError(BASS_ERROR_ILLTYPE); return false; }
        if (!(value > 0) || Float.isInfinite(value)) { setError(BASS_ERROR_ILLPARAM); return false; }
        rebase(s);
        s.speed = value;
        scheduleEnd(s);
        return true;
    }

    /** Only BASS_SYNC_END is supported; the proc is called on the timer thread when the end is reached. */
    public static synchronized int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        Stream s = stream(handle);
        if (s == null) return 0;
        if (type != BASS_SYNC_END) { setError(BASS_ERROR_ILLTYPE); return 0; }
        if (proc == null) { setError(BASS_ERROR_ILLPARAM); return 0; }
        int syncHandle = nextHandle++;
        s.syncs.add(new Object[] {syncHandle, proc, user});
        return syncHandle;
    }
}
