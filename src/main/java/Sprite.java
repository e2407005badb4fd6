/*
 * Plays the animations of one sprite kind from a SpriteSheet. load must run first, because it
 * resolves kind and the current variant into the typeId and frameIndex keys used in every later
 * sheet call. play switches animation. advance, run once per game frame, moves the tick, asks the
 * sheet which step to show, and then either loops or sets state 1 at the end. draw adds the
 * caller's offset and the shake offset to posX and posY. A negative state hides and freezes the
 * sprite.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {

    public SpriteSheet sheet;

    public int posX;
    public int posY;

    public byte state;

    public short kind;

    public int frameCount;

    private int typeId;
    private int frameIndex;

    /**
     * Defaults to animation 2, so load starts on that one.
     */
    public int variant = 2;

    public short tick;
    public short frame;
    public boolean loop = false;

    public boolean shaking = false;
    public boolean shakeX;
    public boolean shakeY;

    public int shakeStep = 0;
    public int shakeMax = 0;
    public int shakeAmp = 0;
    public short offsetX = 0;
    public short offsetY = 0;

    public Sprite(short id) {
        this.kind = id;

        this.tick = 0;
        this.frame = 0;
        this.state = 0;
    }

    public final void release() {
        this.sheet = null;
    }

    public final void load(SpriteSheet s) {
        this.sheet = s;
        this.typeId = this.sheet.indexOfId(this.kind);
        this.frameIndex = this.sheet.findFrameIndex(this.typeId, this.variant);
        this.frameCount = this.sheet.getPartCount(this.typeId, this.frameIndex);
    }

    /**
     * Restarts from the first step, even when animation is the one already playing.
     */
    public final void play(int animation, boolean loop) {
        this.variant = animation;
        this.loop = loop;

        this.state = 0;
        this.tick = 0;
        this.frame = 0;
        this.frameIndex = this.sheet.findFrameIndex(this.typeId, this.variant);
        this.frameCount = this.sheet.getPartCount(this.typeId, this.frameIndex);
    }

    public final void draw(Graphics g, int x, int y) {
        if (this.state < 0) {
            return;
        }
        this.sheet.draw(g, this.posX + x + this.offsetX, this.posY + y + this.offsetY, this.typeId, this.frameIndex, this.frame);
    }

    public final void advance() {
        // state 1 means a non-looping animation has finished
        if ((this.state < 0) || (this.state == 1)) {
            return;
        }

        updateShake();

        this.tick = (short) (this.tick + 1);
        this.frame = this.sheet.findStep(this.typeId, this.frameIndex, this.tick);

        // Reaching the last step index ends a pass: with frameCount 5, the frame returns to 0 as
        // soon as findStep yields 4.
        if (this.frame >= (this.frameCount - 1)) {
            if (this.loop) {
                this.tick = 0;
                this.frame = 0;
            } else {
                this.state = 1;
                this.tick = 0;
                this.frame = 0;
            }
        }
    }

    public final void startShake(boolean x, boolean y, int amplitude, int max) {
        this.shakeX = x;
        this.shakeY = y;
        this.shakeAmp = amplitude;
        this.shakeStep = 0;
        this.shakeMax = max;
        this.shaking = true;
    }

    private void stopShake() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.shakeStep = -1;
        this.shaking = false;
    }

    private void updateShake() {
        // The test runs before the increment, so a max of 2 gives three shaken steps. With
        // amplitude 2, step 1 gives offsets (-2, 2), step 2 gives (2, -2), step 3 gives (-1, 1),
        // and the next call resets both to 0.
        if ((!this.shaking) || (this.shakeStep > this.shakeMax)) {
            stopShake();
            return;
        }

        this.shakeStep++;

        int ox = 0;
        int oy = 0;

        if (this.shakeX) {
            ox = this.shakeAmp - this.shakeStep / 3;
        }

        if (this.shakeY) {
            oy = this.shakeAmp - this.shakeStep / 3;
        }

        // Odd steps flip x and even steps flip y, so the sprite jitters along alternating
        // diagonals.
        if ((this.shakeStep & 0x1) == 1) {
            ox *= -1;
        } else {
            oy *= -1;
        }

        this.offsetX = (short) ox;
        this.offsetY = (short) oy;
    }
}
