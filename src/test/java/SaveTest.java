/*
 * Starts a career with the sound level raised, the name b and the second character. It then quits
 * through the menus so the game writes its "Boxing" record store. After that it reads the records
 * directly, and starts a new MidMain in the same VM to check that sound level, name, character,
 * opponent order and rank names come back.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Job 17: what the record store "Boxing" keeps, and the next start reading it back. */
public class SaveTest extends GameTest {

    @Test
    public void savedGameIsReadBackAtTheNextStart() throws Exception {
        // Copied while it still holds its loaded value, so it can be restored before the second
        // start.
        byte[] pngHeader = ((byte[]) get(ImageLoader.class, "pngHeader")).clone();
        toMainMenu();
        press(DOWN, DOWN, SELECT);
        waitState(3);
        // Four RIGHT presses in the options set the level the record later holds as 4.
        press(RIGHT, RIGHT, RIGHT, RIGHT, BACK);
        waitState(-4);
        startMode(0);
        waitState(-11);
        // Key code 12, pressed twice, enters the letter b on the name screen.
        press(12, 12);
        waitFor("the letter to be committed", 5000, () -> game.playerName.equals("b"));
        press(SELECT);
        waitState(6);
        press(RIGHT, SELECT);
        waitState(-5);
        byte[] order = game.opponentOrder.clone();
        waitBattle(41);
        press(SELECT);
        waitState(-4);
        press(UP, SELECT);
        waitState(-6);
        press(UP, SELECT);
        waitFor("the MIDlet to be destroyed", 10000, () -> MidMain.instance == null);

        RecordStore store = RecordStore.openRecordStore("Boxing", false);
        // Record 1 holds the settings as bytes: sound level at 0, character at 40, stage at 42,
        // and the opponent order's length at 45.
        byte[] data = store.getRecord(1);
        assertEquals("sound level", 4, data[0]);
        assertEquals("character", 1, data[40]);
        assertEquals("stage", 0, data[42]);
        assertEquals("order length", order.length, data[45]);
        assertEquals("b", new String(store.getRecord(4)));
        assertEquals("???,???,???,???,???,???,???,???,", new String(store.getRecord(2)));
        store.closeRecordStore();

        // The next start: a new VM would load the classes afresh, and the exit cleared this one.
        set(ImageLoader.class, "pngHeader", pngHeader);
        // Set to something other than 4, so that reading 4 afterwards shows the value came from
        // the store.
        BoxingCanvas.soundLevel = 2;
        new MidMain();
        BoxingCanvas next = (BoxingCanvas) get(MidMain.instance, "canvas");
        assertEquals(4, BoxingCanvas.soundLevel);
        assertEquals("b", next.playerName);
        assertEquals(1, next.playerChar);
        assertArrayEquals(order, next.opponentOrder);
        assertEquals("???", next.rankNames[7]);
    }
}
