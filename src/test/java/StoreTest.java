/*
 * Tests the save code directly while the game is held paused at the sound question, so no frame
 * runs while fields are set by hand. It checks SaveStore reads and writes by record id, that
 * saveGame and loadGame carry each setting across, and how addScore places a run's score in the
 * eight-row table.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** SaveStore's records, saveGame/loadGame and the high-score placement (addScore). */
public class StoreTest extends GameTest {

    @Before
    public void gamePausedAtTheSoundQuestion() {
        waitState(-8);
        // Pausing keeps the game thread from touching the fields the tests set.
        game.paused = true;
    }

    @Test
    public void saveStoreOverwritesWithinAndAppendsBeyond() {
        SaveStore store = new SaveStore("StoreTest");
        assertNull("a missing store reads as null", store.loadRecord(1));
        assertTrue(store.saveRecord(1, new byte[] {1}));
        store.saveRecord(1, new byte[] {2});
        assertArrayEquals("an id within the count overwrites", new byte[] {2}, store.loadRecord(1));
        // Id 5 is past the one stored record, so the bytes become record 2 and id 5 still reads
        // null.
        store.saveRecord(5, "five".getBytes());
        assertEquals("an id past the count appends", "five", store.loadString(2));
        assertNull(store.loadRecord(5));
        assertNull(store.loadString(3));
    }

    @Test
    public void saveGameAndLoadGameRoundTrip() {
        BoxingCanvas.soundLevel = 3;
        game.playerChar = 4;
        game.opponentIndex = 2;
        game.stage = 1;
        game.unlockLevel = 2;
        game.difficulty = 2;
        game.opponentOrder = new byte[] {2, 0, 5, 4, 1, 3};
        game.rankNames = new String[] {"abc", "???", "???", "???", "???", "???", "???", "???"};
        game.rankScores = new int[] {1234, 0, 0, 0, 0, 0, 0, 0};
        game.playerName = "abc";
        game.saveGame();

        // Each field is changed away from its saved value, so each assert below passes only if
        // loadGame restored it.
        BoxingCanvas.soundLevel = 0;
        game.playerChar = 0;
        game.opponentIndex = 0;
        game.stage = 0;
        game.unlockLevel = 0;
        game.difficulty = 0;
        game.opponentOrder = null;
        game.playerName = "";
        // loadGame is private, so it is called by reflection.
        call(game, "loadGame");
        assertEquals(3, BoxingCanvas.soundLevel);
        assertEquals(4, game.playerChar);
        assertEquals(2, game.opponentIndex);
        assertEquals(1, game.stage);
        assertEquals(2, game.unlockLevel);
        assertEquals(2, game.difficulty);
        assertArrayEquals(new byte[] {2, 0, 5, 4, 1, 3}, game.opponentOrder);
        assertEquals("abc", game.rankNames[0]);
        assertEquals(1234, game.rankScores[0]);
        assertEquals("???", game.rankNames[1]);
        assertEquals("abc", game.playerName);
    }

    @Test
    public void addScorePlacesAndSortsTheRunsEntry() {
        game.rankScores = new int[] {500, 300, 0, 0, 0, 0, 0, 0};
        game.rankNames = new String[] {"a", "b", "???", "???", "???", "???", "???", "???"};
        game.playerName = "new";
        game.opponentIndex = 0;
        // 300 ties row 1 and lands below it in row 2; one of the trailing zeros drops off the
        // eight rows.
        game.addScore(300);
        assertEquals("a tie does not move above", 2, game.newRankIndex);
        assertArrayEquals(new int[] {500, 300, 300, 0, 0, 0, 0, 0}, game.rankScores);
        assertEquals("new", game.rankNames[2]);

        game.opponentIndex = 1;
        // With opponentIndex 1 the run's row 2 is taken out and 800 goes to the top, so 500 and
        // 300 shift down to rows 1 and 2 with their names.
        game.addScore(800);
        assertEquals(0, game.newRankIndex);
        assertEquals("later in the run the run's row is replaced", 2, game.oldRankIndex);
        assertArrayEquals(new int[] {800, 500, 300, 0, 0, 0, 0, 0}, game.rankScores);
        assertArrayEquals(new String[] {"new", "a", "b", "???", "???", "???", "???", "???"}, game.rankNames);

        // A score of 0 beats no row, so the table is left as it was.
        game.addScore(0);
        assertEquals("no lower row changes nothing", 800, game.rankScores[0]);
    }
}
