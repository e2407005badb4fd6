/*
 * Wins one career bout so that a run is saved, leaves it for the main menu, and then checks both
 * start options career mode offers. Row 0 resumes against opponentOrder[1] with character 0, while
 * row 1 returns to name entry and clears the run.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Job 10: a saved career run continues from the start options (继续游戏 / 开始游戏). */
public class ContinueRunTest extends GameTest {

    private static void toStartOptions() {
        startMode(0);
        waitState(-4);
        assertEquals("the start options show for a saved run", 5, game.menuGroup);
        assertEquals(0, game.menuIndex);
    }

    private static void leaveBoutToMainMenu() {
        waitBattle(41);
        press(SELECT);
        waitState(-4);
        // Two ups from the in-bout menu's row 0 wrap to row 3, the return prompt. That prompt's
        // cursor starts on 否, so up moves it to 是 before select.
        press(UP, UP, SELECT);
        waitState(-6);
        press(UP, SELECT);
        waitState(-4);
        waitFor("the main menu", 10000, () -> !BoxingCanvas.inGame && game.menuGroup == 0);
    }

    @Test
    public void savedRunContinuesAgainstTheNextOpponent() {
        toMainMenu();
        startMode(0);
        waitState(-11);
        press(12);
        waitFor("a name", 5000, () -> game.playerName.length() == 1);
        press(SELECT);
        waitState(6);
        press(SELECT);
        waitState(-5);
        game.tipShown = new boolean[] {true, true, true, true};
        winCareerBout();
        waitBattle(46);
        press(SELECT);
        waitState(-5);
        assertEquals(1, game.opponentIndex);
        leaveBoutToMainMenu();

        toStartOptions();
        press(SELECT);
        waitState(-5);
        assertEquals("继续游戏 faces the run's next opponent", game.opponentOrder[1], game.opponents[0]);
        assertEquals(0, game.pickedChars[0]);
        leaveBoutToMainMenu();

        toStartOptions();
        press(DOWN, SELECT);
        waitState(-11);
        assertNull("开始游戏 clears the saved run", game.opponentOrder);
        assertEquals(0, game.opponentIndex);
    }
}
