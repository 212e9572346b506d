/**
 * A list of items; item i shows text id firstItemId + i. GameScreen lays it out, draws it and
 * routes the keys. Indices (cursor, firstVisible, hidden) are relative, ids are absolute.
 */
public class Menu {

	public final int itemCount;
	public final int firstItemId;
	public int cursor;
	/** First item the draw loop considers. */
	public int firstVisible;
	/** Hidden items are not drawn and take no row. */
	public final boolean[] hidden;
	/** Most rows drawn. */
	public int visibleCount;
	public int width;
	public int height;

	public Menu(int itemCount, int firstItemId) {
		this.itemCount = itemCount;
		this.firstItemId = firstItemId;
		hidden = new boolean[itemCount];
		visibleCount = itemCount;
	}

	public void setHidden(int id, boolean hide) {
		hidden[id - firstItemId] = hide;
	}

	public void setCursor(int id) {
		cursor = id - firstItemId;
	}

	/** Number of items from..to (inclusive) that are not hidden. */
	public int measureRows(int from, int to) {
		int n = 0;
		for (int i = from; i <= to; i++) {
			if (!hidden[i]) {
				n++;
			}
		}
		return n;
	}

	/** After items were hidden or shown: puts the cursor on a shown item and scrolls to it. */
	public void rebuild() {
		if (hidden[cursor]) {
			moveCursor(false);
		}
		firstVisible = 0;
		showCursor();
	}

	/** Moves the cursor to the previous (up) or next shown item, wrapping at the ends. */
	public void moveCursor(boolean up) {
		int i = cursor;
		do {
			i = (i + (up ? itemCount - 1 : 1)) % itemCount;
		} while (hidden[i] && i != cursor);
		cursor = i;
		showCursor();
	}

	// Scrolls so that the cursor is within the first visibleCount shown items from firstVisible.
	private void showCursor() {
		if (cursor < firstVisible) {
			firstVisible = cursor;
		}
		while (measureRows(firstVisible, cursor) > visibleCount) {
			firstVisible++;
		}
	}
}
