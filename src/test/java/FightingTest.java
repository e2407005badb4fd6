/*
 * Drives a quick-play bout with real key presses while the game runs, and waits for the game
 * thread to carry out moves, items, fury and CPU behaviour. The @Before pauses the bout to reset
 * both fighters, the item timers and the flying hazard, then resumes it. Each test therefore
 * starts at 250 player HP against 500 CPU HP, with a CPU that does not act on its own. Damage
 * checks read HP from those starting values, and a test needing a fresh start mid-loop calls the
 * setup again.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 14: the fighting moves, items, fury, the CPU's own attacks and the flying hazard. */
public class FightingTest extends GameTest {

    /**
     * Set after the first setup, so quick play starts from the main menu only once; later setups
     * just wait for battle state 41.
     */
    private static boolean started;

    @Before
    public void inQuickPlayBout() {
        if (!started) {
            toMainMenu();
            startMode(1);
            waitState(-5);
            game.tipShown = new boolean[] {true, true, true, true};
            started = true;
        }
        waitBattle(41);
        game.paused = true;
        sleep(200);
        set(game.battle, "roundTimer", 1188);
        // The flying hazard parked where a strike leaves it, so only what a test does acts.
        set(game.battle, "attackPhase", (byte) 2);
        game.battle.itemTimers[0] = 0;
        game.battle.itemTimers[1] = 0;
        idle(player());
        idle(cpu());
        player().hp = 250;
        cpu().hp = 500;
        passiveCpu();
        // Resumed so the game thread carries out the presses and timers the tests wait on.
        game.paused = false;
    }

    /** The CPU's chances to dodge, block, punch back and attack all set to 0. */
    private static void passiveCpu() {
        cpu().dodgeChance = 0;
        cpu().blockChance = 0;
        cpu().counterChance = 0;
        cpu().attackChance = 0;
        cpu().energy = 0;
    }

    @Test
    public void punchDodgeAndBlock() {
        // FIRE sets action 4 or 5 at once, but the damage lands later.
        press(FIRE);
        assertTrue("5 punches", player().action == 4 || player().action == 5);
        waitFor("the punch to land", 5000, () -> cpu().hp < 500);
        // A CPU defence of 3, for example, would leave 500 - 17 = 483.
        assertEquals("20 less the CPU's defence", 20 - cpu().defense, 500 - cpu().hp);
        waitFor("the player to recover", 5000, () -> player().action == 0 && player().skillTimer <= 0);
        press(LEFT);
        assertEquals("4 dodges left", 2, player().action);
        assertEquals(1, player().attackPhase);
        waitFor("the dodge to end", 5000, () -> player().attackPhase == 0 && player().actionTimer <= 0);
        press(RIGHT);
        assertEquals("6 dodges right", 2, player().attackPhase);
        waitFor("the dodge to end", 5000, () -> player().attackPhase == 0 && player().action == 0);
        press(DOWN);
        assertEquals("8 blocks", 1, player().action);
        press(LEFT);
        assertEquals("a dodge leaves the guard", 2, player().action);
    }

    @Test
    public void eachItemActsOnTheOtherFighter() {
        for (byte item = 0; item < 8; item++) {
            inQuickPlayBout();
            // Energy 40 and held item 3 give ice and bamboo something to take. weaponId records
            // which item struck the CPU.
            cpu().energy = 40;
            cpu().itemId = 3;
            player().itemId = item;
            // Up uses the held item and sets the player's itemId to -1.
            press(UP);
            assertEquals("2 uses the held item", -1, player().itemId);
            assertEquals(item, cpu().weaponId);
            switch (item) {
                case 2:
                    waitFor("ink to blind", 5000, () -> cpu().pose == 31);
                    break;
                case 3:
                    waitFor("the banana to trip", 5000, () -> cpu().pose == 33);
                    break;
                case 4:
                    waitFor("ice to drain energy", 5000, () -> cpu().energy == 20);
                    break;
                case 6:
                    waitFor("the horseshoe to stun", 5000, () -> cpu().action == 35);
                    break;
                case 7:
                    waitBattle(56);
                    waitFor("lightning to strike", 5000, () -> cpu().action == 10);
                    break;
                default:
                    // Items 0, 1 and 5 take at least 30 of the CPU's 500 HP.
                    waitFor("item " + item + " to hurt", 5000, () -> cpu().hp <= 470);
            }
            if (item == 1) {
                assertEquals("bamboo knocks the held item away", -1, cpu().itemId);
            }
            // Item 5 keeps going until the CPU is at 440, 60 below the start.
            if (item == 5) {
                waitFor("the little kangaroo to hit twice", 5000, () -> cpu().hp == 440);
            }
        }
    }

    @Test
    public void furyNotesHitInTimeGiveTheFinishingBlow() {
        // Full energy lets key 10 start the fury in battle state 48.
        player().energy = 60;
        press(10);
        waitBattle(48);
        byte[] notes = ((byte[][]) get(game.battle, "comboSequences"))[game.stage];
        // Reads the current note's position as rhythmX plus its offset, and presses the note's
        // first code only while it lies between 118 and 126, inside the 11 px window BoutRulesTest
        // checks. Waiting for comboIndex to move stops one note from being pressed twice. The loop
        // ends once rhythmState leaves 0 or the state leaves 48.
        while (game.battle.rhythmState == 0 && game.battle.currentState == 48) {
            short index = (Short) get(game.battle, "comboIndex");
            int x = (Short) get(game.battle, "rhythmX") + GameData.noteOffsets[index];
            if (x >= 118 && x <= 126) {
                game.keyPressed(notes[index]);
                waitFor("the note to be taken", 2000, () -> (Short) get(game.battle, "comboIndex") > index);
            }
            sleep(10);
        }
        assertEquals("every note was hit", 1, player().comboA);
        // The finishing blow takes 30, and the fury uses up all 60 energy.
        waitFor("the finishing blow", 5000, () -> cpu().hp == 470);
        assertEquals(0, player().energy);
    }

    @Test
    public void cpuAttacksDodgesAndUsesItsFury() {
        // The CPU's punch takes its power less 10 from the player.
        cpu().attackChance = 100;
        waitFor("the CPU to punch", 10000, () -> player().hp < 250);
        assertEquals(cpu().power - 10, 250 - player().hp);
        inQuickPlayBout();
        // The dodge is already set when press returns, so the CPU reacts within the frames press
        // waits.
        cpu().dodgeChance = 100;
        press(FIRE);
        assertTrue("the CPU dodges the punch", cpu().attackPhase != 0);
        inQuickPlayBout();
        // 60 energy starts the CPU's own fury, whose finishing blow also takes 30: 250 down to
        // 220.
        cpu().energy = 60;
        waitBattle(48);
        waitFor("the CPU's finishing blow", 10000, () -> player().hp == 220);
    }

    @Test
    public void flyingHazardStrikesTheFighterItLatchedOnto() {
        set(game.battle, "attackX", 120);
        set(game.battle, "attackY", 230);
        set(game.battle, "attackTimer", 0);
        set(game.battle, "attackPhase", (byte) 3);
        // Parked in phase 3 at (120, 230) with its timer run out, the hazard hits the player for
        // 35 and leaves them in action 6.
        waitFor("the hazard to strike", 5000, () -> player().hp == 215);
        assertEquals(6, player().action);
    }

    @Test
    public void itemIsPickedUpByDodgingIntoIt() {
        // With a non-medicine item on the left and its timer running, a left dodge picks it up and
        // the pick-up sets the timer to 0.
        game.battle.medicineItem[1] = false;
        game.battle.itemOnLeft[1] = true;
        game.battle.itemTimers[1] = 37;
        press(LEFT);
        waitFor("the item to be picked up", 5000, () -> player().itemId >= 0);
        assertEquals(0, game.battle.itemTimers[1]);
        // The item picked up is 8, 9 or the number of the player's own character.
        byte item = player().itemId;
        assertTrue(item == 8 || item == 9 || item == player().character);
    }
}
