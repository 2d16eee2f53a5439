// Stand-in for the BASSMIDI audio library (an audio output library, not available here): a plain stand-in that lets the player's code run, not a synthesiser.
package com.un4seen.bass;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import javax.sound.midi.MidiSystem;

/**
 * MIDI streams are BASS stand-in streams whose length is the MIDI file's own duration (read with
 * javax.sound.midi). Fonts and events are checked and remembered, never rendered. State is
 * guarded by the BASS.class monitor, shared with BASS.
 */
public class BASSMIDI {
    /** A font entry for BASS_MIDI_StreamSetFonts: font handle, preset (-1 = all) and bank. */
    public static class BASS_MIDI_FONT {
        public int font;
        public int preset;
        public int bank;
    }

    private static final Map<Integer, String> fonts = new HashMap<>(); // font handle -> path
    private static BASS_MIDI_FONT[] defaultFonts = new BASS_MIDI_FONT[0];
    private static int nextFont = 1;

    /** There is no real BASSMIDI version behind this stand-in. */
    public static int BASS_MIDI_GetVersion() {
        return 0;
    }

    /** A handle for a readable SoundFont 2 file (a RIFF file of form "sfbk"); 0 with an error otherwise. */
    public static int BASS_MIDI_FontInit(String path, int flags) {
        File f = BASS.readableFile(path, 0, 0);
        if (f == null) return 0;
        byte[] head = new byte[12];
        try (InputStream in = new FileInputStream(f)) {
            if (in.readNBytes(head, 0, 12) < 12) head = null;
        } catch (IOException e) {
            BASS.setError(BASS.BASS_ERROR_FILEOPEN);
            return 0;
        }
        if (head == null || !new String(head, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")
                || !new String(head, 8, 4, StandardCharsets.ISO_8859_1).equals("sfbk")) {
            BASS.setError(BASS.BASS_ERROR_FILEFORM);
            return 0;
        }
        synchronized (BASS.class) {
            fonts.put(nextFont, f.getAbsolutePath());
            BASS.setError(BASS.BASS_OK);
            return nextFont++;
        }
    }

    public static boolean BASS_MIDI_FontFree(int handle) {
        synchronized (BASS.class) {
            boolean known = fonts.remove(handle) != null;
            BASS.setError(known ? BASS.BASS_OK : BASS.BASS_ERROR_HANDLE);
            return known;
        }
    }

    /** The stream's length is the sequence's duration in 176400-byte seconds; freq and flags are not used. */
    public static int BASS_MIDI_StreamCreateFile(String path, long offset, long length, int flags, int freq) {
        File f = BASS.readableFile(path, offset, length);
        if (f == null) return 0;
        long micros;
        try {
            micros = MidiSystem.getSequence(f).getMicrosecondLength();
        } catch (LinkageError noJavaxSound) {
            BASS.setError(BASS.BASS_ERROR_NOTAVAIL);
            return 0;
        } catch (Exception notMidi) {
            BASS.setError(BASS.BASS_ERROR_FILEFORM);
            return 0;
        }
        return BASS.newStream(BASS.secondsToBytes(micros / 1e6), true);
    }

    /** Sets the fonts of a MIDI stream, or with handle 0 the default for new streams; null or count 0 clears them. */
    public static boolean BASS_MIDI_StreamSetFonts(int handle, BASS_MIDI_FONT[] fontList, int count) {
        synchronized (BASS.class) {
            BASS.Stream s = null;
            if (handle != 0 && (s = midiStream(handle)) == null) return false;
            if (count < 0 || count > 0 && (fontList == null || count > fontList.length)) {
                BASS.setError(BASS.BASS_ERROR_ILLPARAM);
                return false;
            }
            BASS_MIDI_FONT[] copy = new BASS_MIDI_FONT[count];
            for (int i = 0; i < count; i++) {
                BASS_MIDI_FONT in = fontList[i];
                if (in == null || !fonts.containsKey(in.font)) { BASS.setError(BASS.BASS_ERROR_HANDLE); return false; }
                copy[i] = new BASS_MIDI_FONT();
                copy[i].font = in.font;
                copy[i].preset = in.preset;
                copy[i].bank = in.bank;
            }
            if (s == null) defaultFonts = copy; else s.fonts = copy;
            BASS.setError(BASS.BASS_OK);
            return true;
        }
    }

    /** Remembers the last param of each (channel, event), e.g. transpose 65537 with 100 = no shift. */
    public static boolean BASS_MIDI_StreamEvent(int handle, int chan, int event, int param) {
        synchronized (BASS.class) {
            BASS.Stream s = midiStream(handle);
            if (s == null) return false;
            if (chan < 0) { BASS.setError(BASS.BASS_ERROR_ILLPARAM); return false; }
            s.events.put(((long) chan << 32) | (event & 0xffffffffL), param);
            return true;
        }
    }

    static BASS_MIDI_FONT[] defaultFonts() {
        return defaultFonts.clone();
    }

    /** The open MIDI stream for a handle, or null with an error set (a plain stream is BASS_ERROR_ILLTYPE). */
    private static BASS.Stream midiStream(int handle) {
        BASS.Stream s = BASS.stream(handle);
        if (s != null && !s.midi) { BASS.setError(BASS.BASS_ERROR_ILLTYPE); return null; }
        return s;
    }
}
