/*
 * Opens the in-bout menu from a quick-play bout and walks its five rows: back to the bout, the
 * volume screen, help, the exit prompt refused, and the return prompt accepted. The down presses
 * assume the cursor is back on row 0 each time the menu shows.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 15: the in-bout menu: back to the bout, volume, help, main menu and exit prompts. */
public class InBoutMenuTest extends GameTest {

    private static void openMenu() {
        waitBattle(41);
        press(SELECT);
        waitState(-4);
        assertTrue(BoxingCanvas.inGame);
        assertEquals(0, game.menuIndex);
    }

    @Test
    public void inBoutMenuRows() {
        toMainMenu();
        startMode(1);
        waitState(-5);
        game.tipShown = new boolean[] {true, true, true, true};
        openMenu();
        // Up from row 0 lands on the last row.
        press(UP);
        assertEquals("five rows, wrapping", GameData.chineseMenuLabels.length - 1, game.menuIndex);
        press(DOWN, SELECT);
        waitState(-5);
        assertEquals("返回游戏 goes back to the bout", 41, game.battle.currentState);

        openMenu();
        press(DOWN, SELECT);
        waitState(3);
        press(RIGHT, BACK);
        waitState(-4);
        assertTrue("设置 sets the volume", BoxingCanvas.soundOn);
        press(DOWN, DOWN, SELECT);
        waitState(2);
        press(BACK);
        waitState(-4);

        press(DOWN, DOWN, DOWN, DOWN, SELECT);
        waitState(-6);
        assertEquals("结束游戏?", BoxingCanvas.textPanel.text);
        press(SELECT);
        waitState(-4);
        press(DOWN, DOWN, DOWN, SELECT);
        waitState(-6);
        assertEquals("返回菜单?", BoxingCanvas.textPanel.text);
        // Up moves the prompt's cursor to 是, and the game passes through state -3 on the way to
        // the main menu.
        press(UP, SELECT);
        waitState(-3);
        waitState(-4);
        assertFalse(BoxingCanvas.inGame);
        assertEquals("back at the main menu", 0, game.menuGroup);
    }
}
