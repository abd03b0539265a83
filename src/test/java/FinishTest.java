import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A year-by-year game played to 2007, and the record table it enters. */
public class FinishTest {
	@Test
	public void finishedGameEntersTheRankingByTurnsThenPrice() throws Exception {
		Handset.start();
		Handset.show(2);
		Handset.choose(5);
		Handset.await(6);
		Handset.choose(3);
		Handset.await(8);
		assertTrue(Handset.texts().contains("还没有人进入榜单"));
		// earlier records: fewer turns, the same turns at a higher and a lower price, then more turns
		int[][] rows = {{16, 50}, {17, 200}, {17, 80}, {18, 10}, {19, 10}, {20, 10}, {21, 10}, {22, 10}, {23, 10}, {24, 10}};
		for (int row = 0; row < 10; row++) {
			GameCanvas.writePacked(row % 8, 929, row);
			GameCanvas.writePacked(rows[row][0], 2532, row);
			GameCanvas.writePacked(rows[row][1], 1252, row);
		}
		GameCanvas.writePacked(5, 2532, 10);
		Handset.press(Handset.LEFT_SOFT);
		Handset.await(6);
		Handset.choose(0);
		Handset.await(22);
		Handset.choose(2);
		Handset.await(39);
		StockScreen stocks = Handset.stocks();
		while (true) {
			Handset.playYear();
			if (stocks.year == 2007)
				break;
			Handset.press(Handset.RIGHT_SOFT);
			Handset.await(39);
		}
		assertEquals(17, Handset.intField(stocks, "turnCount"));
		Handset.press(Handset.RIGHT_SOFT);
		Handset.await(19);
		TextBank strings = Handset.screen().strings;
		assertTrue(Handset.texts().contains(strings.getText(2 * 3 + 2)));
		// the game goes in before the row of the same turns at a lower price; the rows below shift down
		assertEquals(2, GameCanvas.readPacked(929, 2));
		assertEquals(17, GameCanvas.readPacked(2532, 2));
		assertEquals(100, GameCanvas.readPacked(1252, 2));
		for (int row = 3; row < 10; row++) {
			assertEquals(rows[row - 1][0], GameCanvas.readPacked(2532, row));
			assertEquals(rows[row - 1][1], GameCanvas.readPacked(1252, row));
			assertEquals((row - 1) % 8, GameCanvas.readPacked(929, row));
		}
		assertEquals(16, GameCanvas.readPacked(2532, 0));
		assertEquals(5, GameCanvas.readPacked(2532, 10));
		assertEquals(0, GameCanvas.readPacked(1, 0));
		byte[] save = GameTest.save();
		assertEquals(17, GameTest.savedInt(save, 158 + 2 * 4));
		Handset.press(Handset.LEFT_SOFT);
		Handset.await(2);
		Handset.choose(5);
		Handset.await(6);
		Handset.choose(3);
		Handset.await(8);
		java.util.List<String> texts = Handset.texts();
		assertFalse(texts.contains("还没有人进入榜单"));
		assertTrue(texts.contains(strings.getText(2 * 3)));
		// ten records, five shown: down scrolls the list
		Handset.press(Handset.DOWN);
		assertEquals(1, Handset.intField(Handset.screen(), "selection"));
	}
}
