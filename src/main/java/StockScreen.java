/*
 * Runs a four-player market mini-game on a MIDP Graphics canvas: each paint method draws one
 * screen of a round and then reads the current key or a timer to queue the next screen through
 * GameScreen.setPendingState. setupStocks or loadState fill the per-player arrays, and startRound
 * picks a year, rebuilds the two StatSheet curves and sorts the players by price into order. The
 * paint methods then walk selectedRow through that order, with slot 0 driven by keys and the other
 * slots by random choices. A player's value is its price with the invested holdings rescaled by
 * the chosen sheet's curve over costBasis, and the market, summary and ranking screens fold that
 * value back into prices. State such as selectedRow, frameCounter, slideOffset and the shared
 * GameScreen.frameTick and scrollX carries across frames, so each paint method expects one call
 * per frame in the state sequence it queues.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class StockScreen {
   public GameScreen host;
   /**
    * Curve sheet used by players whose trend is -1; sellBar serves every other trend value.
    */
   private StatSheet buyBar;
   private StatSheet sellBar;
   private byte[] stockIds;
   /**
    * Per-player direction: 0 until chosen in paintScroll, then -1 or 1; it also offsets the arrow
    * image index in paintStocks.
    */
   private byte[] trend;
   private int[] prices;
   /**
    * Portion of the price invested at costBasis; key entry, random picks and rebalancing all set
    * it from 0 up to the matching price.
    */
   private int[] holdings;
   /**
    * Prices at round start; the ranking bars grow from here and paintSummary measures the player's
    * gain against them.
    */
   private int[] basePrices;
   /**
    * Value last shown per player in paintPriceChange, compared each round to choose rising or
    * falling effects.
    */
   private int[] lastPrices;
   /**
    * Curve level, as 10000 plus the curve value, at which the holdings were bought; the current
    * level divided by it rescales holdings. Example: bought at 11000 with the curve now at 2100,
    * holdings of 110 are worth 110*12100/11000 = 121.
    */
   private int[] costBasis;
   /**
    * Player indices sorted by price, highest first, with entry 4 fixed at 4 so switches on
    * order[selectedRow] reach the end-of-list case.
    */
   private byte[] order;
   public int year;
   private int scrollY;
   /**
    * Mode 5 plays the years in sequence and uses save slot 0; any other mode plays random years
    * and uses slot 1.
    */
   public int mode;
   private boolean paused;
   private int blink = 0;
   private int highlightSlot;
   private int highlightTimer;
   private int wobble;
   /**
    * Arrow animation counter, set to -5 or 5 and stepped one toward 0 per frame; rows in
    * paintScroll and the player's market turn advance only once it is back at 0.
    */
   private int slideOffset;
   /**
    * Frames left for the pressed hold image in paintMarket.
    */
   private int dropTimer;
   /**
    * Percentage points added to (positive) or removed from (negative) the invested share in the
    * current market turn.
    */
   private int delta;
   /**
    * Distance the ranking bars have moved from basePrices toward prices; reset in paintSummary and
    * grown each ranking frame.
    */
   private int stepSize;
   /**
    * Effect type per slot, or -1 when the slot is free.
    */
   private byte[] effectActive;
   private byte[] effectFrame;
   private int[] effectX;
   private int[] effectY;
   private int effectCount;
   private int spriteCount;
   public SpriteBank imageBank;
   public SpriteBank iconBank;
   public NumberRenderer fontA;
   public NumberRenderer fontB;
   public NumberRenderer fontC;
   public NumberRenderer fontD;
   public NumberRenderer fontE;
   public NumberRenderer fontF;
   public SpriteBank stockIcons;
   /**
    * Market round within the year; it indexes the sheets' curves, and paintPriceChange ends the
    * market phase once it reaches 4.
    */
   private int roundCounter;
   private int roundTick;
   /**
    * Index into order for the player whose turn is shown; 4 means every player has acted.
    */
   private int selectedRow;
   private int frameCounter;
   private int turnCount;
   private boolean showingResult;
   private byte[] effectDuration;
   /**
    * Per effect type, the first row of the sprite tables it plays.
    */
   private byte[] effectSprite;
   /**
    * Per sprite row: image index, then spriteOps holds a code that can trigger a sound and
    * spriteDx and spriteDy hold the draw offsets.
    */
   private byte[] spriteIds;
   private byte[] spriteOps;
   private short[] spriteDx;
   private short[] spriteDy;
   public int selectedStock;
   private int selectedIndex;

   /**
    * Allocates fixed tables for four players and twelve effect slots; the arrays stay zeroed until
    * setupStocks or loadState, clearEffects and load fill them.
    */
   public StockScreen(GameScreen host) {
      this.host = host;
      this.buyBar = new StatSheet(true);
      this.sellBar = new StatSheet(false);
      this.stockIds = new byte[4];
      this.trend = new byte[4];
      this.prices = new int[4];
      this.basePrices = new int[4];
      this.lastPrices = new int[4];
      this.holdings = new int[4];
      this.costBasis = new int[4];
      // One entry longer than the player count to hold the end-of-list marker.
      this.order = new byte[5];
      this.effectActive = new byte[12];
      this.effectFrame = new byte[12];
      this.effectX = new int[12];
      this.effectY = new int[12];
   }

   public final void startRound() {
   
      // Mode 5 advances one year per round from 1991; past 2007 it returns before touching any
      // other state, leaving the previous round as it was.
      if(this.mode == 5) {
         if(this.year < 1991) {
            this.year = 1991;
         } else {
            ++this.year;
         }
      
         if(this.year > 2007) {
            return;
         }
      } else {
         this.year = GameCanvas.randomInt(1991, 2007);
      }
   
      // Both sheets are rebuilt for the chosen year, so every curve read during the round comes
      // from this call.
      this.buyBar.generate(this.year);
      this.sellBar.generate(this.year);
   
      byte slot;
      // Each player starts uninvested at the neutral level 10000, so value equals price until
      // something is bought.
      for(slot = 0; slot < 4; ++slot) {
         this.basePrices[slot] = this.prices[slot];
         this.lastPrices[slot] = this.prices[slot];
         this.holdings[slot] = 0;
         this.trend[slot] = 0;
         this.costBasis[slot] = 10000;
      }
   
      // Order the stocks by price, highest first
      int usedMask = 0;
   
      // Selection sort over a bitmask of taken players; the strict comparison keeps the lower
      // index on ties. Example: prices 120, 100, 120, 90 give order 0, 2, 1, 3.
      for(slot = 0; slot < 4; ++slot) {
         int best = 0;
         int bestPrice = -1;
      
         for(byte candidate = 0; candidate < 4; ++candidate) {
            if((usedMask & 1 << candidate) == 0 && this.prices[candidate] > bestPrice) {
               best = candidate;
               bestPrice = this.prices[candidate];
            }
         }
      
         usedMask |= 1 << best;
         this.order[slot] = (byte)best;
      }
   
      this.order[4] = 4;
      this.roundCounter = 0;
      this.roundTick = 0;
      this.selectedRow = 0;
      this.frameCounter = 0;
      this.showingResult = false;
      this.scrollY = 0;
      // Counts rounds since setupStocks; findRecordSlot ranks high-score entries by it.
      ++this.turnCount;
      this.paused = false;
      GameScreen.setPendingState(39);
   }

   /**
    * Starts a new game: every player gets price 100, slot 0 takes playerStock and three other
    * distinct ids from 0 to 7 are drawn, then the first round starts. playerStock must lie in 0..7
    * for its mask bit to exclude it from the draw.
    */
   public final void setupStocks(int playerStock) {
      if(this.mode == 5) {
         // Any year below 1991 makes startRound begin the sequence at 1991.
         this.year = 1990;
      }
   
      for(byte slot = 0; slot < 4; ++slot) {
         this.prices[slot] = 100;
      }
   
      this.stockIds[0] = (byte)playerStock;
      int usedMask = 1 << playerStock;
      int randomBits = GameCanvas.nextRandom();
      int candidate = GameCanvas.randomInt(0, 7);
   
      // Pick three more distinct stock ids at random
      byte picked;
      // candidate walks round the ids 0..7 and is taken only when it is unused and the lowest
      // random bit is 1; fresh bits are drawn when the current ones are used up.
      for(picked = 1; picked < 4; ) {
         if((usedMask & 1 << candidate) == 0 && (randomBits & 1) == 1) {
            this.stockIds[picked] = (byte)candidate;
            usedMask |= 1 << candidate;
            ++picked;
         } else {
            randomBits >>= 1;
            ++candidate;
            candidate %= 8;
            if(randomBits == 0) {
               randomBits = GameCanvas.nextRandom();
            }
         }
      }
   
      // Reset to 0 so the increment in startRound makes the first round count as 1.
      this.turnCount = 0;
      this.startRound();
   }

   /**
    * Shows the lineup with no highlight; the confirm keys queue state 32, while key 21 flips
    * GameScreen.frameTick between 0 and 1, which relies on it holding one of those two values.
    */
   public final void paintConfirm(Graphics graphics) {
      GameCanvas.fillScreen(0xE8E4D0);
      graphics.drawImage(this.iconBank.getImage(6), 0, 37, 20);
      graphics.drawImage(this.imageBank.getImage(24), 0, 174, 20);
      this.paintStocks(graphics, -1, 0);
      GameScreen.drawRightSoftKey("确定", 0x007ECE);
   
   
      switch(GameCanvas.currentKey) {
      case 20:
      case 22:
      case 53:
         GameScreen.setPendingState(32);
         break;
      case 21:
         GameScreen.frameTick = 1 - GameScreen.frameTick;
         break;
      default:
         break;
      }
   }

   /**
    * Plays a single effect over the selected column and, once it has finished, shows both sheets'
    * indicators and waits for a key to queue state 32.
    */
   public final void paintTrade(Graphics graphics) {
      GameCanvas.fillScreen(0xE8E4D0);
      graphics.drawImage(this.iconBank.getImage(1), 0, 37, 20);
      graphics.drawImage(this.imageBank.getImage(24), 0, 174, 20);
      this.paintStocks(graphics, this.selectedRow < 4?this.selectedRow:-1, 0);
      GameScreen.drawRightSoftKey("确定", 0x007ECE);
      if(this.showingResult) {
         this.buyBar.drawIndicators(graphics, this.fontB, this.imageBank, 24, 50);
         this.sellBar.drawIndicators(graphics, this.fontC, this.imageBank, 146, 126);
      
         switch(GameCanvas.currentKey) {
         case 20:
         case 21:
         case 22:
         case 48:
         case 53:
            GameScreen.setPendingState(32);
            break;
         default:
            break;
         }
      } else if(this.isIdle()) {
         // 31 + 38 * selectedRow is the centre of the selected column, the same spacing
         // paintStocks uses.
         this.addEffect(1, 31 + 38 * this.selectedRow, 27);
      } else {
         this.paintEffects(graphics);
         // showingResult is set only after the effect has run out, which also stops a second
         // effect from being added.
         if(this.isIdle()) {
            this.showingResult = true;
         }
      }
   }

   /**
    * Direction screen: scrolls the sheets' stats, animates the arrows and lets each player in
    * order choose trend -1 or 1 before host.enterScene(7, 33) leaves it.
    */
   public final void paintScroll(Graphics graphics) {
      // The stats strip repeats every 162 pixels; once scrollY passes 63 the first copy leaves a
      // gap at the bottom, so a second copy is drawn 162 lower to keep the view filled.
      graphics.drawImage(this.iconBank.getImage(2), 0, 75 - this.scrollY, 20);
      this.buyBar.drawStats(graphics, this.fontB, this.imageBank, 45, 50, -this.scrollY);
      this.sellBar.drawStats(graphics, this.fontC, this.imageBank, 173, 126, -this.scrollY);
      if(162 - this.scrollY < 99) {
         graphics.drawImage(this.iconBank.getImage(2), 0, 75 - this.scrollY + 162, 20);
         this.buyBar.drawStats(graphics, this.fontB, this.imageBank, 45, 50, -this.scrollY + 162);
         this.sellBar.drawStats(graphics, this.fontC, this.imageBank, 173, 126, -this.scrollY + 162);
      }
   
      // Auto-scroll stops while paused, but keys 6 and 56 still step it, giving manual scrolling.
      if(!this.paused) {
         ++this.scrollY;
         if(this.scrollY >= 162) {
            this.scrollY = 0;
         }
      }
   
      switch(GameCanvas.lastPressedKey) {
      case 6:
      case 56:
         ++this.scrollY;
         if(this.scrollY >= 162) {
            this.scrollY = 0;
         }
         break;
      default:
         break;
      }
   
      graphics.drawImage(this.imageBank.getImage(85), 0, 37, 20);
      graphics.drawImage(this.imageBank.getImage(24), 0, 174, 20);
      this.paintStocks(graphics, this.selectedRow < 4?this.selectedRow:-1, 0);
      // slideOffset counts up from -5 after a -1 choice and down from 5 after a 1 choice; offsets
      // -5..-2 and 5..2 overlay images 81 to 84 on the arrow.
      if(this.slideOffset < 0) {
         graphics.drawImage(this.imageBank.getImage(78), 24, 179, 17);
         if(5 + this.slideOffset < 4) {
            graphics.drawImage(this.imageBank.getImage(86 + this.slideOffset), 24, 179, 3);
         }
      
         ++this.slideOffset;
      } else {
         graphics.drawImage(this.imageBank.getImage(77), 24, 183, 17);
      }
   
      if(this.slideOffset > 0) {
         graphics.drawImage(this.imageBank.getImage(80), 152, 179, 17);
         if(5 - this.slideOffset < 4) {
            graphics.drawImage(this.imageBank.getImage(86 - this.slideOffset), 152, 183, 3);
         }
      
         --this.slideOffset;
      } else {
         graphics.drawImage(this.imageBank.getImage(79), 152, 183, 17);
      }
   
      this.fontA.drawNumber(graphics, 88, 177, this.year, 0, false, 17);
      // Only slot 0 reads keys; the other players act on a timer, and order value 4 ends the
      // screen.
      switch(this.order[this.selectedRow]) {
      case 0:
         ++this.frameCounter;
         // While no direction is chosen, the break below leaves the outer switch, so the row holds
         // until a key sets trend.
         if(this.trend[0] == 0) {
            switch(GameCanvas.currentKey) {
            case 21:
               this.trend[0] = -1;
               this.holdings[0] = 0;
               GameCanvas.playSound(GameScreen.cmdConfirm);
               this.slideOffset = -5;
               break;
            case 22:
               this.trend[0] = 1;
               this.holdings[0] = 0;
               GameCanvas.playSound(GameScreen.cmdConfirm);
               this.slideOffset = 5;
               break;
            case 35:
            case 42:
               GameScreen.setPendingState(9);
               break;
            // Key 48 queues state 43 at no cost when showingResult is set; otherwise it costs 10
            // from the price and is refused unless more than 10 is left.
            case 48:
               if(this.showingResult) {
                  GameScreen.setPendingState(43);
               } else if(this.prices[0] > 10) {
                  this.prices[0] -= 10;
                  GameScreen.setPendingState(43);
               }
               break;
            case 53:
               this.paused = !this.paused;
               break;
            default:
               break;
            }
            break;
         }
      
         // The row advances only after the arrow animation has run back to 0.
         if(this.slideOffset == 0) {
            ++this.selectedRow;
            this.frameCounter = 0;
         }
         break;
      case 4:
         // The end row waits ten frames and clears the keypad highlight before the scene change.
         ++this.frameCounter;
         if(this.frameCounter > 10) {
            this.selectedRow = 0;
            this.frameCounter = 0;
            this.highlightSlot = -1;
            this.highlightTimer = 0;
            this.host.enterScene(7, 33);
            return;
         }
         break;
      default:
         ++this.frameCounter;
         // The choice lands on frame 10 and the row moves on after frame 20, so each computer
         // player takes a visible pause.
         if(this.frameCounter == 10) {
            GameCanvas.playSound(GameScreen.cmdConfirm);
            // Computer players pick a direction at random: -1 or 1
            this.trend[this.order[this.selectedRow]] = (byte)((GameCanvas.nextRandom() & 2) - 1);
            this.slideOffset = this.trend[this.order[this.selectedRow]] * 5;
         }
      
         if(this.frameCounter > 20) {
            ++this.selectedRow;
            this.frameCounter = 0;
         }
      }
   }

   /**
    * Amount screen: slot 0 types how much of its price to invest while computer players pick a
    * random amount, then state 34 is queued.
    */
   public final void paintQuantity(Graphics graphics) {
      GameCanvas.fillScreen(0xE8E4D0);
      graphics.drawImage(this.iconBank.getImage(9), 0, 37, 20);
      this.paintStocks(graphics, this.selectedRow < 4?this.selectedRow:-1, 0);
      if(this.selectedRow < 4) {
         this.fontD.drawNumber(graphics, 133, 76, this.holdings[this.order[this.selectedRow]], 0, false, 24);
         // blink cycles 0..7, so the cursor image shows on four frames out of eight.
         ++this.blink;
         this.blink &= 7;
         if(this.blink < 4) {
            graphics.drawImage(this.imageBank.getImage(23), 20, 61, 20);
         }
      }
   
      // highlightSlot marks a keypad key in a three-column grid for two frames: digits 1..9 map to
      // 0..8, '*' to 9, 0 to 10 and '#' to 11. Example: digit 5 is slot 4, drawn at x 64, y 119
      // and clipped from row 48 of image 32.
      if(this.highlightSlot >= 0) {
         int x = 12 + 52 * (this.highlightSlot % 3);
         int y = 98 + 21 * (this.highlightSlot / 3);
         graphics.drawImage(this.imageBank.getImage(31), x, y, 20);
         GameCanvas.drawClipped(this.imageBank.getImage(32), x + 17, y + 2, 0, this.highlightSlot * 12, 14, 12);
         ++this.highlightTimer;
         if(this.highlightTimer > 1) {
            this.highlightSlot = -1;
         }
      }
   
      graphics.drawImage(this.imageBank.getImage(24), 0, 174, 20);
   
      switch(this.order[this.selectedRow]) {
      case 0:
         ++this.frameCounter;
         graphics.drawImage(this.imageBank.getImage(30), 24, 183, 17);
         graphics.drawImage(this.imageBank.getImage(71), 152, 183, 17);
         switch(GameCanvas.currentKey) {
         case 21:
            this.holdings[0] = 0;
            GameCanvas.playSound((GameCanvas.nextRandom() & 1) == 0?GameScreen.cmdAmountA:GameScreen.cmdAmountB);
            break;
         // Confirming needs a positive amount, so the player cannot leave this screen with nothing
         // invested.
         case 22:
            if(this.holdings[0] > 0) {
               ++this.selectedRow;
               this.frameCounter = 0;
               GameCanvas.playSound(GameScreen.cmdUp);
            }
            break;
         case 35:
            // Half the price, rounded down by the shift: a price of 151 gives 75.
            this.holdings[0] = this.prices[0] >> 1;
            this.highlightSlot = 11;
            this.highlightTimer = 0;
            GameCanvas.playSound((GameCanvas.nextRandom() & 1) == 0?GameScreen.cmdAmountA:GameScreen.cmdAmountB);
            break;
         case 42:
            this.holdings[0] = this.prices[0];
            this.highlightSlot = 9;
            this.highlightTimer = 0;
            GameCanvas.playSound((GameCanvas.nextRandom() & 1) == 0?GameScreen.cmdAmountA:GameScreen.cmdAmountB);
            break;
         case 48:
         case 49:
         case 50:
         case 51:
         case 52:
         case 53:
         case 54:
         case 55:
         case 56:
         case 57:
            // Append the typed digit, rejecting amounts above the available price
            int digit = GameCanvas.currentKey - 48;
            this.highlightSlot = digit == 0?10:digit - 1;
            this.highlightTimer = 0;
            // The previous amount comes back when the new digit would exceed the price. Example:
            // with price 150, typing 1, 2, 5 gives 125, and a further 5 would make 1255, so it is
            // dropped.
            int previous = this.holdings[0];
            this.holdings[0] *= 10;
            this.holdings[0] += digit;
            if(this.holdings[0] > this.prices[0]) {
               this.holdings[0] = previous;
            }
         
            GameCanvas.playSound((GameCanvas.nextRandom() & 1) == 0?GameScreen.cmdAmountA:GameScreen.cmdAmountB);
            break;
         default:
            break;
         }
         return;
      case 4:
         ++this.frameCounter;
         if(this.frameCounter > 10) {
            this.selectedRow = 0;
            this.frameCounter = 0;
            GameScreen.setPendingState(34);
            return;
         }
         break;
      default:
         ++this.frameCounter;
         if(this.frameCounter == 10) {
            // Computer players invest a random amount from 1 up to their whole price on frame 10.
            this.holdings[this.order[this.selectedRow]] = GameCanvas.randomInt(1, this.prices[this.order[this.selectedRow]]);
            GameCanvas.playSound(GameScreen.cmdUp);
         }
      
         if(this.frameCounter > 20) {
            ++this.selectedRow;
            this.frameCounter = 0;
         }
      }
   
   }

   /**
    * Draws both sheets' curves from a start round that stays 0 until roundCounter passes 4,
    * passing roundTick through for the animation.
    */
   private void paintBackdrop(Graphics graphics) {
      graphics.drawImage(this.iconBank.getImage(5), 0, 40, 20);
      int start = Math.max(0, this.roundCounter - 4);
      this.buyBar.drawCurve(graphics, start, this.roundTick, 0x13B79F);
      this.sellBar.drawCurve(graphics, start, this.roundTick, 0xCA2C26);
   }

   /**
    * Draws the four player columns 38 pixels apart from x 31 in display order, each with icon,
    * trend arrow and value at the given round's curve; the highlighted column also gets a frame, a
    * larger number and a marker.
    */
   private void paintStocks(Graphics graphics, int highlight, int round) {
      // wobble cycles 0..31 and drives the sliding display of long numbers.
      ++this.wobble;
      this.wobble &= 31;
      graphics.drawImage(this.imageBank.getImage(40), 0, 0, 20);
      int x = 31;
      int buyCurve = this.buyBar.getCurveValue(round);
      int sellCurve = this.sellBar.getCurveValue(round);
      
      for(int slot = 0; slot < 4; ++slot) {
         byte stock = this.order[slot];
         if(slot == highlight) {
            // A frameCounter below 2 shows the first highlight image, giving a short flash when a
            // row becomes current.
            graphics.drawImage(this.imageBank.getImage(this.frameCounter < 2 ? 41 : 42), x, 0, 17);
         }
      
         graphics.drawImage(this.stockIcons.getImage(0 + this.stockIds[stock]), x, 27, 33);
         // A negative round shows the plain price without the current holding's change
         int value = round < 0?this.prices[stock]:(this.holdings[stock] <= 0?this.prices[stock]:(int)(this.prices[stock] - this.holdings[stock] + this.holdings[stock] * (10000L + (this.trend[stock] == -1?buyCurve:sellCurve)) / this.costBasis[stock]));
         // The value is floored at 1 for display even when the curve has cut it to 0 or below.
         if(value <= 0) {
            value = 1;
         }
      
         // Values of 2000 or more slide across their clipped box: shift runs from 70 at wobble 0
         // down to -38 at wobble 31 for the large font, and from 60 to -33 for the small one.
         int shift = 0;
         if(slot == highlight && this.frameCounter >= 2) {
            // Adding trend (-1, 0 or 1) to the base index picks one of three arrow images.
            graphics.drawImage(this.imageBank.getImage(57 + this.trend[stock]), x, 27, 17);
            if(value >= 2000) {
               shift = 70 - this.wobble * 7 / 2;
            }
            
            this.fontF.drawNumberClipped(graphics, x + shift + 10, 28, value, 0, false, 24, x + 10 - 28, 28);
            
         } else {
            graphics.drawImage(this.imageBank.getImage(54 + this.trend[stock]), x, 27, 17);
            if(value >= 2000) {
               shift = 60 - this.wobble * 6 / 2;
            }
         
            this.fontE.drawNumberClipped(graphics, x + shift + 8, 28, value, 0, false, 24, x + 8 - 24 + 1, 23);
         }
      
         if(slot == highlight) {
            graphics.drawImage(this.imageBank.getImage(22), -29 + x, 38, 20);
         }
      
         x += 38;
      }
   
   }

   /**
    * Shows the curves while roundTick counts; every ninth tick roundCounter advances and state 37
    * is queued with the row state reset.
    */
   public final void paintIntro(Graphics graphics) {
      GameCanvas.fillScreen(0xE0F4F8);
      this.paintBackdrop(graphics);
      graphics.drawImage(this.imageBank.getImage(24), 0, 174, 20);
      this.paintStocks(graphics, -1, this.roundCounter);
      ++this.roundTick;
      if(this.roundTick % 9 == 0) {
         ++this.roundCounter;
         this.selectedRow = 0;
         this.frameCounter = 0;
         GameScreen.setPendingState(37);
      }
   
   }

   /**
    * Trading screen for one market round: the side images show whether buying (price above
    * holdings) or selling (holdings above 0) is possible, each player in order holds, buys or
    * sells, and the end row queues state 34 after ten frames.
    */
   public final void paintMarket(Graphics graphics) {
      GameCanvas.fillScreen(0xE0F4F8);
      this.paintBackdrop(graphics);
      this.paintStocks(graphics, this.selectedRow < 4?this.selectedRow:-1, this.roundCounter);
      graphics.drawImage(this.imageBank.getImage(24), 0, 174, 20);
      if(this.selectedRow < 4) {
         if(this.slideOffset < 0) {
            ++this.slideOffset;
            graphics.drawImage(this.imageBank.getImage(20), 0, 92, 20);
         } else if(this.prices[this.order[this.selectedRow]] <= this.holdings[this.order[this.selectedRow]]) {
            graphics.drawImage(this.imageBank.getImage(21), 25, 180, 17);
         } else {
            graphics.drawImage(this.imageBank.getImage(19), 25, 180, 17);
         }
      
         if(this.slideOffset > 0) {
            --this.slideOffset;
            graphics.drawImage(this.imageBank.getImage(90), 176, 92, 24);
         } else if(0 >= this.holdings[this.order[this.selectedRow]]) {
            graphics.drawImage(this.imageBank.getImage(91), 151, 180, 17);
         } else {
            graphics.drawImage(this.imageBank.getImage(89), 151, 180, 17);
         }
      
         if(this.dropTimer > 0) {
            --this.dropTimer;
            graphics.drawImage(this.imageBank.getImage(44), 88, 204, 33);
         } else {
            graphics.drawImage(this.imageBank.getImage(43), 88, 204, 33);
         }
      }
   
      // For slot 0, GameScreen.frameTick is the sub-step: 0 waits for a choice, 1 runs the slider,
      // and 2 or more waits for the animations to end before the row advances.
      turn:
      switch(this.order[this.selectedRow]) {
      case 0:
         ++this.frameCounter;
         switch(GameScreen.frameTick) {
         case 0:
            switch(GameCanvas.currentKey) {
            // Holding keeps the allocation and starts the five-frame pressed image.
            case 20:
            case 53:
               GameScreen.frameTick = 2;
               this.dropTimer = 5;
               GameCanvas.playSound(GameScreen.cmdConfirm);
               break turn;
            case 21:
               // Buying opens the slider at +1 point and is refused once everything is invested;
               // selling opens it at -1 and needs a holding.
               if(this.prices[0] > this.holdings[0]) {
                  GameScreen.frameTick = 1;
                  this.delta = 1;
                  GameCanvas.playSound(GameScreen.cmdConfirm);
               }
               break turn;
            case 22:
               if(this.holdings[0] > 0) {
                  this.delta = -1;
                  GameScreen.frameTick = 1;
                  GameCanvas.playSound(GameScreen.cmdConfirm);
               }
               break turn;
            default:
               break turn;
            }
         case 1:
            this.paintSellSlider(graphics);
            break turn;
         default:
            if(this.slideOffset == 0 && this.dropTimer == 0) {
               ++this.selectedRow;
               this.frameCounter = 0;
            }
            break turn;
         }
      case 4:
         ++this.frameCounter;
         if(this.frameCounter > 10) {
            this.selectedRow = 0;
            this.frameCounter = 0;
            GameScreen.setPendingState(34);
            return;
         }
         break;
      default:
         ++this.frameCounter;
         if(this.frameCounter == 10) {
            // Computer players move their holding by a random share of their total value
            byte stock = this.order[this.selectedRow];
            StatSheet sheet = this.trend[stock] == -1?this.buyBar:this.sellBar;
            int curveValue = sheet.getCurveValue(this.roundCounter);
            // The holding is valued at the current curve and merged into total, and percent is its
            // share. Example: price 100, holdings 50, costBasis 10000 and curve 1000 give gain 55,
            // total 105 and percent 52.
            int gain = this.holdings[stock] <= 0?0:(int)(this.holdings[stock] * (10000L + curveValue) / this.costBasis[stock]);
            int total = this.prices[stock] - this.holdings[stock] + gain;
            // A total of 0 or less is floored at 1 with gain 1, so percent becomes 100 and delta
            // is drawn from -100 to 0.
            if(total <= 0) {
               total = 1;
               gain = 1;
            }
         
            int percent = gain * 100 / total;
            // The range keeps delta + percent within 0..100, so the new holding never exceeds
            // total.
            this.delta = GameCanvas.randomInt(-percent, 100 - percent);
            if(this.delta != 0) {
               // Rebalancing moves the gain into price and restarts costBasis at the current
               // level, so the value is still total at this curve. Continuing the example, delta
               // 10 gives holdings 105*62/100 = 65 at costBasis 11000.
               int newCostBasis = curveValue + 10000;
               long newHoldings = total * (this.delta + percent) / 100;
               if(newHoldings > 0L) {
                  this.prices[stock] = total;
                  this.holdings[stock] = (int)newHoldings;
                  this.costBasis[stock] = newCostBasis;
               } else {
                  this.prices[stock] = total;
                  this.holdings[stock] = 0;
                  this.costBasis[stock] = 0;
               }
            
               // A purchase starts the left-side animation (negative offset) and a sale the
               // right-side one.
               this.slideOffset = this.delta > 0?-5:5;
            } else {
               this.dropTimer = 5;
            }
         
            GameCanvas.playSound(GameScreen.cmdConfirm);
         }
      
         if(this.frameCounter > 20) {
            ++this.selectedRow;
            this.frameCounter = 0;
         }
      }
   
   }

   /**
    * Redraws the market view and a 100-pixel bar at x 38 for slot 0: yellow up to the invested
    * percent, the change drawn green when removing or red when adding, and a marker with the
    * resulting percent at barEnd + delta.
    */
   private void paintSellSlider(Graphics graphics) {
      GameCanvas.fillScreen(0xE0F4F8);
      this.paintBackdrop(graphics);
      this.paintStocks(graphics, this.selectedRow < 4?this.selectedRow:-1, this.roundCounter);
      graphics.drawImage(this.imageBank.getImage(24), 0, 174, 20);
      StatSheet sheet = this.trend[0] == -1?this.buyBar:this.sellBar;
      int curveValue = sheet.getCurveValue(this.roundCounter);
      int gain = this.holdings[0] <= 0?0:(int)(this.holdings[0] * (10000L + curveValue) / this.costBasis[0]);
      int total = this.prices[0] - this.holdings[0] + gain;
      if(total <= 0) {
         total = 1;
         gain = 1;
      }
   
      int percent = gain * 100 / total;
      int barEnd = 38 + percent;
      graphics.setColor(0xEBF9FF);
      graphics.fillRect(38, 130, 100, 10);
      graphics.setColor(0xFFFF00);
      graphics.fillRect(38, 130, percent, 10);
      if(this.delta < 0) {
         graphics.setColor(0x00FF00);
         graphics.fillRect(barEnd + this.delta, 130, -this.delta, 10);
      }
   
      if(this.delta > 0) {
         graphics.setColor(0xFF0000);
         graphics.fillRect(barEnd, 130, this.delta, 10);
      }
   
      graphics.drawImage(this.imageBank.getImage(29), 88, 77, 17);
      graphics.drawImage(this.imageBank.getImage(72), barEnd + this.delta, 113, 17);
      this.fontE.drawNumber(graphics, barEnd + this.delta + 5, 114, percent + this.delta, 0, false, 24);
      GameScreen.drawRightSoftKey("确定", 0x007ECE);
      GameScreen.drawLeftSoftKey("返回", 0x007ECE);
      // Keys 2, 5, 52 and 54 are taken from lastPressedKey as well, so holding one steps delta
      // every frame.
      int key = GameCanvas.currentKey;
   
      // Held keys keep adjusting the slider
      switch(GameCanvas.lastPressedKey) {
      case 2:
      case 5:
      case 52:
      case 54:
         key = GameCanvas.lastPressedKey;
         break;
      default:
         break;
      }
   
      // The conditions stop delta from reaching 0, keeping a sale at -1 or below and a purchase at
      // 1 or above, and bound it to -percent and 100 - percent. Example: percent 30 allows -30 to
      // -1 or 1 to 70.
      switch(key) {
      case 2:
      case 52:
         if(this.delta > 1 || this.delta < 0 && this.delta > -percent) {
            --this.delta;
         }
         break;
      case 5:
      case 54:
         if(this.delta < -1 || this.delta > 0 && this.delta < 100 - percent) {
            ++this.delta;
         }
         break;
      // Confirming applies the same rebalance as a computer player and moves frameTick to 2, after
      // which paintMarket waits for the animation.
      case 20:
      case 22:
      case 53:
         GameScreen.frameTick = 2;
         if(this.delta != 0) {
            int newCostBasis = curveValue + 10000;
            long newHoldings = total * (this.delta + percent) / 100;
            if(newHoldings > 0L) {
               this.prices[0] = total;
               this.holdings[0] = (int)newHoldings;
               this.costBasis[0] = newCostBasis;
            } else {
               this.prices[0] = total;
               this.holdings[0] = 0;
               this.costBasis[0] = 0;
            }
         
            this.slideOffset = this.delta > 0?-5:5;
         }
         break;
      // Key 21 backs out to the choice step without changing any holding.
      case 21:
         GameScreen.frameTick = 0;
         this.slideOffset = 0;
         this.dropTimer = 0;
         break;
      default:
         break;
      }
   
   }

   /**
    * Shows round 4's curve and, on key 22, queues state 41 after folding each invested holding
    * into its price at that curve.
    */
   public final void paintSummary(Graphics graphics) {
      this.paintBackdrop(graphics);
      graphics.drawImage(this.imageBank.getImage(24), 0, 174, 20);
      this.paintStocks(graphics, -1, 4);
      graphics.drawImage(this.imageBank.getImage(95), 88, 174, 33);
      graphics.drawImage(this.imageBank.getImage(33), 152, 183, 17);
      switch(GameCanvas.currentKey) {
      case 22:
         GameScreen.setPendingState(41);
         int buyCurve = this.buyBar.getCurveValue(4);
         int sellCurve = this.sellBar.getCurveValue(4);
      
         for(int slot = 0; slot < 4; ++slot) {
            if(this.holdings[slot] > 0) {
               // Holdings stay set here; startRound clears them for the next round.
               this.prices[slot] = (int)(this.prices[slot] - this.holdings[slot] + this.holdings[slot] * (10000L + (this.trend[slot] == -1?buyCurve:sellCurve)) / this.costBasis[slot]);
               if(this.prices[slot] <= 0) {
                  this.prices[slot] = 1;
               }
            }
         }
      
         // When showingResult was set this round and the player ended above its starting price, a
         // tenth of the gain is taken back: base 100 and price 150 leave 145.
         if(this.showingResult && this.basePrices[0] < this.prices[0]) {
            this.prices[0] -= (this.prices[0] - this.basePrices[0]) / 10;
            if(this.prices[0] <= 0) {
               this.prices[0] = 1;
            }
         }
      
         // Restarts the ranking bar animation from basePrices.
         this.stepSize = 0;
         break;
      default:
         break;
      }
   
   }

   /**
    * Visits each player column for six frames, on the first comparing the value at roundCounter
    * with lastPrices to spawn rising (types 0-2) or falling (types 3-5) effects; after the last
    * row it queues state 36 once roundCounter reaches 4, or resets the market sub-state and queues
    * state 35.
    */
   public final void paintPriceChange(Graphics graphics) {
      GameCanvas.fillScreen(0xE0F4F8);
      this.paintBackdrop(graphics);
      graphics.drawImage(this.imageBank.getImage(24), 0, 174, 20);
      this.paintStocks(graphics, -1, this.roundCounter);
      this.paintEffects(graphics);
      if(this.selectedRow < 4) {
         byte stock = this.order[this.selectedRow];
         if(this.frameCounter == 0) {
            int x = 31 + 38 * this.selectedRow;
            StatSheet sheet = this.trend[stock] == -1?this.buyBar:this.sellBar;
            int value = this.holdings[stock] <= 0?this.prices[stock]:(int)(this.prices[stock] - this.holdings[stock] + this.holdings[stock] * (10000L + sheet.getCurveValue(this.roundCounter)) / this.costBasis[stock]);
            // An unchanged value adds no effect; the three effects sit at the column and 6 pixels
            // either side.
            if(value > this.lastPrices[stock]) {
               this.addEffect(0, x - 6, 25);
               this.addEffect(1, x, 27);
               this.addEffect(2, x + 6, 25);
            }
         
            if(value < this.lastPrices[stock]) {
               this.addEffect(3, x - 6, 25);
               this.addEffect(4, x, 27);
               this.addEffect(5, x + 6, 25);
            }
         
            // The stored value is floored at 1 after the comparison, matching what paintStocks
            // displays.
            if(value <= 0) {
               value = 1;
            }
         
            this.lastPrices[stock] = value;
         }
      
         ++this.frameCounter;
         if(this.frameCounter > 5) {
            ++this.selectedRow;
            this.frameCounter = 0;
         }
      } else if(this.roundCounter >= 4) {
         GameScreen.setPendingState(36);
      } else {
         this.selectedRow = 0;
         this.frameCounter = 0;
         this.slideOffset = 0;
         this.dropTimer = 0;
         GameScreen.frameTick = 0;
         GameScreen.setPendingState(35);
      }
   }

   public final void paintRanking(Graphics graphics) {
      graphics.drawImage(this.imageBank.getImage(40), 0, 0, 20);
      graphics.drawImage(this.imageBank.getImage(75), 88, 8, 17);
      graphics.drawImage(this.iconBank.getImage(8), 0, 40, 20);
      graphics.drawImage(this.imageBank.getImage(24), 0, 174, 20);
      // Outside mode 5 a player leads only with a price above 999; in mode 5 any positive price
      // leads. The first slot wins ties.
      int leader = -1;
      int leaderPrice = this.mode == 5?0:999;
      int maxPrice = 0;
   
      for(int slot = 0; slot < 4; ++slot) {
         if(this.basePrices[slot] > maxPrice) {
            maxPrice = this.basePrices[slot];
         }
      
         if(this.prices[slot] > leaderPrice) {
            leader = slot;
            leaderPrice = this.prices[slot];
         }
      }
   
      if(leaderPrice > maxPrice) {
         maxPrice = leaderPrice;
      }
   
      // Chart scale in thousands, rounded up
      int scale = (maxPrice + 1000 - 1) / 1000;
      this.host.monthFont.drawNumber(graphics, 172, 60, scale, 1, false, 24);
      // Example: a highest base or current price of 2350 gives scale 3 and scaleMax 3000, so a
      // 1700 bar is 1700*100/3000 = 56 pixels tall above y 172.
      int scaleMax = scale * 1000;
      graphics.setColor(0xFF8800);
      byte topIndex = -1;
      int topPrice = -1;
      int topSettled = 0;
      int x = 36;
   
      int shown;
      int barTop;
      for(byte slot = 0; slot < 4; ++slot) {
         // shown moves from the base price toward the final price by stepSize without passing it
         // in either direction.
         shown = this.prices[slot] >= this.basePrices[slot]?Math.min(this.basePrices[slot] + this.stepSize,this.prices[slot]):Math.max(this.basePrices[slot] - this.stepSize,this.prices[slot]);
         // topIndex is the highest current price, first slot on ties, and topSettled records
         // whether its bar has finished moving.
         if(topPrice < this.prices[slot]) {
            topPrice = this.prices[slot];
            topIndex = slot;
            topSettled = shown == this.prices[slot]?1:0;
         }
      
         barTop = 172 - (int)(shown * 100L / scaleMax);
         
         GameCanvas.drawClipped(this.imageBank.getImage(74), x, barTop, 0, 0, 20, (int)(shown * 100L / scaleMax));
         x += 35;
      }
   
      x = 36;
   
      for(byte slot = 0; slot < 4; ++slot) {
         shown = this.prices[slot] >= this.basePrices[slot]?Math.min(this.basePrices[slot] + this.stepSize,this.prices[slot]):Math.max(this.basePrices[slot] - this.stepSize,this.prices[slot]);
         // Once the top bar has settled its icon hops: frameTick cycles 0..7 and the shifted
         // constant gives hop 1 on steps 3, 4 and 5, raising the icon 6 pixels and switching its
         // image set.
         if(topSettled != 0 && slot == topIndex) {
            ++GameScreen.frameTick;
            GameScreen.frameTick &= 7;
            int hop = 0x111000 >> GameScreen.frameTick * 4 & 1;
            graphics.drawImage(this.stockIcons.getImage((hop == 0?8:16) + this.stockIds[slot]), x + 10, 172 - (int)(shown * 100L / scaleMax) - hop * 6, 33);
         } else {
            graphics.drawImage(this.stockIcons.getImage(0 + this.stockIds[slot]), x + 10, 172 - (int)(shown * 100L / scaleMax), 33);
         }
      
         x += 35;
      }
   
      // Bars advance 10 per thousand of scale each frame, e.g. 30 per frame at scaleMax 3000.
      this.stepSize += 10 * (scaleMax / 1000);
      // Mode 5 names no winner before its final year, so the game goes on.
      if(this.mode == 5 && this.year < 2007) {
         leader = -1;
      }
   
      // Without a winner, key 21 saves and queues state 2, and key 22 saves and plays the next
      // round.
      if(leader < 0) {
         graphics.drawImage(this.imageBank.getImage(33), 152, 183, 17);
         graphics.drawImage(this.imageBank.getImage(76), 24, 183, 17);
         switch(GameCanvas.currentKey) {
         case 21:
            this.saveState();
            GameScreen.setPendingState(2);
            break;
         case 22:
            this.saveState();
            this.startRound();
            break;
         default:
            break;
         }
      } else {
         graphics.drawImage(this.imageBank.getImage(37), 24, 183, 17);
         switch(GameCanvas.currentKey) {
         case 21:
         case 22:
            // The winner's stock id is kept in selectedStock, and findRecordSlot may enter it in
            // the high-score table before state 19 is queued.
            this.selectedIndex = leader;
            this.selectedStock = this.stockIds[this.selectedIndex];
            this.findRecordSlot();
            GameScreen.setPendingState(19);
            break;
         default:
            break;
         }
      }
   }

   /**
    * Clears the saved-game flag for the mode; then, only when slot 0 won, inserts its stock id,
    * turn count and price into that mode's ten-row table, ordered by fewer turns and then higher
    * price. Saves the record either way and returns the row, or -1 when nothing was inserted.
    */
   private int findRecordSlot() {
      int modeSlot = this.mode == 5?0:1;
      GameCanvas.writePacked(0, 1, modeSlot);
      if(this.selectedIndex != 0) {
         GameCanvas.saveRecord();
         return -1;
      } else {
         int insertAt = -1;
      
         int row;
         for(row = modeSlot * 10; row < (1 + modeSlot) * 10; ++row) {
            int storedTurns = GameCanvas.readPacked(2532, row);
            // An empty row (0 turns) or a slower stored entry gives the insert point; equal turns
            // fall back to comparing prices. Example: stored turns 5, 7, 0 with turnCount 6 insert
            // at row 1, or row 11 in the second mode.
            if(storedTurns <= 0 || this.turnCount < storedTurns) {
               insertAt = row;
               break;
            }
         
            if(this.turnCount == storedTurns && this.prices[this.selectedIndex] > GameCanvas.readPacked(1252, row)) {
               insertAt = row;
               break;
            }
         }
      
         if(insertAt < 0) {
            GameCanvas.saveRecord();
            return -1;
         } else {
            // Shift lower entries down to make room
            for(row = 9 + modeSlot * 10; row > insertAt; --row) {
               // Copying from the bottom up keeps each entry intact, and the mode's tenth row
               // drops off the table.
               GameCanvas.writePacked(GameCanvas.readPacked(929, row - 1), 929, row);
               GameCanvas.writePacked(GameCanvas.readPacked(2532, row - 1), 2532, row);
               GameCanvas.writePacked(GameCanvas.readPacked(1252, row - 1), 1252, row);
            }
         
            GameCanvas.writePacked(this.stockIds[this.selectedIndex], 929, insertAt);
            GameCanvas.writePacked(this.turnCount, 2532, insertAt);
            GameCanvas.writePacked(this.prices[this.selectedIndex], 1252, insertAt);
            GameCanvas.saveRecord();
            return insertAt;
         }
      }
   }

   /**
    * Marks a saved game for the mode and stores the four stock ids and prices at indices
    * modeSlot*4 to modeSlot*4+3, plus turn count and year; holdings, trends and order are not
    * stored.
    */
   private void saveState() {
      int modeSlot = this.mode == 5?0:1;
      GameCanvas.writePacked(1, 1, modeSlot);
   
      for(int slot = 0; slot < 4; ++slot) {
         GameCanvas.writePacked(this.stockIds[slot], 33, slot + modeSlot * 4);
         GameCanvas.writePacked(this.prices[slot], 164, slot + modeSlot * 4);
      }
   
      GameCanvas.writePacked(this.turnCount, 676, modeSlot);
      GameCanvas.writePacked(this.year, 804, modeSlot);
      GameCanvas.saveRecord();
   }

   /**
    * Restores what saveState wrote for the given mode and returns false when the mode's flag is 0,
    * as after findRecordSlot cleared it; this.mode itself is not changed.
    */
   public final boolean loadState(int mode) {
      int modeSlot = mode == 5?0:1;
      if(GameCanvas.readPacked(1, modeSlot) == 0) {
         return false;
      } else {
         for(int slot = 0; slot < 4; ++slot) {
            this.stockIds[slot] = (byte)GameCanvas.readPacked(33, slot + modeSlot * 4);
            this.prices[slot] = GameCanvas.readPacked(164, slot + modeSlot * 4);
         }
      
         this.turnCount = GameCanvas.readPacked(676, modeSlot);
         this.year = GameCanvas.readPacked(804, modeSlot);
         return true;
      }
   }

   /**
    * Draws a sheet's banner image, chosen by sheet.enabled, 57 pixels left of x, and the sheet's
    * kind name anchored bottom-centre at (x, y).
    */
   private void paintBar(Graphics graphics, StatSheet sheet, int x, int y) {
      graphics.drawImage(this.imageBank.getImage(sheet.enabled?78:80), x - 57, y, 33);
      // Black outline behind white text
      graphics.setColor(0);
      graphics.drawString(this.host.kindNames.getText(sheet.kind), x - 1, y, 33);
      graphics.drawString(this.host.kindNames.getText(sheet.kind), x + 1, y, 33);
      graphics.drawString(this.host.kindNames.getText(sheet.kind), x, y - 1, 33);
      graphics.drawString(this.host.kindNames.getText(sheet.kind), x, y + 1, 33);
      graphics.setColor(0xFFFFFF);
      graphics.drawString(this.host.kindNames.getText(sheet.kind), x, y, 33);
   }

   /**
    * Slides the buy sheet's banner in, holds it and slides it out, then repeats this for the sell
    * sheet before queuing state 38; the low four bits of GameScreen.frameTick are the phase, and
    * values of 16 or more select the second pass.
    */
   public final void paintTransition(Graphics graphics) {
      this.paintBackdrop(graphics);
      graphics.drawImage(this.imageBank.getImage(24), 0, 174, 20);
      this.paintStocks(graphics, -1, -1);
      boolean first = GameScreen.frameTick < 16;
   
      switch(GameScreen.frameTick & 15) {
      case 0:
         this.paintBar(graphics, first?this.buyBar:this.sellBar, 176 - GameScreen.scrollX + 57, 174);
         // From 0, scrollX grows as (scrollX + 1) * 2, giving 2, 6, 14, 30, 62, 126, 254, so the
         // slide ends on the seventh frame, when scrollX - 57 first exceeds 88.
         ++GameScreen.scrollX;
         GameScreen.scrollX <<= 1;
         if(GameScreen.scrollX - 57 > 88) {
            ++GameScreen.frameTick;
            GameScreen.scrollX = 0;
         }
         break;
      case 1:
         this.paintBar(graphics, first?this.buyBar:this.sellBar, 88, 174);
         ++GameScreen.scrollX;
         // The banner holds for six frames and a sound plays; phase 2 then holds it eleven more
         // frames.
         if(GameScreen.scrollX > 5) {
            ++GameScreen.frameTick;
            GameScreen.scrollX = 0;
            GameCanvas.playSound(GameScreen.cmdConfirm);
         }
         break;
      case 2:
         this.paintBar(graphics, first?this.buyBar:this.sellBar, 88, 174);
         ++GameScreen.scrollX;
         if(GameScreen.scrollX > 10) {
            ++GameScreen.frameTick;
            GameScreen.scrollX = 0;
         }
         break;
      case 3:
         this.paintBar(graphics, first?this.buyBar:this.sellBar, 87 - GameScreen.scrollX, 174);
         ++GameScreen.scrollX;
         GameScreen.scrollX <<= 1;
         if(GameScreen.scrollX - 57 > 88) {
            // Setting 16 restarts phase 0 for the sell sheet.
            if(first) {
               GameScreen.frameTick = 16;
            } else {
               GameScreen.setPendingState(38);
            }
         
            GameScreen.scrollX = 0;
         }
      }
   
   }

   /**
    * Frees all twelve effect slots; until this runs, the zero-filled array reads as every slot
    * holding an effect of type 0.
    */
   public final void clearEffects() {
      for(int slot = 0; slot < 12; ++slot) {
         this.effectActive[slot] = -1;
      }
   
   }

   /**
    * True when no slot holds an effect; paintTrade uses it both to start its effect and to notice
    * that the effect has ended.
    */
   public final boolean isIdle() {
      for(int slot = 0; slot < 12; ++slot) {
         if(this.effectActive[slot] >= 0) {
            return false;
         }
      }
   
      return true;
   }

   /**
    * Claims the first free slot at frame 0; when all twelve are busy the effect is dropped without
    * notice.
    */
   public final void addEffect(int type, int x, int y) {
      for(int slot = 0; slot < 12; ++slot) {
         if(this.effectActive[slot] < 0) {
            this.effectActive[slot] = (byte)type;
            this.effectFrame[slot] = 0;
            this.effectX[slot] = x;
            this.effectY[slot] = y;
            break;
         }
      }
   
   }

   /**
    * Advances each active effect by one frame: its sprite row is effectSprite[type] plus the
    * frame, whose op may play a sound and whose image is drawn at the slot position plus the row's
    * offset. A slot frees itself once effectDuration[type] frames have shown, and load must have
    * filled the tables first.
    */
   public final void paintEffects(Graphics graphics) {
      for(int slot = 0; slot < 12; ++slot) {
         if(this.effectActive[slot] >= 0) {
            int frame = this.effectFrame[slot] + this.effectSprite[this.effectActive[slot]];
         
            // Ops 10, 11 and 16 play a sound on the frame they appear; other values only draw.
            switch(this.spriteOps[frame]) {
            case 10:
               GameCanvas.playSound(GameScreen.cmdUp);
               break;
            case 11:
               GameCanvas.playSound(GameScreen.cmdDown);
               break;
            case 16:
               GameCanvas.playSound(GameScreen.cmdExit);
               break;
            default:
               break;
            }
         
            graphics.drawImage(this.imageBank.getImage(0 + this.spriteIds[frame]), this.effectX[slot] + this.spriteDx[frame], this.effectY[slot] + this.spriteDy[frame], 20);
            ++this.effectFrame[slot];
            if(this.effectFrame[slot] >= this.effectDuration[this.effectActive[slot]]) {
               this.effectActive[slot] = -1;
            }
         }
      }
   
   }

   /**
    * Reads the effect tables: two unsigned counts, then duration and start row interleaved per
    * effect type, then whole columns of sprite ids, x offsets, y offsets (big-endian shorts) and
    * ops.
    */
   public final void load(DataInputStream stream) throws Exception {
      this.effectCount = stream.readUnsignedByte();
      this.spriteCount = stream.readUnsignedByte();
      this.effectDuration = new byte[this.effectCount];
      this.effectSprite = new byte[this.effectCount];
      this.spriteIds = new byte[this.spriteCount];
      this.spriteDx = new short[this.spriteCount];
      this.spriteDy = new short[this.spriteCount];
      this.spriteOps = new byte[this.spriteCount];
   
      int index;
      for(index = 0; index < this.effectCount; ++index) {
         this.effectDuration[index] = stream.readByte();
         this.effectSprite[index] = stream.readByte();
      }
   
      for(index = 0; index < this.spriteCount; ++index) {
         this.spriteIds[index] = stream.readByte();
      }
   
      for(index = 0; index < this.spriteCount; ++index) {
         this.spriteDx[index] = stream.readShort();
      }
   
      for(index = 0; index < this.spriteCount; ++index) {
         this.spriteDy[index] = stream.readShort();
      }
   
      for(index = 0; index < this.spriteCount; ++index) {
         this.spriteOps[index] = stream.readByte();
      }
   
   }
}
