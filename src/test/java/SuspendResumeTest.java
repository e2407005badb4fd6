/*
 * Hides the game mid-bout in quick play and checks that the battle's frame counter stands still.
 * It then shows the game again and checks that only select leaves the resume prompt. The bout must
 * come back in the same state, with the CPU's hp unchanged, and its frames must run again.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 16: hidden, the game pauses; shown again, it asks 按左键继续 and the left soft key resumes. */
public class SuspendResumeTest extends GameTest {

    @Test
    public void hiddenGamePausesAndResumesWhereItWas() {
        toMainMenu();
        startMode(1);
        game.tipShown = new boolean[] {true, true, true, true};
        waitBattle(41);
        game.hideNotify();
        assertTrue(game.paused);
        int hp = cpu().hp;
        // The frame counter is taken right after hiding; any frame run while hidden would move it.
        int frames = game.battle.frameCounter;
        sleep(500);
        assertEquals("no frame runs while hidden", frames, game.battle.frameCounter);
        game.showNotify();
        waitState(-12);
        assertEquals("按左键继续", BoxingCanvas.textPanel.text);
        // FIRE and DOWN are other keys, pressed to show that the prompt stays up.
        press(FIRE, DOWN);
        assertEquals("only the left soft key resumes", -12, BoxingCanvas.lastState);
        press(SELECT);
        waitState(-5);
        assertFalse(game.hidden);
        assertEquals(41, game.battle.currentState);
        assertEquals(hp, cpu().hp);
        sleep(300);
        assertTrue("the bout runs on", game.battle.frameCounter > frames);
    }
}
