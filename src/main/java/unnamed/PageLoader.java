/*
 * Draws text with keywords replaced by icons from a sprite sheet, using a resource whose first
 * line holds a number and whose remaining lines map keywords to sheet entries. The static INSTANCE
 * runs the constructor once at class load. The constructor fills the sheet and the parallel entry
 * and keyword arrays, or leaves sheet null on any failure. drawText then alternates plain strings
 * with icons for the earliest matches. showPanel builds a menu over the entries once and reuses
 * it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class PageLoader {
	private static Image2 sheet;
	private static Vector matches = new Vector();
	private static int[] ids;
	private static String[] titles;
	private static String[] descriptions;
	private static int[] keywordIcons;
	private static String[] keywords;
	private static boolean[] active;
	private static PageLoader INSTANCE= new PageLoader();
	private static TextMenu panel;
	private static int[] panelIds;

	/**
	 * State machine over lines of "id title keywords": mode 0 is line start, 1 a leading token, 2/3
	 * an unquoted title, 4 a quoted title, 5 the first keyword, 6 further keywords. Each newline
	 * advances offset by one.
	 */
	private static void parseEntries(String text, Vector keywordRows, Vector entryRows) {
		Integer offset= new Integer(0);
		String title = "";
		int pos = 0, start = 0, mode = 0, len= text.length();
		for (; pos < len; pos++) {
			char ch= text.charAt(pos);
			switch (mode) { 
				case 0:
					if (ch == '"') {
						mode = 4;
						start = pos + 1;
					} else
						if (ch != ' ') {
							mode = 1;
							start = pos;
						}
					break;
				case 1:
					if (ch == ' ') {
						mode = 2;
						title = text.substring(start, pos).trim();
						start = pos + 1;
						try {
							// A numeric leading token is dropped, because offset counts lines
							// instead. Any other token becomes the title, and keyword scanning
							// starts right after it.
							Integer.parseInt(title);
						} catch (Exception e){
							mode= 5;
						}
						break;
					}
					break;
				case 2:
					if (ch == '"') {
						mode = 4;
						start = pos + 1;
					} else
						if (ch != ' ') {
							mode = 3;
							start = pos;
						}
					break;
				case 3:
					if (ch == ' ') {
						mode = 5;
						title = text.substring(start, pos).trim();
						start = pos + 1;
					}
					break;
				case 4:
					if (ch == '"') {
						mode = 5;
						title = text.substring(start, pos).trim();
						start = pos + 1;
					}
					break;
				case 5:
					if (ch != '\n') {
						if (ch == ',') {
							String key = BinaryWriter.replace(text.substring(start, pos).trim(), "%20", " ");
							if (key.length() != 0) {
								mode = 6;
								if (title.length() == 0)
									title = key;
								// Only a line's first nonempty key makes an entry. For "12 Smile
								// :),:-)" the comma stores entry {0, ":)", Smile} and keyword
								// {":)", 0}, and the newline adds {":-)", 0} and moves offset to
								// 1.
								entryRows.addElement(new Object[] { offset, key, title });
								keywordRows.addElement(new Object[] { key, offset });
							}
							start = pos + 1;
						}
					} else {
							mode = 0;
							String key = BinaryWriter.replace(text.substring(start, pos).trim(), "%20", " ");
							if (key.length() != 0) {
								if (title.length() == 0)
									title = key;
								entryRows.addElement(new Object[] { offset, key, title });
								keywordRows.addElement(new Object[] { key, offset });
							}
							// offset advances only on a newline met in mode 5 or 6; a line ending
							// earlier runs on into the next.
							offset = new Integer(offset.intValue() + 1);
					}
					break;
				case 6:
					if (ch == '\n') {
						mode= 0;
						String key= BinaryWriter.replace(text.substring(start, pos).trim(), "%20", " ");
						if (key.length() != 0) 
							keywordRows.addElement(new Object[] { key, offset });
						offset = new Integer(offset.intValue() + 1);
						break;
					}
						if (ch == ',') {
							String key= BinaryWriter.replace(text.substring(start, pos).trim(), "%20", " ");
							if (key.length() != 0) 
								keywordRows.addElement(new Object[] { key, offset });
							start= pos + 1;
						}
				break;
			}
		}
	}
	
	private PageLoader() {
		Vector keywordRows= new Vector();
		Vector entryRows = new Vector();
		// With no resource, sheet stays null and isLoaded returns false.
		InputStream input = this.getClass().getResourceAsStream("/sm.txt");
		if (input == null)
			return;
		DataInputStream stream= new DataInputStream(input);
		try {
			// The decimal number on the first line is passed as both size arguments to the sheet
			// loaders.
			int iconCount = readInt(stream);
			SheetLoader sheetLoader = new SheetLoader();
			sheetLoader.load("/sm", iconCount, iconCount);
			sheet = sheetLoader;
			// An empty SheetLoader falls back to a plain image; if that is empty too, loading
			// fails.
			if (sheet.count() == 0) {
				sheet = new Image2();
				sheet.load("/sm.png", iconCount, iconCount);
			}
			if (sheet.count() == 0)
				throw new Exception();
			
			// Reads the rest of the stream, however its reads split it.
			byte fileData[] = BinaryWriter.readAll(stream);
			String text = CyrillicText.decodeAll(fileData);
			
			// The appended newline lets the last line finish in mode 5 or 6, so its keys are
			// stored.
			text = text.trim() + '\n';
			text= CyrillicText.stripCarriageReturns(text);
			parseEntries(text, keywordRows, entryRows);
			stream.close();

		} catch (Exception e) {
			// Any failure, such as a truncated stream, leaves sheet null, so isLoaded is false and
			// drawText draws plain strings.
			sheet= null;
			try { input.close(); } catch (Exception e2) {}
			return;
		}

		try { input.close(); } catch (Exception e) {}

		int entryCount = entryRows.size();
		ids = new int[entryCount];
		titles = new String[entryCount];
		descriptions = new String[entryCount];
		// ids get the line offset, titles the first keyword and descriptions the title text.
		for (int i = 0; i < entryCount; i++) {
			Object entry[] = (Object[]) entryRows.elementAt(i);
			ids[i] = ((Integer) entry[0]).intValue();
			titles[i] = (String) entry[1];
			descriptions[i] = (String) entry[2];
		}

		int keywordCount = keywordRows.size();
		keywords = new String[keywordCount];
		keywordIcons = new int[keywordCount];
		active = new boolean[keywordCount];
		// Each keyword's line offset is later used directly as its sheet index in drawText.
		for (int i = 0; i < keywordCount; i++) {
			Object entry[] = (Object[]) keywordRows.elementAt(i);
			keywords[i] = (String) entry[0];
			keywordIcons[i] = ((Integer) entry[1]).intValue();
		}
	}

	public static boolean isLoaded() {
		if (sheet != null)
			return true;
		else
			return false;
	}

	public static boolean isGroupLoaded() {
		if (sheet != null && sheet.getWidget(0) != null && sheet.getWidget(0) instanceof Tile)
			return true;
		else
			return false;
	}
	
	/**
	 * Leading ASCII digits build the number, so a non-digit first byte gives 0. The rest of the
	 * line is then skipped; without a newline, readByte throws EOFException, which the constructor
	 * catches.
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
	 * True when index falls inside or at the end of a number found at or after from, so a keyword
	 * match inside a number is skipped.
	 */
	private static boolean isInsideSegment(String s, int from, int index) {
        
        if ((from < 0) || (s.length() < 1) || (from >= s.length()) || (index < 0) )
                return false;

        while(true) {
                int numberStart = BinaryWriter.findNumberStart(s, from);
                if (numberStart == -1) 
                	return false;
                int numberEnd = numberStart + BinaryWriter.numberLength(s, numberStart);
                // numberEnd itself counts, so a match starting right after a number is also
                // treated as inside it.
                if (index >= numberStart && index <= numberEnd)
                	return true;

                from = numberEnd;
                if (from > index)
                	return false;
                if (from >= s.length())
                	break;
        }
        
        return false;
	}	
	
	public static void drawText(Canvas view, String text, byte style, int x, int block) {
		
		// When option 141 is off or loading failed, the text is drawn unchanged.
		if (!Config.getBoolean(141) || !isLoaded()) {
			view.drawString(text, style, 0, block);
			return;
		}

		// Every keyword starts active; one found no further in the text is switched off so later
		// passes skip it.
		for (int j = active.length - 1; j >= 0; j--)
			active[j] = true;

		int pos= 0;
		while (true) {
			matches.removeAllElements(); //clear
			int keywordCount = keywords.length;
			for (int i = 0; i < keywordCount; i++) {
				String keyword = keywords[i].toLowerCase();
				if (active[i]) {
					int len = keyword.length();
					int capIdx = text.toLowerCase().indexOf(keyword, pos);

					// A match inside a number is skipped by searching again past it, until a match
					// lies outside or none is left (-1). Matching is case-insensitive through
					// lowercase copies.
					if (isInsideSegment(text, pos, capIdx))
						while (true) {
							int searchFrom = capIdx + len;
							capIdx = text.toLowerCase().indexOf(keyword, searchFrom);
							if (!isInsideSegment(text, searchFrom, capIdx))
								break;
						}

					// pos only grows, so a keyword absent after pos stays absent and is skipped in
					// later passes.
					if (capIdx == -1)
						active[i] = false;
					else
						matches.addElement(new int[]{ capIdx, len, keywordIcons[i] }); //pos, keylen, id
				}
			}
			
			if (matches.isEmpty()) {
				break;
			}
			
			int resultCount = matches.size();
			int lowestPos = 100000;
			int[] bestResult = null;
			
			// The earliest match wins, and on equal positions the earlier keyword keeps it,
			// because the comparison is strict. With keywords :) and :-), "hi :) ok" draws "hi ",
			// the :) icon, and then " ok" once both keywords are inactive.
			for (int i = 0; i < resultCount; i++) {
				int[] result = (int[]) matches.elementAt(i);
				if (result[0] < lowestPos) {
					lowestPos = result[0];
					bestResult = result;
				}
			}
			
			if (pos != lowestPos) 
				view.drawString(text.substring(pos, lowestPos), style, 0, block);

			int idx = bestResult[2];
			Widget icon = sheet.getWidget(idx);
			view.drawWidget(icon, text.substring(lowestPos, lowestPos + bestResult[1]), icon.getTotalWidth(), icon.getTotalHeight(), block);
			// pos moves past the matched text, so the next pass searches only what follows.
			pos = lowestPos + bestResult[1];
		}

		int textLength = text.length(); //len
		if (textLength != pos)
			view.drawString(text.substring(pos, textLength), style, 0, block);
	}

	public static void releaseIds() {
		Config.freeIds(panelIds, 7);
	}

	public static void showPanel(MenuListener callback) {
		if (!isLoaded())
			return;

		// The panel and its ids are created on the first call. Later calls only replace the
		// listener and refresh groupLoaded before layout.
		if (panel == null) {
			panelIds = Config.allocateIds(7, sheet.count());
			panel = new TextMenu(sheet, descriptions, titles, panelIds);
		}
		panel.setListener(callback);
		panel.groupLoaded= isGroupLoaded();
		panel.layout();
	}
}
