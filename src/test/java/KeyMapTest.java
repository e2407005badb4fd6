/*
 * Checks KeyMap.mapKey without the emulator; the only state it reads is BoxingCanvas.lastState.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** KeyMap: platform key codes to the game's own codes. */
public class KeyMapTest {

    @Test
    public void platformKeysMapToGameCodes() {
        // Soft keys and arrows get game codes, characters 48 to 57 map to 10 to 19, and 5 and 42
        // come back unchanged.
        int[][] pairs = {{-6, 7}, {-7, 3}, {-1, 2}, {-2, 8}, {-3, 4}, {-4, 6}, {-8, 38},
            {48, 10}, {53, 15}, {57, 19}, {5, 5}, {42, 42}};
        for (int[] pair : pairs) {
            assertEquals("key " + pair[0], pair[1], KeyMap.mapKey(pair[0]));
        }
    }

    @Test
    public void fireIsPunchInABoutAndSelectElsewhere() {
        BoxingCanvas.lastState = -5;
        assertEquals(5, KeyMap.mapKey(-5));
        BoxingCanvas.lastState = -4;
        assertEquals(7, KeyMap.mapKey(-5));
    }
}
