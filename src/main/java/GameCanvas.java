/*
 * Drives the game on a small fixed 176x204 screen by repainting from a background loop roughly
 * every 70 ms, first stepping through a splash-and-loading sequence and then handing each frame to
 * GameScreen. Key events from the platform are buffered in static fields and moved into currentKey
 * once per painted frame. Music and sound go through MusicTrack, with one track tracked as current
 * so it can be stopped or resumed after the app is hidden. Save data is a 239-byte buffer loaded
 * from and written to record 1 of a record store, read and written through packed addresses.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	
	
	public static final Font smallFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private GameScreen screen;
	
	public static int currentKey;
	public static int lastPressedKey;
	public static int releasedKey;
	private static int pendingKey;
	public static int idleTicks;
	private static boolean stopRequested;
	private static boolean hidden;
	
	/**
	 * Zero is the first loading step, positive values are later loading steps, and any negative
	 * value means loading is done and frames go to the game screen.
	 */
	private int screenState = 0;
	public static Graphics graphics;
	private static Sprite sprite;
	private static Image dummyImage;
	private Image splashImage;
	private Image progressImage;
	private static MusicTrack currentMusic;
	private static boolean musicPlaying;
	
	/**
	 * Zero mutes all music and sound; toggleSound switches between 0 and 255.
	 */
	public static int volume=255;
	private static Random random;
	/**
	 * Holds the 239-byte save record; every read and write below is bounded by that length.
	 */
	private static byte[] saveData;

    public GameCanvas() {
      screen=new GameScreen(this);
      
      // 0x0FFFFFFF marks "no key"
      currentKey		=	0x0FFFFFFF;
      lastPressedKey	=	0x0FFFFFFF;
      releasedKey		=	0x0FFFFFFF;
      pendingKey		=	0x0FFFFFFF;
      
      idleTicks=0;
      stopRequested=false;
      setFullScreenMode(true);
      
      random = new Random(System.currentTimeMillis());        
      		   
    }
	
    
    public static void requestStop()
    {
        stopRequested = true;        
    }
    
    /**
     * Each pass requests a repaint and then yields until 70 ms have passed, so frames come no
     * faster than about 14 per second; once requestStop sets the flag the loop ends and the app is
     * destroyed.
     */
    public final synchronized void run() {
        try {
            while (!stopRequested) {
                long timeLimit = System.currentTimeMillis() + 70;
                repaint();
                while (timeLimit > System.currentTimeMillis()) {
                    Thread.yield();
                }
            }
        } catch (Exception ex) {
        }
        Gamelet.instance.notifyDestroyed();
    }
    
	/**
	 * Music is restarted only on a return from a hide, not on the first show.
	 */
	public final void showNotify() {
		if (hidden) { 
			resumeMusic();  
		}
		hidden = false;
    }
    
	public final void hideNotify() {
		hidden=true;
    }
    
    public final void keyPressed(int keyCode) {
      // Only the most recent press before a frame is kept; paint moves it into currentKey.
      pendingKey=lastPressedKey = Math.abs(keyCode);
      idleTicks=0;
    }
    
    public final void keyReleased(int keyCode) {
      releasedKey = Math.abs(keyCode);
    }
    
    public final void paint(Graphics g) {
      graphics=g;
      
      if (sprite==null) {
        dummyImage=Image.createImage(10,10);
        sprite=new Sprite(dummyImage);
      }
      // Every frame starts with the full-screen clip, since drawClipped narrows it temporarily.
      graphics.setClip(0,0,176,204);
      graphics.setFont(smallFont);
      if (screenState<0) {
        screen.applyPendingState();
        // currentKey holds a key for exactly one frame, because pendingKey is cleared right after
        // it is copied.
        currentKey=pendingKey;
        pendingKey=0x0FFFFFFF;
        screen.paint(graphics);
        idleTicks++;
        // A release seen during a frame also clears lastPressedKey, so a held key stays readable
        // until its release is processed.
        if (releasedKey != 0x0FFFFFFF) {
            releasedKey = 0x0FFFFFFF;
      	  lastPressedKey = 0x0FFFFFFF;
        }
      } else {
        try {
            drawLoading();
        } catch (Exception e) {
        }
        // Presses made during loading are dropped rather than carried into the first game frame.
        pendingKey=0x0FFFFFFF;
      }
      graphics=null;
    }
    
	private void drawLoading() throws Exception {

		if (splashImage==null) {
		  SpriteBank l=new SpriteBank('l',0,0);
		  splashImage=l.nextImage();
		  progressImage=l.nextImage();
		  l.close();
		}
		fillScreen(0xFFFFFF);
        drawClipped(splashImage, 30,21,0,0,116,77);
        drawClipped(splashImage, 5,119,116,0,61,77);
		// State 0 moves to 10 without loading so the splash is drawn once before the blocking load
		// in state 10; state 1 draws the progress image at x = 75 + frameTick*16, so frameTick 5
		// down to 0 gives x = 155, 139, ... 75, after which state 20 loads commands.
		switch (screenState) {
		  case 0:
                screenState=10;
				break;
		  case 10:
                GameScreen.frameTick=5;
		  	    screen.load();
		  	    screenState=1;
		  	    break;
		  case 1:
		  	    graphics.drawImage(progressImage,75+GameScreen.frameTick*16,130,Graphics.TOP|Graphics.LEFT);
		  	    GameScreen.frameTick--;
		  	    if (GameScreen.frameTick<0) screenState=20;
		  	    break;
		  case 20:
		  	    graphics.drawImage(progressImage,75,130,Graphics.TOP|Graphics.LEFT);
		  	    screen.loadCommands();
                screenState=2;
				break;
		  case 2:
		  	    graphics.drawImage(progressImage,75,130,Graphics.TOP|Graphics.LEFT);
                GameScreen.scrollX++;
                // When scrollX reaches 10, the splash images are released, the screen is sent to
                // state 7 and screenState turns negative, ending loading.
                if (GameScreen.scrollX==10) {
                  splashImage=null;
      			  progressImage=null;
      			  System.gc();
                  GameScreen.setPendingState(7);
                  screenState=-100; 
                }
                break;
		}
	
    }
    
    
    public static void fillScreen(int color) {
      graphics.setColor(color);
      graphics.fillRect(0,0,176,204);
    }
    
	/**
	 * Shows only the clipWidth x clipHeight region starting at (clipX, clipY) of img at (x, y);
	 * for example the call with clipX 116 draws image columns 116 to 176 at screen x 5.
	 */
	public static void drawClipped(Image img,int x,int y,int clipX,int clipY,
		  int clipWidth,int clipHeight) {
	  graphics.setClip(x,y,clipWidth,clipHeight);
	  graphics.drawImage(img,x-clipX,y-clipY,Graphics.TOP|Graphics.LEFT);
	  graphics.setClip(0,0,176,204);
	}
    
    
    
    /**
     * Skipped while muted; any running track is stopped first, and only a track that starts
     * looping becomes current with musicPlaying set.
     */
    public static void playMusic(MusicTrack m) {
        if (volume == 0) return;
        stopMusic();                
        try {
            if (m == null)  {
                return;
            }
            if (m.prepare()) {
                if (m.loopForever()) {
                    currentMusic=m;
                    musicPlaying=true;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Only a looping track is restarted; a one-shot sound left as current stays silent.
     */
    private static void resumeMusic() {
        if (volume == 0) return;
        if (currentMusic==null) return;
        if (musicPlaying) { 
        	playMusic(currentMusic); 
        }
    }
	/**
	 * Like playMusic but plays once, and musicPlaying stays false from stopMusic so a hide and
	 * show will not replay it.
	 */
	public static void playSound(MusicTrack m) {
        if (volume == 0) return;
        stopMusic();                
        try {
            if (m == null)  {
                return;
            }
            if (m.prepare()) {
                if (m.playOnce()) {
                    currentMusic=m;
                }
            }
        } catch (Exception ex) {
        }
    }
	 
     private static void stopMusic() {
        if (currentMusic != null) {
            try {
                currentMusic.release();
            } catch (Exception ex) { }
            currentMusic = null;
        }
        musicPlaying=false;
    }
	
	 /**
	  * Switching to muted stops playback; switching back on plays m once if it is given.
	  */
	 public static void toggleSound(MusicTrack m) {
        volume = (volume != 0) ? 0 : 255;
		while (true) {
        if (volume == 0) {
            stopMusic();
			break;
        }
		
        if (m == null) 
			break;
            
        playSound(m); 
        break;
		}
    }
	
	public static int randomInt(int min, int max) {
		// For min 3 and max 7 the span is 5, so the remainder 0 to 4 shifted by 3 gives 3 to 7.
		return Math.abs(random.nextInt())%(max-min+1)+min;
      
	}
	
    public static int nextRandom() {
       return Math.abs(random.nextInt());
    }
    
    /**
     * With limit 5 and current 4, cycling gives 0 and not cycling stays at 4.
     */
    public static int nextIndex(int current,int limit,boolean cycle) {
        int next=current+1;
        if (next>=limit) next=cycle?0:limit-1;
        return next;
    }
    
    public static int prevIndex(int current,int limit,boolean cycle) {
        int next=current-1;
        if (next<0) next=cycle?limit-1:0;
        return next;
    }
    
    public static int clamp(int v,int min,int max) {
      if (v<min) return min;
      if (v>max) return max;
      return v;
    }
    
    
	public static void saveRecord() {
        RecordStore stock_v6 = null;
        try {
            stock_v6 = RecordStore.openRecordStore("stock_v6", true);
            if (stock_v6 == null) return;
            stock_v6.setRecord(1, saveData, 0 ,saveData.length);
            if (stock_v6 != null) stock_v6.closeRecordStore();
        } catch (Exception ee) {
        }    
    }
      
    public static void loadRecord() {
        RecordStore stock_v6 = null;
        try {
            stock_v6 = RecordStore.openRecordStore("stock_v6", true);
            if (stock_v6 == null) return;
            // An empty store gets a zero-filled 239-byte record, which becomes record 1; otherwise
            // record 1 is read back.
            if (stock_v6.getNumRecords() == 0) {
                saveData = null;
                saveData = new byte[239];
                stock_v6.addRecord(saveData, 0 , 239);
            } else {
                saveData = null;
                saveData = stock_v6.getRecord(1);
            }
            if (stock_v6 != null) stock_v6.closeRecordStore();
        } catch (Exception ee) {
        }    
    }
    
    // An address holds the byte offset in its upper bits and the value width in bytes in its low 4 bits
    public static byte readByte(int blockAddr) {
        int byteAddr=blockAddr>>4;
        return byteAddr<239?saveData[byteAddr]:0;        
    }
    
    public static int readPacked(int blockAddr,int itemSize) {
        int result=0;
        // The low 4 bits give the byte count and also scale itemSize; for address (10<<4)|2 and
        // itemSize 3 the start is 10 + 2*3 = 16 and bytes 16 and 17 form the result.
        int packID=blockAddr&0xF;
        int byteAddr=blockAddr>>4;
        byteAddr+=packID*itemSize;
        if (byteAddr>=239) return 0;
        int i;
        // little-endian
        for (i=0;(byteAddr<239)&&(i<packID);i++,byteAddr++) {
            result |= ((0xFF)&saveData[byteAddr])<<(i<<3); 
        }
        return result;
    }
    
    public static void writePacked(int value,int blockAddr,int itemSize) {
        int packID=blockAddr&0xF;
        int byteAddr=blockAddr>>4;
        byteAddr+=packID*itemSize;
        if (byteAddr>=239) return;
        int i;
        // Writes the same bytes readPacked reads, lowest byte first, stopping at the end of the
        // buffer.
        for (i=0;(byteAddr<239)&&(i<packID);i++,byteAddr++) {
            saveData[byteAddr] = (byte)(value&0xFF);
            value>>=8;
        }
    }
    
}
