/**
 * Holds one animation file's data for a SpriteSheet: image names, clip rectangles within those
 * images, frames built from clipped parts, and groups that map step values to frames. parseData
 * reads every field in a fixed order from the owner's current input stream, so the owner must have
 * that stream open and past its header when parseFrom is called. The static getters return the
 * parsed arrays themselves, not copies, and SpriteSheet follows them from group to frame to part
 * to clip to name to image. Names are added to the owner's shared table as they are read.
 */
public final class SpriteData {
    private byte nameCount;
    /**
     * For each local name, its position in the owner's names table as returned by internName.
     */
    private int[] nameIndices;
    public String[] names;
    private short entryCount;
    /**
     * Per clip entry, an index into nameIndices choosing the image the clip is cut from.
     */
    private byte[] nameRefs;
    /**
     * Top-left corner of each clip inside its image, read unsigned, so 0 to 255.
     */
    private short[] srcX;
    private short[] srcY;
    /**
     * Clip size, also read unsigned, 0 to 255.
     */
    private short[] clipWidth;
    private short[] clipHeight;
    private short frameCount;
    /**
     * Per-frame origin offset, signed, -128 to 127, added to the draw position.
     */
    private byte[] anchorX;
    private byte[] anchorY;
    private byte[] partCounts;
    /**
     * Per frame, the clip entries drawn as its parts, in drawing order.
     */
    private short[][] partIndices;
    private byte[][] partOffsetX;
    /**
     * A short array, but filled with signed bytes, so values stay in -128 to 127 like partOffsetX.
     */
    private short[][] partOffsetY;
    private byte[][] partFlags;
    /**
     * Per-frame rectangle lists, five signed bytes each; a frame whose count is zero or negative
     * keeps null arrays.
     */
    private byte[] subRectCounts;
    private byte[][] subRectX;
    private byte[][] subRectY;
    private byte[][] subRectW;
    private byte[][] subRectH;
    private byte[][] subRectFlags;
    private int groupCount;
    /**
     * Key of each group; SpriteSheet.findFrameIndex matches against it.
     */
    private short[] groupKeys;
    private short[] groupSizes;
    /**
     * Per group, step thresholds that findStep expects in ascending order.
     */
    private short[][] groupSteps;
    /**
     * Per group, the frame index drawn for each step.
     */
    private short[][] groupOffsets;
    /**
     * Sheet whose input stream and names table parsing uses.
     */
    public final SpriteSheet owner;

    private SpriteData(SpriteSheet s) {
        this.owner = s;
    }

    /**
     * The second argument is not read; this constructor is the public way to reach the private
     * one.
     */
    public SpriteData(SpriteSheet s, SpriteData unused) {
        this(s);
    }

    private void parseData() throws Exception {
        // Every read uses the owner's stream in file order; moving any read shifts every field
        // after it.
        this.nameCount = SpriteSheet.getInput(this.owner).readByte();
        this.nameIndices = new int[this.nameCount];
        this.names = new String[this.nameCount];
        int namesIdx = 0;
        String str = null;
        for (namesIdx = 0; namesIdx < this.nameCount; namesIdx++) {
            // Each name has a short prefix from which 3 is subtracted to get the byte count, so a
            // stored 10 reads 7 bytes.
            str = SpriteSheet.readStringFrom(this.owner, SpriteSheet.getInput(this.owner).readShort() - 3);
            // A name used by several sprites maps to one slot in the owner, so its image is cached
            // once.
            this.nameIndices[namesIdx] = SpriteSheet.internNameFrom(this.owner, str);
            this.names[namesIdx] = str;
        }
        this.entryCount = (short) SpriteSheet.getInput(this.owner).readUnsignedByte();
        this.nameRefs = new byte[this.entryCount];
        this.srcX = new short[this.entryCount];
        this.srcY = new short[this.entryCount];
        this.clipWidth = new short[this.entryCount];
        this.clipHeight = new short[this.entryCount];
        for (int i = 0; i < this.entryCount; i++) {
            this.nameRefs[i] = SpriteSheet.getInput(this.owner).readByte();
            this.srcX[i] = (short) SpriteSheet.getInput(this.owner).readUnsignedByte();
            this.srcY[i] = (short) SpriteSheet.getInput(this.owner).readUnsignedByte();
            this.clipWidth[i] = (short) SpriteSheet.getInput(this.owner).readUnsignedByte();
            this.clipHeight[i] = (short) SpriteSheet.getInput(this.owner).readUnsignedByte();
        }
        // The frame count is a signed short; a negative value makes the array allocation throw,
        // ending the parse.
        this.frameCount = SpriteSheet.getInput(this.owner).readShort();
        this.anchorX = new byte[this.frameCount];
        this.anchorY = new byte[this.frameCount];
        this.subRectCounts = new byte[this.frameCount];
        this.subRectX = new byte[this.frameCount][];
        this.subRectY = new byte[this.frameCount][];
        this.subRectW = new byte[this.frameCount][];
        this.subRectH = new byte[this.frameCount][];
        this.subRectFlags = new byte[this.frameCount][];
        this.partCounts = new byte[this.frameCount];
        this.partIndices = new short[this.frameCount][];
        this.partOffsetX = new byte[this.frameCount][];
        this.partOffsetY = new short[this.frameCount][];
        this.partFlags = new byte[this.frameCount][];
        for (int i = 0; i < this.frameCount; i++) {
            this.anchorX[i] = SpriteSheet.getInput(this.owner).readByte();
            this.anchorY[i] = SpriteSheet.getInput(this.owner).readByte();
            this.subRectCounts[i] = SpriteSheet.getInput(this.owner).readByte();
            // Rectangle arrays are made only for a positive count.
            if (this.subRectCounts[i] > 0) {
                this.subRectX[i] = new byte[this.subRectCounts[i]];
                this.subRectY[i] = new byte[this.subRectCounts[i]];
                this.subRectW[i] = new byte[this.subRectCounts[i]];
                this.subRectH[i] = new byte[this.subRectCounts[i]];
                this.subRectFlags[i] = new byte[this.subRectCounts[i]];
                for (int k = 0; k < this.subRectCounts[i]; k++) {
                    this.subRectX[i][k] = SpriteSheet.getInput(this.owner).readByte();
                    this.subRectY[i][k] = SpriteSheet.getInput(this.owner).readByte();
                    this.subRectW[i][k] = SpriteSheet.getInput(this.owner).readByte();
                    this.subRectH[i][k] = SpriteSheet.getInput(this.owner).readByte();
                    this.subRectFlags[i][k] = SpriteSheet.getInput(this.owner).readByte();
                }
            }
            this.partCounts[i] = SpriteSheet.getInput(this.owner).readByte();
            this.partIndices[i] = new short[this.partCounts[i]];
            this.partOffsetX[i] = new byte[this.partCounts[i]];
            this.partOffsetY[i] = new short[this.partCounts[i]];
            this.partFlags[i] = new byte[this.partCounts[i]];
            for (int k = 0; k < this.partCounts[i]; k++) {
                // Part indices point into the clip entries and are read unsigned.
                this.partIndices[i][k] = (short) SpriteSheet.getInput(this.owner).readUnsignedByte();
                this.partOffsetX[i][k] = SpriteSheet.getInput(this.owner).readByte();
                this.partOffsetY[i][k] = SpriteSheet.getInput(this.owner).readByte();
                this.partFlags[i][k] = SpriteSheet.getInput(this.owner).readByte();
            }
        }
        // The group count is a signed byte, so at most 127 groups.
        this.groupCount = SpriteSheet.getInput(this.owner).readByte();
        this.groupKeys = new short[this.groupCount];
        this.groupSizes = new short[this.groupCount];
        this.groupSteps = new short[this.groupCount][];
        this.groupOffsets = new short[this.groupCount][];
        for (int i = 0; i < this.groupCount; i++) {
            // Each group holds its key and size, then that many pairs of step threshold and frame
            // index.
            this.groupKeys[i] = SpriteSheet.getInput(this.owner).readShort();
            this.groupSizes[i] = SpriteSheet.getInput(this.owner).readShort();
            this.groupSteps[i] = new short[this.groupSizes[i]];
            this.groupOffsets[i] = new short[this.groupSizes[i]];
            for (int k = 0; k < this.groupSizes[i]; k++) {
                this.groupSteps[i][k] = SpriteSheet.getInput(this.owner).readShort();
                this.groupOffsets[i][k] = SpriteSheet.getInput(this.owner).readShort();
            }
        }
    }

    public static int[] getNameIndices(SpriteData instance) {
        return instance.nameIndices;
    }

    /**
     * Must run while the owner's input is open; loadSprites calls it right after the header check.
     */
    public static void parseFrom(SpriteData instance) throws Exception {
        instance.parseData();
    }

    public static short[] getGroupKeys(SpriteData instance) {
        return instance.groupKeys;
    }

    public static int getGroupCount(SpriteData instance) {
        return instance.groupCount;
    }

    public static short[] getGroupSizes(SpriteData instance) {
        return instance.groupSizes;
    }

    public static short[][] getGroupOffsets(SpriteData instance) {
        return instance.groupOffsets;
    }

    public static short[][] getGroupSteps(SpriteData instance) {
        return instance.groupSteps;
    }

    public static byte[] getPartCounts(SpriteData instance) {
        return instance.partCounts;
    }

    public static short[][] getPartIndices(SpriteData instance) {
        return instance.partIndices;
    }

    public static byte[] getNameRefs(SpriteData instance) {
        return instance.nameRefs;
    }

    public static byte[] getAnchorX(SpriteData instance) {
        return instance.anchorX;
    }

    public static byte[][] getPartOffsetX(SpriteData instance) {
        return instance.partOffsetX;
    }

    public static short[] getSrcX(SpriteData instance) {
        return instance.srcX;
    }

    public static byte[] getAnchorY(SpriteData instance) {
        return instance.anchorY;
    }

    public static short[][] getPartOffsetY(SpriteData instance) {
        return instance.partOffsetY;
    }

    public static short[] getClipWidth(SpriteData instance) {
        return instance.clipWidth;
    }

    public static short[] getClipHeight(SpriteData instance) {
        return instance.clipHeight;
    }

    public static short[] getSrcY(SpriteData instance) {
        return instance.srcY;
    }
}
