/*
 * Stand-in for the app's servers: makes the binary files they would hold, by code, from the
 * stand-in's data. Karaoke songs as Standard MIDI files (javax.sound.midi) with lyric events,
 * SoundFont banks (RIFF sfbk with generated samples), PNG pictures, zip packages and the SQLite
 * song database (sqlite-jdbc) with the schema of the app's KaraokeDatabase.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

final class Media {
    private Media() {}

    // ── Karaoke songs ────────────────────────────────────────────────────────────────────────────

    /**
     * A type-1 MIDI file that sings the lyrics twice (verse and repeat), one note per syllable.
     * ".mid": Lyric meta events (0x05) on the melody track, each line's first syllable starting
     * with "\r". ".kar": the Soft Karaoke layout, Text events (0x01) on a track named "Words",
     * "@" header tokens, "\" before the first line and "/" before each further one.
     */
    static byte[] karaokeMidi(StandInServer.Song s) throws Exception {
        boolean kar = s.ext.equals("kar");
        int ppq = 480;
        Sequence seq = new Sequence(Sequence.PPQ, ppq);
        Track head = seq.createTrack();
        Track words = kar ? seq.createTrack() : null;
        Track melody = seq.createTrack();
        Track bass = seq.createTrack();
        int bpm = Integer.parseInt(s.source);
        head.add(meta(0x03, s.title, 0));
        head.add(new MidiEvent(new MetaMessage(0x51, new byte[] {
            (byte) (60_000_000 / bpm >> 16), (byte) (60_000_000 / bpm >> 8), (byte) (60_000_000 / bpm) }, 3), 0));
        head.add(new MidiEvent(new MetaMessage(0x58, new byte[] {4, 2, 24, 8}, 4), 0));
        if (kar) {
            head.add(meta(0x01, "@KMIDI KARAOKE FILE", 0));
            words.add(meta(0x03, "Words", 0));
            words.add(meta(0x01, "@LENGL", 0));
            words.add(meta(0x01, "@T" + s.title, 0));
            words.add(meta(0x01, "@T" + s.singer, 0));
        }
        melody.add(meta(0x03, "Melody", 0));
        melody.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, 0, 0), 0));
        bass.add(meta(0x03, "Bass", 0));
        bass.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 1, 33, 0), 0));

        int[] scale = {60, 62, 64, 65, 67, 69, 71, 72};
        int[] roots = {36, 43, 45, 41};
        Random rnd = new Random(s.code);
        String[] lines = s.lyrics.split("\\s*/\\s*");
        long tick = 2L * ppq;
        for (int pass = 0; pass < 2; pass++) {
            for (int li = 0; li < lines.length; li++) {
                long lineStart = tick;
                String[] wordList = lines[li].trim().split("\\s+");
                int degree = rnd.nextInt(5);
                for (int wi = 0; wi < wordList.length; wi++) {
                    String[] syl = wordList[wi].split("-");
                    for (int si = 0; si < syl.length; si++) {
                        boolean wordEnd = si == syl.length - 1;
                        String text = syl[si] + (wordEnd ? " " : "");
                        if (wi == 0 && si == 0) {
                            text = (kar ? (pass == 0 && li == 0 ? "\\" : "/") : "\r") + text;
                        }
                        if (kar) words.add(meta(0x01, text, tick));
                        else melody.add(meta(0x05, text, tick));
                        int len = wordEnd ? ppq : ppq / 2;
                        degree = Math.max(0, Math.min(scale.length - 1, degree + rnd.nextInt(3) - 1));
                        melody.add(note(ShortMessage.NOTE_ON, 0, scale[degree], 96, tick));
                        melody.add(note(ShortMessage.NOTE_OFF, 0, scale[degree], 0, tick + len - 30));
                        tick += len;
                    }
                }
                int root = roots[li % roots.length];
                bass.add(note(ShortMessage.NOTE_ON, 1, root, 80, lineStart));
                bass.add(note(ShortMessage.NOTE_OFF, 1, root, 0, tick + ppq));
                tick += 2L * ppq;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MidiSystem.write(seq, 1, out);
        return out.toByteArray();
    }

    private static MidiEvent meta(int type, String text, long tick) throws Exception {
        byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
        return new MidiEvent(new MetaMessage(type, b, b.length), tick);
    }

    private static MidiEvent note(int cmd, int ch, int key, int vel, long tick) throws Exception {
        return new MidiEvent(new ShortMessage(cmd, ch, key, vel), tick);
    }

    // ── SoundFont ────────────────────────────────────────────────────────────────────────────────

    /**
     * A SoundFont 2.01 bank: one looped sample and instrument per wave name, the 128 melodic
     * programs of bank 0 spread over them, and bank 128 program 0 on "noise" if it is listed.
     * Samples are 22050 Hz, 441 Hz (key 69 corrected by -4 cents), so a loop is 50 points.
     */
    static byte[] soundFont(String name, String[] waves, double seconds) {
        int rate = 22050, period = 50;
        int points = (int) (seconds * rate) / period * period;
        ByteArrayOutputStream smpl = new ByteArrayOutputStream();
        int[][] bounds = new int[waves.length][2];
        Random rnd = new Random(name.hashCode());
        for (int w = 0; w < waves.length; w++) {
            bounds[w][0] = smpl.size() / 2;
            for (int i = 0; i < points; i++) {
                double t = (i % period) / (double) period, v = 0;
                switch (waves[w]) {
                    case "organ": for (int k : new int[] {1, 2, 3, 4, 6, 8}) v += Math.sin(2 * Math.PI * k * t) / 3; break;
                    case "strings": for (int k = 1; k <= 12; k++) v += Math.sin(2 * Math.PI * k * t) / k / 1.7; break;
                    case "square": for (int k = 1; k <= 11; k += 2) v += Math.sin(2 * Math.PI * k * t) / k; break;
                    case "bass": v = Math.sin(2 * Math.PI * t) + 0.4 * Math.sin(4 * Math.PI * t); break;
                    case "noise": v = rnd.nextDouble() * 2 - 1; break;
                    default: for (int k = 1; k <= 6; k++) v += Math.sin(2 * Math.PI * k * t) / (k * k); // piano
                }
                double env = Math.min(1, i / (rate * 0.01));
                short x = (short) Math.max(-32767, Math.min(32767, v * env * 20000));
                smpl.write(x & 0xff);
                smpl.write(x >> 8 & 0xff);
            }
            bounds[w][1] = smpl.size() / 2;
            smpl.writeBytes(new byte[46 * 2]); // 46 zero points after each sample
        }
        int noise = java.util.Arrays.asList(waves).indexOf("noise");
        List<Integer> melodic = new java.util.ArrayList<>();
        for (int w = 0; w < waves.length; w++) if (w != noise) melodic.add(w);
        if (melodic.isEmpty()) melodic.add(0);

        Chunks phdr = new Chunks(), pbag = new Chunks(), pgen = new Chunks();
        int presets = 128 + (noise >= 0 ? 1 : 0);
        for (int p = 0; p < presets; p++) {
            boolean drum = p == 128;
            phdr.name(drum ? "Drum Kit" : String.format("Program %03d", p), 20)
                .u16(drum ? 0 : p).u16(drum ? 128 : 0).u16(p).u32(0).u32(0).u32(0);
            pbag.u16(p).u16(0);
            pgen.u16(41).u16(drum ? noise : melodic.get(p % melodic.size())); // instrument
        }
        phdr.name("EOP", 20).u16(0).u16(0).u16(presets).u32(0).u32(0).u32(0);
        pbag.u16(presets).u16(0);
        pgen.u16(0).u16(0);
        Chunks inst = new Chunks(), ibag = new Chunks(), igen = new Chunks(), shdr = new Chunks();
        for (int w = 0; w < waves.length; w++) {
            inst.name(waves[w], 20).u16(w);
            ibag.u16(w * 4).u16(0);
            igen.u16(43).u8(0).u8(127);   // keyRange 0-127
            igen.u16(38).u16(-2400);      // releaseVolEnv 0.25 s
            igen.u16(54).u16(1);          // sampleModes: loop
            igen.u16(53).u16(w);          // sampleID
            shdr.name(waves[w], 20).u32(bounds[w][0]).u32(bounds[w][1])
                .u32(bounds[w][1] - 40 * period).u32(bounds[w][1]).u32(rate)
                .u8(69).u8(-4).u16(0).u16(1);
        }
        inst.name("EOI", 20).u16(waves.length);
        ibag.u16(waves.length * 4).u16(0);
        igen.u16(0).u16(0);
        shdr.name("EOS", 20).u32(0).u32(0).u32(0).u32(0).u32(0).u8(0).u8(0).u16(0).u16(0);

        byte[] info = concat(chunk("ifil", new Chunks().u16(2).u16(1).bytes()),
            chunk("isng", zstr("EMU8000")), chunk("INAM", zstr(name)),
            chunk("ICMT", zstr("Stand-in SoundFont made by code for tests")));
        byte[] pdta = concat(chunk("phdr", phdr.bytes()), chunk("pbag", pbag.bytes()),
            chunk("pmod", new byte[10]), chunk("pgen", pgen.bytes()), chunk("inst", inst.bytes()),
            chunk("ibag", ibag.bytes()), chunk("imod", new byte[10]), chunk("igen", igen.bytes()),
            chunk("shdr", shdr.bytes()));
        byte[] body = concat("sfbk".getBytes(StandardCharsets.US_ASCII), list("INFO", info),
            list("sdta", chunk("smpl", smpl.toByteArray())), list("pdta", pdta));
        return chunk("RIFF", body);
    }

    private static byte[] zstr(String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        return java.util.Arrays.copyOf(b, (b.length + 2) & ~1); // NUL-terminated, even length
    }

    private static byte[] list(String type, byte[] data) {
        return chunk("LIST", concat(type.getBytes(StandardCharsets.US_ASCII), data));
    }

    private static byte[] chunk(String id, byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(8 + data.length + (data.length & 1)).order(ByteOrder.LITTLE_ENDIAN);
        b.put(id.getBytes(StandardCharsets.US_ASCII)).putInt(data.length).put(data);
        return b.array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    /** Little-endian record writer for the SoundFont's pdta sub-chunks. */
    private static final class Chunks {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Chunks u8(int v) { out.write(v & 0xff); return this; }
        Chunks u16(int v) { return u8(v).u8(v >> 8); }
        Chunks u32(int v) { return u16(v).u16(v >> 16); }
        Chunks name(String s, int len) {
            out.writeBytes(java.util.Arrays.copyOf(s.getBytes(StandardCharsets.US_ASCII), len));
            return this;
        }
        byte[] bytes() { return out.toByteArray(); }
    }

    // ── Pictures ─────────────────────────────────────────────────────────────────────────────────

    /** An RGB PNG: a two-colour gradient picked from the seed, with a disc and a band. */
    static byte[] png(int w, int h, int seed) {
        Random r = new Random(seed);
        float hue = r.nextFloat();
        int[] top = hsv(hue, 0.7f, 0.9f), bottom = hsv((hue + 0.35f) % 1, 0.8f, 0.35f), disc = hsv((hue + 0.6f) % 1, 0.5f, 1f);
        double cx = w * (0.25 + 0.5 * r.nextDouble()), cy = h * (0.2 + 0.3 * r.nextDouble()), rad = Math.min(w, h) * 0.18;
        byte[] raw = new byte[h * (1 + w * 3)];
        int p = 0;
        for (int y = 0; y < h; y++) {
            raw[p++] = 0; // filter: none
            double f = y / (double) Math.max(1, h - 1);
            boolean band = y > h * 0.72 && y < h * 0.8;
            for (int x = 0; x < w; x++) {
                boolean inDisc = (x - cx) * (x - cx) + (y - cy) * (y - cy) < rad * rad;
                for (int c = 0; c < 3; c++) {
                    int v = (int) (top[c] * (1 - f) + bottom[c] * f);
                    if (inDisc) v = disc[c];
                    else if (band) v = v / 2;
                    raw[p++] = (byte) v;
                }
            }
        }
        Deflater d = new Deflater(6);
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        while (!d.finished()) idat.write(buf, 0, d.deflate(buf));
        d.end();
        ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        return concat(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'},
            pngChunk("IHDR", ihdr.array()), pngChunk("IDAT", idat.toByteArray()), pngChunk("IEND", new byte[0]));
    }

    private static byte[] pngChunk(String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        return ByteBuffer.allocate(12 + data.length).putInt(data.length).put(t).put(data).putInt((int) crc.getValue()).array();
    }

    private static int[] hsv(float h, float s, float v) {
        float[] rgb = new float[3];
        for (int c = 0; c < 3; c++) {
            float k = (5 - 2 * c + h * 6) % 6; // n = 5, 3, 1 for red, green, blue
            rgb[c] = v - v * s * Math.max(0, Math.min(Math.min(k, 4 - k), 1));
        }
        return new int[] {(int) (rgb[0] * 255), (int) (rgb[1] * 255), (int) (rgb[2] * 255)};
    }

    // ── Packages ─────────────────────────────────────────────────────────────────────────────────

    /** A zip of the given entries (name to content), stored without compression, with fixed times so equal input gives equal bytes. */
    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.setLevel(Deflater.NO_COMPRESSION);
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTime(1_735_689_600_000L); // 2025-01-01
                z.putNextEntry(entry);
                z.write(e.getValue());
                z.closeEntry();
            }
        }
        return out.toByteArray();
    }

    // ── Song database ────────────────────────────────────────────────────────────────────────────

    /**
     * The app's song database file: the tables, indexes and FTS4 index of KaraokeDatabase.onCreate,
     * the soundfonts table that getSoundFontsFromDb reads, user_version 2 (the helper's DB_VERSION)
     * and Android's android_metadata table, filled from the stand-in's songs and SoundFonts; padded
     * with a zero-filled table (standin_padding) to at least minSize bytes, the size of a full catalogue.
     */
    static byte[] songDatabase(List<StandInServer.Song> songs, List<StandInServer.SoundFont> fonts, long minSize) throws Exception {
        Path file = Files.createTempFile("standin-songs", ".db");
        try {
            try (Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + file, new Properties());
                 Statement st = c.createStatement()) {
                st.executeUpdate("CREATE TABLE android_metadata (locale TEXT)");
                st.executeUpdate("INSERT INTO android_metadata VALUES ('en_US')");
                st.executeUpdate("CREATE TABLE IF NOT EXISTS songs (\n    code INTEGER PRIMARY KEY,\n"
                    + "    title TEXT NOT NULL,\n    singer TEXT NOT NULL,\n    filename TEXT NOT NULL,\n"
                    + "    ext TEXT NOT NULL,\n    size INTEGER NOT NULL,\n    sector_pos INTEGER DEFAULT 0,\n"
                    + "    sector_size INTEGER DEFAULT 0,\n    language TEXT DEFAULT '',\n    style TEXT DEFAULT '',\n"
                    + "    is_favorite INTEGER DEFAULT 0,\n    play_count INTEGER DEFAULT 0\n)");
                st.executeUpdate("CREATE TABLE IF NOT EXISTS song_history (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                    + "    code INTEGER NOT NULL,\n    title TEXT NOT NULL,\n    singer TEXT NOT NULL,\n"
                    + "    score INTEGER DEFAULT 0,\n    timestamp INTEGER NOT NULL,\n    date_formatted TEXT DEFAULT ''\n)");
                st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_songs_title ON songs(title)");
                st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_songs_singer ON songs(singer)");
                st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_songs_code ON songs(code)");
                st.executeUpdate("CREATE VIRTUAL TABLE IF NOT EXISTS songs_fts USING fts4(code, title, singer)");
                st.executeUpdate("CREATE TABLE soundfonts (id INTEGER PRIMARY KEY, name TEXT NOT NULL, description TEXT,"
                    + " filename TEXT NOT NULL, file_size INTEGER NOT NULL, is_default INTEGER DEFAULT 0,"
                    + " is_active INTEGER DEFAULT 1, sort_order INTEGER DEFAULT 0)");
                c.setAutoCommit(false);
                try (PreparedStatement song = c.prepareStatement("INSERT INTO songs (code, title, singer, filename, ext, size,"
                         + " sector_pos, sector_size, language, style, is_favorite, play_count) VALUES (?,?,?,?,?,?,0,0,?,?,0,0)");
                     PreparedStatement fts = c.prepareStatement("INSERT INTO songs_fts (docid, code, title, singer) VALUES (?,?,?,?)");
                     PreparedStatement sf = c.prepareStatement("INSERT INTO soundfonts VALUES (?,?,?,?,?,?,?,?)")) {
                    for (StandInServer.Song s : songs) {
                        song.setInt(1, s.code); song.setString(2, s.title); song.setString(3, s.singer);
                        song.setString(4, s.filename()); song.setString(5, s.ext); song.setLong(6, s.bytes.length);
                        song.setString(7, s.language); song.setString(8, s.style);
                        song.executeUpdate();
                        fts.setInt(1, s.code); fts.setInt(2, s.code); fts.setString(3, s.title); fts.setString(4, s.singer);
                        fts.executeUpdate();
                    }
                    for (StandInServer.SoundFont f : fonts) {
                        sf.setInt(1, f.id); sf.setString(2, f.name); sf.setString(3, f.description); sf.setString(4, f.filename);
                        sf.setLong(5, f.bytes.length); sf.setInt(6, f.isDefault ? 1 : 0); sf.setInt(7, f.isActive ? 1 : 0);
                        sf.setInt(8, f.sortOrder);
                        sf.executeUpdate();
                    }
                }
                c.commit();
                c.setAutoCommit(true);
                st.executeUpdate("PRAGMA user_version = 2");
                st.executeUpdate("VACUUM");
                if (Files.size(file) < minSize) {
                    st.executeUpdate("CREATE TABLE standin_padding (bytes BLOB)");
                    try (PreparedStatement pad = c.prepareStatement("INSERT INTO standin_padding VALUES (zeroblob(?))")) {
                        pad.setLong(1, minSize - Files.size(file));
                        pad.executeUpdate();
                    }
                }
            }
            return Files.readAllBytes(file);
        } finally {
            Files.deleteIfExists(file);
        }
    }
}
