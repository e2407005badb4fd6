/*
 * Walks start-up from the logos to the main menu, answering 是 to the sound question. It checks
 * that sound is on at level 2, that the key press starts the wipe, and that the menu opens at
 * group 0, index 0 outside a game.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 1: logos, splash, the sound question, press any key with the wipe, loading, main menu. */
public class StartUpTest extends GameTest {

    @Test
    public void startUpReachesTheMainMenu() {
        waitState(-9);
        waitState(-8);
        assertEquals("是否要打开声音？", BoxingCanvas.textPanel.text);
        press(SELECT);
        assertTrue("是 turns sound on", BoxingCanvas.soundOn);
        assertEquals(2, BoxingCanvas.soundLevel);
        waitState(-2);
        press(SELECT);
        assertTrue("the key starts the tile wipe", game.transitionTimer >= 0);
        waitState(-3);
        waitState(-4);
        assertEquals(0, game.menuGroup);
        assertEquals(0, game.menuIndex);
        assertFalse(BoxingCanvas.inGame);
    }
}
