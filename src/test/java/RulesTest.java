/*
 * Checks the rules that the game's jobs rest on, inside the loaded MIDlet: how GameCanvas packs
 * values into its save bytes, which slot SpriteBank's image cache evicts, that TextBank.wrap
 * covers a text with lines that cannot grow, and that StatSheet.generate gives values in range for
 * every year of its table. Handset.start runs before each test so that fonts, tables and the save
 * are ready.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, inside the running MIDlet (its save, fonts and tables loaded). */
public class RulesTest {
	@Before
	public void start() throws Exception {
		Handset.start();
	}

	@Test
	public void packedValuesAreLittleEndianOfTheirWidthAndStopAtByte239() {
		GameCanvas.writePacked(0x01020304, 164, 1);
		// readByte takes a byte index shifted left by four, and bytes 14 and 17 hold the low 0x04
		// and the high 0x01 of row 1.
		assertEquals(0x04, GameCanvas.readByte((10 + 4) << 4));
		assertEquals(0x01, GameCanvas.readByte((10 + 7) << 4));
		assertEquals(0x01020304, GameCanvas.readPacked(164, 1));
		// a one-byte field keeps the low byte and leaves its neighbour
		GameCanvas.writePacked(0x1FF, 33, 0);
		assertEquals(0xFF, GameCanvas.readPacked(33, 0));
		assertEquals(0, GameCanvas.readPacked(33, 1));
		// row 20 of a four-byte table starts at byte 238, so only its low byte is kept
		GameCanvas.writePacked(0x0A0B0C0D, 2532, 20);
		assertEquals(0x0D, GameCanvas.readPacked(2532, 20));
		assertEquals(0x0D, GameCanvas.readByte(3809));
		// Row 21 would begin past byte 239, so the write is dropped, the read gives 0 and byte 239
		// stays 0.
		GameCanvas.writePacked(7, 2532, 21);
		assertEquals(0, GameCanvas.readPacked(2532, 21));
		assertEquals(0, GameCanvas.readByte(239 << 4));
		// Row 20 is cleared again because the packed bytes stay in the running MIDlet for later
		// tests.
		GameCanvas.writePacked(0, 2532, 20);
	}

	@Test
	public void imageCacheEvictsTheLeastRecentlyUsedSlot() throws Exception {
		// With three slots, reading image 0 again makes 1 the least recently used slot, so loading
		// image 3 evicts 1 alone, and 1 then comes back as a new image.
		SpriteBank bank = new SpriteBank('s', 96, 3);
		bank.close();
		Image first = bank.getImage(0);
		Image second = bank.getImage(1);
		Image third = bank.getImage(2);
		assertSame(first, bank.getImage(0));
		bank.getImage(3);
		assertSame(third, bank.getImage(2));
		assertSame(first, bank.getImage(0));
		assertNotSame(second, bank.getImage(1));
	}

	@Test
	public void wrapCountsEveryLineOfTextLongerThanAPage() throws Exception {
		String text = Handset.screen().strings.getText(1);
		// Two lines a page forces wrap to grow its array. Every line must fit in 60 pixels and
		// must be too wide with one more character unless it ends the text, the lengths must add
		// up to the whole text, and empty text must give zero lines.
		byte[] lines = TextBank.wrap(text, 60, 2);
		assertTrue(lines[0] > 2);
		int offset = 0;
		for (int line = 1; line <= lines[0]; line++) {
			int end = offset + lines[line];
			assertTrue(GameCanvas.smallFont.substringWidth(text, offset, lines[line]) <= 60);
			if (end < text.length())
				assertTrue(GameCanvas.smallFont.substringWidth(text, offset, lines[line] + 1) > 60);
			offset = end;
		}
		assertEquals(text.length(), offset);
		assertEquals(0, TextBank.wrap("", 60, 2)[0]);
	}

	@Test
	public void everyYearOfTheTableGeneratesAPlayableSheet() throws Exception {
		for (int year = 1991; year <= 2007; year++) {
			for (int i = 0; i < 50; i++) {
				// Fifty random sheets for each year check that kind indexes kindNames, that range
				// lies within lower..upper and that each tier is -1, 0 or 1, and curve pages 0 to
				// 4 must be read without throwing.
				StatSheet sheet = new StatSheet(true);
				sheet.generate(year);
				assertTrue(sheet.kind >= 0 && sheet.kind < Handset.screen().kindNames.count);
				assertTrue(sheet.lower <= sheet.range && sheet.range <= sheet.upper);
				for (int tier : new int[] {sheet.tierA, sheet.tierB, sheet.tierC})
					assertTrue(tier >= -1 && tier <= 1);
				for (int page = 0; page <= 4; page++)
					sheet.getCurveValue(page);
			}
		}
		try {
			// A year before the table must end in ArithmeticException.
			new StatSheet(true).generate(1990);
			fail("a year outside the table has no kinds");
		} catch (ArithmeticException expected) {
		}
	}
}
