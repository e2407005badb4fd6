/*
 * Starts a lucky-hands bout once, pauses it, and then sets Hero and battle fields directly,
 * calling the battle's private methods by reflection instead of pressing keys. All test methods
 * share that one paused bout through the static started flag. Each @Before therefore puts both
 * fighters at rest and clears the item timers. Tests that move nextState or currentState put them
 * back to 49 before they return.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Rules of a bout, checked on a lucky-hands bout with the game paused: Hero's action guards,
 * timers and energy, the throw move table, the rhythm hit window and computeScore.
 */
public class BoutRulesTest extends GameTest {

    private static boolean started;

    @Before
    public void pausedBout() {
        if (!started) {
            toMainMenu();
            startMode(3);
            // Marking all four tips as shown keeps tip screens out of the bout;
            // energyFillsToSixtyOnce clears one of them on purpose.
            game.tipShown = new boolean[] {true, true, true, true};
            waitBattle(49);
            // While paused, the game thread does not advance the bout, so the field writes and
            // reflective calls below are not raced by frames; the sleep gives it time to reach the
            // pause.
            game.paused = true;
            sleep(300);
            started = true;
        }
        // Runs before every test, because the previous test may leave a fighter mid-action or a
        // timer running.
        idle(player());
        idle(cpu());
        // With both timers at 0 no item is offered during a test; FightingTest shows that a
        // running timer is what lets a dodge pick an item up.
        game.battle.itemTimers[0] = 0;
        game.battle.itemTimers[1] = 0;
    }

    @Test
    public void heroRefusesActionsWhileBusy() {
        Hero hero = player();
        // Action 4 starts a punch with an action timer of 4; the messages below name 5 as a punch,
        // 2 as a dodge and 17 as an item.
        hero.setAction((byte) 4, 1);
        assertEquals(4, hero.action);
        assertEquals(4, hero.actionTimer);
        hero.setAction((byte) 5, 1);
        hero.setAction((byte) 2, 1);
        hero.setAction((byte) 17, 1);
        assertEquals("a running action timer refuses punches, dodges and items", 4, hero.action);
        // Clearing only the action timer leaves the skill timer the punch started, and that still
        // refuses both punch codes and the item.
        hero.actionTimer = 0;
        hero.action = 0;
        hero.setAction((byte) 4, 1);
        hero.setAction((byte) 5, 1);
        hero.setAction((byte) 17, 1);
        assertEquals("the punch cooldown refuses punches and items", 0, hero.action);
        // With the skill timer cleared too, dodge 2 goes through and sets attackPhase 1.
        hero.skillTimer = 0;
        hero.setAction((byte) 2, 1);
        assertEquals(1, hero.attackPhase);
        hero.setAction((byte) 3, 1);
        assertEquals("a dodge refuses a dodge", 1, hero.attackPhase);
    }

    @Test
    public void heroTimersReturnToIdle() {
        Hero hero = player();
        // Action 6 lasts four updates: it is still 6 after three and back to 0 on the fourth.
        hero.setAction((byte) 6, 1);
        for (int i = 0; i < 3; i++) {
            hero.update();
        }
        assertEquals(6, hero.action);
        hero.update();
        assertEquals("a hit wears off after its timer", 0, hero.action);

        idle(hero);
        hero.setAction((byte) 2, 1);
        for (int i = 0; i < 7; i++) {
            hero.update();
        }
        assertEquals(1, hero.attackPhase);
        hero.update();
        assertEquals("a dodge ends after eight updates", 0, hero.attackPhase);

        // State 33 sets a stun of 36 updates. Eight updates flip attackPhase between 1 and 2 (3 -
        // phase), and the remaining 28 complete the 36 that end the stun with pose 0.
        hero.applyState((byte) 33);
        assertEquals(36, hero.stunTimer);
        byte phase = hero.attackPhase;
        for (int i = 0; i < 8; i++) {
            hero.update();
        }
        assertEquals("a slip alternates its dodges", 3 - phase, hero.attackPhase);
        for (int i = 0; i < 28; i++) {
            hero.update();
        }
        assertEquals("and ends with the stun", 0, hero.pose);
    }

    @Test
    public void energyFillsToSixtyOnce() {
        Hero hero = player();
        game.tipShown[2] = false;
        // 58 + 6 would be 64, but energy stops at 60. Reaching 60 starts action 16, and because
        // tip 2 was cleared above, its tip is raised as well.
        hero.energy = 58;
        hero.addEnergy(6);
        assertEquals(60, hero.energy);
        assertEquals("full energy starts action 16", 16, hero.action);
        assertEquals("and raises the fury tip", 61, game.battle.nextState);
        assertEquals(2, game.battle.tipIndex);
        assertTrue(game.tipShown[2]);
        idle(hero);
        // Already at 60, the extra 3 is dropped and no second action 16 starts.
        hero.addEnergy(3);
        assertEquals(60, hero.energy);
        assertEquals("only the step that reaches 60 counts", 0, hero.action);
        // Undoes the tip's nextState of 61, so later tests find the lucky-hands state 49.
        game.battle.nextState = 49;
    }

    @Test
    public void throwMoveTable() {
        // Feeds all 16 pairs of player and CPU moves through updateThrow. The fighters and throw
        // fields are reset before each call so no pair leaks into the next.
        for (byte p = 0; p < 4; p++) {
            for (byte c = 0; c < 4; c++) {
                idle(player());
                idle(cpu());
                set(game.battle, "throwPhase", (byte) 2);
                game.battle.frameCounter = 49;
                set(game.battle, "playerMove", p);
                set(game.battle, "cpuMove", c);
                set(game.battle, "moveOutcome", false);
                game.battle.noDamage = false;
                call(game.battle, "updateThrow");
                byte phase = (Byte) get(game.battle, "throwPhase");
                // Equal moves send the throw back to phase 0, so the outcome fields are not
                // checked for ties.
                if (p == c) {
                    assertEquals("a tie throws again: " + p, 0, phase);
                    continue;
                }
                // Move 3 beats every other move; among 0 to 2, 0 beats 2, 1 beats 0 and 2 beats 1,
                // so p = 2 against c = 0 is a CPU win. When only c is 3, the player loses and
                // noDamage is still set.
                boolean playerWins = p == 3 || (p == 0 && c == 2) || (p == 1 && c == 0) || (p == 2 && c == 1);
                assertEquals(p + " against " + c, playerWins, get(game.battle, "moveOutcome"));
                assertEquals("a special throw deals no punch damage", p == 3 || c == 3, game.battle.noDamage);
                assertEquals(3, phase);
            }
        }
    }

    @Test
    public void rhythmNotesCountOnlyInsideTheWindow() {
        // Uses stage 0's sequence. comboIndex moves by two per note, and a note's two codes sit at
        // comboIndex and comboIndex + 1.
        game.stage = 0;
        byte[] notes = ((byte[][]) get(game.battle, "comboSequences"))[0];
        game.battle.rhythmState = 0;
        set(game.battle, "comboIndex", (short) 0);
        set(game.battle, "rhythmX", (short) 109);
        // With rhythmX at 109 the first note is 11 px before 120, the point every position in this
        // test is measured from.
        call(game.battle, "checkRhythmHit", (int) notes[0]);
        assertEquals("a note 11 px early is hit", (short) 2, get(game.battle, "comboIndex"));
        set(game.battle, "rhythmX", (short) (131 - GameData.noteOffsets[2]));
        // 131 less the note's offset puts it 11 px late. It is answered with notes[3], the second
        // code of the note at index 2.
        call(game.battle, "checkRhythmHit", (int) notes[3]);
        assertEquals("either code of the note counts", (short) 4, get(game.battle, "comboIndex"));
        player().comboA = 0;
        set(game.battle, "rhythmX", (short) (120 - GameData.noteOffsets[4]));
        // Placed exactly on 120; this is the third and last note of stage 0's sequence.
        call(game.battle, "checkRhythmHit", (int) notes[4]);
        assertEquals("the last note starts the finishing blow", 1, game.battle.rhythmState);
        assertEquals(1, player().comboA);
        assertEquals(8, player().action);

        game.battle.rhythmState = 0;
        // Setting nextState to 48 first makes the change to 41 show up as the miss.
        game.battle.nextState = 48;
        set(game.battle, "comboIndex", (short) 0);
        set(game.battle, "rhythmX", (short) 132);
        // 132 is 12 px late, one beyond the 11 px that still hit above.
        call(game.battle, "checkRhythmHit", (int) notes[0]);
        assertEquals("12 px off misses and ends the fury", 41, game.battle.nextState);
        game.battle.nextState = 48;
        set(game.battle, "rhythmX", (short) 120);
        // Sends 2 or 8, whichever differs from the note's first code, at the exact position.
        call(game.battle, "checkRhythmHit", notes[0] == 2 ? 8 : 2);
        assertEquals("a wrong key ends the fury", 41, game.battle.nextState);
        // Restores the shared bout to state 49 for later tests.
        game.battle.nextState = 49;
        game.battle.currentState = 49;
    }

    @Test
    public void scoreCountsSecondsLifeAndFuryByStage() {
        player().comboA = 2;
        player().hp = 150;
        set(game.battle, "roundTimer", 480);
        // Worked example: roundTimer 480 counts as 40. Stage 0 gives (40 + 150) x 10 + 2 x 100 =
        // 2100. Stage 1 uses 15 and 150, giving 190 x 15 + 300 = 3150. Stage 2 uses 20 and 200.
        int[] expected = {(40 + 150) * 10 + 2 * 100, 3150, (40 + 150) * 20 + 2 * 200};
        for (byte stage = 0; stage < 3; stage++) {
            game.stage = stage;
            assertEquals(expected[stage], call(game.battle, "computeScore"));
        }
        game.stage = 0;
        // Negative life and time add 0, which leaves only 2 x 100 = 200; computeScore also writes
        // the life back as 0.
        player().hp = -5;
        set(game.battle, "roundTimer", -12);
        assertEquals("negative time and life count as 0", 200, call(game.battle, "computeScore"));
        assertEquals(0, player().hp);
    }
}
