/*
 * Turns an integer glyph code into one of fourteen kinds, each with a label key, a mask and an
 * icon position in a shared sprite sheet. The static lookups call findIndex to reduce any code to
 * an index into the three parallel tables. Instances come from obtain, which normalizes the code
 * through setKind and then stores the flags. A code equal to mask_combn always returns the shared
 * EMPTY instance.
 */
package unnamed;

public final class GlyphCode {
	/**
	 * names, masks and iconIndices are parallel tables: one index gives a kind's label key, its
	 * mask and its sheet position, so all three must keep the same order and length.
	 */
	private static final String[] names = { "F6", "M6", "N6", "P6", "Q6", "R6", "O6", "D6", "J6", "K6", "G6", "H6", "I6", "L6" };
	private static final int[] masks= { 0x0020, 0x0000, 0x5000, 0x6000, 0x3000, 0x4000, 0x2001, 0x0001, 0x0004, 0x0010, 0x0002, 0x0100, 0x0200, 0xffff0000 };
	private static int[] iconIndices = { 3, 0, 10, 11, 8, 9, 12, 4, 5, 6, 7, 2, 2, 1 };
	
	private static final int mask_none= 0x0000;
	private static final int mask_subst= 0x0001;
	private static final int mask_compos= 0x0002;
	private static final int mask_transl= 0x0004;
	private static final int mask_ideogr= 0x0010;
	private static final int mask_latex= 0x0020;
	private static final int mask_piped= 0x2001;    // 0x2000 | mask_subst
	private static final int mask_paint= 0x3000;
	private static final int mask_animf= 0x4000;
	private static final int mask_chiff= 0x5000;
	private static final int mask_invrt= 0x6000;
	private static final int mask_sxkat= 0x0100;
	
	private static final int mask_combn= 0xffff0000;	// kind of the empty glyph

	private static Image2 sheet= Image2.load("/s.png");
	private static Image2 borderSheet= Image2.load("/h.png");

	public static Image2 getSheet() { return sheet; } 
	public static int getMask(int index) { return masks[index]; }

	/**
	 * An exact match is tried first. Failing that, the 0x0300 bits and the upper half are cleared,
	 * and the first nonzero mask fully contained in the rest wins. For 0x0003 this reaches 0x0001
	 * at index 7 before 0x0002 at index 10. With nothing contained, the exact pass finds mask_none
	 * at index 1, so the recursion ends after one call.
	 */
	public static int findIndex(int code) {
		for (int i = 0; i < masks.length; i++)
			if (masks[i] == code)
				return i;
		int code2 = code & ~0x0300 & 0x0000ffff;
		for (int i = 0; i < masks.length; i++) {
			int m = masks[i];
			if (m != mask_none && (m & code2) == m)
				return i;
		}
		
		return findIndex(mask_none);
	}

	public static Widget getIcon(int code) {
		int iconIndex = iconIndices[findIndex(code)];
		Widget icon = sheet.getWidget(iconIndex);
		if (icon == null)
			icon = sheet.getWidget(5);
		return icon;
	}

	public static String getLabel(int code) {
		return Lang.translate(names[findIndex(code)]);
	}
	
	public final String getLabelText() {
		return getLabel(kind);
	}

	public static String getRawLabel(int code) {
		return names[findIndex(code)];
	}
	
	public static Widget getDefaultIcon() {
		Widget icon = sheet.getWidget(13);
		if (icon == null)
			icon = sheet.getWidget(4);
		return icon;
	}
	
	/**
	 * The passed instance is reused unless it is null or EMPTY, so the shared EMPTY is never
	 * altered. flagsEx keeps only its low 16 bits once stored in the short.
	 */
	public static GlyphCode obtain(GlyphCode glyph, int code, int flagsEx) {
		if (code == mask_combn)
			return EMPTY;
		else {
			if (glyph == null || glyph == EMPTY)
				glyph = new GlyphCode();
			glyph.setKind(code);
			glyph.flags = (short)flagsEx;
			return glyph;
		}
	}

	private int kind;
	private short flags;
	/**
	 * Its constructor already sets mask_combn, so obtain can hand it out as is.
	 */
	private static GlyphCode EMPTY = new GlyphCode();	
	private String text;

	private GlyphCode() {
		setKind(mask_combn);
	}

	public final boolean hasText() {
		if (null == text || text.length() <= 0)
			return false;
		else
			return true;
	}

	public final Widget getKindIcon() {
		return getIcon(kind);
	}
	
	public final String getText() {
		// A null text reads as the translated z6 key, so callers never get null, while hasText
		// still reports false.
		if (text == null)
			return Lang.translate("z6");
		else
			return text;
	}

	public final void setText(String text) {
		if (text == null) {
			this.text = null;
			return;
		}

		this.text = text;
		// Empty text is stored as the translated A6 key, while null clears the text.
		if (this.text.length() == 0)
			this.text = Lang.translate("A6");
	}

	public final int getKind() {
		return kind;
	}
	
	public final int getIndex() {
		return findIndex(kind);
	}

	/**
	 * A code with several bits collapses to one kind in a fixed priority. piped is tested before
	 * subst because it contains the subst bit, so 0x2001 stays piped, 0x0001 becomes subst and
	 * 0x2003 becomes compos. Text is cleared for every kind, but flags are cleared only for
	 * mask_combn.
	 */
	private void setKind(int kind) {
		if (kind != mask_combn) {
			int kindLo = kind & 0x0000ffff;
			if (kindLo == mask_combn)
				this.kind = mask_combn;
			else if ((kindLo & mask_compos) != 0)
				this.kind = mask_compos;
			else if ((kindLo & mask_sxkat) != 0)
				this.kind = mask_sxkat;
			else if ((kindLo & mask_ideogr) != 0)
				this.kind = mask_ideogr;
			else if ((kindLo & mask_transl) != 0)
				this.kind = mask_transl;
			else if ((kindLo & mask_latex) != 0)
				this.kind = mask_latex;
			else if ((kindLo & mask_piped) == mask_piped)
				this.kind = mask_piped;
			else if ((kindLo & mask_paint) == mask_paint)
				this.kind = mask_paint;
			else if ((kindLo & mask_chiff) == mask_chiff)
				this.kind = mask_chiff;
			else if ((kindLo & mask_invrt) == mask_invrt)
				this.kind = mask_invrt;
			else if ((kindLo & mask_subst) != 0)
				this.kind = mask_subst;
			else if ((kindLo & mask_animf) == mask_animf)
				this.kind = mask_animf;
			else
				this.kind = mask_none;
		} else {
			this.kind = mask_combn;
			this.flags= 0;
		}
		text = null;
	}

	public final boolean isKind(int code) {
		return kind == code;
	}

	public final boolean isEmpty() {
		return isKind(mask_combn);
	}

	public final boolean hasAttribute() {
		return (flags & 0x0008) != 0;
	}
	
	public static Widget getBorderIcon() { return borderSheet.getWidget(0); }	

	public final Widget getAttributeIcon() {
		return 
			hasAttribute() ?
			borderSheet.getWidget(0) :
			null;
	}
	
}
