import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Runs the real MIDlet in MicroEmulator inside the test JVM and plays it by the handset's keys. */
final class Handset {
	static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, SELECT = 20, LEFT_SOFT = 21, RIGHT_SOFT = 22;
	/** The first screen after loading. */
	static int firstScreen = -1;

	private Handset() {
	}

	/** Starts the MIDlet once per JVM and waits until loading has finished. */
	static synchronized void start() throws Exception {
		if (Gamelet.instance == null)
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Gamelet"});
		long end = System.currentTimeMillis() + 30000;
		while (GameScreen.state == -1 && System.currentTimeMillis() < end)
			Thread.sleep(5);
		if (firstScreen == -1)
			firstScreen = GameScreen.state;
		if (GameScreen.state == -1)
			throw new AssertionError("loading did not finish");
	}

	static GameCanvas canvas() {
		return (GameCanvas) Display.getDisplay(Gamelet.instance).getCurrent();
	}

	static GameScreen screen() throws Exception {
		return (GameScreen) field(canvas(), "screen");
	}

	static StockScreen stocks() throws Exception {
		return screen().sceneView;
	}

	/** Reads a private field of the game's own objects. */
	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static int intField(Object owner, String name) throws Exception {
		return ((Number) field(owner, name)).intValue();
	}

	/** Presses and releases a key, returning once two frames have run after the press. */
	static void press(final int key) throws Exception {
		// on the display's thread, as the emulator's keypad sends them, so a frame never takes the key half-way
		onDisplay(new Runnable() {
			public void run() {
				canvas().keyPressed(-key);
			}
		});
		// keyPressed zeroes idleTicks, and each frame adds one.
		long end = System.currentTimeMillis() + 10000;
		while (GameCanvas.idleTicks < 2 && System.currentTimeMillis() < end)
			Thread.sleep(2);
		onDisplay(new Runnable() {
			public void run() {
				canvas().keyReleased(-key);
			}
		});
		frames(1);
	}

	/** Waits for the given number of frames. */
	static void frames(int count) throws Exception {
		int start = GameCanvas.idleTicks;
		long end = System.currentTimeMillis() + 10000;
		while (GameCanvas.idleTicks < start + count && GameCanvas.idleTicks >= start && System.currentTimeMillis() < end)
			Thread.sleep(2);
	}

	/** Waits until the game shows the given state. */
	static void await(int state) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (GameScreen.state != state && System.currentTimeMillis() < end)
			Thread.sleep(1);
		if (GameScreen.state != state)
			throw new AssertionError("expected state " + state + " but was " + GameScreen.state);
		frames(1);
	}

	/** Switches the game to a screen the way its screens do, and waits for it. */
	static void show(int state) throws Exception {
		GameScreen.setPendingState(state);
		await(state);
	}

	/** Runs one frame of the canvas into a Graphics that records its texts, on the display's own thread. */
	static List<String> texts() throws Exception {
		final List<String> texts = new ArrayList<String>();
		final Graphics recorder = new Graphics() {
			public void drawString(String text, int x, int y, int anchor) {
				texts.add(text);
			}

			public void drawSubstring(String text, int offset, int length, int x, int y, int anchor) {
				texts.add(text.substring(offset, offset + length));
			}

			public void drawImage(Image image, int x, int y, int anchor) {
				image.getWidth();
			}

			public void drawLine(int x1, int y1, int x2, int y2) {
			}

			public void fillRect(int x, int y, int width, int height) {
			}

			public void setClip(int x, int y, int width, int height) {
			}

			public void setColor(int rgb) {
			}

			public void setFont(Font font) {
			}
		};
		onDisplay(new Runnable() {
			public void run() {
				canvas().paint(recorder);
			}
		});
		return texts;
	}

	/** Runs the call on the display's own thread, where frames run, and waits for it. */
	static void onDisplay(final Runnable call) throws Exception {
		final Throwable[] result = new Throwable[2];
		Display.getDisplay(Gamelet.instance).callSerially(new Runnable() {
			public void run() {
				try {
					call.run();
				} catch (Throwable e) {
					result[0] = e;
				}
				synchronized (result) {
					result[1] = new Throwable();
					result.notifyAll();
				}
			}
		});
		synchronized (result) {
			if (result[1] == null)
				result.wait(10000);
		}
		if (result[0] != null)
			throw new AssertionError(result[0]);
	}

	/** Moves a menu's selection to entry with the right key, then presses select. */
	static void choose(int entry) throws Exception {
		for (int i = 0; i < 8 && intField(screen(), "selection") != entry; i++)
			press(RIGHT);
		press(SELECT);
	}

	/** Plays the year from its timeline to its ranking. */
	static void playYear() throws Exception {
		press(RIGHT_SOFT);
		await(37);
		press(RIGHT_SOFT);
		await(41);
	}
}
