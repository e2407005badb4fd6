import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Font2 {

    private static final char[] CHARSET_1 = {
        46, 44, 47, 63, 33, 64, 91, 93, 58, 40,
        45
    };

    private Image[][] glyphs = new Image[3][];

    public int[] charWidths = new int[3];
    public int[] charHeights = new int[3];

    /**
     * Cuts a horizontal strip into cells w pixels wide for set t (0 to 2). A 130-pixel strip with
     * w 10 yields 13 glyphs, and leftover columns are dropped. Failures, including a w of 0, are
     * swallowed after the sizes have already been stored.
     */
    public final void loadGlyphs(Image s, int w, int t) {
        this.charHeights[t] = s.getHeight();
        this.charWidths[t] = w;
        try {
            int gw = s.getWidth() / w;
            this.glyphs[t] = new Image[gw];
            for (int i = 0; i < gw; i++) {
                this.glyphs[t][i] = Image.createImage(s, i * w, 0, w, this.charHeights[t], 0);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Needs set 2 loaded first. It keeps indexes 4, 13, 14, 18 and 24 and nulls the rest.
     */
    public final void trimGlyphs() {
        int[] aTrimIdx = {4, 13, 14, 18, 24};

        if (this.glyphs == null) {
            return;
        }

        // keep only the listed glyphs of the third set
        for (int i = 0; i < this.glyphs[2].length; i++) {
            boolean f = false;

            for (int aTrimIdx1 : aTrimIdx) {
                if (i == aTrimIdx1) {
                    f = true;
                }

            }

            if (!f) {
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
     * Draws with the Graphics font in colour idx. The returned width is an estimate from the set's
     * cell width, not the real text width.
     */
    public final int drawText(Graphics g, int idx, String s, int x, int y, int a, int font) {
        g.setColor(idx);
        g.drawString(s, x, y, a);
        return s.length() * this.charWidths[font];
    }

    public final int measureWidth(String s, int font) {

        if ((font < 0) || (font >= 3)) {
            return 0;
        }

        int w = s.length();
        w *= this.charWidths[font];
        return w;
    }

    public final int scaleSpacing(int w, int font) {
        // Returns the cell width beyond 13, times w. Width 15 and w 4 give 8, width 13 gives 0,
        // and a narrower cell gives a negative result.
        int a = this.charWidths[font] - 13;
        return w * a;
    }
}
