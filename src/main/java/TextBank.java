import java.io.DataInputStream;

/** One entry of bank r holding texts: an unsigned short count, then each text in UTF form. */
public final class TextBank {
	public int count;
	private String[] texts;
	
	public TextBank(DataInputStream stream) throws Exception {
		count = stream.readUnsignedShort();
		texts = new String[count];
		for (int i=0; i<count; i++)
			texts[i] = stream.readUTF();
	}
	
	public final String getText(int index) {
		return texts[index];
	}
	
	/**
	 * Breaks text into lines of at most width pixels of GameCanvas.smallFont. [0] is the number of
	 * lines and [i] the number of characters of line i. n is the number of lines shown at once; the
	 * result grows past it, so every line is counted.
	 */
	public static byte[] wrap(String text, int width, int n) {
		byte[] lines = new byte[n+1];
		int start = 0;
		while (start<text.length()) {
			// A line takes at least one character, then as many more as fit.
			int end = start+1;
			int lineWidth = GameCanvas.smallFont.charWidth(text.charAt(start));
			while (end<text.length() && (lineWidth += GameCanvas.smallFont.charWidth(text.charAt(end)))<=width)
				end++;
			if (++lines[0]>=lines.length) {
				byte[] grown = new byte[lines.length+n];
				System.arraycopy(lines, 0, grown, 0, lines.length);
				lines = grown;
			}
			lines[lines[0]] = (byte)(end-start);
			start = end;
		}
		return lines;
	}
}
