/*
 * Plays career mode from a fresh name entry. Letter keys cycle in place and a pause commits them,
 * the character list wraps and refuses a locked character, and six won bouts raise the unlock
 * level and lead to the next stage. Each win is ranked under the entered name along the way. Four
 * losses then end the run at the mode list with the run cleared.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 9: a career (争夺金牌) from name entry through a stage, its unlock, and the losses. */
public class CareerTest extends GameTest {

    @Test
    public void careerStageIsWonAndLossesEndTheRun() {
        toMainMenu();
        startMode(0);
        waitState(-11);
        // Two presses of 12 cycle one letter, which stays out of playerName until the pause
        // commits it as b.
        press(12, 12);
        assertEquals("the letter waits at the caret", "", game.playerName);
        waitFor("the pause to commit b", 5000, () -> game.playerName.equals("b"));
        press(13);
        waitFor("the pause to commit d", 5000, () -> game.playerName.equals("bd"));
        // From the caret after bd, left puts it between b and d, so delete removes b.
        press(LEFT, 38);
        assertEquals("delete takes the letter before the caret", "d", game.playerName);
        press(12, 12);
        assertEquals("a letter inside the name is inserted and cycles in place", "bd", game.playerName);
        waitFor("the caret to move on", 5000, () -> (Byte) get(game, "caretPos") == 2);
        press(RIGHT, 38);
        assertEquals("b", game.playerName);
        press(SELECT);
        waitState(6);

        // Left from character 0 wraps to 7, which select does not accept; two rights then wrap to
        // 0 and reach 1.
        press(LEFT);
        assertEquals("left wraps to the last character", 7, game.menuIndex);
        press(SELECT);
        sleep(500);
        assertEquals("character 7 is locked", 6, BoxingCanvas.lastState);
        press(RIGHT, RIGHT, SELECT);
        waitState(7);
        assertEquals(1, game.playerChar);
        assertEquals(5, game.opponentOrder.length);
        waitState(-5);
        assertEquals(game.opponentOrder[0], game.opponents[0]);
        game.tipShown = new boolean[] {true, true, true, true};

        // Runs six bouts, with opponentIndex 0 to 5. States 7 and -5 come between bouts but not
        // after the last one, which leads to state 57 instead.
        for (int opponent = 0; opponent < 6; opponent++) {
            assertEquals(opponent, game.opponentIndex);
            if (opponent == 0) {
                waitBattle(41);
                // A player at 0 HP is downed in state 50. Eight punches lift the HP above 0, and
                // the bout resumes with 125 to 200 HP.
                player().hp = 0;
                waitBattle(50);
                for (int i = 0; i < 8; i++) {
                    press(FIRE);
                }
                assertTrue("mashing 5 heals the downed player", player().hp > 0);
                waitBattle(41);
                assertTrue(player().hp >= 125 && player().hp <= 200);
            }
            winCareerBout();
            waitBattle(46);
            assertEquals("b", game.rankNames[0]);
            assertTrue(game.rankScores[0] > 0);
            press(SELECT);
            if (opponent < 5) {
                waitState(7);
                waitState(-5);
            }
        }
        waitBattle(57);
        assertEquals(1, game.unlockLevel);
        assertEquals(GameStrings.weightDescriptions[0], BoxingCanvas.textPanel.text);
        press(SELECT);
        waitState(7);
        assertEquals("the next stage", 1, game.stage);
        assertEquals(6, game.opponentOrder.length);
        waitState(-5);

        // Each loss downs the player once, lets them get up, and then ends the bout at 0 HP. After
        // loss k, state 58 shows lossCount k - 1, and the fourth loss goes straight to the menus.
        for (int loss = 1; loss <= 4; loss++) {
            waitBattle(41);
            player().hp = 0;
            waitBattle(50);
            waitBattle(41);
            player().hp = 0;
            confirmResult();
            if (loss < 4) {
                waitBattle(58);
                assertEquals(loss - 1, game.battle.lossCount);
                press(SELECT);
            }
        }
        waitState(-4);
        assertEquals("the fourth loss returns to the mode list", 3, game.menuGroup);
        assertNull("and resets the run", game.opponentOrder);
        assertEquals(0, game.opponentIndex);
    }
}
