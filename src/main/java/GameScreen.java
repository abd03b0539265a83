/*
 * Runs the title, menu, help, ranking and year-timeline screens of a screen-state machine, and
 * passes the trading screens on to StockScreen. load reads every text, font, event and table
 * resource from one bank in a fixed order, and loadCommands must follow it because it reads banks
 * from the sceneView that load creates. A screen change is requested through setPendingState and
 * only takes effect in applyPendingState, which records previousState, resets the shared frameTick
 * and scrollX counters and sets up per-screen fields. paint dispatches on the static state, and
 * each draw method both reads GameCanvas.currentKey and draws, so input is handled while painting.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class GameScreen {
   /**
    * Indexed by month number 1 to 12, with slot 0 unused; drawTimeline divides by it to place a
    * day inside its 60-pixel month, so an event month outside 1 to 12 would index outside it.
    */
   private byte[] daysInMonth = {0, 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
   /**
    * eventYears, eventMonths and eventDays are parallel arrays filled by readEvents, and the same
    * index also selects the caption in eventTexts.
    */
   private short[] eventYears;
   private byte[] eventMonths;
   private byte[] eventDays;
   /**
    * In this class the current screen id changes only in the constructor and in applyPendingState;
    * paint uses it to choose what to draw.
    */
   public static int state;
   private int eventIndex;
   private int eventCount;
   /**
    * -1 means no change is requested; because setPendingState simply overwrites it, the last
    * request made before applyPendingState runs wins.
    */
   public static int pendingState = -1;
   private int textPage;
   /**
    * The screen shown before the last applied change; back keys on the paged list and directory
    * return to it, and state 39 uses it to tell a return from the overlay menu.
    */
   public static int previousState = -1;
   /**
    * Number of 8-item pages in pageTexts, rounded up in load.
    */
   private int pageCount;
   /**
    * Horizontal pixel scroll of the month strip, eased toward the target computed in drawTimeline.
    */
   private int timelineScroll;
   /**
    * Shared per-screen counter that is zeroed on every state change; screens use it differently,
    * as a blink counter, an arrow nudge of up to 3 pixels, a text scroll offset, or the
    * directory's list/reading flag.
    */
   public static int frameTick = 0;
   /**
    * X position of the timeline caption; it starts at 176 and moves 4 pixels left each frame.
    */
   public static int scrollX = 0;
   /**
    * Pixel distance of the date marker from the centre x 88; it shrinks by an eighth each frame.
    */
   private int markerOffset;
   /**
    * Month of the caption shown before; an event in an earlier month is placed one 720-pixel lap
    * further on so the strip keeps moving forward.
    */
   private int lastMonth;
   /**
    * Value of the four rolling digits, packed in decimal; odometerPhase packs each digit's roll
    * step in the same decimal places.
    */
   private int odometerValue;
   private int odometerPhase;
   /**
    * Frame counter for the waiting animation on the timeline, and the arrow nudge in
    * drawSelectionMenu.
    */
   private int animTick;
   /**
    * sceneEffect and sceneNextState are stored by enterScene and used by drawScene in state 40.
    */
   private int sceneEffect;
   private int sceneNextState;
   private int selection;
   private int pageIndex;
   public StockScreen sceneView;
   private TextBank pageTexts;
   private int itemCount;
   /**
    * icons, images and stockImages are only aliases of the sceneView banks and are assigned in
    * loadCommands.
    */
   private SpriteBank icons;
   private SpriteBank images;
   private SpriteBank stockImages;
   private MusicTrack titleMusic;
   public static MusicTrack cmdOk;
   public static MusicTrack cmdAmountA;
   public static MusicTrack cmdAmountB;
   public static MusicTrack cmdQuantity;
   public static MusicTrack cmdConfirm;
   public static MusicTrack cmdStart;
   public static MusicTrack cmdUp;
   public static MusicTrack cmdDown;
   public static MusicTrack cmdPrev;
   public static MusicTrack cmdSelect;
   public static MusicTrack cmdNext;
   public static MusicTrack cmdExit;
   public TextBank strings;
   public TextBank kindNames;
   private TextBank directory;
   private TextBank eventTexts;
   public NumberRenderer numberFont;
   public NumberRenderer monthFont;

   /**
    * The canvas argument is not used; state starts at -1, which paint leaves blank until a pending
    * state is applied.
    */
   public GameScreen(GameCanvas canvas) {
      state = -1;
   }

   /**
    * Every nextImage and nextStream call takes the next entry of the 'r' bank, so the order of the
    * calls below must match the order in which the resource stores them.
    */
   public final void load() throws Exception {
      GameCanvas.nextRandom();
      this.sceneView = new StockScreen(this);
      SpriteBank sprites = new SpriteBank('r', 0, 0);
      this.sceneView.load(sprites.nextStream());
      this.sceneView.fontA = new NumberRenderer(sprites.nextImage(), 12, 15);
      this.sceneView.fontB = new NumberRenderer(sprites.nextImage(), 6, 7);
      this.sceneView.fontC = new NumberRenderer(sprites.nextImage(), 6, 7);
      this.sceneView.fontD = new NumberRenderer(sprites.nextImage(), 8, 13);
      this.sceneView.fontE = new NumberRenderer(sprites.nextImage(), 6, 7);
      this.sceneView.fontF = new NumberRenderer(sprites.nextImage(), 7, 9);
      this.numberFont = new NumberRenderer(sprites.nextImage(), 7, 10);
      this.monthFont = new NumberRenderer(sprites.nextImage(), 7, 10);
      this.directory = new TextBank(sprites.nextStream());
      this.strings = new TextBank(sprites.nextStream());
      this.pageTexts = new TextBank(sprites.nextStream());
      // Example: 19 texts give 19 / 8 = 2 full pages, and the remainder 3 adds a third page.
      this.itemCount = this.pageTexts.count;
      this.pageCount = this.pageTexts.count / 8;
      if (this.itemCount % 8 != 0) {
         this.pageCount++;
      }

      this.eventTexts = new TextBank(sprites.nextStream());
      // readEvents and StatSheet.loadTables each consume exactly one stream here, so they too must
      // stay in this order.
      this.readEvents(sprites.nextStream());
      this.kindNames = new TextBank(sprites.nextStream());
      StatSheet.loadTables(sprites.nextStream());
      // The bank is closed only after its last stream has been read.
      sprites.close();
      // The 's' bank becomes the images alias in loadCommands; applyPendingState clears its cache
      // on states 32, 38, 39 and 40.
      this.sceneView.imageBank = new SpriteBank('s', 96, 24);
      this.sceneView.imageBank.close();
   }

   /**
    * Dereferences sceneView, so it fails unless load has run first; it must also run before paint,
    * because every draw method reads icons, images or stockImages.
    */
   public final void loadCommands() throws Exception {
      this.sceneView.stockIcons = new SpriteBank('f', 32, 5);
      this.sceneView.stockIcons.close();
      this.sceneView.iconBank = new SpriteBank('b', 10, 1);
      this.sceneView.iconBank.close();
      // The title track is played with playMusic on states 0 and 16; the static tracks are played
      // with playSound or passed to toggleSound by the screens below and possibly by other
      // classes.
      this.titleMusic = new MusicTrack(0);
      cmdOk = new MusicTrack(1);
      cmdAmountA = new MusicTrack(2);
      cmdAmountB = new MusicTrack(3);
      cmdQuantity = new MusicTrack(4);
      cmdConfirm = new MusicTrack(5);
      cmdStart = new MusicTrack(9);
      cmdPrev = new MusicTrack(12);
      cmdNext = new MusicTrack(14);
      cmdUp = new MusicTrack(110);
      cmdDown = new MusicTrack(111);
      cmdSelect = new MusicTrack(113);
      cmdExit = new MusicTrack(116);
      this.icons = this.sceneView.iconBank;
      this.images = this.sceneView.imageBank;
      this.stockImages = this.sceneView.stockIcons;
   }

   /**
    * Doing the switch here rather than in setPendingState lets a draw method request a new screen
    * in the middle of a frame and still finish drawing the old one.
    */
   public final void applyPendingState() {
      if (pendingState < 0) {
         return;
      }

      previousState = state;
      state = pendingState;
      pendingState = -1;
      // frameTick and scrollX are shared by all screens, so they are zeroed before any screen
      // reads them.
      frameTick = 0;
      scrollX = 0;
      this.sceneView.clearEffects();
      switch (state) {
         // State 0 starts the title music and then falls through to the empty break, so it has no
         // other setup.
         case 0:
            GameCanvas.playMusic(this.titleMusic);
         case 1:
         case 3:
         case 5:
         case 7:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 17:
         case 18:
         case 19:
         case 21:
         case 23:
         case 24:
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
         case 31:
         case 33:
         case 34:
         case 35:
         case 37:
         case 41:
         case 42:
         case 43:
         default:
            break;
         // The top menu opens with its sixth entry (index 5) highlighted.
         case 2:
            this.selection = 5;
            break;
         case 4:
            this.pageIndex = 0;
            break;
         // The main menu starts on entry 1 when the packed value read for the current table (slot
         // 0 for mode 5, slot 1 otherwise) is nonzero, and on entry 0 when it is zero.
         case 6:
            this.selection = GameCanvas.readPacked(1, this.sceneView.mode == 5 ? 0 : 1) != 0 ? 1 : 0;
            break;
         case 8:
            this.selection = 0;
            break;
         case 9:
            this.selection = 0;
            this.textPage = 0;
            break;
         case 16:
            GameCanvas.playMusic(this.titleMusic);
            break;
         case 20:
         case 22:
            this.selection = 0;
            break;
         // These screens load many images, so both sprite caches are emptied on entry.
         case 32:
         case 38:
         case 40:
            this.images.clearCache();
            this.icons.clearCache();
            break;
         case 36:
            GameCanvas.playSound(cmdQuantity);
            break;
         case 39:
            this.images.clearCache();
            this.icons.clearCache();
            // Coming back from state 20, which draws over the timeline, skips this setup so the
            // caption, marker and counter carry on where they were.
            if (previousState != 20) {
               GameCanvas.playSound(cmdOk);

               // Picks the first event of the current year; if there is none, eventIndex keeps its
               // old value.
               for (int i = 0; i < this.eventCount; i++) {
                  if (this.eventYears[i] == this.sceneView.year) {
                     this.eventIndex = i;
                     break;
                  }
               }

               // The caption starts at the right edge (176), and a marker offset of 88 starts the
               // marker at x 0 so it slides in to the centre.
               scrollX = 176;
               this.markerOffset = 88;
               this.timelineScroll = 0;
               this.lastMonth = 6;
               // The counter starts from a random four-digit value and rolls toward the current
               // year.
               this.odometerValue = GameCanvas.randomInt(0, 9999);
               this.odometerPhase = 0;
            }
      }
   }

   /**
    * Only records the request; applyPendingState performs it.
    */
   public static void setPendingState(int nextState) {
      pendingState = nextState;
   }

   /**
    * Anchor 24 is TOP|RIGHT, so the label ends at x 170; drawLeftSoftKey uses 20, TOP|LEFT, and
    * starts at x 6.
    */
   public static void drawRightSoftKey(String text, int color) {
      GameCanvas.graphics.setColor(color);
      GameCanvas.graphics.drawString(text, 170, 181, 24);
   }

   public static void drawLeftSoftKey(String text, int color) {
      GameCanvas.graphics.setColor(color);
      GameCanvas.graphics.drawString(text, 6, 181, 20);
   }

   /**
    * States without a case here, including 1, 3, 5, 18 and unknown ids, draw nothing from this
    * class.
    */
   public final void paint(Graphics graphics) {
      switch (state) {
         case 0:
            this.drawStartPrompt();
            return;
         case 1:
         case 3:
         case 5:
         case 18:
         default:
            return;
         case 2:
            this.drawTopMenu(graphics);
            return;
         case 4:
            this.drawPagedList(graphics);
            return;
         case 6:
            this.drawMainMenu(graphics);
            return;
         case 7:
            this.drawSoundPrompt(graphics);
            return;
         case 8:
            this.drawRanking(graphics);
            return;
         case 9:
            this.drawDirectory(graphics);
            return;
         case 19:
            this.drawEndScreen(graphics);
            return;
         case 20:
            this.drawSelectionMenu(graphics);
            return;
         case 22:
            this.drawOptionList(graphics);
            return;
         case 32:
            this.sceneView.paintTransition(graphics);
            return;
         case 33:
            this.sceneView.paintConfirm(graphics);
            return;
         case 34:
            this.sceneView.paintTrade(graphics);
            return;
         case 35:
            this.sceneView.paintMarket(graphics);
            return;
         case 36:
            this.sceneView.paintQuantity(graphics);
            return;
         case 37:
            this.sceneView.paintSummary(graphics);
            return;
         case 38:
            this.sceneView.paintPriceChange(graphics);
            return;
         case 39:
            this.drawTimeline(graphics);
            return;
         case 40:
            this.drawScene(graphics);
            return;
         case 41:
            this.sceneView.paintRanking(graphics);
            return;
         case 42:
            this.sceneView.paintIntro(graphics);
            return;
         case 43:
            this.sceneView.paintScroll(graphics);
      }
   }

   private void drawStartPrompt() {
      // 0x0FFFFFFF marks a frame with no key, the same value drawSelectionMenu writes to swallow
      // one.
      if (GameCanvas.currentKey != 0x0FFFFFFF) {
         GameCanvas.playSound(cmdStart);
         setPendingState(2);
      }

      // The prompt is drawn four times in black, one pixel off in each direction, and then in
      // white on top, which gives an outline; it shows only while frameTick is 0 to 3.
      GameCanvas.graphics.drawImage(this.icons.getImage(3), 0, 0, 20);
      if (frameTick < 4) {
         GameCanvas.graphics.setColor(0);
         GameCanvas.graphics.drawString("按任意键开始", 87, 180, 17);
         GameCanvas.graphics.drawString("按任意键开始", 89, 180, 17);
         GameCanvas.graphics.drawString("按任意键开始", 88, 181, 17);
         GameCanvas.graphics.drawString("按任意键开始", 88, 179, 17);
         GameCanvas.graphics.setColor(0xFFFFFF);
         GameCanvas.graphics.drawString("按任意键开始", 88, 180, 17);
      }

      // Masking with 7 keeps frameTick cycling through 0 to 7, so the prompt blinks on for 4
      // frames and off for 4.
      frameTick++;
      frameTick &= 7;
   }

   /**
    * Keys 2 or 52 go to the previous page and 5 or 54 to the next; key 21 returns to
    * previousState.
    */
   private void drawPagedList(Graphics graphics) {
      switch (GameCanvas.currentKey) {
         case 2:
         case 52:
            this.pageIndex = GameCanvas.prevIndex(this.pageIndex, this.pageCount, false);
            GameCanvas.playSound(cmdPrev);
            break;
         case 5:
         case 54:
            this.pageIndex = GameCanvas.nextIndex(this.pageIndex, this.pageCount, false);
            GameCanvas.playSound(cmdNext);
            break;
         case 21:
            setPendingState(previousState);
            GameCanvas.playSound(cmdSelect);
      }

      graphics.drawImage(this.icons.getImage(4), 0, 0, 20);
      graphics.drawImage(this.images.getImage(24), 0, 174, 20);
      graphics.setColor(0x007ECE);
      // The left arrow appears only when there is an earlier page, and the right arrow only when
      // there is a later one.
      if (this.pageIndex > 0) {
         graphics.drawLine(6, 102, 6, 96);
         graphics.drawLine(5, 102, 2, 99);
         graphics.drawLine(2, 99, 5, 96);
      }

      if (this.pageIndex < this.pageCount - 1) {
         graphics.drawLine(169, 102, 169, 96);
         graphics.drawLine(170, 102, 173, 99);
         graphics.drawLine(173, 99, 170, 96);
      }

      int lineY = 7;
      // Draws up to 8 texts per page, 19 pixels apart; for example, page index 2 of 19 texts shows
      // texts 16 to 18 only.
      int item = this.pageIndex * 8;

      for (int row = 0; row < 8 && item < this.itemCount; item++) {
         graphics.drawString(this.pageTexts.getText(item), 10, lineY, 20);
         lineY += 19;
         row++;
      }

      // Anchor 33 is BOTTOM|HCENTER; the footer reads, for example, "- 3/3 -".
      graphics.drawString(new StringBuffer().append("- ").append(this.pageIndex + 1).append("/").append(this.pageCount).append(" -").toString(), 88, 201, 33);
      drawLeftSoftKey("返回", 0x007ECE);
   }

   /**
    * A choice is acted on in the same frame as its key; entries 0 and 5 both set the StockScreen
    * mode to the entry number before opening the main menu.
    */
   private void drawTopMenu(Graphics graphics) {
      int chosen = -1;
      switch (GameCanvas.currentKey) {
         case 2:
         case 52:
            // frameTick of ±3 pushes the left or right arrow image outward by up to 3 pixels, and
            // the decrements at the end bring it back by one pixel per frame.
            frameTick = -3;
            this.selection = GameCanvas.prevIndex(this.selection, 6, true);
            GameCanvas.playSound(cmdPrev);
            break;
         case 5:
         case 54:
            frameTick = 3;
            this.selection = GameCanvas.nextIndex(this.selection, 6, true);
            GameCanvas.playSound(cmdNext);
            break;
         case 20:
         case 22:
         case 53:
            chosen = this.selection;
            GameCanvas.playSound(cmdSelect);
      }

      switch (chosen) {
         case 0:
         case 5:
            this.sceneView.mode = chosen;
            setPendingState(6);
            break;
         case 1:
            setPendingState(9);
            break;
         case 2:
            setPendingState(4);
            break;
         case 3:
            GameCanvas.requestStop();
            break;
         case 4:
            GameCanvas.toggleSound(cmdConfirm);
      }

      GameCanvas.fillScreen(0xEBF9FF);
      graphics.drawImage(this.icons.getImage(3), 0, 0, 20);
      graphics.drawImage(this.images.getImage(50), 88, 176, 17);
      // Image 49 is a strip of 13-pixel-high labels; entry 4 shows row 6 when the volume is 0 and
      // row 4 otherwise, and other entries show their own row, so entry 2 is cut from source y 26.
      int frame = this.selection == 4 ? (GameCanvas.volume == 0 ? 6 : 4) : this.selection;
      GameCanvas.drawClipped(this.images.getImage(49), 63, 180, 0, frame * 13, 49, 13);
      graphics.drawImage(this.images.getImage(51), frameTick < 0 ? frameTick + 33 : 33, 179, 17);
      graphics.drawImage(this.images.getImage(52), frameTick > 0 ? frameTick + 143 : 143, 179, 17);
      if (frameTick < 0) {
         frameTick++;
      }

      if (frameTick > 0) {
         frameTick--;
      }
   }

   /**
    * Confirm keys set the volume to 255 and key 21 sets it to 0; both then go to the start prompt,
    * state 0.
    */
   private void drawSoundPrompt(Graphics graphics) {
      GameCanvas.fillScreen(0x6CC8FF);
      graphics.drawImage(this.icons.getImage(7), 0, 23, 20);
      switch (GameCanvas.currentKey) {
         case 20:
         case 22:
         case 53:
            GameCanvas.volume = 255;
            setPendingState(0);
            break;
         case 21:
            GameCanvas.volume = 0;
            setPendingState(0);
      }

      graphics.setColor(0x007ECE);
      graphics.drawString("要打开音效吗?", 89, 113, 17);
      graphics.drawString("要打开音效吗?", 87, 113, 17);
      graphics.drawString("要打开音效吗?", 88, 114, 17);
      graphics.drawString("要打开音效吗?", 88, 112, 17);
      graphics.setColor(0xFFFFFF);
      graphics.drawString("要打开音效吗?", 88, 113, 17);
      drawRightSoftKey("打开", 0x0A54A0);
      drawLeftSoftKey("关闭", 0x0A54A0);
   }

   /**
    * The stream holds an unsigned byte count (0 to 255), then for each event a short year, a byte
    * month and a byte day.
    */
   private void readEvents(DataInputStream stream) throws Exception {
      this.eventCount = stream.readUnsignedByte();
      this.eventYears = new short[this.eventCount];
      this.eventMonths = new byte[this.eventCount];
      this.eventDays = new byte[this.eventCount];

      for (int i = 0; i < this.eventCount; i++) {
         this.eventYears[i] = stream.readShort();
         this.eventMonths[i] = stream.readByte();
         this.eventDays[i] = stream.readByte();
      }
   }

   private void drawTimeline(Graphics graphics) {
      GameCanvas.fillScreen(0x6CC8FF);
      // drawSelectionMenu also calls this in state 20, so the waiting animation is drawn only on
      // the timeline's own state.
      if (state == 39) {
         graphics.drawImage(this.images.getImage(87), 148, 187, 20);
         this.animTick++;
         // animTick runs 0 to 5, so each of the three frames of the moving images lasts two
         // frames.
         this.animTick %= 6;
         graphics.drawImage(this.images.getImage(88), 148 + 7 * (this.animTick / 2), 187, 20);
         graphics.drawImage(this.images.getImage(39), 14, this.animTick / 2 + 187, 17);
      }

      graphics.drawImage(this.icons.getImage(7), 0, 23, 20);
      // each month is 60 pixels wide, a whole year 720
      int target = this.eventMonths[this.eventIndex] * 60 - 60 - 88 + this.eventDays[this.eventIndex] * 60 / this.daysInMonth[this.eventMonths[this.eventIndex]];
      // Example: month 3, day 15 gives 180 - 60 - 88 + 900 / 31 = 32 + 29 = 61, with the -88
      // placing the date under the centre x 88; an event in a month earlier than lastMonth gets
      // 720 added, one lap further.
      if (this.eventMonths[this.eventIndex] < this.lastMonth) {
         target += 720;
      }

      // The step grows with the remaining distance: at 400 pixels it is 32 per frame, under 30 it
      // is 1; once the scroll reaches or passes the target it snaps to it.
      if (this.timelineScroll < target) {
         int distance;
         if ((distance = target - this.timelineScroll) >= 720) {
            this.timelineScroll += 64;
         } else if (distance >= 360) {
            this.timelineScroll += 32;
         } else if (distance >= 180) {
            this.timelineScroll += 16;
         } else if (distance >= 60) {
            this.timelineScroll += 8;
         } else if (distance >= 30) {
            this.timelineScroll += 4;
         } else {
            this.timelineScroll++;
         }
      } else {
         this.timelineScroll = target;
      }

      int monthX = -this.timelineScroll;

      // Months are 60 pixels apart from -timelineScroll; a month whose position plus 720 is still
      // on screen is drawn one lap on, so December runs into January. monthX advances in the loop
      // header and month in the body.
      for (int month = 1; month <= 12; monthX += 60) {
         int drawX = monthX;
         if (monthX + 720 <= 176) {
            drawX = monthX + 720;
         }

         // The number is moved left by half its width at 7 pixels per digit, and image 59 follows
         // it by the same rule.
         this.monthFont.drawNumber(graphics, drawX - (month < 10 ? 2 : 3) * 7 / 2, 34, month, 0, false, 20);
         graphics.drawImage(this.images.getImage(59), drawX + (month < 10 ? 1 : 2) * 6 / 2, 34, 20);
         month++;
      }

      int markerX = 88 - this.markerOffset;
      // Example: the offset goes 88, 77, 68 over successive frames, and it is snapped to 0 once it
      // is 1 or less.
      this.markerOffset -= this.markerOffset >> 3;
      if (this.markerOffset <= 1) {
         this.markerOffset = 0;
      }

      graphics.drawImage(this.images.getImage(35), markerX, 1, 17);
      // The label is 29 pixels wide for one-digit month and day, plus 7 for each two-digit value,
      // and it is centred on the marker: month digits, image 60, day digits, image 34.
      int labelWidth = 29;
      if (this.eventMonths[this.eventIndex] > 9) {
         labelWidth += 7;
      }

      if (this.eventDays[this.eventIndex] > 9) {
         labelWidth += 7;
      }

      int numberX = markerX - labelWidth / 2;
      this.numberFont.drawNumber(graphics, numberX, 6, this.eventMonths[this.eventIndex], 0, false, 20);
      int dayX = numberX + (this.eventMonths[this.eventIndex] > 9 ? 14 : 7);
      graphics.drawImage(this.images.getImage(60), dayX, 6, 20);
      dayX += 8;
      this.numberFont.drawNumber(graphics, dayX, 6, this.eventDays[this.eventIndex], 0, false, 20);
      int dayWidth = this.eventDays[this.eventIndex] > 9 ? 14 : 7;
      graphics.drawImage(this.images.getImage(34), dayX + dayWidth, 6, 20);
      // The caption is drawn in black one pixel right and one pixel down, then in white, to give
      // it a shadow.
      scrollX -= 4;
      String caption = new StringBuffer().append("当年大事记：").append(this.eventTexts.getText(this.eventIndex)).toString();
      graphics.setColor(0);
      graphics.drawString(caption, scrollX + 1, 74, 20);
      graphics.drawString(caption, scrollX, 75, 20);
      graphics.setColor(0xFFFFFF);
      graphics.drawString(caption, scrollX, 74, 20);
      // Once the caption has fully left the screen, the next event is taken. If there is none or
      // it is in another year, the index restarts at the first event of the current year. lastMonth
      // remembers the old month for the lap check above.
      if (scrollX + GameCanvas.smallFont.stringWidth(caption) <= 0) {
         this.lastMonth = this.eventMonths[this.eventIndex];
         ++this.eventIndex;
         if (this.eventIndex >= this.eventCount || this.eventYears[this.eventIndex] != this.sceneView.year) {
            for (int i = 0; i < this.eventCount; i++) {
               if (this.eventYears[i] == this.sceneView.year) {
                  this.eventIndex = i;
                  break;
               }
            }
         }

         // Reducing the target modulo 720 takes back any lap added above, so the scroll stays
         // within one year's width.
         this.timelineScroll = target % 720;
         scrollX = 176;
      }

      // rolling year counter, each digit turns until it shows the current year
      graphics.setClip(0, 107, 148, 49);
      // There are four digits, thousands first; digit k has 2 + k roll steps. For each, the
      // current digit (image 61 + d) is drawn sliding up from its bottom at y 107, the digit
      // before it ((d + 9) % 10) below it, and the clip lets only one 49-pixel digit show.
      int shown = this.odometerValue;
      int phase = this.odometerPhase;
      int digitX = 37;
      int[] digits = new int[4];
      int[] phases = new int[4];
      int divisor = 1000;

      for (int digit = 0; divisor > 0; divisor /= 10) {
         phases[digit] = phase / divisor;
         graphics.drawImage(this.images.getImage(61 + shown / divisor), digitX, 107 - phases[digit] * 49 / (2 + digit), 24);
         graphics.drawImage(this.images.getImage(61 + (shown / divisor + 9) % 10), digitX, 156 - phases[digit] * 49 / (2 + digit), 24);
         digits[digit] = shown / divisor;
         digitX += 37;
         phase %= divisor;
         shown %= divisor;
         ++digit;
      }

      // Each digit that differs from the matching digit of the year advances its step modulo 2 + k
      // and moves up by one when the step wraps to 0; digits that already match hold step 0.
      // Example: a thousands digit of 1 toward 2005 goes from step 1 to 0 and becomes 2. The
      // results are packed back using the divisors.
      int yearLeft = this.sceneView.year;
      this.odometerValue = 0;
      this.odometerPhase = 0;
      if (this.odometerValue != this.sceneView.year) {
         divisor = 1000;

         for (int digit = 0; divisor > 0; divisor /= 10) {
            phases[digit]++;
            phases[digit] %= 2 + digit;
            if (yearLeft / divisor != digits[digit]) {
               if (phases[digit] == 0) {
                  digits[digit]++;
                  digits[digit] %= 10;
               }
            } else {
               phases[digit] = 0;
            }

            this.odometerPhase += divisor * phases[digit];
            this.odometerValue += divisor * digits[digit];
            yearLeft %= divisor;
            digit++;
         }
      }

      graphics.setClip(0, 0, 176, 204);
      // Key 21 opens the overlay menu, state 20; key 22 plays effect 6 and then goes to state 42
      // or 32, depending on whether byte 3809 reads zero.
      switch (GameCanvas.currentKey) {
         case 21:
            setPendingState(20);
            break;
         case 22:
            this.enterScene(6, GameCanvas.readByte(3809) == 0 ? 42 : 32);
      }
   }

   /**
    * Shows eight options as a carousel; prev and next set frameTick to -20, so a long description
    * stays still for 10 frames before it scrolls. Confirming calls setupStocks and returns at
    * once, without drawing this frame.
    */
   private void drawOptionList(Graphics graphics) {
      switch (GameCanvas.currentKey) {
         case 2:
         case 52:
            GameCanvas.playSound(cmdPrev);
            this.selection = GameCanvas.prevIndex(this.selection, 8, true);
            frameTick = -20;
            break;
         case 5:
         case 54:
            GameCanvas.playSound(cmdNext);
            this.selection = GameCanvas.nextIndex(this.selection, 8, true);
            frameTick = -20;
            break;
         case 20:
         case 22:
         case 53:
            this.sceneView.setupStocks(this.selection);
            GameCanvas.playSound(cmdSelect);
            return;
         case 21:
            setPendingState(2);
      }

      graphics.drawImage(this.images.getImage(40), 0, 0, 20);
      graphics.drawImage(this.icons.getImage(8), 0, 40, 20);
      graphics.setColor(0xEBF9FF);
      graphics.fillRect(4, 49, 160, 127);
      graphics.drawImage(this.images.getImage(24), 0, 174, 20);
      graphics.drawImage(this.images.getImage(42), 88, 0, 17);
      // The selected option sits at the centre x 88, and the neighbours two and one before and
      // after it sit at x 20, 54, 122 and 156; adding 8 keeps the modulo positive, so option 0 has
      // options 6 and 7 on its left.
      graphics.drawImage(this.stockImages.getImage(0 + this.selection), 88, 27, 33);
      graphics.drawImage(this.stockImages.getImage(0 + (this.selection + 8 - 2) % 8), 20, 27, 33);
      graphics.drawImage(this.stockImages.getImage(0 + (this.selection + 8 - 1) % 8), 54, 27, 33);
      graphics.drawImage(this.stockImages.getImage(0 + (this.selection + 1) % 8), 122, 27, 33);
      graphics.drawImage(this.stockImages.getImage(0 + (this.selection + 2) % 8), 156, 27, 33);
      graphics.setColor(0);
      // strings holds three texts per option: the name at 3n, the description at 3n+1, and at 3n+2
      // the text that drawEndScreen shows.
      graphics.drawString(this.strings.getText(this.selection * 3 + 0), 88, 44, 17);
      graphics.setClip(0, 67, 176, 95);
      graphics.setColor(0);
      String text = this.strings.getText(this.selection * 3 + 1);
      byte[] lines;
      // lines[0] is used as the line count and lines[1..] as each line's length in characters; one
      // scroll cycle is the text plus two blank 19-pixel rows, so 8 lines give 190 pixels.
      int scrollHeight = ((lines = TextBank.wrap(text, 144, 7))[0] + 2) * 19;
      int offset = 0;
      // A negative frameTick is the pause before scrolling, and during it the offset stays 0.
      int lineY = -(frameTick < 0 ? 0 : frameTick);
      int line = 1;

      // At most six lines are drawn into the 95-pixel clip, and offset advances over every line,
      // drawn or not, so each substring starts at the right character.
      for (int drawn = 0; drawn <= 5 && line <= lines[0]; line++) {
         int drawY = lineY;
         if (lineY + 19 <= 0) {
            // lines scrolled off the top come back in below the text
            if (lineY + scrollHeight < 95) {
               drawY = lineY + scrollHeight;
               graphics.drawSubstring(text, offset, lines[line], 10, 67 + drawY, 20);
               drawn++;
            }
         } else {
            graphics.drawSubstring(text, offset, lines[line], 10, 67 + drawY, 20);
            drawn++;
         }

         offset += lines[line];
         lineY += 19;
      }

      // Only text longer than 5 lines scrolls, by 2 pixels a frame, with the offset brought back
      // within one scrollHeight.
      if (lines[0] > 5) {
         frameTick += 2;
         if (scrollHeight <= frameTick) {
            frameTick -= scrollHeight;
         }
      }

      graphics.setClip(0, 0, 176, 204);
      drawRightSoftKey("选择", 0);
      drawLeftSoftKey("返回", 0);
   }

   /**
    * Shows the image and the two texts of sceneView.selectedStock; key 21 returns to the top menu.
    */
   private void drawEndScreen(Graphics graphics) {
      graphics.drawImage(this.icons.getImage(4), 0, 0, 20);
      graphics.drawImage(this.images.getImage(24), 0, 174, 20);
      graphics.drawImage(this.stockImages.getImage(24 + this.sceneView.selectedStock), 88, 110, 33);
      graphics.setColor(0x007ECE);
      graphics.drawString(this.strings.getText(this.sceneView.selectedStock * 3 + 0), 88, 120, 17);
      graphics.drawString(this.strings.getText(this.sceneView.selectedStock * 3 + 2), 88, 139, 17);
      drawLeftSoftKey("结束", 0x007ECE);
      switch (GameCanvas.currentKey) {
         case 21:
            setPendingState(2);
      }
   }

   /**
    * Mode 5 reads packed entries 0 to 9 and other modes read 10 to 19; up to five rows, 32 pixels
    * apart, are drawn from selection on, stopping at the first zero score. For each entry the
    * readPacked values at 1252 (times 1000) and 929 (image and name index) are drawn too.
    */
   private void drawRanking(Graphics graphics) {
      graphics.drawImage(this.icons.getImage(4), 0, 0, 20);
      graphics.drawImage(this.images.getImage(24), 0, 174, 20);
      graphics.setColor(0x007ECE);
      int rowY = 10;
      int count = 0;
      int table = this.sceneView.mode == 5 ? 0 : 1;
      int entry = this.selection + table * 10;

      int row;
      for (row = 0; entry < (table + 1) * 10 && row < 5; rowY += 32) {
         int score;
         if ((score = GameCanvas.readPacked(2532, entry)) == 0) {
            break;
         }

         this.sceneView.fontA.drawNumber(graphics, 136, rowY + 0, score, 0, false, 24);
         this.numberFont.drawNumber(graphics, 156, rowY + 21, GameCanvas.readPacked(1252, entry) * 1000, 0, false, 24);
         graphics.drawImage(this.stockImages.getImage(0 + GameCanvas.readPacked(929, entry)), 15, rowY, 20);
         graphics.drawString(this.strings.getText(GameCanvas.readPacked(929, entry) * 3 + 0), 45, rowY + 6, 20);
         graphics.drawImage(this.images.getImage(94), 156, rowY + 0, 24);
         count++;
         entry++;
         row++;
      }

      // The entries above and below the five rows shown count too, so the list can scroll.
      count += this.selection;
      while (entry < (table + 1) * 10 && GameCanvas.readPacked(2532, entry++) != 0) {
         count++;
      }

      if (count == 0) {
         graphics.drawString("还没有人进入榜单", 88, 102, 33);
      }

      // Image 93 is shown only when there are more than five entries, the same condition that
      // enables scrolling below.
      if (count > 5) {
         graphics.drawImage(this.images.getImage(93), 88, 201, 33);
      }

      drawLeftSoftKey("返回", 0x007ECE);
      // Keys 1 or 50 scroll up and 6 or 56 scroll down, but only while the list is longer than
      // five and the selection stays inside the count; key 21 returns to the main menu.
      switch (GameCanvas.currentKey) {
         case 1:
         case 50:
            if (count > 5 && this.selection > 0) {
               this.selection--;
               GameCanvas.playSound(cmdNext);
            }
            break;
         case 6:
         case 56:
            if (count > 5 && this.selection + 1 < count) {
               ++this.selection;
               GameCanvas.playSound(cmdNext);
            }
            break;
         case 21:
            setPendingState(6);
            GameCanvas.playSound(cmdSelect);
      }
   }

   /**
    * Plays effect number `effect` in state 40, and drawScene then moves on to nextState by itself.
    */
   public final void enterScene(int effect, int nextState) {
      this.sceneEffect = effect;
      this.sceneNextState = nextState;
      setPendingState(40);
   }

   private void drawScene(Graphics graphics) {
      GameCanvas.fillScreen(0);
      // frameTick is 0 only on the first frame after entering state 40, and setting it to 1 makes
      // sure the effect is added once.
      if (frameTick == 0) {
         this.sceneView.addEffect(this.sceneEffect, 88, 102);
         frameTick = 1;
      }

      this.sceneView.paintEffects(graphics);
      // The screen stays in state 40 until StockScreen reports that its effects have finished.
      if (this.sceneView.isIdle()) {
         setPendingState(this.sceneNextState);
      }
   }

   /**
    * Drawn over the running timeline; key 21 goes back to 39, and because previousState is then
    * 20, applyPendingState keeps the timeline where it was.
    */
   private void drawSelectionMenu(Graphics graphics) {
      int chosen = -1;
      switch (GameCanvas.currentKey) {
         case 2:
         case 52:
            this.animTick = -3;
            this.selection = GameCanvas.prevIndex(this.selection, 4, true);
            GameCanvas.playSound(cmdPrev);
            break;
         case 5:
         case 54:
            this.animTick = 3;
            this.selection = GameCanvas.nextIndex(this.selection, 4, true);
            GameCanvas.playSound(cmdNext);
            break;
         case 20:
         case 22:
         case 53:
            chosen = this.selection;
            GameCanvas.playSound(cmdSelect);
            break;
         case 21:
            setPendingState(39);
      }

      switch (chosen) {
         case 0:
            this.enterScene(6, GameCanvas.readByte(3809) == 0 ? 42 : 32);
            break;
         case 1:
            setPendingState(9);
            break;
         case 2:
            GameCanvas.toggleSound(cmdConfirm);
            break;
         case 3:
            setPendingState(2);
      }

      // The key is cleared before drawTimeline runs, so the timeline does not also act on this
      // frame's key 21 or 22.
      GameCanvas.currentKey = 0x0FFFFFFF;
      this.drawTimeline(graphics);
      graphics.drawImage(this.images.getImage(50), 88, 176, 17);
      // Entry 2 shows label row 4 when the volume is 0 and row 2 otherwise; the other entries show
      // their own row.
      int frame = this.selection == 2 ? (GameCanvas.volume == 0 ? 4 : 2) : this.selection;
      GameCanvas.drawClipped(this.images.getImage(38), 63, 180, 0, frame * 13, 49, 13);
      graphics.drawImage(this.images.getImage(51), this.animTick < 0 ? this.animTick + 33 : 33, 179, 17);
      graphics.drawImage(this.images.getImage(52), this.animTick > 0 ? this.animTick + 143 : 143, 179, 17);
      if (this.animTick < 0) {
         this.animTick++;
      }

      if (this.animTick > 0) {
         this.animTick--;
      }
   }

   /**
    * directory holds pairs of texts, a title at 2n and a body at 2n+1. frameTick 0 shows the title
    * list and 1 shows the chosen body; keys 1/50 and 6/56 move by one entry, 2/52 and 5/54 move by
    * a page of five.
    */
   private void drawDirectory(Graphics graphics) {
      GameCanvas.fillScreen(0xFFFFFF);
      graphics.drawImage(this.icons.getImage(0), 88, 90, 3);
      graphics.drawImage(this.images.getImage(28), 0, 0, 20);
      graphics.drawImage(this.images.getImage(27), 0, 159, 20);
      graphics.drawImage(this.images.getImage(26), 15, 25, 20);
      graphics.drawImage(this.images.getImage(35), 32, 182, 17);
      graphics.drawImage(this.images.getImage(35), 144, 182, 17);
      if (frameTick == 0) {
         switch (GameCanvas.currentKey) {
            case 1:
            case 50:
               --this.selection;
               GameCanvas.playSound(cmdPrev);
               break;
            case 2:
            case 52:
               this.selection -= 5;
               GameCanvas.playSound(cmdDown);
               break;
            case 5:
            case 54:
               this.selection += 5;
               GameCanvas.playSound(cmdDown);
               break;
            case 6:
            case 56:
               ++this.selection;
               GameCanvas.playSound(cmdNext);
               break;
            case 20:
            case 22:
            case 53:
               frameTick = 1;
               this.textPage = 0;
               GameCanvas.playSound(cmdSelect);
               break;
            case 21:
               setPendingState(previousState);
               break;
            default:
               // digit keys pick an entry on the current page
               if ((GameCanvas.currentKey & 0xFF00) == 0x1100) {
                  // Example: with selection 7 and a key whose low four bits are 3, the selection
                  // becomes 5 + 3 = 8.
                  this.selection = this.selection / 5 * 5 + (GameCanvas.currentKey & 0xF);
               }
               break;
         }

         graphics.setColor(0x0000FF);
         graphics.drawString("目      录", 88, 4, 17);
         // Clamping after the key is handled makes moves past either end stop at the first or last
         // entry.
         this.selection = GameCanvas.clamp(this.selection, 0, (this.directory.count >> 1) - 1);
         int page = this.selection / 5;
         int row = 0;

         for (int entry = page * 5; row < 5 && entry < this.directory.count >> 1; entry++, row++) {
            if (entry == this.selection) {
               graphics.setColor(0xFF0000);
            } else {
               graphics.setColor(0);
            }

            graphics.drawString(this.directory.getText(entry << 1), 15, 29 + row * 22, 20);
         }

         graphics.setColor(0xAAAAFF);

         for (int line = 0; line < 5; line++) {
            graphics.drawLine(15, 29 + line * 22 + 22 - 1, 161, 29 + line * 22 + 22 - 1);
         }

         graphics.setColor(0);
         // The page count is rounded up, and both values are packed into one drawn number, so page
         // 2 of 4 becomes 204.
         int pages = (this.directory.count >> 1) % 5 == 0 ? (this.directory.count >> 1) / 5 : (this.directory.count >> 1) / 5 + 1;
         this.numberFont.drawNumber(graphics, 88, 163, (page + 1) * 100 + pages, 0, false, 17);
         graphics.drawImage(this.images.getImage(73), 88, 163, 17);
         if (page > 0) {
            graphics.drawImage(this.images.getImage(51), 64, 161, 17);
         }

         if (page < pages - 1) {
            graphics.drawImage(this.images.getImage(52), 112, 161, 17);
         }

         // Rows 0 and 13 of image 25 give the right and left soft-key graphics; reading mode draws
         // only the left one.
         GameCanvas.drawClipped(this.images.getImage(25), 128, 185, 0, 0, 32, 13);
         GameCanvas.drawClipped(this.images.getImage(25), 16, 185, 0, 13, 32, 13);
      } else {
         graphics.setColor(0x0000FF);
         graphics.drawString(this.directory.getText(this.selection << 1), 15, 4, 20);
         String text = this.directory.getText((this.selection << 1) + 1);
         // The body is wrapped to 138 pixels, and the lines of earlier pages are skipped but still
         // added to offset, so six lines per page start at the right character.
         byte[] lines = TextBank.wrap(text, 138, 6);
         graphics.setColor(0);
         int offset = 0;
         int row = 0;

         for (int line = 1; row < 6 && line <= lines[0]; line++) {
            if (line > this.textPage * 6) {
               graphics.drawSubstring(text, offset, lines[line], 15, 29 + row * 19, 20);
               row++;
            }

            offset += lines[line];
         }

         graphics.setColor(0);
         int pages = lines[0] % 6 == 0 ? lines[0] / 6 : lines[0] / 6 + 1;
         this.numberFont.drawNumber(graphics, 88, 163, (this.textPage + 1) * 100 + pages, 0, false, 17);
         graphics.drawImage(this.images.getImage(73), 88, 163, 17);
         if (this.textPage > 0) {
            graphics.drawImage(this.images.getImage(51), 64, 161, 17);
         }

         if (this.textPage < pages - 1) {
            graphics.drawImage(this.images.getImage(52), 112, 161, 17);
         }

         GameCanvas.drawClipped(this.images.getImage(25), 16, 185, 0, 13, 32, 13);

         // Keys 2/52 and 5/54 change the body page; key 21 sets frameTick back to 0 to return to
         // the list and then falls through to the return.
         switch (GameCanvas.currentKey) {
            case 2:
            case 52:
               this.textPage = GameCanvas.prevIndex(this.textPage, pages, false);
               GameCanvas.playSound(cmdDown);
               return;
            case 5:
            case 54:
               this.textPage = GameCanvas.nextIndex(this.textPage, pages, false);
               GameCanvas.playSound(cmdDown);
               return;
            case 21:
               frameTick = 0;
            default:
               return;
         }
      }
   }

   /**
    * Entry 0 opens the option list, state 22; entry 1 starts a round only if loadState succeeds
    * for the current mode; entry 2 and key 21 return to the top menu; entry 3 opens the ranking.
    */
   private void drawMainMenu(Graphics graphics) {
      int chosen = -1;
      switch (GameCanvas.currentKey) {
         case 2:
         case 52:
            frameTick = -3;
            this.selection = GameCanvas.prevIndex(this.selection, 4, true);
            GameCanvas.playSound(cmdPrev);
            break;
         case 5:
         case 54:
            frameTick = 3;
            this.selection = GameCanvas.nextIndex(this.selection, 4, true);
            GameCanvas.playSound(cmdNext);
            break;
         case 20:
         case 22:
         case 53:
            chosen = this.selection;
            GameCanvas.playSound(cmdSelect);
            break;
         case 21:
            setPendingState(2);
      }

      switch (chosen) {
         case 0:
            setPendingState(22);
            break;
         case 1:
            if (this.sceneView.loadState(this.sceneView.mode)) {
               this.sceneView.startRound();
            }
            break;
         case 2:
            setPendingState(2);
            break;
         case 3:
            setPendingState(8);
      }

      GameCanvas.fillScreen(0xEBF9FF);
      graphics.drawImage(this.icons.getImage(3), 0, 0, 20);
      graphics.drawImage(this.images.getImage(50), 88, 176, 17);
      // Entry 1 shows label row 4 when the packed value for the current table is zero, which
      // matches the starting entry chosen in applyPendingState.
      int frame = this.selection == 1 ? (GameCanvas.readPacked(1, this.sceneView.mode == 5 ? 0 : 1) == 0 ? 4 : this.selection) : this.selection;
      GameCanvas.drawClipped(this.images.getImage(45), 57, 180, 0, frame * 13, 61, 13);
      graphics.drawImage(this.images.getImage(51), frameTick < 0 ? frameTick + 33 : 33, 179, 17);
      graphics.drawImage(this.images.getImage(52), frameTick > 0 ? frameTick + 143 : 143, 179, 17);
      if (frameTick < 0) {
         frameTick++;
      }

      if (frameTick > 0) {
         frameTick--;
      }
   }
}
