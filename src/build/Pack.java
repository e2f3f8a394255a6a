// Resource packer: turns the text sources in src/main/res into the files MainCanvas reads (p, l<n>_0, r<n>).
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Each section below reads a text source and writes one output file; a malformed number or line
 * stops the build with an exception.
 */
public class Pack {
    public static void main(String[] args) throws IOException {
        File src = new File(args[0]), out = new File(args[1]);
        out.mkdirs();

        // p: byte key, then the value as UTF
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for (String[] kv : pairs(new File(src, "p.txt"))) {
            int key = Integer.parseInt(kv[0]);
            // Keys are written as single bytes, so only 1..14 are accepted and anything else stops
            // the build.
            if (key < 1 || key > 14)
                throw new IOException("p.txt: key out of 1..14: " + key);
            data.writeByte(key);
            // writeUTF writes a two-byte length and then the modified UTF-8 bytes; a value over
            // 65535 encoded bytes throws.
            data.writeUTF(kv[1]);
        }
        Files.write(new File(out, "p").toPath(), bytes.toByteArray());

        // l<n>_0: entry id = the string as UTF, text kept verbatim
        for (int n = 0; new File(src, "l" + n + ".txt").exists(); n++) {
            TreeMap<Integer, byte[]> entries = new TreeMap<>();
            for (String[] kv : pairs(new File(src, "l" + n + ".txt")))
                put(entries, Integer.parseInt(kv[0]), utf(kv[1]));
            Files.write(new File(out, "l" + n + "_0").toPath(), container(entries));
        }

        // r<file>: one line per id (file << 16 | entry): img, midi or empty
        TreeMap<Integer, TreeMap<Integer, byte[]>> files = new TreeMap<>();
        for (String line : Files.readAllLines(new File(src, "r.txt").toPath(), StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            // Text after # is dropped; a blank or comment-only line splits to a single empty field
            // and is skipped.
            String[] f = (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+");
            if (f[0].isEmpty())
                continue;
            int id = Integer.parseInt(f[0]);
            byte[] entry;
            switch (f[1]) {
                case "img": entry = image(f); break;
                case "midi": entry = MIDI; break;
                case "empty": entry = new byte[0]; break;
                default: throw new IOException("unknown kind: " + line);
            }
            // The high 16 bits pick the output file and the low 16 bits the entry, e.g. id 65537
            // is entry 1 of r1.
            put(files.computeIfAbsent(id >>> 16, k -> new TreeMap<>()), id & 0xFFFF, entry);
        }
        for (Map.Entry<Integer, TreeMap<Integer, byte[]>> file : files.entrySet())
            Files.write(new File(out, "r" + file.getKey()).toPath(), container(file.getValue()));
    }

    // A silent MIDI file: format 0, one track, 96 ticks a beat; the track holds a tempo of
    // 500000 us a beat and, one beat later, the end of the track.
    static final byte[] MIDI = {
        'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
        'M', 'T', 'r', 'k', 0, 0, 0, 11,
        0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20,
        96, (byte) 0xFF, 0x2F, 0 };

    // "key=value" lines; blank lines and lines starting with # are skipped
    static List<String[]> pairs(File file) throws IOException {
        List<String[]> list = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            int eq = line.indexOf('=');
            if (eq < 0)
                throw new IOException(file + ": no '=' in: " + line);
            list.add(new String[] { line.substring(0, eq).trim(), line.substring(eq + 1) });
        }
        return list;
    }

    static void put(TreeMap<Integer, byte[]> map, int key, byte[] value) throws IOException {
        // Values are never null, so a non-null result means the key was already there.
        if (map.put(key, value) != null)
            throw new IOException("entry listed twice: " + key);
    }

    static byte[] utf(String s) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(s);
        return bytes.toByteArray();
    }

    // int total size, int count, count int start offsets, then the entries; missing ones are empty
    static byte[] container(TreeMap<Integer, byte[]> entries) throws IOException {
        // The count comes from the highest key, so entry ids may have gaps; an empty map makes
        // lastKey throw. Keys 0 (5 bytes) and 2 (3 bytes) give count 3, header 8 + 12 = 20, total
        // 28.
        int count = entries.lastKey() + 1, pos = 8 + 4 * count, total = pos;
        for (byte[] e : entries.values())
            total += e.length;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(total);
        data.writeInt(count);
        // A missing entry gets the offset of the next one, so it reads as zero bytes; the example
        // gives offsets 20, 25, 25.
        for (int i = 0; i < count; i++) {
            data.writeInt(pos);
            if (entries.containsKey(i))
                pos += entries.get(i).length;
        }
        // TreeMap values come in ascending key order, the same order the offsets were counted in.
        for (byte[] e : entries.values())
            data.write(e);
        return bytes.toByteArray();
    }

    // "<id> img <frames> <frameWidth> <height> <anchorX> <anchorY> <rrggbb>": byte frames,
    // short anchors, then a PNG of the frames side by side in one flat colour, each frame with a
    // darker 1 px border
    static byte[] image(String[] f) throws IOException {
        int frames = Integer.parseInt(f[2]), w = Integer.parseInt(f[3]), h = Integer.parseInt(f[4]);
        // Shifting halves each channel, and the mask drops the bit each channel takes from its
        // neighbour: 0xF0A040 becomes 0x785020.
        int rgb = Integer.parseInt(f[7], 16), dark = (rgb >> 1) & 0x7F7F7F;
        BufferedImage img = new BufferedImage(frames * w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < frames * w; x++) {
                // x % w is the column within a frame, so every frame gets its own border.
                boolean edge = x % w == 0 || x % w == w - 1 || y == 0 || y == h - 1;
                img.setRGB(x, y, edge ? dark : rgb);
            }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // The header is 5 bytes (byte, short, short); Sprite.imageFor reads the PNG from offset 5.
        data.writeByte(frames);
        data.writeShort(Integer.parseInt(f[5]));
        data.writeShort(Integer.parseInt(f[6]));
        ImageIO.write(img, "png", data);
        data.flush();
        return bytes.toByteArray();
    }
}
