/*
 * Plays lucky hands by key presses until a decided throw costs one side HP. It then sets both
 * sides to 25 so the next decided throw ends the bout, and checks that the following bout starts
 * the CPU at 500.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 13: lucky hands throws; the winner's punch takes 25 HP and a bout ends at 0 HP. */
public class LuckyHandsTest extends GameTest {

    private static byte throwPhase() {
        return (Byte) get(game.battle, "throwPhase");
    }

    @Test
    public void throwsPunchUntilOneSideFalls() {
        toMainMenu();
        startMode(3);
        waitState(-5);
        game.tipShown = new boolean[] {true, true, true, true};
        waitBattle(49);
        assertEquals(500, player().hp);
        assertEquals(500, cpu().hp);
        int lost = 0;
        // Phase 0 is a new throw, including after a tie, and phase 4 is a decided one. lost is the
        // HP both sides gave up, so a throw that deals nothing lets the loop try again, up to 20
        // rounds.
        for (int round = 0; round < 20 && lost == 0; round++) {
            waitFor("a new throw", 20000, () -> throwPhase() == 0);
            press(FIRE);
            assertTrue("select starts the spin", throwPhase() > 0);
            waitFor("the throw to be decided", 20000, () -> throwPhase() == 0 || throwPhase() == 4);
            lost = 1000 - player().hp - cpu().hp;
        }
        assertEquals("the loser of a throw takes 25", 25, lost);

        // At 25 HP, one losing throw is enough to end the bout.
        cpu().hp = 25;
        player().hp = 25;
        while (game.battle.currentState == 49) {
            if (throwPhase() == 0) {
                press(FIRE);
            }
            sleep(100);
        }
        waitBattle(55);
        assertTrue("one side is down", player().hp < 1 || cpu().hp < 1);
        confirmResult();
        waitBattle(58);
        press(SELECT);
        waitBattle(49);
        assertEquals(500, cpu().hp);
    }
}
