/*
 * Walks the main menu and each screen it opens, returning with back, on a game brought to the main
 * menu once per class. Each test begins on main menu row 0 and must end there, which the @Before
 * checks. Rows are reached by pressing down from row 0 and selecting. The tests check wrapping,
 * the sound level bounds, help page turning and the empty high-score table.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 2-6 and 8: the main menu and the screens it opens, each left with back. */
public class MenusTest extends GameTest {

    private static boolean started;

    @Before
    public void atMainMenu() {
        if (!started) {
            toMainMenu();
            started = true;
        }
        waitState(-4);
        assertEquals(0, game.menuGroup);
        assertEquals(0, game.menuIndex);
    }

    /** Moves the cursor down to a main menu row and selects it. */
    private static void open(int row) {
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        press(SELECT);
    }

    private static byte scrollIndex() {
        return (Byte) get(game, "scrollIndex");
    }

    @Test
    public void mainMenuRowsWrapAndOpenTheirScreens() {
        assertEquals(6, GameStrings.mainMenuItems.length);
        // There are six rows, so up from row 0 lands on row 5.
        press(UP);
        assertEquals("up from the first row wraps to 退出游戏", 5, game.menuIndex);
        press(DOWN);
        assertEquals(0, game.menuIndex);
        // The banner's scrollX falls as frames pass, so 300 ms later it is smaller.
        int banner = game.scrollX;
        sleep(300);
        assertTrue("the banner scrolls", game.scrollX < banner);
        // Lists the game state that rows 1 to 5 open. Entry 0 is unused, because row 0 changes
        // menuGroup rather than the state.
        int[] screens = {0, 4, 3, 2, 1, -6};
        for (int row = 1; row < screens.length; row++) {
            open(row);
            waitState(screens[row]);
            press(BACK);
            waitState(-4);
        }
        open(0);
        assertEquals("开始游戏 opens the mode list", 3, game.menuGroup);
        press(BACK);
        assertEquals(0, game.menuGroup);
    }

    @Test
    public void highScoresShowEightEmptyRows() {
        open(1);
        waitState(4);
        // The emulator is started with an in-memory record store, so all eight rows hold the
        // placeholder name and 0.
        assertEquals(8, game.rankNames.length);
        for (int rank = 0; rank < 8; rank++) {
            assertEquals("???", game.rankNames[rank]);
            assertEquals(0, game.rankScores[rank]);
        }
        press(BACK);
        waitState(-4);
    }

    @Test
    public void soundLevelStaysWithinZeroToFiveAndBackAppliesIt() {
        open(2);
        waitState(3);
        // Six rights would pass 5 from any level of 0 or more, so reading 5 shows the cap; two
        // lefts then give 3.
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(5, BoxingCanvas.soundLevel);
        press(LEFT, LEFT);
        assertEquals(3, BoxingCanvas.soundLevel);
        press(BACK);
        waitState(-4);
        assertTrue("a level above 0 turns sound on", BoxingCanvas.soundOn);
        waitFor("the menu to apply the volume", 5000, () -> !game.redrawPending);
        open(2);
        waitState(3);
        // Four lefts from 3 would reach -1, so reading 0 shows the floor.
        press(LEFT, LEFT, LEFT, LEFT);
        assertEquals(0, BoxingCanvas.soundLevel);
        press(BACK);
        waitState(-4);
        assertFalse("level 0 turns sound off", BoxingCanvas.soundOn);
    }

    @Test
    public void helpPagesTurnBothWaysAndWrap() {
        open(3);
        waitState(2);
        int pages = BoxingCanvas.textPanel.getPageCount();
        assertTrue("the help text has several pages", pages > 1);
        // Right moves to page 1. Two lefts go back to 0 and then wrap to the last page, and one
        // right from there wraps to 0.
        press(RIGHT);
        assertEquals(1, scrollIndex());
        press(LEFT, LEFT);
        assertEquals("left from the first page wraps to the last", pages - 1, scrollIndex());
        press(RIGHT);
        assertEquals(0, scrollIndex());
        press(BACK);
        waitState(-4);
    }

    @Test
    public void aboutShowsTheMidletVersion() {
        open(4);
        waitState(1);
        assertTrue(BoxingCanvas.textPanel.text, BoxingCanvas.textPanel.text.contains("版本号: 1.0.0"));
        press(BACK);
        waitState(-4);
    }

    @Test
    public void modeListOpensEachDescriptionAndBackReturns() {
        open(0);
        // Mode rows are also counted down from row 0, so the cursor is back on row 0 after each
        // description. With four modes, up from row 0 wraps to 3.
        for (int mode = 0; mode < 4; mode++) {
            assertEquals(3, game.menuGroup);
            for (int i = 0; i < mode; i++) {
                press(DOWN);
            }
            press(SELECT);
            waitState(9);
            assertEquals(mode, game.mode);
            assertEquals(GameStrings.modeDescriptions[mode], BoxingCanvas.textPanel.text);
            int pages = BoxingCanvas.textPanel.getPageCount();
            // Left from page 0 wraps to the last page and right wraps back to 0; this holds for a
            // one-page text too.
            press(LEFT);
            assertEquals(pages - 1, scrollIndex());
            press(RIGHT);
            assertEquals(0, scrollIndex());
            press(BACK);
            waitState(-4);
        }
        press(UP);
        assertEquals("up from the first mode wraps to the last", 3, game.menuIndex);
        press(BACK);
        assertEquals(0, game.menuGroup);
    }
}
