/*
 * Generates a random stat sheet for a level and draws it. The static loadTables must run before
 * generate, which reads its level and per-kind tables. generate fills the value fields, the
 * two-bit flags, three tiers and a 37-step curve. The draw methods show these through
 * NumberRenderer and SpriteBank, and the curve is compounded as a line graph.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class StatSheet {
	public int kind, baseValue, baseDivisor, upper, lower, range, bonusA, bonusB, ratio, extra, luck, tierA, tierB, tierC, flags;
	public boolean enabled;
	/**
	 * Per-step change in thousandths; getCurveValue and drawCurve read only indexes 1..36.
	 */
	private byte[] curve;
	
	// Level to number of kinds
	private static int count;
	private static short[] keys;
	private static short[] values;
	
	// Per kind tables
	private static int kindCount;
	private static short[] baseTable;
	private static short[] divisorTable;
	private static int[] scaleTable;
	private static int[] offsetTable;
	
	/**
	 * Returns 0 when bonusB is not positive, which avoids dividing by zero.
	 */
	private int computeRatio() {
		if (bonusB<=0)
			return 0;
		return (baseValue*baseDivisor)/(bonusB*100);
	}
	
	/**
	 * extra as a percentage of the mean of upper and lower, e.g. 10*200/(150+50) = 10.
	 */
	private int computeSpread() {
		return (extra*200)/(upper+lower);
	}
	
	
	public StatSheet(boolean isBoost) {
		enabled = isBoost;
		curve = new byte[37];
	}
	
	public final void generate(int level) {
		// Find number of kinds for the level
		int kinds = 0;
		for (int i=0; i<count; i++) {
			if (keys[i]==level) {
				kinds = values[i];
				break;
			}
		}
		
		// Choose upgrade kind
		kind = GameCanvas.randomInt(0, kinds-1);
		GameCanvas.nextRandom();
		
		// Obtain base value
		baseValue = GameCanvas.randomInt(30, 110)*baseTable[kind]/100;
		baseDivisor = divisorTable[kind];
		
		// Base lower and upper bounds
		lower = baseValue*GameCanvas.randomInt(50, 100)/100;
		upper = baseValue*GameCanvas.randomInt(100, 300)/100;
		range = GameCanvas.randomInt(lower, upper);
		
		// Bonusses (factor/base)
		int factor = GameCanvas.randomInt(50, 200);
		bonusA = factor*scaleTable[kind]/10000;
		// The roll spans factor-100..factor+50, so bonusB can be negative when factor is below
		// 100.
		bonusB = (GameCanvas.randomInt(-100+factor, 50+factor)*offsetTable[kind])/10000;
		ratio = (bonusB*100)/baseDivisor;
		if (bonusB>0) {
			extra = baseValue*GameCanvas.randomInt(0, 20)/100;
			luck = GameCanvas.randomInt(100, 30000);
		} else {
			extra = 0;
			luck = GameCanvas.randomInt(-10000, 10000);
		}
		
		// Random flags, two bits per stat
		flags = GameCanvas.nextRandom()|0x3000;
		
		// Scores that decide the three tiers
		// range must be nonzero. For example, percentChange(150, 100) is 50.
		int scoreA = percentChange(baseValue, range)/10;
		int scoreB = percentChange(upper, range)/10;
		// For upper 200 and lower 100, the change is 100 percent, so the score is 20-10 = 10.
		int spreadScore = 20-percentChange(upper, lower)/10;
		
		switch ((flags>>8)&3) {
		case 1:
			scoreA -= 10;
			break;
		case 2:
			scoreA += 10;
			break;
		}
		// bitLength(x,3) counts three-bit groups, e.g. 100 gives 3. Zero or a negative value gives
		// 0.
		int bonusScore = spreadScore-bitLength(bonusA, 3);
		
		switch ((flags>>10)&3) {
		case 1:
			scoreA -= 10;
			flags -= 0x2000;
			break;
		case 2:
			scoreA += 20;
			flags -= 0x1000;
			break;
		default:
			
			break;
		}
		
		int scoreC;
		if (bonusB>0) {
			scoreA += 10;
			scoreB += 5;
			scoreC = bonusScore-bitLength(bonusB, 3);
			
			// If ratio2 is 30, 40-30 = 10 has 4 bits, so scoreA gains 4.
			int ratio2 = computeRatio();
			if (ratio2<=40)
				scoreA += bitLength(40-ratio2, 1);
			else {
				scoreA -= bitLength(ratio2-40, 2);
				scoreB -= 10;
				scoreC += 10;
			}
		} else {
			scoreA -= 20;
			scoreC = bonusScore+bitLength(-bonusB, 2);
			scoreB -= 20;
		}
		
		switch ((flags>>14)&3) {
		case 2:
			scoreA += 5;
			break;
		}
		
		if (extra>0) {
			scoreB += 5;
			scoreC -= 5;
		} else {
			scoreB -= 10;
			scoreC += 5;
		}
		
		switch ((flags>>20)&3) {
		case 1:
			scoreA -= 5;
			break;
		case 2:
			scoreA += 10;
			break;
		}
		
		if (luck>0) {
			scoreB += 5;
			scoreC -= 10;
			scoreA += bitLength(luck, 1);
		} else
			scoreC += 10;
		
		// Tiers: 1, 0 or -1
		tierA = scoreA<0? 1:(scoreA<40? 0:-1);
		tierB = scoreB<0? 1:(scoreB<30? 0:-1);
		// Reversed from tierA and tierB: a low scoreC gives -1.
		tierC = scoreC<-30? -1:(scoreC<0? 0:1);
		
		int valueCenter = scoreA/2;
		int valueLower = valueCenter-100;
		int valueUpper = valueCenter+100;
		int diff = 0;
		// Drift is halved on the lower bound for tierA -1 and on the upper bound for tierA 1.
		int lowerLen = tierA==-1?2:1;
		int upperLen = tierA==1?2:1;
		
		for (int i=0; i<37; i++) {
			// Generate random range for upgrades
			int lower = valueLower;
			int upper = valueUpper;
			
			// Apply upgrades/downgrades
			if (scoreB>0) {
				if (scoreB>GameCanvas.randomInt(0, 100)) {
					upper *= 2;
					lower /= 2;
				}
			} else if (scoreB<GameCanvas.randomInt(-100, 0)) {
				upper /= 2;
				lower /= 2;
			}
			
			if (scoreC<0 && scoreC<GameCanvas.randomInt(-100, 0)) {
				lower /= 4;
			}
			
			// diff gains 10 per positive value and loses 10 otherwise, so three positive steps
			// push the window down 30 (or 15 with length 2).
			lower -= diff/lowerLen;
			upper -= diff/upperLen;
			
			// Keep the range valid
			if (lower>=upper) {
				// E.g. lower 10 and upper 4 become 6 and 8.
				lower = (lower+upper)/2;
				lower -= 1;
				upper = lower+2;
			}
			int value = GameCanvas.randomInt(lower, upper);
			// Clamping to -128..127 keeps the byte cast from wrapping.
			value = GameCanvas.clamp(value, -128, 127);
			
			// Adjust variance
			diff += value>0? 10:-10;
			
			// Set value in curve
			curve[i] = (byte)value;
		}
	}
	
	private static int bitLength(int value, int bits) {
		int l = 0;
		while (value>0) {
			l++;
			value >>= bits;
		}
		return l;
	}
	
	private static int percentChange(int var, int base) {
		return ((var-base)*100)/base;
	}
	
	/**
	 * Compounds curve[1..value*9] on a base of 10000 and returns the gain in hundredths of a
	 * percent. value must be at most 4. For a single step of 50, the result is 10500-10000 = 500.
	 */
	public final int getCurveValue(int value) {
		int level = 10000;
		for (int i=1; i<=value*9; i++)
			level += level*curve[i]/1000;
		return level-10000;
	}
	
	public final void drawIndicators(Graphics g, NumberRenderer numbers, SpriteBank sprites, int offsetX, int offsetY) {
		// Row 13+tier of the 7-pixel glyph rows and sprite 47+tier show tiers -1, 0 and 1. offsetY
		// is the sprite x.
		GameCanvas.drawClipped(numbers.image, offsetX, 100, 0, 7*(13+tierA), 6, 7);
		g.drawImage(sprites.getImage(44+3+tierA), offsetY, 98, 17);
		
		GameCanvas.drawClipped(numbers.image, offsetX, 112, 0, 7*(13+tierB), 6, 7);
		g.drawImage(sprites.getImage(44+3+tierB), offsetY, 110, 17);
		
		GameCanvas.drawClipped(numbers.image, offsetX, 124, 0, 7*(13+tierC), 6, 7);
		g.drawImage(sprites.getImage(44+3+tierC), offsetY, 122, 17);
	}
	
	public final void drawStats(Graphics g, NumberRenderer numbers, SpriteBank sprites, int offsetX, int offsetY, int offsetLY) {
		numbers.drawDecimal(g, offsetX, 78+offsetLY, baseValue, 100, 24);
		numbers.drawDecimal(g, offsetX, 90+offsetLY, lower, 100, 24);
		numbers.drawDecimal(g, offsetX, 102+offsetLY, upper, 100, 24);
		numbers.drawDecimal(g, offsetX, 114+offsetLY, range, 100, 24);
		
		numbers.drawNumber(g, offsetX, 128+offsetLY, bonusA, 0, false, 24);
		numbers.drawNumber(g, offsetX, 140+offsetLY, bonusB, 0, false, 24);
		
		numbers.drawDecimal(g, offsetX, 152+offsetLY, ratio, 100, 24);
		numbers.drawDecimal(g, offsetX, 164+offsetLY, extra, 100, 24);
		
		numbers.drawNumber(g, offsetX, 178+offsetLY, computeRatio(), 0, false, 24);
		numbers.drawDecimal(g, offsetX, 190+offsetLY, computeSpread(), 100, 24);
		numbers.drawDecimal(g, offsetX, 202+offsetLY, luck, 100, 24);
		
		for (int i=0; i<11; i++) {
			// There are 11 flag pairs: 1 draws sprite 36 and 2 draws sprite 92. Rows form groups
			// of four, 12 apart, with groups 50 apart, so pair 5 sits 62 pixels down.
			int val = (flags>>(i*2))&3;
			if (val==1)
				g.drawImage(sprites.getImage(36), offsetY, 78+offsetLY+(i&3)*12+(i>>2)*50-2, 17);
			if (val==2)
				g.drawImage(sprites.getImage(44+48), offsetY, 78+offsetLY+(i&3)*12+(i>>2)*50-2, 17);
		}
	}
	
	public final void drawCurve(Graphics g, int page, int pages, int color) {
		// Compounds the earlier pages so that the graph starts at the right height.
		int level = 10000;
		for (int i=1; i<=page*9; i++)
			level += level*curve[i]/1000;
		
		for (int i=0; i<4; i++) {
			for (int j=0; j<3; j++) {
				for (int k=0; k<3; k++) {
					int pos = (page+i)*9 + j*3 + k+1;
					if (pos>pages)
						return;
					
					int nextLevel = level + level*curve[pos]/1000;
					int x = 23 + i*37 + j*12 + k*4;
					// A level of 10000 maps to y 112, and each 5000 moves it 20 pixels.
					int y = 112 - level*20/5000 + 40;
					int nx = 1 + (23 + i*37 + j*12 + k*4) + 4;
					int ny = 112 - nextLevel*20/5000 + 40;
					
					g.setColor(0x00ffffff);
					g.drawLine(x, y-1, nx, ny-1);
					g.drawLine(x, y+2, nx, ny+2);
					g.setColor(color);
					g.drawLine(x, y, nx, ny);
					g.drawLine(x, y+1, nx, ny+1);
					
					level = nextLevel;
				}
			}
		}
	}
	
	/**
	 * Reads a signed-byte count of short level/kind-count pairs, then an unsigned-short count of
	 * per-kind short, short, int and int rows.
	 */
	public static void loadTables(DataInputStream stream) throws Exception {
		count = stream.readByte();
		keys = new short[count];
		values = new short[count];
		for (int i=0; i<count; i++) {
			keys[i] = stream.readShort();
			values[i] = stream.readShort();
		}
		
		kindCount = stream.readUnsignedShort();
		baseTable = new short[kindCount];
		divisorTable = new short[kindCount];
		scaleTable = new int[kindCount];
		offsetTable = new int[kindCount];
		for (int i=0; i<kindCount; i++) {
			baseTable[i] = stream.readShort();
			divisorTable[i] = stream.readShort();
			scaleTable[i] = stream.readInt();
			offsetTable[i] = stream.readInt();
		}
	}
}
