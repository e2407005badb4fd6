/*
 * Keeps up to three glyph sets, each cut from a strip image into equal cells, along with each
 * set's cell width and height. loadGlyphs fills one set. measureWidth, scaleSpacing and the return
 * value of drawText all come from the stored cell width, which stays 0 for a set that was never
 * loaded. The text itself is drawn with the Graphics font, not with the glyph images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Font2 {

    private static final char[] PUNCTUATION = {
        46, 44, 47, 63, 33, 64, 91, 93, 58, 40,
        45
    };

    private Image[][] glyphs = new Image[3][];

    public int[] charWidths = new int[3];
    public int[] charHeights = new int[3];

    public final void loadGlyphs(Image s, int w, int t) {
        this.charHeights[t] = s.getHeight();
        this.charWidths[t] = w;
        try {
            // Any remainder narrower than a cell is dropped, so a 130-pixel strip with w 12 gives
            // 10 glyphs. A w of 0 throws inside the try, so the set keeps its old images even
            // though the new sizes are already stored.
            int count = s.getWidth() / w;
            this.glyphs[t] = new Image[count];
            for (int i = 0; i < count; i++) {
                this.glyphs[t][i] = Image.createImage(s, i * w, 0, w, this.charHeights[t], 0);
            }
        } catch (Exception ex) {
        }
    }

    public final void trimGlyphs() {
        int[] keptIndexes = {4, 13, 14, 18, 24};

        if (this.glyphs == null) {
            return;
        }

        // keep only the listed glyphs of the third set
        for (int i = 0; i < this.glyphs[2].length; i++) {
            boolean kept = false;

            for (int keptIndex : keptIndexes) {
                if (i == keptIndex) {
                    kept = true;
                }

            }

            if (!kept) {
                this.glyphs[2][i] = null;
            }
        }
    }

    public final void release() {

        if (this.glyphs != null) {

            for (int j = 0; j < this.glyphs.length; j++) {

                if (this.glyphs[j] != null) {

                    for (int i = 0; i < this.glyphs[j].length; i++) {
                        this.glyphs[j][i] = null;
                    }

                }
                this.glyphs[j] = null;
            }

            this.glyphs = null;

        }

        this.charWidths = null;
        this.charHeights = null;
    }

    /**
     * Draws with the Graphics font in the given colour. The returned width is an estimate from the
     * set's cell width, not the real text width.
     */
    public final int drawText(Graphics g, int color, String s, int x, int y, int anchor, int font) {
        g.setColor(color);
        g.drawString(s, x, y, anchor);
        return s.length() * this.charWidths[font];
    }

    public final int measureWidth(String s, int font) {

        if ((font < 0) || (font >= 3)) {
            return 0;
        }

        // Length times cell width: 5 characters at width 8 give 40.
        int w = s.length();
        w *= this.charWidths[font];
        return w;
    }

    /**
     * Multiplies w by how far the cell width exceeds 13. Width 15 doubles w, width 13 gives 0, and
     * narrower cells give a negative result.
     */
    public final int scaleSpacing(int w, int font) {
        int a = this.charWidths[font] - 13;
        return w * a;
    }
}
