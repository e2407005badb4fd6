/*
 * Runs team battle from the picks. A second pick of the same character is refused until RIGHT
 * moves to another one. Fallen members are then swapped in on each side through battle state 54. A
 * win leads through the continue prompt to a fresh bout, and a loss sends the game back to the
 * pick screen.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** Job 12: team battle picks, the swap of a fallen member, a win and a loss. */
public class TeamBattleTest extends GameTest {

    @Test
    public void teamBattleSwapsFallenMembers() {
        toMainMenu();
        startMode(2);
        waitState(6);
        press(SELECT);
        waitFor("the first pick", 5000, () -> game.pickIndex == 1);
        assertEquals(0, game.pickedChars[0]);
        press(SELECT);
        // The pause gives a wrongly accepted pick time to move on, so the asserts show it stayed.
        sleep(1500);
        assertEquals("玩家 2 must pick another character", 1, game.pickIndex);
        assertEquals(6, BoxingCanvas.lastState);
        press(RIGHT, SELECT);
        waitState(-5);
        assertEquals(1, game.pickedChars[1]);
        assertNotEquals(game.opponents[0], game.opponents[1]);
        game.tipShown = new boolean[] {true, true, true, true};

        waitBattle(41);
        // The player's first member falls, so state 54 brings the second one in while the CPU
        // keeps its first.
        player().hp = 0;
        waitBattle(54);
        waitBattle(41);
        assertEquals("the second member comes in", 1, game.battle.playerIndex);
        cpu().hp = 0;
        waitBattle(54);
        waitBattle(41);
        assertEquals(1, game.battle.cpuIndex);
        cpu().hp = 0;
        confirmResult();
        waitBattle(58);
        press(SELECT);
        waitBattle(41);
        assertEquals("a win brings a new opponent pair", 250, game.battle.playerFighters[0].hp);

        // Both of the player's members fall in turn, which loses the bout.
        player().hp = 0;
        waitBattle(54);
        waitBattle(41);
        player().hp = 0;
        confirmResult();
        waitBattle(58);
        press(SELECT);
        waitState(6);
        assertEquals("a loss returns to the picks", 0, game.pickIndex);
    }
}
