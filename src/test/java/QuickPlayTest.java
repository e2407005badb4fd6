/*
 * Plays quick play through a won bout, the continue prompt answered with 是, then a lost bout
 * answered with 否. Each bout is ended by setting a fighter's hp to 0. Battle state 58 is where the
 * continue prompt waits, and 是 must draw both a new opponent and a new pick.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Job 11: quick play bouts, the continue prompt, 是 for a new pair and 否 to the mode list. */
public class QuickPlayTest extends GameTest {

    @Test
    public void quickPlayWinsLosesAndLeaves() {
        toMainMenu();
        startMode(1);
        waitState(-5);
        assertNotEquals("random fighters differ", game.pickedChars[0], game.opponents[0]);
        // Marking all four tips as shown keeps tip screens from holding up the wait for battle
        // state 41.
        game.tipShown = new boolean[] {true, true, true, true};
        waitBattle(41);
        cpu().hp = 0;
        waitBattle(55);
        confirmResult();
        assertTrue((Boolean) get(game.battle, "playerWon"));
        waitBattle(58);
        assertEquals("是否继续游戏?", BoxingCanvas.textPanel.text);
        byte opponent = game.opponents[0];
        byte pick = game.pickedChars[0];
        press(SELECT);
        waitBattle(41);
        assertNotEquals("是 draws a new opponent", opponent, game.opponents[0]);
        assertNotEquals("and a new pick", pick, game.pickedChars[0]);
        assertEquals(500, cpu().hp);

        player().hp = 0;
        confirmResult();
        assertFalse((Boolean) get(game.battle, "playerWon"));
        waitBattle(58);
        // DOWN moves the prompt's choice to 否 before select confirms it.
        press(DOWN, SELECT);
        waitState(-4);
        assertEquals("否 leaves to the mode list", 3, game.menuGroup);
        assertFalse(BoxingCanvas.inGame);
    }
}
