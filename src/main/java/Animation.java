import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A horizontal strip of equal-width frames. frameCount is the floor of sheetWidth / frameWidth, so
 * a partial last frame is never drawn.
 */
public final class Animation {

    public Image sheet;

    public int sheetWidth;
    public int sheetHeight;
    public int frameWidth;

    public int frameCount;

    public int frameIndex;

    public Animation(Image s, int frameWidth) {

        this.sheetWidth = s.getWidth();
        this.sheetHeight = s.getHeight();

        this.frameWidth = frameWidth;

        this.frameCount = (this.sheetWidth / this.frameWidth);

        this.sheet = s;
    }

    public final void draw(Graphics g, int x, int y, int anchor) {
        drawFrame(this.frameIndex, g, x, y, anchor);
    }

    public final void drawFrame(int n, Graphics g, int x, int y, int anchor) {

        // Out-of-range indexes draw nothing.
        if ((n < 0) || (n >= this.frameCount)) {
            return;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        int left = x;
        int top = y;

        if ((anchor & Graphics.HCENTER) > 0) {
            left = x - this.frameWidth / 2;
        } else if ((anchor & Graphics.RIGHT) > 0) {
            left = x - this.frameWidth;
        }
        if ((anchor & Graphics.VCENTER) > 0) {
            top = y - this.sheetHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) > 0) {
            top = y - this.sheetHeight;
        }
        // Clips to one frame within the caller's clip and shifts the strip left by n frames, so
        // only frame n shows. With frameWidth 20 and n 3, the image is drawn 60 pixels left of the
        // frame. The caller's clip is restored afterwards.
        g.clipRect(left, top, this.frameWidth, this.sheetHeight);

        if (this.sheet != null) {
            g.drawImage(this.sheet, left - this.frameWidth * n, top, 0);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void nextFrame() {
        this.frameIndex += 1;
        if (this.frameIndex >= this.frameCount) {
            this.frameIndex = 0;
        }
    }

    public final void release() {
        this.sheet = null;
    }
}
