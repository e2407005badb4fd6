public final class KeyMap {

    /**
     * Turns negative platform key codes and the digit codes into game codes, and returns anything
     * else unchanged. The result for -5 depends on BoxingCanvas.lastState.
     */
    public static int mapKey(int k) {
        int s = k;
        switch (k) {
            case -6:
                s = 7;
                break;
            case -7:
                s = 3;
                break;
            case -3:
                s = 4;
                break;
            case -4:
                s = 6;
                break;
            case -1:
                s = 2;
                break;
            case -2:
                s = 8;
                break;
            case -5:
                if (BoxingCanvas.lastState == -5) {
                    s = 5;
                } else {
                    s = 7;
                }
                break;
            case -8:
                s = 38;
                break;
            // digit keys '0'..'9'
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                // 48 ('0') maps to 10 and 57 ('9') maps to 19.
                s = 10 + (k - 48);
                break;
        }

        return s;
    }

    /**
     * Only 1 maps to index 0; every other value, including 0, maps to 1.
     */
    public static int toPlayerIndex(int k) {
        if (k == 1) {
            return 0;
        }
        return 1;
    }
}
