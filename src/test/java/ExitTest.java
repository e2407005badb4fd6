/*
 * Opens the exit prompt from the main menu three times: select on the starting row and back both
 * return to the menu, and the third time up and select quit. Quitting clears the MIDlet instance,
 * the running flag and the battle, and leaves the Boxing record store holding four records.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** Job 7: the 结束游戏? prompt; 否 and back return, 是 saves and destroys the MIDlet. */
public class ExitTest extends GameTest {

    @Test
    public void exitPromptReturnsOnNoAndQuitsOnYes() throws Exception {
        toMainMenu();
        // Up from row 0 wraps to the last main menu row.
        press(UP, SELECT);
        waitState(-6);
        assertEquals("结束游戏?", BoxingCanvas.textPanel.text);
        assertEquals("the cursor starts on 否", 1, game.menuIndex);
        press(SELECT);
        waitState(-4);
        press(UP, SELECT);
        waitState(-6);
        press(BACK);
        waitState(-4);
        press(UP, SELECT);
        waitState(-6);
        press(UP, SELECT);
        waitFor("the MIDlet to be destroyed", 10000, () -> MidMain.instance == null);
        assertFalse(game.running);
        RecordStore store = RecordStore.openRecordStore("Boxing", false);
        assertEquals("是 saved the game's four records", 4, store.getNumRecords());
        assertEquals("QQQ", new String(store.getRecord(4)));
        store.closeRecordStore();
        assertNull(game.battle);
    }
}
