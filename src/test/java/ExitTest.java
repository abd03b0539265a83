/*
 * Moves the top menu to entry 3 and presses select, then polls MicroEmulator for up to ten seconds
 * until its current MIDlet is no longer Gamelet.instance, so this entry must close the MIDlet.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitEndsTheRunLoopAndDestroysTheMidlet() throws Exception {
		Handset.start();
		Handset.show(2);
		while (Handset.intField(Handset.screen(), "selection") != 3)
			Handset.press(Handset.RIGHT);
		// no frame follows the stop, so the key is not released
		Handset.canvas().keyPressed(-Handset.SELECT);
		long end = System.currentTimeMillis() + 10000;
		while (MIDletBridge.getCurrentMIDlet() == Gamelet.instance && System.currentTimeMillis() < end)
			Thread.sleep(5);
		assertNotSame(Gamelet.instance, MIDletBridge.getCurrentMIDlet());
	}
}
