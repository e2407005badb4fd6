/*
 * Translates device key codes into the game's own codes. The negative codes for soft, direction
 * and select keys become small numbers, digit keys become 10 to 19, and any other code is returned
 * unchanged.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyMap {

    public static int mapKey(int keyCode) {
        int code = keyCode;
        switch (keyCode) {
            case -6:
                code = 7;
                break;
            case -7:
                code = 3;
                break;
            case -3:
                code = 4;
                break;
            case -4:
                code = 6;
                break;
            case -1:
                code = 2;
                break;
            case -2:
                code = 8;
                break;
            // The select key gives 5 only while BoxingCanvas.lastState is -5, and gives 7
            // otherwise.
            case -5:
                if (BoxingCanvas.lastState == -5) {
                    code = 5;
                } else {
                    code = 7;
                }
                break;
            case -8:
                code = 38;
                break;
            // digit keys '0'..'9'
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                // KEY_NUM0 is 48, so KEY_NUM3 (51) becomes 13.
                code = 10 + (keyCode - Canvas.KEY_NUM0);
                break;
        }

        return code;
    }

    /**
     * Returns 0 only for 1; every other value, 0 included, gives 1.
     */
    public static int toPlayerIndex(int k) {
        if (k == 1) {
            return 0;
        }
        return 1;
    }
}
