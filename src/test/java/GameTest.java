import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;

import static org.junit.Assert.assertTrue;

/**
 * Starts the real MIDlet once per test class (each class runs in its own JVM) in MicroEmulator
 * without a window, and drives it through BoxingCanvas.keyPressed with the game's key codes.
 */
public abstract class GameTest {
    /** Game key codes, as KeyMap gives them. */
    static final int UP = 2, DOWN = 8, LEFT = 4, RIGHT = 6, FIRE = 5, SELECT = 7, BACK = 3;

    static BoxingCanvas game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        if (game != null) {
            return;
        }
        Thread emulator = new Thread(() -> org.microemu.app.Headless.main(new String[] {
            "--rms", "memory", "--appclassloader", "system",
            "--propertiesjad", System.getProperty("boxing.jad", "target/boxing.jad"), "MidMain"}));
        emulator.setDaemon(true);
        emulator.start();
        waitFor("the MIDlet shows its canvas", 20000, () -> MidMain.instance != null
                && Display.getDisplay(MidMain.instance).getCurrent() instanceof BoxingCanvas);
        game = (BoxingCanvas) Display.getDisplay(MidMain.instance).getCurrent();
    }

    static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void waitState(int state) {
        waitFor("state " + state + " (now " + BoxingCanvas.lastState + ")", 20000,
                () -> BoxingCanvas.lastState == state && BoxingCanvas.state == state);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Presses one key and lets the game thread take it on its next frames. keyPressed counts the
     * key in before it stores its code, so the key goes in while the game is paused and no frame
     * can read the queue half-written.
     */
    static void press(int... keys) {
        for (int key : keys) {
            game.paused = true;
            sleep(100);
            game.keyPressed(key);
            game.paused = false;
            sleep(150);
        }
    }

    /** Start-up to the main menu: the sound question answered with 否 (sound off). */
    static void toMainMenu() {
        waitState(-8);
        press(DOWN, SELECT);
        waitState(-2);
        waitFor("the wipe to rest", 10000, () -> game.transitionTimer < -11);
        press(SELECT);
        waitState(-4);
        waitFor("the menu to rest", 20000, () -> game.transitionTimer < -11);
    }

    /** From the main menu to a mode's page in the mode list, then starts it with select. */
    static void startMode(int mode) {
        press(SELECT);
        for (int i = 0; i < mode; i++) {
            press(DOWN);
        }
        press(SELECT);
        waitState(9);
        press(SELECT);
    }

    static Hero player() {
        return game.battle.playerFighters[game.battle.playerIndex];
    }

    static Hero cpu() {
        return game.battle.cpuFighters[game.battle.cpuIndex];
    }

    /** A fighter at rest, with no timer running and no item held; run it with the game paused. */
    static void idle(Hero hero) {
        hero.performAction((byte) 0);
        hero.actionTimer = 0;
        hero.skillTimer = 0;
        hero.attackPhase = 0;
        hero.attackTimer = 0;
        hero.stunTimer = 0;
        hero.blockTimer = 0;
        hero.pose = 0;
        hero.itemId = -1;
    }

    static void waitBattle(int battleState) {
        waitFor("battle state " + battleState, 60000,
                () -> game.battle != null && game.battle.currentState == battleState);
    }

    /** Waits for the result screen's curtain, then confirms the result. */
    static void confirmResult() {
        waitBattle(51);
        waitFor("the result curtain", 10000, () -> game.transitionTimer < -11);
        press(SELECT);
    }

    /** A career bout won: the CPU is knocked down, recovers, and is knocked out. */
    static void winCareerBout() {
        waitBattle(41);
        cpu().hp = 0;
        waitBattle(50);
        waitBattle(41);
        assertTrue("the CPU got up", cpu().hp > 0);
        cpu().hp = 0;
        confirmResult();
    }

    /** Reads a field the game keeps to itself; a Class target reads a static field. */
    static Object get(Object target, String name) {
        try {
            Field field = field(target, name);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Calls a method the game keeps to itself; run it with the game paused. */
    static Object call(Object target, String name, Object... args) {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }
}
