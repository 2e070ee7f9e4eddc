package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class PageLoader {
	private static Image2 pageSheet;
	private static Vector results = new Vector();
	private static int[] ids;
	private static String[] titles;
	private static String[] descriptions;
	private static int[] counts;
	private static String[] keywords;
	private static boolean[] active;
	private static PageLoader INSTANCE= new PageLoader();
	private static TextMenu panel;
	private static int[] matchIndices;

	/**
	 * State machine over lines of "id title keywords": m 0 is line start, 1 a leading token, 2/3
	 * an unquoted title, 4 a quoted title, 5 the first keyword, 6 further keywords. Each newline
	 * advances offset by one.
	 */
	private static void parseEntries(String text, Vector keywordRows, Vector entryRows) {
		Integer offset= new Integer(0);
		Object tmp = null;
		String title = "";
		int s = 0, i = 0, m = 0, len= text.length();
		for (; s < len; s++) {
			char ch= text.charAt(s);
			switch (m) { 
				case 0:
					if (ch == '"') {
						m = 4;
						i = s + 1;
					} else
						if (ch != ' ') {
							m = 1;
							i = s;
						}
					break;
				case 1:
					if (ch == ' ') {
						m = 2;
						title = text.substring(i, s).trim();
						i = s + 1;
						// A non-numeric first token is taken as the title itself and keywords
						// follow.
						try {
							Integer.parseInt(title);
						} catch (Exception e){
							m= 5;
						}
						break;
					}
					break;
				case 2:
					if (ch == '"') {
						m = 4;
						i = s + 1;
					} else
						if (ch != ' ') {
							m = 3;
							i = s;
						}
					break;
				case 3:
					if (ch == ' ') {
						m = 5;
						title = text.substring(i, s).trim();
						i = s + 1;
					}
					break;
				case 4:
					if (ch == '"') {
						m = 5;
						title = text.substring(i, s).trim();
						i = s + 1;
					}
					break;
				case 5:
					if (ch != '\n') {
						if (ch == ',') {
							String key = BinaryWriter.replace(text.substring(i, s).trim(), "%20", " ");
							if (key.length() != 0) {
								// Only the first non-empty keyword of a line makes an entry row;
								// every keyword makes a keyword row.
								m = 6;
								// With no title, the first keyword is used as the entry
								// description.
								if (title.length() == 0)
									title = key;
								entryRows.addElement(new Object[] { offset, key, title });
								keywordRows.addElement(new Object[] { key, offset });
							}
							i = s + 1;
						}
					} else {
							m = 0;
							String key = BinaryWriter.replace(text.substring(i, s).trim(), "%20", " ");
							if (key.length() != 0) {
								if (title.length() == 0)
									title = key;
								entryRows.addElement(new Object[] { offset, key, title });
								keywordRows.addElement(new Object[] { key, offset });
							}
							offset = new Integer(offset.intValue() + 1);
					}
					break;
				case 6:
					// Offset moves on only at a newline in states 5 and 6, so every text line must
					// end with '\n'.
					if (ch == '\n') {
						m= 0;
						String key= BinaryWriter.replace(text.substring(i, s).trim(), "%20", " ");
						if (key.length() != 0) 
							keywordRows.addElement(new Object[] { key, offset });
						offset = new Integer(offset.intValue() + 1);
						break;
					}
						if (ch == ',') {
							String key= BinaryWriter.replace(text.substring(i, s).trim(), "%20", " ");
							if (key.length() != 0) 
								keywordRows.addElement(new Object[] { key, offset });
							i= s + 1;
						}
				break;
			}
		}
	}
	
	private PageLoader() {
		Vector keywordRows= new Vector();
		Vector entryRows = new Vector();
		// With no resource, pageSheet stays null and isLoaded returns false.
		InputStream input = this.getClass().getResourceAsStream("/sm.txt");
		if (input == null)
			return;
		DataInputStream stream= new DataInputStream(input);
		try {
			// The header line holds the icon size used for both width and height.
			int iconCount = readInt(stream);
			SheetLoader sheetLoader = new SheetLoader();
			sheetLoader.load("/sm", iconCount, iconCount);
			pageSheet = sheetLoader;
			// Falls back to the plain image when the sheet loader finds no icons.
			if (pageSheet.count() == 0) {
				pageSheet = new Image2();
				pageSheet.load("/sm.png", iconCount, iconCount);
			}
			if (pageSheet.count() == 0)
				throw new Exception();
			
			// Reads the rest of the stream, however its reads split it.
			byte fileData[] = BinaryWriter.readAll(stream);
			String text = CyrillicText.decodeAll(fileData);
			
			// The appended newline lets the last line's final keyword be emitted by the parser.
			text = text.trim() + '\n';
			text= CyrillicText.stripCarriageReturns(text);
			parseEntries(text, keywordRows, entryRows);
			stream.close();

		} catch (Exception e) {
			// Any failure leaves the loader unloaded.
			pageSheet= null;
			try { input.close(); } catch (Exception e2) {}
			return;
		}

		try { input.close(); } catch (Exception e) {}

		int entryCount = entryRows.size();
		ids = new int[entryCount];
		titles = new String[entryCount];
		descriptions = new String[entryCount];
		for (int i = 0; i < entryCount; i++) {
			Object entry[] = (Object[]) entryRows.elementAt(i);
			// Entry columns: line offset, first keyword, title.
			ids[i] = ((Integer) entry[0]).intValue();
			titles[i] = (String) entry[1];
			descriptions[i] = (String) entry[2];
		}

		int keywordCount = keywordRows.size();
		keywords = new String[keywordCount];
		counts = new int[keywordCount];
		active = new boolean[keywordCount];
		for (int i = 0; i < keywordCount; i++) {
			Object entry[] = (Object[]) keywordRows.elementAt(i);
			keywords[i] = (String) entry[0];
			counts[i] = ((Integer) entry[1]).intValue();
		}
	}

	public static boolean isLoaded() {
		if (pageSheet != null)
			return true;
		else
			return false;
	}

	public static boolean isGroupLoaded() {
		if (pageSheet != null && pageSheet.getWidget(0) != null && pageSheet.getWidget(0) instanceof Tile)
			return true;
		else
			return false;
	}
	
	/**
	 * Parses leading ASCII digits, then skips to the end of the line; e.g. "16 x\n" gives 16. No
	 * digits give 0.
	 */
	private static int readInt(DataInputStream input) throws IOException {
		int number = 0;
		byte ch = input.readByte();
		while (ch >= 48 && ch <= 57) {
			number = number * 10 + (ch - 48);
			ch = input.readByte();
		}
		while (ch != 10) //\n
			ch = input.readByte();
		
		return number;
	}
	
	/**
	 * True when i2 falls inside or at the end of a number found at or after i, so a keyword match
	 * inside a number is skipped.
	 */
	private static boolean isInsideSegment(String s, int i, int i2) {
        
        if ((i < 0) || (s.length() < 1) || (i >= s.length()) || (i2 < 0) )
                return false;

        while(true) {
                int pos1 = BinaryWriter.findNumberStart(s, i);
                if (pos1 == -1) 
                	return false;
                int pos2 = pos1 + BinaryWriter.numberLength(s, pos1);
                if (i2 >= pos1 && i2 <= pos2)
                	return true;

                i = pos2;
                if (i > i2)
                	return false;
                if (i >= s.length())
                	break;
        }
        
        return false;
	}	
	
	public static void drawText(Canvas ninja, String title, byte style, int x, int y) {
		
		if (!Config.getBoolean(141) || !isLoaded()) {
			ninja.drawString(title, style, 0, y);
			return;
		}

		// Every keyword starts active; one found no further in the title is switched off so later
		// passes skip it.
		for (int j = active.length - 1; j >= 0; j--)
			active[j] = true;

		int pos= 0;
		while (true) {
			results.removeAllElements(); //clear
			int keywordCount = keywords.length;
			for (int i = 0; i < keywordCount; i++) {
				String keyword = keywords[i].toLowerCase();
				int index = counts[i];
				int keywordIdx = i;
				int atIdx = pos;
				int titleIdx = index;
				String keywordLower = keyword;
				String titleLower = title;
				if (active[keywordIdx]) {
					int len = keywordLower.length();
					int capIdx = titleLower.toLowerCase().indexOf(keywordLower, atIdx);

					// A match inside a number is moved on to the next occurrence until it lies
					// outside.
					if (isInsideSegment(titleLower, atIdx, capIdx))
						while (true) {
							int searchFrom = capIdx + len;
							capIdx = titleLower.toLowerCase().indexOf(keywordLower, searchFrom);
							if (!isInsideSegment(titleLower, searchFrom, capIdx))
								break;
						}

					if (capIdx == -1)
						active[keywordIdx] = false;
					else
						results.addElement(new int[]{ capIdx, len, titleIdx }); //pos, keylen, id
				}
			}
			
			if (results.isEmpty()) {
				break;
			}
			
			int resultCount = results.size();
			int lowestPos = 100000;
			Object tmp = null;
			int[] bestResult = null;
			
			// Picks the earliest match; on equal positions the lowest keyword index wins since the
			// test is strict.
			for (int i = 0; i < resultCount; i++) {
				int[] result = (int[])(int[]) results.elementAt(i);
				if (result[0] < lowestPos) {
					lowestPos = result[0];
					bestResult = result;
				}
			}
			
			if (pos != lowestPos) 
				ninja.drawString(title.substring(pos, lowestPos), style, 0, y);

			int idx = bestResult[2];
			Widget sheet = pageSheet.getWidget(idx);
			// Draws the icon for the keyword's line offset in place of the matched text, then
			// resumes after it.
			ninja.drawWidget(sheet, title.substring(lowestPos, lowestPos + bestResult[1]), sheet.getTotalWidth(), sheet.getTotalHeight(), y);
			pos = lowestPos + bestResult[1];
		}

		// Draws whatever text is left after the last icon.
		int titleLength = title.length(); //len
		if (titleLength != pos)
			ninja.drawString(title.substring(pos, titleLength), style, 0, y);
	}

	public static void releaseIds() {
		Config.freeIds(matchIndices, 7);
	}

	public static void showPanel(MenuListener callback) {
		if (!isLoaded())
			return;

		if (panel == null) {
			// Ids are allocated only once, when the panel is first built; releaseIds frees the
			// same pool 7.
			matchIndices = Config.allocateIds(7, pageSheet.count());
			panel = new TextMenu(pageSheet, descriptions, titles, matchIndices);
		}
		panel.setListener(callback);
		panel.groupLoaded= isGroupLoaded();
		panel.layout();
	}
}
