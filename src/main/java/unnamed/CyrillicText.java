/*
 * Converts text between Java strings and byte arrays in Windows-1251, UTF-16 and (modified) UTF-8.
 * A hand-written Cyrillic mapping is used when the platform lacks the Windows-1251 charset, and
 * case folding covers Latin-1 and Cyrillic letters. decodeBytes either guesses the encoding from
 * the bytes or follows a hint, then hands the range to the UTF-16, UTF-8, Cyrillic or
 * default-charset decoder. A static initializer reads the resource /r.txt through readResource and
 * parses it as INI sections, each kept as a key/value table. transliterate and detransliterate
 * apply those tables by greedy longest-match replacement, so the tables depend on the Config
 * settings read by decodeBytes at class load.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

public final class CyrillicText
{
	/**
	 * Cleared the first time getBytes("Windows-1251") throws, so later calls go straight to the
	 * built-in mapping without retrying the charset lookup.
	 */
	private static boolean windows1251Supported = true;
	
	/**
	 * Returns true as soon as any byte in the range has both top bits set (0xC0..0xFF); when
	 * Config flag 133 is off it returns false without scanning. decodeBytes uses it in guessing
	 * mode to choose the Cyrillic decoder.
	 */
	private static boolean containsUtf8Lead(byte[] data, int offset, int length)
	{
		if (!Config.getBoolean(133))
		{
			return false;
		}
		for (int i = offset, end = offset + length; i < end; i++)
		{
			if ((data[i] & 0xc0) == 0xc0)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks that the range is a sequence of lead bytes, each followed by the matching number of
	 * 10xxxxxx continuation bytes, accepting 2- to 6-byte forms; an empty range returns false. For
	 * example C3 A9 passes (one continuation), while a lone A9 fails.
	 */
	private static boolean isValidUtf8(byte[] data, int offset, int length)
	{
		if (length == 0)
		{
			return false;
		}
		int i = offset, remaining = length;
		while (remaining > 0)
		{
			// data[i] is a signed byte, so 0x80..0xFF become negative ints; the masks still test
			// only the low eight bits.
			int b = data[i++];
			--remaining;
			int additional = 0;
			if ((b & 0xe0) == 0xc0)
			{
				additional = 1;
			}
			else if ((b & 0xf0) == 0xe0)
			{
				additional = 2;
			}
			else if ((b & 0xf8) == 0xf0)
			{
				additional = 3;
			}
			else if ((b & 0xfc) == 0xf8)
			{
				additional = 4;
			}
			else if ((b & 0xfe) == 0xfc)
			{
				additional = 5;
			}
			// A byte matching no lead pattern is valid only as plain ASCII; a stray continuation
			// byte (10xxxxxx) ends the check with false.
			if (additional == 0)
			{
				if ((b & 0x80) == 0x80)
				{
					return false;
				}
				continue;
			}
			for (int j = 0; j < additional; ++j)
			{
				// A sequence cut off by the end of the range is invalid.
				if (remaining == 0)
				{
					return false;
				}
				if (((b = data[i++]) & 0xc0) != 0x80)
				{
					return false;
				}
				--remaining;
			}
		}
		return true;
	}
	
	/**
	 * Преобразует строку в последовательность байт кодировки Windows-1251.
	 */
	public static byte[] toCp1251Bytes(String s)
	{
		if (windows1251Supported)
		{
			try
			{
				return s.getBytes("Windows-1251");
			}
			catch (Exception ex)
			{
				windows1251Supported = false;
			}
		}
		// Fallback: bytes come from the default charset and only positions holding Cyrillic
		// letters are overwritten, which requires the default encoding to give exactly one byte
		// per char so result[i] lines up with s.charAt(i).
		byte[] result = s.getBytes();
		for (int i = 0; i < s.length(); i++)
		{
			switch (s.charAt(i))
			{
				case '\u0401': // Ё
					result[i] = (byte) 0xa8;
					break;
				case '\u0404': // Є
					result[i] = (byte) 0xaa;
					break;
				case '\u0406': // І
					result[i] = (byte) 0xb2;
					break;
				case '\u0407': // Ї
					result[i] = (byte) 0xaf;
					break;
				case '\u0451': // ё
					result[i] = (byte) 0xb8;
					break;
				case '\u0454': // є
					result[i] = (byte) 0xba;
					break;
				case '\u0456': // і
					result[i] = (byte) 0xb3;
					break;
				case '\u0457': // ї
					result[i] = (byte) 0xbf;
					break;
				case '\u0490': // Ґ
					result[i] = (byte) 0xa5;
					break;
				case '\u0491': // ґ
					result[i] = (byte) 0xb4;
					break;
				default:
					char ch;
					// The 64 letters А..я (U+0410..U+044F) map in order onto 0xC0..0xFF; for
					// example 'Б' (U+0411) gives 0x411 - 0x410 + 0xC0 = 0xC1.
					if (((ch = s.charAt(i)) >= '\u0410') && (ch <= '\u044f'))
					{
						result[i] = (byte) (ch - '\u0410' + 0xc0);
					}
			}
		}
		return result;
	}
	
	/**
	 * Декодирует байты из кодировки Windows-1251.
	 */
	private static String decodeCp1251(byte[] data, int offset, int length)
	{
		StringBuffer sb = new StringBuffer(length);
		for (int i = 0; i < length; i++)
		{
			// Masking with 0xff yields 0..255 so the cases and the range test see the unsigned
			// value; unlisted bytes below 0xC0 pass through as the same code point, e.g. 0x41
			// gives 'A'.
			int b = data[i + offset] & 0xff;
			try
			{
				switch (b)
				{
					case 0xa5:
						sb.append('\u0490');
						break;
					case 0xa8:
						sb.append('\u0401');
						break;
					case 0xaa:
						sb.append('\u0404');
						break;
					case 0xaf:
						sb.append('\u0407');
						break;
					case 0xb2:
						sb.append('\u0406');
						break;
					case 0xb3:
						sb.append('\u0456');
						break;
					case 0xb4:
						sb.append('\u0491');
						break;
					case 0xb8:
						sb.append('\u0451');
						break;
					case 0xba:
						sb.append('\u0454');
						break;
					case 0xbf:
						sb.append('\u0457');
						break;
					default:
						if ((b >= 0xc0) && (b <= 0xff))
						{
							// Inverse of the encoder's range: 0xC0 gives 'А' (U+0410) and 0xFF
							// gives 'я' (U+044F).
							sb.append((char) (b + '\u0410' - 0xc0));
						}
						else
						{
							sb.append((char) (b & 0xff));
						}
				}
			}
			catch (Exception ex)
			{
				sb.append('?');
			}
		}
		return sb.toString();
	}
	
	public static String readModifiedUtf(byte[] data, int offset, int length)
	{
		try
		{
			// DataInputStream.readUTF expects a two-byte length before the body, so the raw bytes
			// are copied behind a prefix that BinaryWriter.writeShort fills with the length; 3
			// body bytes become a 5-byte array.
			byte[] patched = new byte[length + 2];
			BinaryWriter.writeShort(patched, 0, length);
			System.arraycopy(data, offset, patched, 2, length);
			ByteArrayInputStream bais =
				new ByteArrayInputStream(patched);
			DataInputStream dis = new DataInputStream(bais);
			return dis.readUTF();
		}
		catch (Exception ex)
		{
			// Modified UTF-8 has no four-byte sequences, so text with them is read as standard
			// UTF-8; if that fails too, the result is an empty string instead of an exception.
			try
			{
				return new String(data, offset, length, "UTF-8");
			}
			catch (Exception ex2)
			{
				return "";
			}
		}
	}

	/**
	 * Преобразует строку в последовательность байт кодировки UTF-16.
	 */
	public static byte[] toUtf16Bytes(String s)
	{
		// Each char becomes two bytes written by BinaryWriter.writeShort at offset 2*i, so a
		// 3-char string gives 6 bytes; surrogate pairs are copied as their two separate chars.
		byte[] result = new byte[s.length() << 1];
		for (int i = 0, length = s.length(); i < length; i++)
		{
			BinaryWriter.writeShort(result, i << 1, s.charAt(i));
		}
		return result;
	}

	/**
	 * Убирает из строки символы '\0' и '\r'.
	 */
	public static String stripCarriageReturns(String s)
	{
		// When no '\r' occurs the input instance is returned as is.
		if (s.indexOf('\r') < 0)
		{
			return s;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0, length = s.length(); i < length; i++)
		{
			char ch = s.charAt(i);
			if (ch != '\0' && ch != '\r')
			{
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Заменяет в строке все "\n" на "\r\n".
	 */
	public static String toCrlf(String s)
	{
		// Existing '\r' chars are dropped before '\n' is expanded, so "a\r\nb" and "a\nb" both
		// become "a\r\nb" rather than gaining a doubled carriage return.
		StringBuffer sb = new StringBuffer();
		for (int i = 0, length = s.length(); i < length; i++)
		{
			char ch = s.charAt(i);
			if (ch != '\r')
			{
				if (ch == '\n')
				{
					sb.append("\r\n");
				}
				else
				{
					sb.append(ch);
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Encodes string to bytes.
	 * @param s - a string.
	 * @param modified If set, uses modified UTF, otherwise Windows-1251
	 * or the default encoding.
	 */
	public static byte[] encodeText
		(String s, boolean modified)
	{
		if (modified)
		{
			try
			{
				ByteArrayOutputStream baos =
					new ByteArrayOutputStream();
				DataOutputStream dos =
					new DataOutputStream(baos);
				// writeUTF adds a two-byte length that is cut off below, giving the prefix-less
				// form readModifiedUtf takes; writeUTF throws when the encoded form exceeds 65535
				// bytes, and that case falls through to the single-byte encodings.
				dos.writeUTF(s);
				byte[] composed = baos.toByteArray();
				byte[] trimmed = new byte[composed.length - 2];
				System.arraycopy(composed, 2, trimmed, 0, composed.length - 2);
				return trimmed;
			}
			catch (Exception ex)
			{
			}
		}
		if (Config.getBoolean(133))
		{
			return toCp1251Bytes(s);
		}
		return s.getBytes();
	}
	
	public static String decodeBytes
		(byte[] data, int start, int length, byte encodingHint)
	{
		// A range past the end of the array yields an empty string rather than an exception.
		if (data.length < start + length)
		{
			return "";
		}
		// Trailing NUL bytes are trimmed first, so an all-NUL range ends as empty.
		while (length > 0 && data[start + length - 1] == '\0')
		{
			--length;
		}
		if (length == 0)
		{
			return "";
		}
		boolean guessEncoding = Config.getBoolean(153);
		boolean utf16;
		if (guessEncoding)
		{
			// Guesses UTF-16 from the byte pattern of the even-indexed bytes.
			utf16 = false;
			// Only even lengths can be UTF-16. A control byte 1..8 at an even index, or a zero
			// followed by a non-zero byte, settles on UTF-16 at once; otherwise any byte above 32
			// or with its high bit set clears the guess. So 41 42 ("AB") is not UTF-16, while 00
			// 41 is.
			if (length % 2 == 0)
			{
				utf16 = true;
				for (int i = start, end = start + length; i < end; i += 2)
				{
					byte b = data[i];
					if (b > 0 && b < 9)
					{
						utf16 = true;
						break;
					}
					if (b == 0 && data[i + 1] != 0)
					{
						utf16 = true;
						break;
					}
					if (b > 32 || b < 0)
					{
						utf16 = false;
					}
				}
			}
		}
		else
		{
			// Without guessing, hint 2 selects UTF-16, hint 1 modified UTF-8, hint 4 checked
			// UTF-8, and other values fall through to Windows-1251 or the default charset.
			utf16 = encodingHint == 2;
		}
		if (utf16)
		{
			if (start + length <= data.length && length % 2 == 0)
			{
				StringBuffer sb = new StringBuffer();
				for (int i = start, end = start + length; i < end; i += 2)
				{
					sb.append((char) BinaryWriter.readChar(data, i));
				}
				return sb.toString();
			}
			return "";
		}
		// In guessing mode, or with hint 4, bytes that pass the UTF-8 check go to readModifiedUtf,
		// which itself falls back to standard UTF-8.
		if ((guessEncoding || encodingHint == 4)
			? isValidUtf8(data, start, length)
			: encodingHint == 1)
		{
			return readModifiedUtf(data, start, length);
		}
		// In guessing mode the Cyrillic decoder is chosen when flag 133 is on and a byte at or
		// above 0xC0 appears; valid UTF-8 was already handled above.
		if (guessEncoding
			? containsUtf8Lead(data, start, length)
			: Config.getBoolean(133))
		{
			return decodeCp1251(data, start, length);
		}
		// Remaining text is decoded with the platform default charset.
		return new String(data, start, length);
	}
	
	public static byte[] encodeDefault(String s)
	{
		// With flag 133 off the string is written as modified UTF-8; with it on, as Windows-1251.
		return encodeText(s,
			!Config.getBoolean(133));
	}
	
	public static String decodeDefault
		(byte[] data, int start, int length)
	{
		// Hint 4 tries UTF-8 first, as in decodeBytes.
		return decodeBytes(data, start, length, (byte) 4);
	}
	
	public static String decodeAll(byte[] data)
	{
		return decodeBytes(data, 0, data.length, (byte) 4);
	}
	
	/**
	 * Возвращает true, если строки s и t совпадают
	 * с точностью до регистра.
	 */
	public static boolean equalsFolded(String s, String t)
	{
		if (s.length() != t.length())
		{
			return false;
		}
		if (s == t)
		{
			return true;
		}
		// Compares char by char after foldCase, so strings of different length never match and no
		// multi-char case mappings apply.
		for (int i = 0, length = s.length(); i < length; i++)
		{
			if (foldCase(s.charAt(i)) != foldCase(t.charAt(i)))
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Компаратор строк с точностью до регистра.
	 */
	public static int compareFolded(String s, String t)
	{
		if (s == t)
		{
			return 0;
		}
		// Returns the difference of the first differing folded chars, else the length difference,
		// so a prefix sorts first: compareFolded("ab", "ABC") is -1.
		for (int i = 0, length = Math.min(s.length(), t.length()); i < length; i++)
		{
			int dif;
			if ((dif = foldCase(s.charAt(i)) - foldCase(t.charAt(i))) != 0)
			{
				return dif;
			}
		}
		return s.length() - t.length();
	}

	/**
	 * Returns true if phrase occurs in text up to case; an empty phrase is in every text.
	 */
	public static boolean contains(String text, String phrase)
	{
		return toLowerCaseRu(text).indexOf(toLowerCaseRu(phrase)) >= 0;
	}

	/**
	 * Возвращает строку в нижнем регистре.
	 */
	public static String toLowerCaseRu(String s)
	{
		char[] result = s.toCharArray();
		for (int i = result.length - 1; i >= 0; i--)
		{
			result[i] = foldCase(result[i]);
		}
		String lower;
		// The same instance is returned when folding changes nothing.
		if ((lower = new String(result)).equals(s))
		{
			return s;
		}
		return lower;
	}
	
	/**
	 * Возвращает строку в верхнем регистре.
	 */
	public static String toUpperCaseRu(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = chars.length - 1; i >= 0; i--)
		{
			char upper;
			// Character.toUpperCase runs first, then the remaining ranges are shifted by hand:
			// a..z, U+00E0..U+00F6, U+00F8..U+00FF and а..я down by 32, and U+0450..U+045F down by
			// 80. For example 'ё' (U+0451) becomes 'Ё' (U+0401).
			chars[i] = (upper = Character.toUpperCase(chars[i])) >= 'a' && upper <= 'z'
				|| upper >= '\u00e0' && upper <= '\u00f6' || upper >= '\u00f8' && upper <= '\u00ff'
				|| upper >= '\u0430' && upper <= '\u045f' ? upper > 'z' && (upper < '\u0430' || upper > '\u044f') ?
					upper > '\u042f' ? (char) (upper - ('\u0450' - '\u0400')) : (char) (upper - ('a' - 'A'))
					: (char) (upper - ('a' - 'A')) : upper;
		}
		String upperString;
		if ((upperString = new String(chars)).equals(s))
		{
			return s;
		}
		return upperString;
	}
	
	/**
	 * Приводит символ к нижнему регистру.
	 */
	private static char foldCase(char c)
	{
		char lower;
		// Mirror of the upper-casing rule: after Character.toLowerCase, A..Z, U+00C0..U+00D6,
		// U+00D8..U+00DE and А..Я shift up by 32, and U+0400..U+040F shift up by 80, so 'Ё'
		// (U+0401) gives 'ё' (U+0451).
		return (lower = Character.toLowerCase(c)) >= 'A' && lower <= 'Z'
			|| lower >= '\u00c0' && lower <= '\u00d6' || lower >= '\u00d8' && lower <= '\u00de'
			|| lower >= '\u0400' && lower <= '\u042f' ?
				lower > 'Z' && (lower < '\u0410' || lower > '\u042f') ?
					lower < '\u0410' ? (char) (lower + ('\u0450' - '\u0400'))
					: (char) (lower + ('a' - 'A')) : (char) (lower + ('a' - 'A')) : lower;
	}
	
	/**
	 * A parsed INI section: its name, parallel key and value arrays, and maxKeyLength, the longest
	 * substring applyTable tries to match.
	 */
	private final String name;
	private final String[] keys;
	private final String[] values;
	private int maxKeyLength;
	
	/**
	 * Looks for an exact key first, then for the lower-cased input; a match found only in lower
	 * case returns the value upper-cased, so with key "sh" mapped to "ш", input "SH" yields "Ш".
	 * Searching from the end lets later duplicate keys win.
	 */
	private String lookupKey(String s)
	{
		String folded = toLowerCaseRu(s);
		for (int i = keys.length - 1; i >= 0; --i)
		{
			if (keys[i].equals(s))
			{
				return values[i];
			}
		}
		for (int i = keys.length - 1; i >= 0; --i)
		{
			if (keys[i].equals(folded))
			{
				return toUpperCaseRu(values[i]);
			}
		}
		return null;
	}
	
	private static String[] toArray(Vector vector)
	{
		String[] result = new String[vector.size()];
		vector.copyInto(result);
		return result;
	}
	
	private CyrillicText(String s, Vector keyVector,
		Vector valueVector)
	{
		name = s;
		// The vectors are copied into arrays here, so parseIni can clear and reuse them for the
		// next section.
		keys = toArray(keyVector);
		values = toArray(valueVector);
		maxKeyLength = 0;
		for (int i = 0; i < keys.length; ++i)
		{
			maxKeyLength = Math.max
				(maxKeyLength, keys[i].length());
		}
	}
	
	/**
	 * A character-driven state machine: mode 0 is a line start, 1 inside a [section] header, 2
	 * reading a key up to '=', 3 reading a value up to a newline or comment mark, and 6 skipping a
	 * comment to end of line. A value is stored only at its terminator, so the input must end with
	 * '\n', which the static initializer adds.
	 */
	private static void parseIni(String ini, Vector sections)
	{
		int mode = 0, start = 0;
		String name = null;
		Vector keys = new Vector(), values = new Vector();
		for (int i = 0; i < ini.length(); ++i)
		{
			char ch = ini.charAt(i);
			switch (mode)
			{
				case 0:
					if (ch == '[')
					{
						if (name != null)
						{
							// Opening a header stores the named section collected so far and
							// clears the shared vectors for the next one.
							sections.addElement
								(new CyrillicText(name,
									keys, values));
							keys.removeAllElements();
							values.removeAllElements();
							name = null;
						}
						start = i + 1;
						mode = 1;
					}
					else if (ch == '#' || ch == ';')
					{
						mode = 6;
					}
					else if (ch != '\n' && ch != '\r' && ch != ' ' && ch != '\t')
					{
						start = i;
						mode = 2;
					}
					break;
				case 1:
					if (ch == ']')
					{
						if ((name = ini.substring(start, i).trim())
							.length() == 0)
						{
							name = null;
						}
						start = i + 1;
						mode = 0;
					}
					break;
				case 2:
					if (ch == '=')
					{
						// Key text is trimmed; the value starts right after the first '='.
						keys.addElement(ini.substring
							(start, i).trim());
						start = i + 1;
						mode = 3;
					}
					break;
				case 3:
					if (ch == '\n' || ch == '#' || ch == ';')
					{
						values.addElement(ini.substring
							(start, i).trim());
						// A trailing '#' or ';' starts a comment that runs to the end of the line.
						start = i;
						mode = ch == '\n' ? 0 : 6;
					}
					break;
				case 6:
					if (ch == '\n')
					{
						mode = 0;
					}
			}
		}
		if (name != null)
		{
			sections.addElement(new CyrillicText
				(name, keys, values));
		}
	}
	
	/**
	 * Sections read from /r.txt at class load; the array is empty when reading or parsing throws,
	 * since the initializer discards the exception.
	 */
	private static CyrillicText[] tables;
	
	static
	{
		Vector vector = new Vector();
		try
		{
			String utf = readResource("/r.txt");
			// The added '\n' lets parseIni store the final value line, and stripCarriageReturns
			// reduces CRLF lines to LF.
			parseIni(stripCarriageReturns(utf.trim() + '\n'), vector);
		}
		catch (Exception ex)
		{
		}
		tables = new CyrillicText[vector.size()];
		vector.copyInto(tables);
	}
	
	private static String applyTable(String name, String s)
	{
		CyrillicText table = null;
		for (int i = 0; i < tables.length; ++i)
		{
			if (name.equals((table = tables[i]).name))
			{
				StringBuffer converted = new StringBuffer();
				String key;
				// Greedy longest match: at each position, substrings from maxKeyLength chars down
				// to one are looked up, the first hit is appended, and an unmatched single char is
				// copied as is. strPos then advances by the length of that piece; with keys "s"
				// and "sh", "shа" matches "sh" and then copies "а".
				for (int strPos = 0; strPos < s.length(); strPos += key.length())
				{
					key = "";
					for (int end = Math.min(strPos + table.maxKeyLength, s.length()); end > strPos; --end)
					{
						key = s.substring(strPos, end);
						String value;
						if ((value = table.lookupKey(key)) != null)
						{
							converted.append(value);
							break;
						}
						else if (key.length() == 1)
						{
							converted.append(key);
							break;
						}
					}
				}
				return converted.toString();
			}
		}
		return s;
	}
	
	public static String detransliterate(String s)
	{
		// An unknown section name returns the input unchanged.
		return applyTable("detransliterate", s);
	}
	
	public static String transliterate(String s)
	{
		return applyTable("transliterate", s);
	}

	public static String readResource(String path)
	{
		String s = "";
		try
		{
			// Any failure, including a missing resource, leaves s empty, since the exception is
			// caught below.
			InputStream is = "".getClass().getResourceAsStream
				(path);
			// decodeAll runs the UTF-8-first detection of decodeBytes over the whole file.
			s = decodeAll(BinaryWriter.readAll(is));
			is.close();
		}
		catch (Exception ex)
		{
		}
		return s;
	}

	public static String formatSize
		(long size, boolean appendSuffix)
	{
		// Below 1024 the exact count is shown; otherwise it is divided by 1024 rounding to
		// nearest, e.g. 1536 gives (1536 + 512) / 1024 = 2, with the suffix from Lang.translate
		// for "x" or "y".
		return size < 1024 ? size + (appendSuffix ? Lang.translate("x") : "")
			: (size + 512) / 1024 + (appendSuffix ? Lang.translate("y") : "");
	}
	
	public static String toHex(byte[] b)
	{
		StringBuffer sb = new StringBuffer(b.length);
		for (int i = 0; i < b.length; ++i)
		{
			// Each byte becomes two lower-case hex digits, padded with a leading zero below 16,
			// e.g. 0x0A gives "0a".
			String hex = Integer.toHexString(b[i] & 0xff);
			if (hex.length() < 2)
			{
				sb.append('0');
			}
			sb.append(hex);
		}
		return sb.toString();
	}
}
