package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Static helpers for byte arrays (big- and little-endian), strings, numbers and dates.
 */
public final class BinaryWriter {
    private static int sequence;

    public static void writeByte(byte[] b, int off, int v) {
        b[off] = (byte) v;
    }

    public static void writeShort(byte[] b, int off, int v) {
        writeShortOrdered(b, off, v, true);
    }

    public static void writeInt(byte[] b, int off, long v) {
        writeIntOrdered(b, off, v, true);
    }

    public static void writeShortOrdered(byte[] b, int off, int v, boolean bigEndian) {
        // Example: 0x1234 is written as 12 34 big-endian and 34 12 little-endian.
        b[off + (bigEndian ? 0 : 1)] = (byte) (v >> 8);
        b[off + (bigEndian ? 1 : 0)] = (byte) v;
    }

    public static void writeIntOrdered(byte[] b, int off, long v, boolean bigEndian) {
        for (int i = 0; i < 4; i++) {
            // Only the low 32 bits of v are written; byte i of the value goes to index 3 - i for
            // big-endian.
            b[off + (bigEndian ? 3 - i : i)] = (byte) (v >> (8 * i));
        }
    }

    /** Unsigned byte. */
    public static int readByte(byte[] b, int off) {
        return b[off] & 0xff;
    }

    /** Unsigned big-endian word. */
    public static int readChar(byte[] b, int off) {
        return readWord(b, off, true);
    }

    /** Unsigned big-endian dword. */
    public static long readInt(byte[] b, int off) {
        return readDWord(b, off, true);
    }

    /** Unsigned word in the given byte order. */
    public static int readWord(byte[] b, int off, boolean bigEndian) {
        return bigEndian ? (readByte(b, off) << 8) | readByte(b, off + 1)
                : (readByte(b, off + 1) << 8) | readByte(b, off);
    }

    /** Unsigned dword in the given byte order. */
    public static long readDWord(byte[] b, int off, boolean bigEndian) {
        long v = 0;
        for (int i = 0; i < 4; i++) {
            v = (v << 8) | readByte(b, off + (bigEndian ? i : 3 - i));
        }
        return v;
    }

    public static DataInputStream getStream(byte[] b, int off) {
        return new DataInputStream(new ByteArrayInputStream(b, off, b.length - off));
    }

    public static int readWord(DataInputStream in, boolean bigEndian) throws IOException {
        int v = in.readUnsignedShort();
        // readUnsignedShort is big-endian, so the bytes are swapped for little-endian. Example:
        // bytes 34 12 read as 0x3412 and return 0x1234.
        return bigEndian ? v : ((v & 0xff) << 8) | (v >> 8);
    }

    /** The rest of the stream, however its reads split it. */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) >= 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A little-endian word length, then that many bytes of text. */
    public static String readString(DataInputStream in) throws IOException {
        byte[] b = new byte[readWord(in, false)];
        in.readFully(b);
        return CyrillicText.decodeDefault(b, 0, b.length);
    }

    /** Splits at every c; n separators give n + 1 parts, empty ones included. */
    public static String[] split(String s, char c) {
        Vector parts = new Vector();
        int start = 0;
        // Example: "a,,b" gives "a", "", "b"; an empty s gives one empty part.
        for (int i = s.indexOf(c); i >= 0; i = s.indexOf(c, start)) {
            parts.addElement(s.substring(start, i));
            start = i + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Replaces every from by to; returns s itself when from does not occur. */
    public static String replace(String s, String from, String to) {
        int i = s.indexOf(from);
        if (i < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int start = 0;
        for (; i >= 0; i = s.indexOf(from, start)) {
            sb.append(s.substring(start, i)).append(to);
            start = i + from.length();
        }
        return sb.append(s.substring(start)).toString();
    }

    public static int parseInt(String s, int def) {
        try {
            // Null or non-numeric input returns def; surrounding spaces are allowed.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** Four dot-separated numbers 0..255. */
    public static boolean isIpAddress(String s) {
        String[] parts = split(s, '.');
        if (parts.length != 4) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            if (parts[i].length() == 0 || numberLength(parts[i], 0) != parts[i].length()
                    || parseInt(parts[i], 256) > 255) {
                return false;
            }
        }
        return true;
    }

    /** The four bytes of a dotted address; parts that are not numbers give 0. */
    public static byte[] toIpBytes(String ip) {
        byte[] b = new byte[4];
        String[] parts = split(ip, '.');
        for (int i = 0; i < 4 && i < parts.length; i++) {
            // The byte cast wraps values above 255; for example, 300 becomes 44.
            b[i] = (byte) parseInt(parts[i], 0);
        }
        return b;
    }

    /** Seconds since 1970: GMT, or with the local zone's offset added (wall-clock time). */
    public static long currentTime(boolean gmt) {
        return toLocalTime(System.currentTimeMillis() / 1000, gmt);
    }

    /** GMT seconds as they are (gmt), or shifted by the local zone's offset at that time. */
    public static long toLocalTime(long seconds, boolean gmt) {
        if (gmt) {
            return seconds;
        }
        TimeZone tz = TimeZone.getDefault();
        Calendar c = Calendar.getInstance(tz);
        c.setTime(new Date(seconds * 1000));
        // Milliseconds into the day, as getOffset needs. Era 1 is AD, and the offset includes
        // daylight time at that date. Example: a GMT+3 zone adds 10800.
        int millis = ((c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * 60
                + c.get(Calendar.SECOND)) * 1000;
        return seconds + tz.getOffset(1, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.DAY_OF_WEEK), millis) / 1000;
    }

    /** Shows seconds as they are (no zone applied), e.g. "7.03.2026 14:05". */
    public static String formatDate(long seconds, boolean onlyTime, boolean withSeconds) {
        // The calendar is GMT, so seconds already shifted by toLocalTime are shown unchanged.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTime(new Date(seconds * 1000));
        StringBuffer sb = new StringBuffer();
        if (!onlyTime) {
            sb.append(c.get(Calendar.DAY_OF_MONTH)).append('.');
            pad(sb, c.get(Calendar.MONTH) + 1).append('.').append(c.get(Calendar.YEAR)).append(' ');
        }
        pad(sb, c.get(Calendar.HOUR_OF_DAY)).append(':');
        pad(sb, c.get(Calendar.MINUTE));
        if (withSeconds) {
            pad(sb.append(':'), c.get(Calendar.SECOND));
        }
        return sb.toString();
    }

    private static StringBuffer pad(StringBuffer sb, int v) {
        return sb.append(v < 10 ? "0" : "").append(v);
    }

    /** SNAC request ids, positive and never 0. */
    public static synchronized int nextSequence() {
        // After 0x7fffffff, 0x7fffffff % 0x7fffffff is 0, so the next id is 1.
        sequence = (sequence % 0x7fffffff) + 1;
        return sequence;
    }

    /** Index of the first digit at or after from, or -1. */
    public static int findNumberStart(String s, int from) {
        for (int i = Math.max(from, 0); i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Count of digits from pos on. */
    public static int numberLength(String s, int pos) {
        int i = pos;
        while (i < s.length() && Character.isDigit(s.charAt(i))) {
            i++;
        }
        return i - pos;
    }
}
