/*
 * Draws integers and fixed-point decimals from one image whose digit sprites sit in rows of
 * digitHeight. Each glyph is drawn with the image shifted up by its row index times digitHeight,
 * while a clip rectangle exposes only the target cells. drawDecimal builds on drawNumber for the
 * integer part, and each draw method ends by setting a fixed 176x204 clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Renders numbers using an image with the digit sprites stacked vertically. */
public final class NumberRenderer {
	public Image image;
	public int digitWidth, digitHeight;
	
	public NumberRenderer(Image img, int width, int height) {
		image = img;
		digitWidth = width;
		digitHeight = height;
	}
	
	/**
	 * Masking with 0xd keeps the Graphics HCENTER (1), LEFT (4) and RIGHT (8) bits, and glyphs are
	 * drawn TOP|LEFT (20). For -42 with RIGHT and digitWidth 6, x moves left 3*6 = 18, row 11 is
	 * drawn there, and the digits follow. The return value is the x of the first digit, after any
	 * sign.
	 */
	public final int drawNumber(Graphics g, int x, int y, int value, int minDigits, boolean useZeroes, int anchor) {
		String str = Long.toString(Math.abs(value));
		int len = str.length();
		
		// Pad numbers
		if (minDigits>len) {
			// minDigits-len must not exceed 16; '@' minus 48 is row 16, so padding without zeroes
			// draws that row.
			str = (useZeroes?"0000000000000000":"@@@@@@@@@@@@@@@@").substring(0, minDigits-len) + str;
			len = minDigits;
		}
		
		// Adjust coordinates because of alignment and number length
		switch (anchor&0xd) {
		case 1:
			x -= (value<0?(len+1):len)*digitWidth>>1;
			break;
		case 8:
			x -= (value<0?(len+1):len)*digitWidth;
			break;
		}
		
		if (value<0) {
			g.setClip(x, y, digitWidth*len+digitWidth, digitHeight);
			g.drawImage(image, x, y-11*digitHeight, 20);
			x += digitWidth;
		} else
			g.setClip(x, y, digitWidth*len, digitHeight);
		
		int startX = x;
		for (int i=0; i<len; i++) {
			int n = str.charAt(i)-48;
			
			g.drawImage(image, x, y-n*digitHeight, 20);
			x += digitWidth;
		}
		// Sets a fixed full-area clip rather than the caller's previous one.
		g.setClip(0, 0, 176, 204);
		
		return startX;
	}
	
	/**
	 * Lays out digits like drawNumber, but the clip is the strip clipX..clipX+clipLen, so digits
	 * outside it are cut off.
	 */
	public final int drawNumberClipped(Graphics g, int x, int y, int value, int minDigits, boolean useZeroes, int anchor, int clipX, int clipLen) {
		String str = Long.toString(Math.abs(value));
		int len = str.length();
		
		// Pad numbers
		if (minDigits>len) {
			str = (useZeroes?"0000000000000000":"@@@@@@@@@@@@@@@@").substring(0, minDigits-len) + str;
			len = minDigits;
		}
		
		// Adjust coordinates because of alignment and number length
		switch (anchor&0xd) {
		case 1:
			x -= (value<0?(len+1):len)*digitWidth>>1;
			break;
		case 8:
			x -= (value<0?(len+1):len)*digitWidth;
			break;
		}
		
		if (value<0) {
			g.setClip(clipX, y, clipLen, digitHeight);
			g.drawImage(image, x, y-11*digitHeight, 20);
			x += digitWidth;
		} else
			g.setClip(clipX, y, clipLen, digitHeight);
		
		int startX = x;
		for (int i=0; i<len; i++) {
			int n = str.charAt(i)-48;
			
			g.drawImage(image, x, y-n*digitHeight, 20);
			x += digitWidth;
		}
		g.setClip(0, 0, 176, 204);
		
		return startX;
	}
	
	/** Draws number/decimals as a fixed-point decimal */
	public final void drawDecimal(Graphics g, int x, int y, int number, int decimals, int anchor) {
		// Calculate string size
		int dzeros = Long.toString(decimals).length();
		// number is the value times decimals (for example 100), and dzeros is one more than the
		// fraction digits. For 1234 and 100 with anchor RIGHT, x moves left 3 cells, 12 ends at x,
		// row 10 is drawn at x, then 3 and 4.
		String str = Long.toString(number);
		int len = Math.max(number<0?dzeros+2:dzeros+1, str.length()+1);
		int ilen = Long.toString(Math.abs(number)).length();
		
		// Adjust coordinates because of alignment and number length
		switch (anchor&0xd) {
		case 0:
			x -= digitWidth>>1;
			break;
		case 1:
			x = x+(len*digitWidth>>1)-dzeros*digitWidth;
			break;
		case 4:
			x += len*digitWidth-dzeros*digitWidth;
			break;
		case 8:
			x -= dzeros*digitWidth;
			break;
		}
		
		// Draw integer part
		drawNumber(g, x, y, number/decimals, 0, false, 24);
		
		// Values between -1 and 0 need the minus sign drawn explicitly
		if (number<0 && -number<decimals) {
			// number/decimals is 0 here, and drawNumber prints no sign for 0, so the sign goes two
			// cells left of x.
			int minusX = x-digitWidth*2;
			g.setClip(minusX, y, digitWidth, digitHeight);
			g.drawImage(image, minusX, y-11*digitHeight, 20);
		}
		g.setClip(x, y, digitWidth*dzeros, digitHeight);
		g.drawImage(image, x, y-10*digitHeight, 20);
		x += digitWidth;
		
		// Pad the fraction with leading zeroes
		int i;
		// For 5 and 100, one zero (row 0, y unshifted) is drawn, then the 5, giving 0.05.
		for (i=0; i<dzeros-ilen-1; i++) {
			g.drawImage(image, x, y, 20);
			x += digitWidth;
		}
		
		// Draw the fractional digits
		i = dzeros-ilen-1>0? ilen+1:dzeros;
		for (; i>=2; i--) {
			int n = str.charAt(str.length()+1-i)-48;
			
			g.drawImage(image, x, y-n*digitHeight, 20);
			x += digitWidth;
		}
		g.setClip(0, 0, 176, 204);
	}
}
