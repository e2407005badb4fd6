/*
 * Turns sound on at the first question and checks that there is one Player slot per sound event.
 * It checks that the title music keeps playing through the menus and after a volume change. It
 * also checks that a bout gets its own SoundPlayer, whose current effect moves from the countdown
 * to the punch effect.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

/**
 * Job 18: a player per sound event, the title music on the menus, effects in bouts. MicroEmulator's
 * VolumeControl keeps no level, so the volume itself cannot be read back here.
 */
public class SoundTest extends GameTest {

    /**
     * Reads the private array of whichever SoundPlayer the game holds now, so it follows the
     * switch to the bout's player.
     */
    private static Player[] players() {
        return (Player[]) get(game.soundPlayer, "players");
    }

    @Test
    public void titleMusicAndBoutEffectsPlayWithSoundOn() {
        waitState(-8);
        assertEquals("one slot per sound event", GameData.soundEvents.length, players().length);
        press(SELECT);
        assertEquals("是 starts the title music", Player.STARTED, players()[0].getState());
        waitState(-2);
        press(SELECT);
        waitState(-4);
        waitFor("the menu", 10000, () -> game.transitionTimer < -11);
        press(DOWN, DOWN, SELECT);
        waitState(3);
        press(RIGHT, BACK);
        waitState(-4);
        // The volume change counts as applied once the game has no redraw pending.
        waitFor("the volume to be applied", 5000, () -> !game.redrawPending);
        assertEquals("the title music plays on", Player.STARTED, players()[0].getState());

        SoundPlayer menuPlayer = game.soundPlayer;
        startMode(1);
        game.tipShown = new boolean[] {true, true, true, true};
        waitBattle(41);
        assertNotSame("the bout has its own player", menuPlayer, game.soundPlayer);
        assertEquals("the bout's countdown effect is selected", 7, get(game.soundPlayer, "current"));
        int hp = player().hp;
        set(game.battle, "attackPhase", (byte) 2);
        cpu().attackChance = 100;
        waitFor("the CPU to punch", 10000, () -> player().hp < hp);
        assertEquals("the next effect is selected after it", 5, get(game.soundPlayer, "current"));
    }
}
