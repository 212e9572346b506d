import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font, the game's texts and the current message. The texts are glyph codes: codes 0..9
 * are the digits, 10 is the space, 12 the minus sign and 0x7FFB an invisible filler; every other
 * glyph is digitWidth wide. Glyph code c is the cell at column c % n, row c / n of the font image.
 */
public class FontRenderer {

	static final int SPACE = 10;
	static final int MINUS = 12;
	static final int FILLER = 0x7FFB;

	/** Glyph codes of every text id: short count, then per text a short length and its codes. */
	public short[][] data;
	/** Height of a glyph cell. */
	public final int glyphHeight = 12;
	/** Width of a glyph cell. */
	public final int digitWidth = 8;
	public int lineHeight;

	// The current message, wrapped into lines.
	public int lineCount;
	public int width;
	public int scroll;
	public int maxScroll;
	private short[] text;
	private int[] lineStart;
	private int[] lineEnd;
	private int viewHeight;

	private Image image;
	private int columns;

	public FontRenderer(String resPath, Image fontImage, int columnCount) throws IOException {
		image = fontImage;
		columns = columnCount;
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resPath));
		data = new short[in.readShort()][];
		for (int i = 0; i < data.length; i++) {
			data[i] = new short[in.readShort()];
			for (int k = 0; k < data[i].length; k++) {
				data[i][k] = in.readShort();
			}
		}
		in.close();
	}

	/** Lines are the glyph height plus gap apart. */
	public void init(int gap, int cellHeight) {
		lineHeight = cellHeight + gap;
	}

	public void drawText(Graphics g, int textId, int x, int y, int anchor) {
		drawCodes(g, data[textId], 0, data[textId].length, x, y, anchor);
	}

	public int textWidth(int textId) {
		return widthOf(data[textId], 0, data[textId].length);
	}

	public void drawNumber(Graphics g, int value, int x, int y, int anchor) {
		String s = Integer.toString(value);
		short[] codes = new short[s.length()];
		for (int i = 0; i < codes.length; i++) {
			char c = s.charAt(i);
			codes[i] = (short) (c == '-' ? MINUS : c - '0');
		}
		drawCodes(g, codes, 0, codes.length, x, y, anchor);
	}

	/** Width of a number as drawNumber draws it. */
	public int numberWidth(int value) {
		return Integer.toString(value).length() * digitWidth;
	}

	/** Makes textId the current message, wrapped at spaces to wrapWidth, shown viewHeight high. */
	public void setText(int textId, int wrapWidth, int viewHeight) {
		short[] t = data[textId];
		text = t;
		lineStart = new int[t.length + 1];
		lineEnd = new int[t.length + 1];
		lineCount = 0;
		width = 0;
		int start = 0;
		while (start < t.length) {
			// Take codes while they fit, at least one; then go back to the last space if a
			// word was cut.
			int end = start;
			int w = 0;
			int cut = -1;
			while (end < t.length && (end == start || w + widthOf(t, end, end + 1) <= wrapWidth)) {
				if (t[end] == SPACE) {
					cut = end;
				}
				w += widthOf(t, end, end + 1);
				end++;
			}
			if (end < t.length && t[end] != SPACE && cut > start) {
				end = cut;
			}
			lineStart[lineCount] = start;
			lineEnd[lineCount] = end;
			lineCount++;
			width = Math.max(width, widthOf(t, start, end));
			start = end;
			while (start < t.length && t[start] == SPACE) {
				start++;
			}
		}
		this.viewHeight = viewHeight;
		maxScroll = Math.max(0, height() - viewHeight);
		scroll = 0;
	}

	public void setScroll(int pos) {
		scroll = Math.max(0, Math.min(pos, maxScroll));
	}

	public void scroll(int n) {
		setScroll(scroll + n);
	}

	public void scrollBack(int n) {
		setScroll(scroll - n);
	}

	/** Draws the message from the scroll offset; leaves the clip set to its view. */
	public void draw(Graphics g, int x, int y, int anchor) {
		g.setClip(leftOf(x, width, anchor), y, width, viewHeight);
		drawLines(g, x, y - scroll, 0, lineCount, anchor);
	}

	/** Draws n lines of the message from line first, the first at y. */
	public void drawLines(Graphics g, int x, int y, int first, int n, int anchor) {
		for (int i = 0; i < n; i++) {
			drawCodes(g, text, lineStart[first + i], lineEnd[first + i], x, y + i * lineHeight, anchor);
		}
	}

	public int height() {
		return lineCount * lineHeight;
	}

	private int widthOf(short[] t, int from, int to) {
		int w = 0;
		for (int i = from; i < to; i++) {
			if (t[i] != FILLER) {
				w += digitWidth;
			}
		}
		return w;
	}

	// Anchor 1 centres on x, 8 ends at x, anything else starts at x.
	private static int leftOf(int x, int w, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			return x - w / 2;
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			return x - w;
		}
		return x;
	}

	// Each glyph is its cell of the font image, clipped inside the caller's clip.
	private void drawCodes(Graphics g, short[] t, int from, int to, int x, int y, int anchor) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		x = leftOf(x, widthOf(t, from, to), anchor);
		for (int i = from; i < to; i++) {
			int c = t[i];
			if (c != FILLER) {
				g.setClip(cx, cy, cw, ch);
				g.clipRect(x, y, digitWidth, glyphHeight);
				g.drawImage(image, x - c % columns * digitWidth, y - c / columns * glyphHeight,
						Graphics.TOP | Graphics.LEFT);
				x += digitWidth;
			}
		}
		g.setClip(cx, cy, cw, ch);
	}
}
