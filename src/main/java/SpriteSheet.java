/*
 * Loads a set of animations and draws their frames. load stores sprite ids; loadSprites maps each
 * id to a name through GameData, opens that name's .anj file, checks the header and lets
 * SpriteData parse the rest through the shared input field. Image names found while parsing merge
 * into one names table through internName, and images holds one decoded image per name, filled on
 * demand by prepareImage or in bulk by updateImageCache, which also drops images the two chosen
 * sprites do not use. draw turns a group and step into a frame and draws each part clipped out of
 * its image.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    private DataInputStream input;
    private String currentName;
    private int spriteCount;
    private short[] ids;
    private SpriteData[] sprites;
    public int nameCount;
    public String[] names;
    private Image[] images;
    private String lastString;
    private int frameIndex;
    private int partIndex;
    private ImageLoader imageLoader = BoxingCanvas.imageLoader;

    /**
     * Returns whether the image for this name is available, loading it when absent. With more than
     * two sprites, only names used by sprite 0 or 1 are loaded; any other name stays null and
     * gives false. An index outside names gives false.
     */
    public final boolean prepareImage(int nameIndex) {
        if (nameIndex < 0 || nameIndex >= this.nameCount || nameIndex >= this.names.length) {
            return false;
        } else if (this.images[nameIndex] == null) {
            if (this.sprites.length > 2) {
                boolean isNeeded = false;
                for (int j = 0; j < 2; j++) {
                    if (SpriteSheet.containsIndex(SpriteData.getNameIndices(this.sprites[j]), nameIndex)) {
                        isNeeded = true;
                    }
                }
                if (isNeeded) {
                    this.images[nameIndex] = this.imageLoader.loadImage(this.names[nameIndex]);
                }
            } else {
                this.images[nameIndex] = this.imageLoader.loadImage(this.names[nameIndex]);
            }
        }
        if (this.images[nameIndex] == null) {
            return false;
        }
        return true;
    }

    /**
     * Keeps only the images of sprites indexA and indexB: collects their distinct name indices,
     * nulls every other cached image, then loads those missing. If A uses names 0 and 2 and B uses
     * 2 and 5, indices becomes {0,2,5,-1}, every other slot is cleared, and 0, 2 and 5 load if
     * absent. Out-of-range indices change nothing.
     */
    public final void updateImageCache(int indexA, int indexB) {
        if (indexA < 0 || indexA >= this.sprites.length || indexB < 0 || indexB >= this.sprites.length) {
            return;
        }
        int count = SpriteData.getNameIndices(this.sprites[indexA]).length + SpriteData
                .getNameIndices(this.sprites[indexB]).length;
        // Sized for the case with no shared names; unused slots keep -1, which never matches a
        // real index and stops the load loop.
        int[] indices = new int[count];
        for (int j = 0; j < indices.length; j++) {
            indices[j] = -1;
        }
        int k = 0;
        for (int j = 0; j < SpriteData.getNameIndices(this.sprites[indexA]).length; j++) {
            if (!SpriteSheet.containsIndex(indices, SpriteData.getNameIndices(this.sprites[indexA])[j])) {
                indices[k] = SpriteData.getNameIndices(this.sprites[indexA])[j];
                k++;
            }
        }
        for (int j = 0; j < SpriteData.getNameIndices(this.sprites[indexB]).length; j++) {
            if (!SpriteSheet.containsIndex(indices, SpriteData.getNameIndices(this.sprites[indexB])[j])) {
                indices[k] = SpriteData.getNameIndices(this.sprites[indexB])[j];
                k++;
            }
        }
        for (int j = 0; j < this.images.length; j++) {
            if (!SpriteSheet.containsIndex(indices, j)) {
                this.images[j] = null;
            }
        }
        // k is reused to hold each name index; the loop ends at the first -1.
        for (int j = 0; j < indices.length && (k = indices[j]) > -1; j++) {
            if (this.images[k] == null) {
                this.images[k] = this.imageLoader.loadImage(this.names[k]);
            }
        }
    }

    /**
     * Linear search; an empty array gives false.
     */
    private static boolean containsIndex(int[] array, int value) {
        boolean found = false;
        int k = 0;
        while (true) {
            if (k >= array.length) {
                break;
            } else if (array[k] == value) {
                found = true;
                break;
            } else {
                k++;
            }
        }
        return found;
    }

    /**
     * Replaces the whole set with the sprites for the first length ids of data. names starts with
     * one slot per sprite and grows in internName; images, when none exists, is sized to the final
     * nameCount.
     */
    public final void load(int length, short[] data) {
        this.reset();
        this.spriteCount = length;
        this.ids = new short[length];
        this.sprites = new SpriteData[length];
        this.names = new String[length];
        for (int i = 0; i < length; i++) {
            this.ids[i] = data[i];
        }
        this.loadSprites();
        if (this.images == null) {
            this.images = new Image[this.nameCount];
        }
    }

    /**
     * Drops the arrays but keeps input, imageLoader and nameCount.
     */
    public final void releaseMemory() {
        this.currentName = null;
        this.ids = null;
        this.sprites = null;
        this.lastString = null;
        this.names = null;
        this.images = null;
    }

    /**
     * Besides the arrays, drops the input stream and the imageLoader reference.
     */
    public final void dispose() {
        this.input = null;
        this.currentName = null;
        this.ids = null;
        this.sprites = null;
        this.names = null;
        this.images = null;
        this.lastString = null;
        this.imageLoader = null;
        this.sprites = null;
        this.ids = null;
        this.names = null;
        this.images = null;
    }

    /**
     * Reads exactly len bytes and decodes them with the platform default charset, keeping the
     * result in lastString.
     */
    private String readString(int len) throws Exception {
        byte[] buf = new byte[len];
        for (int j = 0; j < len; j++) {
            buf[j] = this.input.readByte();
        }
        this.lastString = new String(buf, 0, len);
        return this.lastString;
    }

    /**
     * Maps a sprite id to its resource name through two parallel GameData arrays; an unknown id
     * gives null.
     */
    private static String lookupName(short id) {
        int i = 0;
        do {
            if (id == GameData.indexTable[i]) {
                return GameData.characterSprites[i];
            }
            i++;
        } while (i != GameData.indexTable.length);
        return null;
    }

    /**
     * Returns the position of s in names, appending it when new; the array grows by one slot when
     * full. With names {a,b}, nameCount 2 and s = c, the search ends at 2, names grows to three
     * slots and c goes at 2.
     */
    private int internName(String s) {
        int i = 0;
        if (this.nameCount != 0) {
            while (!s.equals(this.names[i])) {
                if (++i == this.nameCount) {
                    break;
                }
            }
            if (i == this.nameCount) {
                if (this.nameCount == this.names.length) {
                    String[] oldNames = this.names;
                    this.names = new String[oldNames.length + 1];
                    for (int j = 0; j < oldNames.length; j++) {
                        this.names[j] = oldNames[j];
                    }
                }
                this.names[i] = s;
                this.nameCount++;
            }
        } else {
            this.names[0] = s;
            this.nameCount++;
        }
        return i;
    }

    /**
     * Zeroes the counts; the arrays are cleared only when sprites exist.
     */
    void reset() {
        this.spriteCount = 0;
        this.nameCount = 0;
        if (this.sprites == null) {
            return;
        }
        this.clearImages();
    }

    /**
     * Nulls each cached image before dropping the array.
     */
    public final void clearImages() {
        this.ids = null;
        this.sprites = null;
        this.names = null;
        if (this.images != null) {
            int i = 0;
            while (true) {
                if (i >= this.images.length) {
                    break;
                }
                this.images[i] = null;
                i++;
            }
            this.images = null;
        }
    }

    private void loadSprites() {
        for (int i = 0; i < this.spriteCount; i++) {
            // Filled slots are skipped; after load every slot starts null.
            if (this.sprites[i] == null) {
                this.sprites[i] = new SpriteData(this, null);
                this.currentName = SpriteSheet.lookupName(this.ids[i]);
                try {
                    // For an unknown id currentName is null, so the path becomes "null.anj".
                    this.input = this.imageLoader.openStream(this.currentName + ".anj");
                } catch (Exception ex) {
                    this.sprites[i] = null;
                }
                try {
                    // animation file header magic
                    if (this.input.readInt() != 1634349568) {
                        this.input.close();
                        // A wrong header stops the whole loop: this sprite keeps unparsed data and
                        // every later slot stays null.
                        break;
                    }
                } catch (Exception ex) {
                    // A missing file (or an id with no name) has no stream to read: the parse
                    // below fails and the sprite stays empty.
                }
                if (this.sprites[i] != null) {
                    try {
                        // Parse errors are swallowed, leaving the arrays filled before the
                        // failure.
                        SpriteData.parseFrom(this.sprites[i]);
                    } catch (Exception ex) {
                    }
                }
                try {
                    this.input.close();
                } catch (Exception ex) {

                } finally {
                    // Cleared in finally so getInput gives null once the file is done.
                    this.input = null;
                }
            }
        }
    }

    /**
     * Position of id in ids; an unknown id gives 0, the first sprite.
     */
    public final int indexOfId(short id) {
        int i = 0;
        do {
            if (id == this.ids[i]) {
                return i;
            }
            i++;
        } while (i != this.spriteCount);
        return 0;
    }

    /**
     * Position of the group with the given key. That position is what getPartCount, findStep
     * and draw take as their group index.
     */
    public final int findFrameIndex(int spriteIndex, int key) {
        int i = 0;
        do {
            if (key == SpriteData.getGroupKeys(this.sprites[spriteIndex])[i]) {
                return i;
            }
            i++;
        } while (i != SpriteData.getGroupCount(this.sprites[spriteIndex]));
        // An unknown key falls back to group 0.
        return 0;
    }

    /**
     * Number of steps in the group, the bound that findStep and draw use.
     */
    public final int getPartCount(int spriteIndex, int group) {
        return SpriteData.getGroupSizes(this.sprites[spriteIndex])[group];
    }

    /**
     * Finds which step of the group the value step falls in; groupSteps must be ascending. With
     * steps {0,3,7}, step 5 gives 1 and step 8 gives 2; a value below the first entry gives -1,
     * which draw ignores.
     */
    public final short findStep(int spriteIndex, int group, int step) {
        short i = 0;
        while (i < SpriteData.getGroupSizes(this.sprites[spriteIndex])[group]) {
            if (step < SpriteData.getGroupSteps(this.sprites[spriteIndex])[group][i]) {
                return (short) (i - 1);
            }
            i = (short) (i + 1);
        }
        return (short) (i - 1);
    }

    /**
     * Draws a step of a group of sprite spriteIndex. Each part is clipped to its rectangle
     * and the image is shifted by -srcX/-srcY, so only that region shows. Example: x 100, anchorX
     * -10, partOffsetX 4 and srcX 32 put the clip at 94 and the image at 62.
     */
    public final void draw(Graphics g, int x, int y, int spriteIndex, int group, int step) {
        try {
            // A step past the group's end restarts at 0.
            if (step >= SpriteData.getGroupSizes(this.sprites[spriteIndex])[group]) {
                step = 0;
            }
            if (step < 0) {
                return;
            }
            this.frameIndex = SpriteData.getGroupOffsets(this.sprites[spriteIndex])[group][step];
            // The caller's clip is saved because each part narrows it; it is restored after the
            // parts.
            int oldX = g.getClipX();
            int oldY = g.getClipY();
            int oldW = g.getClipWidth();
            int oldH = g.getClipHeight();
            for (int part = 0; part < SpriteData.getPartCounts(this.sprites[spriteIndex])[this.frameIndex]; part++) {
                this.partIndex = SpriteData.getPartIndices(this.sprites[spriteIndex])[this.frameIndex][part];
                Image img;
                // Parts whose image is not loaded are skipped, so drawing before prepareImage or
                // updateImageCache shows only loaded parts.
                if ((img = this.images[SpriteData
                        .getNameIndices(this.sprites[spriteIndex])[SpriteData
                                .getNameRefs(this.sprites[spriteIndex])[this.partIndex]]]) != null) {
                    g.setClip(x + SpriteData
                            .getAnchorX(this.sprites[spriteIndex])[this.frameIndex] + SpriteData
                                    .getPartOffsetX(this.sprites[spriteIndex])[this.frameIndex][part],
                            y + SpriteData
                                    .getAnchorY(this.sprites[spriteIndex])[this.frameIndex] + SpriteData
                                            .getPartOffsetY(this.sprites[spriteIndex])[this.frameIndex][part],
                            SpriteData.getClipWidth(
                                    this.sprites[spriteIndex])[this.partIndex],
                            SpriteData.getClipHeight(
                                    this.sprites[spriteIndex])[this.partIndex]);
                    if (img != null) {
                        g.drawImage(img,
                                x + SpriteData
                                        .getAnchorX(this.sprites[spriteIndex])[this.frameIndex] + SpriteData
                                                .getPartOffsetX(this.sprites[spriteIndex])[this.frameIndex][part]
                                        - SpriteData
                                                .getSrcX(this.sprites[spriteIndex])[this.partIndex],
                                y + SpriteData
                                        .getAnchorY(this.sprites[spriteIndex])[this.frameIndex] + SpriteData
                                                .getPartOffsetY(this.sprites[spriteIndex])[this.frameIndex][part]
                                        - SpriteData
                                                .getSrcY(this.sprites[spriteIndex])[this.partIndex],
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // Skipped if anything above throws, leaving the last part's clip in place.
            g.setClip(oldX, oldY, oldW, oldH);
        } catch (Exception ex) {
        }
    }

    /**
     * Gives SpriteData the stream opened in loadSprites; null outside that loop.
     */
    public static DataInputStream getInput(SpriteSheet instance) {
        return instance.input;
    }

    public static String readStringFrom(SpriteSheet instance, int length) throws Exception {
        return instance.readString(length);
    }

    /**
     * Lets SpriteData add names to this sheet's shared table.
     */
    public static int internNameFrom(SpriteSheet instance, String content) {
        return instance.internName(content);
    }
}
