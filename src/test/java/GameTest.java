/*
 * Each test works on the one MIDlet that Handset.start leaves running in the JVM, so it first
 * jumps to a known numbered state with Handset.show rather than relying on where an earlier test
 * stopped. It then presses keys through Handset, waits for GameScreen states and checks private
 * fields read by reflection, GameCanvas statics or the saved record. The save and savedInt helpers
 * read record 1 of the "stock_v6" store as little-endian ints at fixed byte offsets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The jobs of the menus and of a played year, each through the running MIDlet. */
public class GameTest {
	@Before
	public void start() throws Exception {
		Handset.start();
	}

	@Test
	public void loadingEndsAtTheSoundPrompt() throws Exception {
		// Handset.start records the first state seen after loading leaves -1, and 7 is the sound
		// prompt.
		assertEquals(7, Handset.firstScreen);
	}

	@Test
	public void soundPromptSetsTheVolumeAndOpensTheStartScreen() throws Exception {
		Handset.show(7);
		Handset.press(Handset.LEFT_SOFT);
		Handset.await(0);
		// Left soft turns sound off (volume 0) and right soft turns it fully on (255), and both
		// lead on to state 0.
		assertEquals(0, GameCanvas.volume);
		Handset.show(7);
		Handset.press(Handset.RIGHT_SOFT);
		Handset.await(0);
		assertEquals(255, GameCanvas.volume);
	}

	@Test
	public void loopedMusicPlaysAndResumesAfterTheCanvasIsShownAgain() throws Exception {
		Handset.show(7);
		Handset.press(Handset.RIGHT_SOFT);
		Handset.await(0);
		// The player is two objects deep: the private player field of the screen's titleMusic
		// object.
		Player music = (Player) Handset.field(Handset.field(Handset.screen(), "titleMusic"), "player");
		assertEquals(Player.STARTED, music.getState());
		// the handset stops sound while another screen hides the game
		music.stop();
		// Hiding and then showing the canvas copies what the handset does around another screen,
		// and the check after this shows that showNotify restarts the stopped player.
		Handset.canvas().hideNotify();
		Handset.canvas().showNotify();
		assertEquals(Player.STARTED, music.getState());
	}

	@Test
	public void startScreenOpensTheTopMenuOnAnyKey() throws Exception {
		Handset.show(0);
		Handset.press(Handset.UP);
		Handset.await(2);
	}

	@Test
	public void topMenuEntriesReachTheirScreens() throws Exception {
		// Each pair is a top-menu entry and the state it must reach, and entries that lead to
		// state 6 must also set StockScreen.mode to the entry number.
		int[][] entries = {{0, 6}, {1, 9}, {2, 4}, {5, 6}};
		for (int[] entry : entries) {
			Handset.show(2);
			Handset.choose(entry[0]);
			Handset.await(entry[1]);
			if (entry[1] == 6)
				assertEquals(entry[0], Handset.stocks().mode);
		}
		Handset.show(2);
		int volume = GameCanvas.volume;
		// Entry 4 toggles the volume between 0 and 255 without leaving the menu, and a second
		// select toggles it back while the state stays 2.
		Handset.choose(4);
		assertEquals(volume == 0 ? 255 : 0, GameCanvas.volume);
		Handset.press(Handset.SELECT);
		assertEquals(volume, GameCanvas.volume);
		assertEquals(2, GameScreen.state);
	}

	@Test
	public void helpPagesStopAtTheEndsAndBackReturns() throws Exception {
		Handset.show(2);
		Handset.choose(2);
		Handset.await(4);
		GameScreen screen = Handset.screen();
		// pageIndex runs from 0 to pageCount-1, so left on page 0 and one right press more than
		// needed must both leave it clamped at an end.
		int last = Handset.intField(screen, "pageCount") - 1;
		assertTrue(last > 0);
		Handset.press(Handset.LEFT);
		assertEquals(0, Handset.intField(screen, "pageIndex"));
		for (int i = 0; i <= last; i++)
			Handset.press(Handset.RIGHT);
		assertEquals(last, Handset.intField(screen, "pageIndex"));
		Handset.press(Handset.LEFT_SOFT);
		Handset.await(2);
	}

	@Test
	public void directoryMovesOpensAnEntryAndPagesItsText() throws Exception {
		Handset.show(2);
		Handset.show(9);
		GameScreen screen = Handset.screen();
		// Up at selection 0 stays at 0 and down moves by one, while right from 1 lands on 6.
		Handset.press(Handset.UP);
		assertEquals(0, Handset.intField(screen, "selection"));
		Handset.press(Handset.DOWN);
		assertEquals(1, Handset.intField(screen, "selection"));
		Handset.press(Handset.RIGHT);
		assertEquals(6, Handset.intField(screen, "selection"));
		Handset.press(Handset.SELECT);
		// Select opens the entry, and frameTick becomes 1. The test expects text 12 of the
		// directory bank to be drawn and text 13 to be the paged body.
		assertEquals(1, GameScreen.frameTick);
		TextBank directory = (TextBank) Handset.field(screen, "directory");
		assertTrue(Handset.texts().contains(directory.getText(12)));
		byte[] lines = TextBank.wrap(directory.getText(13), 138, 6);
		// Six lines make a page, so the last page index is ceil(lines/6)-1. For example, 14 lines
		// give (14+5)/6-1 = 2.
		int last = (lines[0] + 5) / 6 - 1;
		assertTrue(last > 0);
		for (int i = 0; i <= last; i++)
			Handset.press(Handset.RIGHT);
		assertEquals(last, Handset.intField(screen, "textPage"));
		// The first left soft closes the open entry back to the list (frameTick 0, state 9), and
		// the second leaves for the top menu.
		Handset.press(Handset.LEFT_SOFT);
		assertEquals(0, GameScreen.frameTick);
		assertEquals(9, GameScreen.state);
		Handset.press(Handset.LEFT_SOFT);
		Handset.await(2);
	}

	@Test
	public void gameMenuStartsContinuesOnlyASaveAndOpensTheRanking() throws Exception {
		Handset.show(2);
		Handset.choose(0);
		Handset.await(6);
		// mode 0 has no save here, so continue stays
		Handset.choose(1);
		Handset.frames(3);
		assertEquals(6, GameScreen.state);
		// Entry 3 opens the ranking (state 8), where the test expects the empty-ranking text, and
		// left soft returns to the game menu.
		Handset.choose(3);
		Handset.await(8);
		assertTrue(Handset.texts().contains("还没有人进入榜单"));
		Handset.press(Handset.LEFT_SOFT);
		Handset.await(6);
		// Entry 0 starts a new game and leads to the stock choice in state 22.
		Handset.choose(0);
		Handset.await(22);
	}

	@Test
	public void stockChoiceGivesThePlayerTheStockAndThreeOthers() throws Exception {
		// mode takes 0 and then 5, the two top-menu entries that open the game menu.
		for (int mode = 0; mode <= 5; mode += 5) {
			Handset.show(2);
			Handset.choose(mode);
			Handset.await(6);
			Handset.choose(0);
			Handset.await(22);
			// Choosing stock 3 must put 3 in slot 0, and a bitmask of the ids with exactly four
			// bits set shows that the four slots hold distinct stocks.
			Handset.choose(3);
			Handset.await(39);
			StockScreen stocks = Handset.stocks();
			byte[] ids = (byte[]) Handset.field(stocks, "stockIds");
			assertEquals(3, ids[0]);
			int seen = 0;
			for (byte id : ids)
				seen |= 1 << id;
			assertEquals(4, Integer.bitCount(seen));
			// Mode 5 must begin in 1991, while mode 0 may begin in any year from 1991 to 2007.
			if (mode == 5)
				assertEquals(1991, stocks.year);
			else
				assertTrue(stocks.year >= 1991 && stocks.year <= 2007);
		}
	}

	/** Starts a year-by-year game with stock 0 and waits for its timeline. */
	private static StockScreen newYearByYearGame() throws Exception {
		// The states run 2, 6, 22 and then 39: top menu, game menu with mode 5, stock choice with
		// stock 0, and the timeline.
		Handset.show(2);
		Handset.choose(5);
		Handset.await(6);
		Handset.choose(0);
		Handset.await(22);
		Handset.choose(0);
		Handset.await(39);
		return Handset.stocks();
	}

	@Test
	public void timelineCounterComesToRestOnTheYear() throws Exception {
		StockScreen stocks = newYearByYearGame();
		GameScreen screen = Handset.screen();
		long end = System.currentTimeMillis() + 20000;
		// The counter moves toward the year in steps. The loop waits up to 20 seconds for it, and
		// ten more frames then confirm that it stays there with its phase back at 0.
		while (Handset.intField(screen, "odometerValue") != stocks.year && System.currentTimeMillis() < end)
			Thread.sleep(5);
		Handset.frames(10);
		assertEquals(stocks.year, Handset.intField(screen, "odometerValue"));
		assertEquals(0, Handset.intField(screen, "odometerPhase"));
		assertTrue(Handset.texts().contains("当年大事记：" + ((TextBank) Handset.field(screen, "eventTexts")).getText(Handset.intField(screen, "eventIndex"))));
		// the table's last event in the current year: once its caption has left, the year's first event follows
		short[] years = (short[]) Handset.field(screen, "eventYears");
		int last = years.length - 1;
		short lastYear = years[last];
		// The last event's year is moved to the current year so that the wrap case is reached, and
		// it is put back after the frames because later tests use the same table.
		years[last] = (short) stocks.year;
		Field index = GameScreen.class.getDeclaredField("eventIndex");
		index.setAccessible(true);
		index.setInt(screen, last);
		// A scrollX far to the left makes the caption count as gone, so the next frames must
		// advance eventIndex from the last entry back to 0.
		GameScreen.scrollX = -10000;
		Handset.frames(3);
		years[last] = lastYear;
		assertEquals(0, Handset.intField(screen, "eventIndex"));
	}

	@Test
	public void inGameMenuReturnsOpensTheDirectoryAndQuitsOrContinues() throws Exception {
		newYearByYearGame();
		// In the timeline, left soft opens the in-game menu (20) and a second left soft returns to
		// 39.
		Handset.press(Handset.LEFT_SOFT);
		Handset.await(20);
		Handset.press(Handset.LEFT_SOFT);
		Handset.await(39);
		Handset.press(Handset.LEFT_SOFT);
		Handset.await(20);
		// Entry 1 opens the directory, whose left soft now returns to the in-game menu rather than
		// the top menu.
		Handset.choose(1);
		Handset.await(9);
		Handset.press(Handset.LEFT_SOFT);
		Handset.await(20);
		int volume = GameCanvas.volume;
		// Entry 2 toggles the volume, and the select that follows toggles it back.
		Handset.choose(2);
		assertEquals(volume == 0 ? 255 : 0, GameCanvas.volume);
		Handset.press(Handset.SELECT);
		// Entry 0 goes on into the year through states 40 and 42, and entry 3 of a fresh in-game
		// menu quits to the top menu.
		Handset.choose(0);
		Handset.await(40);
		Handset.await(42);
		Handset.show(20);
		Handset.choose(3);
		Handset.await(2);
	}

	@Test
	public void aYearRunsSceneCurvesSummaryAndRanking() throws Exception {
		StockScreen stocks = newYearByYearGame();
		// Right soft carries the year through states 40, 42 and 37, and a second right soft
		// reaches 41, after which roundCounter must read 1.
		Handset.press(Handset.RIGHT_SOFT);
		Handset.await(40);
		Handset.await(42);
		Handset.await(37);
		Handset.press(Handset.RIGHT_SOFT);
		Handset.await(41);
		assertEquals(1, Handset.intField(stocks, "roundCounter"));
	}

	static int savedInt(byte[] save, int offset) {
		// The low three bytes are masked to 0..255 and the top byte keeps its sign, so negative
		// values survive. For example, bytes C7 07 00 00 give 0x07C7 = 1991.
		return (save[offset] & 0xFF) | (save[offset + 1] & 0xFF) << 8 | (save[offset + 2] & 0xFF) << 16 | save[offset + 3] << 24;
	}

	static byte[] save() throws Exception {
		// The false argument opens the store without creating it, and record 1 is where the game
		// keeps its save.
		RecordStore store = RecordStore.openRecordStore("stock_v6", false);
		byte[] save = store.getRecord(1);
		store.closeRecordStore();
		return save;
	}

	@Test
	public void nextYearSavesAndContinueRestoresTheGame() throws Exception {
		StockScreen stocks = newYearByYearGame();
		Handset.playYear();
		Handset.press(Handset.RIGHT_SOFT);
		Handset.await(39);
		assertEquals(1992, stocks.year);
		// After a year is played and the next begins, the shown year is 1992 while offset 50 of
		// the save holds 1991.
		assertEquals(1991, savedInt(save(), 50));
		Handset.playYear();
		byte[] ids = ((byte[]) Handset.field(stocks, "stockIds")).clone();
		int[] prices = ((int[]) Handset.field(stocks, "prices")).clone();
		Handset.press(Handset.LEFT_SOFT);
		Handset.await(2);
		// Leaving for the top menu writes the save. Byte 0 is 1, offset 42 holds the turn count 2,
		// bytes 2 to 5 hold the stock ids, and offsets 10, 14, 18 and 22 hold the four prices.
		byte[] save = save();
		assertEquals(1, save[0]);
		assertEquals(1992, savedInt(save, 50));
		assertEquals(2, savedInt(save, 42));
		for (int slot = 0; slot < 4; slot++) {
			assertEquals(ids[slot], save[2 + slot]);
			assertEquals(prices[slot], savedInt(save, 10 + slot * 4));
		}
		// scramble what continue must restore
		Handset.choose(0);
		Handset.await(6);
		Handset.choose(0);
		Handset.await(22);
		// This picks stock 7, or 6 when slot 0 already holds 7, so that the live first id differs
		// from the saved one.
		Handset.choose(ids[0] == 7 ? 6 : 7);
		Handset.await(39);
		Handset.show(2);
		Handset.choose(5);
		Handset.await(6);
		// With a saved game present, the game menu's selection starts on continue (1).
		assertEquals(1, Handset.intField(Handset.screen(), "selection"));
		Handset.press(Handset.SELECT);
		Handset.await(39);
		// Continuing resumes one year after the save, 1993, with turn count 3 and the saved ids
		// and prices.
		assertEquals(1993, stocks.year);
		assertEquals(3, Handset.intField(stocks, "turnCount"));
		for (int slot = 0; slot < 4; slot++) {
			assertEquals(ids[slot], ((byte[]) Handset.field(stocks, "stockIds"))[slot]);
			assertEquals(prices[slot], ((int[]) Handset.field(stocks, "prices"))[slot]);
		}
		assertNotEquals(0, GameCanvas.readPacked(1, 0));
	}
}
