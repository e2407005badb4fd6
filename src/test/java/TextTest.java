/*
 * Drives WordWrapper with a Graphics subclass that records each string drawn, so a page's lines
 * can be compared as text. It covers the /n and /p markers, wrapping at six 16-px cells, splitting
 * a word longer than a line, keeping short words whole, and paging empty text.
 */
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** WordWrapper: line breaks, page breaks, long words and paging, as the game draws them. */
public class TextTest extends GameTest {

    private WordWrapper wrapper;

    /** Collects the lines a page draws. */
    private static final class Lines extends Graphics {
        final List<String> drawn = new ArrayList<>();

        @Override
        public void drawString(String text, int x, int y, int anchor) {
            drawn.add(text);
        }
    }

    /**
     * Draws one page at the origin and returns its strings in drawing order.
     */
    private List<String> page(int page) {
        Lines lines = new Lines();
        wrapper.drawLeft(lines, 0, 0, 0, page);
        return lines.drawn;
    }

    @Before
    public void wrapperOfSixCellsAndThreeLines() {
        waitState(-8);
        // The cell counts below rely on a first character width of 16 px.
        assertEquals(16, BoxingCanvas.fontRenderer.charWidths[0]);
        // 100 px less 4 holds six 16-px cells; 65 px holds three lines of 10 + 11 px.
        wrapper = new WordWrapper(game, 100, 65);
    }

    @Test
    public void markersBreakLinesAndPages() {
        // /n ends a line and /p ends a page, so ab and cd share page 0 and ef starts page 1.
        wrapper.setText("ab/ncd/pef");
        assertEquals(2, wrapper.getPageCount());
        assertEquals(List.of("ab", "cd"), page(0));
        assertEquals(List.of("ef"), page(1));
    }

    @Test
    public void textWrapsAtTheWidthAndFillsPages() {
        // Twenty cells fill page 0 with three lines of six, and the last two go to page 1.
        wrapper.setText("一二三四五六七八九十一二三四五六七八九十");
        assertEquals(List.of("一二三四五六", "七八九十一二", "三四五六七八"), page(0));
        assertEquals(List.of("九十"), page(1));
        assertEquals(2, wrapper.getPageCount());
    }

    @Test
    public void wordWiderThanALineIsSplitByCharacter() {
        // The 34 letters fill page 0 with three lines of six, 18 letters; the rest go to page 1,
        // and the two pages joined give the word back.
        String word = "abcdefghijklmnopqrstuvwxyzabcdefgh";
        wrapper.setText(word);
        assertEquals(List.of("abcdef", "ghijkl", "mnopqr"), page(0));
        assertEquals(word, String.join("", page(0)) + String.join("", page(1)));
    }

    @Test
    public void shortWordsStayWhole() {
        // A word counts 3 px a letter (Font2.scaleSpacing): 33 + 16 + 45 just fits in 96.
        wrapper.setText("一二三四 abcdefghijk abcdefghijklmno");
        assertEquals(List.of("一二三四 ", "abcdefghijk abcdefghijklmno"), page(0));
    }

    @Test
    public void emptyTextStillHasOnePage() {
        // Empty text draws no line but still counts one page.
        wrapper.setText("");
        assertEquals(1, wrapper.getPageCount());
        assertEquals(List.of(), page(0));
    }
}
