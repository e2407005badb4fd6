/*
 * Runs the game as a MIDlet: the constructor stores itself in the static instance, builds a
 * BoxingCanvas and makes it the current display before startApp runs. startApp and pauseApp do
 * nothing. destroyApp releases the battle and the canvas, drops both references and the static
 * instance, and calls notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MidMain - Main MIDlet class: creates the game canvas and shows it.
 */
public class MidMain extends MIDlet {
    private BoxingCanvas canvas;
    public static MidMain instance;

    public MidMain() {
        instance = this;
        canvas = new BoxingCanvas();

        Display.getDisplay(this).setCurrent(canvas);
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    try {
        if (unconditional) {
            if (canvas.battle != null) {
                canvas.battle.release();
            }
            canvas.battle = null;
            if (canvas != null) {
                canvas.dispose();
            }
            canvas = null;
            instance = null;
        }
    } catch (Exception e) {
        if (canvas != null) {
            if (canvas.battle != null) {
                canvas.battle = null;
            }
            canvas = null;
        }
        instance = null;
    }

    // 再次清理，确保引用全部释放
    if (canvas != null) {
        if (canvas.battle != null) {
            canvas.battle = null;
        }
        canvas = null;
    }
    instance = null;

    // Reached whether unconditional was true or false, so the MIDlet always reports itself ended.
    notifyDestroyed();
}
}
