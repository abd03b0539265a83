import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class SpriteBank {
	public int count = 0;
	
	private int section = 0;
	private byte[] data;
	private int[] offsets;
	public Image currentImage;
	
	// Sequential image reading
	private DataInputStream stream;
	private int cursor;
	
	// Image cache
	private short cacheSize = 0;
	private Image[] imageCache;
	private short[] cacheKeys;
	private short[] cacheOrder;
	
	public SpriteBank(char prefix, int section, int cacheSize) throws Exception {
		this.section = section;
		this.cacheSize = (short)cacheSize;
		
		stream = new DataInputStream("".getClass().getResourceAsStream("/"+prefix));
		readHeader();
	}
	
	private void readHeader() throws Exception {
		cursor = 0;
		count = stream.readUnsignedByte();
		offsets = new int[count];
		int i = 0;
		
		while (i<count)
			offsets[i++] = stream.readInt();
		
		if (section<=0)
			return;
		
		// Read image section
		data = new byte[offsets[section]];
		stream.readFully(data);
		
		// Create and reset cache
		if (cacheSize>0) {
			imageCache = new Image[cacheSize];
			cacheKeys = new short[cacheSize];
			cacheOrder = new short[cacheSize];
			clearCache();
		}
		
		cursor = section;
	}
	
	public final void close() {
		try {
			stream.close();
		} catch (Exception e) { }
		stream = null;
	}
	
	/** Returns a stream that can be used for reading custom chunks of data from the bin file. */
	public final DataInputStream nextStream() {
		// The caller must read exactly this entry's bytes, or later nextImage calls read from the
		// wrong position.
		cursor++;
		return stream;
	}
	
	/** Reads the next image from the bin file stream and advances the cursor. */
	public final Image nextImage() throws Exception {
		Image img = null;
		byte[] buffer = null;
		
		// The next offset gives the end, so the last offset only marks the end of the final entry.
		int size = offsets[cursor+1]-offsets[cursor];
		buffer = new byte[size];
		stream.readFully(buffer);
		img = Image.createImage(buffer, 0, buffer.length);
		
		cursor++;
		return img;
	}
	
	private short findCacheSlot(int key) {
		// See if given key has cached image
		for (short i=0; i<cacheSize; i++)
			if (cacheKeys[i]==key)
				return i;
		
		// Find least recently used image
		short least = 0;
		for (short i=0; i<cacheSize; i++) {
			// Order 0 marks the least recently used slot, which is evicted. A null from
			// createImage is cached like any image.
			if (cacheOrder[i]==0) {
				least = i;
				break;
			}
		}
		
		imageCache[least] = createImage(key);
		cacheKeys[least] = (short)key;
		return least;
	}
	
	public final void clearCache() {
		currentImage = null;
		for (short i=0; i<cacheSize; i++) {
			cacheKeys[i] = -1;
			cacheOrder[i] = i;
			imageCache[i] = null;
		}
	}
	
	/** Returns the image at the given index, using the cache when it is enabled. */
	public final Image getImage(int key) {
		return loadImage(key, null, -1);
	}
	
	/** Loads image only if necessary and stores it in currentImage. */
	private Image loadImage(int key, byte[] palette, int paletteSlots) {
		currentImage = null;
		if (cacheSize>0) {
			short slot = findCacheSlot(key);
			
			// Mark the used image as most recently used
			short order = cacheOrder[slot];
			// Cache orders stay a permutation of 0..cacheSize-1. The used slot is lifted to
			// cacheSize, then every order above its old one, its own included, drops by one. With
			// orders [0,1,2], using slot 0 gives [2,0,1].
			cacheOrder[slot] = cacheSize;
			
			// Shift the usage order of the other images
			for (short i=0; i<cacheSize; i++) {
				if (cacheOrder[i]>order)
					cacheOrder[i]--;
			}
			currentImage = imageCache[slot];
		} else
			currentImage = createImage(key);
		
		return currentImage;
	}
	
	private Image createImage(int index) {
		Image image = null;
		try {
			int start = offsets[index];
			int size = offsets[index+1]-offsets[index];
			if (size==0)
				return null;
			
			// Decode image from the section data
			image = Image.createImage(data, start, size);
		} catch (Exception e) { }
		
		return image;
	}
}
