import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: loads the save, shows the game canvas and starts its run loop. */
public final class Gamelet extends MIDlet {
	public static Gamelet instance;
	private GameCanvas canvas;
	
	protected void startApp() {
		// startApp runs again after a pause, so the canvas and its loop are made only once.
		if (canvas==null) {
			instance = this;
			// The save must be read before the first readPacked.
			GameCanvas.loadRecord();
			canvas = new GameCanvas();
			new Thread(canvas).start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}
	
	protected void pauseApp() {
	}
	
	protected void destroyApp(boolean unconditional) {
	}
}
