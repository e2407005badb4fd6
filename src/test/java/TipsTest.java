/*
 * Raises each of the four tips in a quick play bout in turn. Tip 0 comes at the start, tip 1
 * through an item timer, tip 2 by punching energy up to 60, and tip 3 with key 10. It then checks
 * that all four are marked shown and that an item does not raise tip 1 again.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Job 14: the four tips, each shown once in a bout. */
public class TipsTest extends GameTest {

    /**
     * Waits for the tip screen, battle state 61, and checks its index and text, then dismisses it
     * and waits until the bout is back at backTo or has moved to another tip.
     */
    private static void dismissTip(int tip, int backTo) {
        waitBattle(61);
        assertEquals(tip, game.battle.tipIndex);
        assertEquals(GameStrings.controlHelp[tip], BoxingCanvas.textPanel.text);
        press(SELECT);
        // An item landing on the player's side right after tip 0 closes raises tip 1 at once.
        waitFor("tip " + tip + " to close", 60000,
                () -> game.battle.currentState == backTo || game.battle.tipIndex != tip);
    }

    @Test
    public void eachTipIsShownOnce() {
        toMainMenu();
        startMode(1);
        dismissTip(0, 41);
        // A timer on the player's side of the item timers is what raises tip 1.
        game.battle.itemTimers[1] = 30;
        dismissTip(1, 41);
        // With no CPU dodge or block and energy starting at 57, a few FIRE presses lift energy to
        // 60.
        cpu().dodgeChance = 0;
        cpu().blockChance = 0;
        player().energy = 57;
        waitFor("the player to recover", 5000, () -> player().skillTimer <= 0 && player().actionTimer <= 0);
        while (player().energy < 60) {
            press(FIRE);
        }
        dismissTip(2, 41);
        waitFor("the player to be idle", 5000, () -> player().action == 0 && player().attackPhase == 0);
        press(10);
        // Tip 3 returns to battle state 48 rather than 41.
        dismissTip(3, 48);
        assertArrayEquals(new boolean[] {true, true, true, true}, game.tipShown);
        waitBattle(41);
        game.battle.itemTimers[1] = 30;
        sleep(1000);
        assertEquals("a tip is not shown again", 41, game.battle.currentState);
    }
}
