/**
 * Fighter state for one side of a bout. Most fields are countdown timers that update() steps by
 * one per call. isPlayer marks the player's side: it picks battle array slot 1 instead of 0 and
 * changes how the fighter returns to idle.
 */
public final class Hero {

    public Sprite sprite;

    public BoxingCanvas game;
    public BattleScreen battle;

    public int hp;
    /**
     * Starts at 1 because setAction divides by maxHp when choosing the idle animation, and zero
     * would throw ArithmeticException.
     */
    public int maxHp = 1;

    public byte action;
    public byte pose;

    public short power;
    public short defense;

    public byte dodgeChance;
    public byte blockChance;
    public byte counterChance;
    public byte attackChance;

    public byte itemId = -1;
    public byte skillId = -1;
    public byte weaponId = -1;

    public boolean isPlayer = false;

    public byte character;

    public byte energy;
    public byte comboA;
    public byte counter;

    public byte attackPhase;
    public byte attackTimer;
    public byte dodgeTimer;

    public short actionTimer;
    public short stunTimer;
    public short recoverTimer;

    public byte skillTimer;
    public byte blockTimer;
    public byte extraTimer;
    /**
     * -1 means idle. Once it is set to 0 or more, update() counts it up and puts it back to -1 on
     * reaching 12.
     */
    public byte comboTimer = -1;
    public byte poisonTimer;

    public Hero() {
    }

    public Hero(BoxingCanvas game, BattleScreen battle) {
        this.game = game;
        this.battle = battle;
    }

    public final void clear() {
        this.sprite = null;

        this.game = null;
        this.battle = null;
    }

    /**
     * Phases above 2 are ignored. attackTimer restarts at 1, so the hit check fires on the third
     * update after this call and the phase ends on the eighth.
     */
    private void setPhase(byte p) {
        if (p > 2) {
            return;
        }
        this.attackPhase = p;
        this.attackTimer = 1;
    }

    public final void update() {

        if (this.dodgeTimer > 0) {
            this.dodgeTimer--;
        }

        // Decremented on every call and then clamped, so it never stays below 0.
        this.recoverTimer--;

        if (this.recoverTimer < 0) {
            this.recoverTimer = 0;
        }

        if (this.energy > 60) {
            this.energy = 60;
        }
        // Sprite state 1 marks a finished one-shot animation, so the fighter falls back to idle.
        // The player goes through performAction, which gives an action timer of 1 instead
        // of 5.
        if ((this.sprite.state == 1) && (this.action != 0)) {
            if (this.isPlayer) {
                performAction((byte) 0);
            } else {
                setAction((byte) 0, 5);
            }
        }
        if (this.attackPhase != 0) {

            this.attackTimer = (byte) (this.attackTimer + 1);

            if (this.attackTimer > 8) {
                // While stunned in pose 33, the attack alternates between phase 1 (action 2) and
                // phase 2 (action 3) every eight updates until stunTimer runs out. Otherwise the
                // attack ends in idle.
                if ((this.stunTimer > 0) && (this.pose == 33)) {
                    if (this.attackPhase == 1) {
                        this.action = 3;
                        setPhase((byte) 2);
                        this.sprite.play(21, true);
                    } else {
                        this.action = 2;
                        setPhase((byte) 1);
                        this.sprite.play(4, true);
                    }
                } else {
                    this.attackPhase = 0;
                    this.attackTimer = 0;

                    if (this.isPlayer) {
                        performAction((byte) 0);
                    } else {
                        setAction((byte) 0, 5);
                    }
                }
            }
        }

        if (this.actionTimer > 0) {
            this.actionTimer = (short) (this.actionTimer - 1);

            if (this.actionTimer == 0) {
                // Only these actions return to idle when their timer expires. Any other action
                // stays set until something replaces it.
                switch (this.action) {
                    case 10:
                    case 1:
                    case 6:
                    case 7:
                    case 11:
                        if (this.isPlayer) {
                            performAction((byte) 0);
                        } else {
                            setAction((byte) 0, 5);
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        // skillTimer only runs down while no action timer is active, so a long action delays the
        // skill cooldown.
        if ((this.actionTimer <= 0) && (this.skillTimer > 0)) {
            this.skillTimer = (byte) (this.skillTimer - 1);
        }

        if (this.stunTimer > 0) {
            this.stunTimer = (short) (this.stunTimer - 1);

            if (this.stunTimer == 0) {
                performAction((byte) 0);

                this.pose = 0;
            }
        }
        if (this.blockTimer > 0) {
            this.blockTimer = (byte) (this.blockTimer - 1);
            // A block fires battle.applyMove only outside an attack. Weapon 5 fires it at
            // blockTimer 3 and again at 1; any other weapon fires it only at 1.
            if (this.attackPhase == 0) {
                if ((this.weaponId == 5) && (this.blockTimer == 3)) {
                    if (this.isPlayer) {
                        this.battle.applyMove(true);
                    } else {
                        this.battle.applyMove(false);
                    }
                } else if (this.blockTimer == 1) {
                    if (this.isPlayer) {
                        this.battle.applyMove(true);
                    } else {
                        this.battle.applyMove(false);
                    }
                }
            }
        }
        if (this.comboTimer >= 0) {
            this.comboTimer = (byte) (this.comboTimer + 1);

            if (this.comboTimer >= 12) {
                this.comboTimer = -1;
            }
        }
        if (this.poisonTimer > 0) {
            this.poisonTimer = (byte) (this.poisonTimer - 1);
            if (this.poisonTimer < 1) {
                performAction((byte) 0);

                this.pose = 0;
            }
        }
        // This is the hit frame of an attack. itemOnLeft decides which phase picks up the item on
        // the ring: phase 1 when it is set, phase 2 when it is clear.
        if ((this.attackTimer > 0) && (this.attackTimer == 4)) {
            byte itemTimer = 0;

            if (this.isPlayer) {
                if (this.battle.itemOnLeft[1]) {
                    if ((this.attackPhase == 1)) {
                        itemTimer = this.battle.itemTimers[1];
                    }
                } else if ((this.attackPhase == 2)) {
                    itemTimer = this.battle.itemTimers[1];
                }

            } else if (this.battle.itemOnLeft[0]) {
                if ((this.attackPhase == 1)) {
                    itemTimer = this.battle.itemTimers[0];
                }
            } else if ((this.attackPhase == 2)) {
                itemTimer = this.battle.itemTimers[0];
            }

            // The item timer is zeroed here so that one attack picks the item up only once.
            if (itemTimer > 0) {
                boolean medicine = false;
                if (this.isPlayer) {
                    this.battle.itemTimers[1] = 0;

                    medicine = this.battle.medicineItem[1];
                } else {
                    this.battle.itemTimers[0] = 0;

                    medicine = this.battle.medicineItem[0];
                }
                if (medicine) {
                    // Heals 50, clamped to maxHp: hp 980 of 1000 becomes 1000.
                    this.hp += 50;
                    if (this.hp > this.maxHp) {
                        this.hp = this.maxHp;
                    }
                    if (this.isPlayer) {
                        this.battle.playerHitFrame = 0;
                    } else {
                        this.battle.cpuHitFrame = 0;
                    }
                } else {
                    int q = BoxingCanvas.randomInt(7);

                    q += 8;

                    // Results from 10 up are replaced by character, while 8 and 9 pass through.
                    if (q >= 11) {
                        q = this.character;
                    }

                    if (q == 10) {
                        q = this.character;
                    }

                    this.itemId = (byte) q;
                }
            }
        }

        // Actions 35 and 12 zero battle.frameCounter when they are set, and they end once it passes
        // 20.
        if (((this.action == 35) || (this.action == 12)) && (this.battle.frameCounter > 20)) {
            this.battle.frameCounter = 0;
            performAction((byte) 0);
        }
    }

    /**
     * Clears timers and held items but leaves hp, character, weaponId, attackPhase and stunTimer
     * alone. pose is cleared after the idle call, so a pose of 31 still selects animation 14.
     */
    public final void reset() {
        this.dodgeTimer = 0;
        this.energy = 0;
        this.comboA = 0;
        this.counter = 0;
        this.itemId = -1;
        this.skillId = -1;

        this.actionTimer = 0;
        this.skillTimer = 0;
        this.recoverTimer = 0;
        this.extraTimer = 0;
        this.comboTimer = -1;
        this.poisonTimer = 0;

        performAction((byte) 0);

        this.pose = 0;
    }

    /**
     * Starts action act with an action timer of t unless a branch overrides it. Codes without a
     * branch go to applyState and leave action and actionTimer unchanged. Does nothing before a
     * sprite is attached.
     */
    public final void setAction(byte act, int t) {
        int tick = t;

        if (this.sprite == null) {
            return;
        }
        if (act == 0) {
            if (this.pose == 31) {
                this.sprite.play(14, true);
                this.sprite.tick = (short) (GameData.delays[this.character] - 1);
            } else if (this.hp * 100 / this.maxHp > 30) {
                this.sprite.play(2, true);
            } else {
                this.sprite.play(6, true);
            }

        } else if (act == 1) {
            if (this.isPlayer) {
                tick = 0;
            } else {
                tick = 0;
            }

            this.skillTimer = 0;
            this.sprite.play(3, true);
        } else if (act == 2) {
            // An attack cannot start while another timed action or attack phase is running. Only
            // the CPU gets the skillTimer cooldown.
            if ((this.actionTimer > 0) || (this.attackPhase != 0)) {
                return;
            }
            if (!this.isPlayer) {
                this.skillTimer = GameData.gridSizes[0];
            }
            setPhase((byte) 1);
            this.sprite.play(4, true);
        } else if (act == 3) {
            if ((this.actionTimer > 0) || (this.attackPhase != 0)) {
                return;
            }
            if (!this.isPlayer) {
                this.skillTimer = GameData.gridSizes[0];
            }
            setPhase((byte) 2);
            this.sprite.play(21, true);
        } else if (act == 4) {
            // Refused while either the action timer or the skill cooldown is running.
            if ((this.actionTimer > 0) || (this.skillTimer > 0)) {
                return;
            }
            if (this.isPlayer) {
                tick = 4;
            } else {
                tick = 4;
            }

            this.skillTimer = 3;
            this.sprite.play(5, false);
        } else if (act == 5) {
            if ((this.actionTimer > 0) || (this.skillTimer > 0)) {
                return;
            }
            if (this.isPlayer) {
                tick = 4;
            } else {
                tick = 4;
            }

            this.skillTimer = 3;
            this.sprite.play(22, false);
        } else if (act == 6) {
            if (!this.isPlayer) {
                this.skillTimer = GameData.gridSizes[0];
            }
            this.extraTimer = 0;
            tick = 4;
            this.sprite.startShake(true, true, 2, 2);
            this.sprite.play(18, true);
        } else if (act == 7) {
            if (!this.isPlayer) {
                this.skillTimer = GameData.gridSizes[0];
            }
            this.extraTimer = 0;
            tick = 4;
            this.sprite.startShake(true, true, 2, 2);
            this.sprite.play(23, true);
        } else if (act == 17) {
            if ((this.actionTimer > 0) || (this.skillTimer > 0)) {
                return;
            }

            this.skillTimer = 5;
            this.sprite.play(11, false);
        } else if (act == 9) {
            this.counter = (byte) (this.counter + 1);
            this.sprite.play(9, true);
        } else if (act == 35) {
            this.battle.frameCounter = 0;
            this.sprite.play(9, true);
        } else if (act == 8) {
            tick = 4;
            this.skillTimer = 3;
            this.sprite.play(15, false);
        } else if (act == 16) {
            if (this.isPlayer) {
                // As character 7 the player plays no animation here, but action 16 and its
                // timer are still recorded.
                if (this.character != 7) {
                    this.skillTimer = 6;
                    this.sprite.play(10, false);
                }
            } else {
                this.skillTimer = 6;
                this.sprite.play(10, false);
            }
        } else if (act == 12) {
            this.battle.frameCounter = 0;
            this.skillTimer = GameData.gridSizes[0];
            this.sprite.play(14, true);
        } else if (act == 10) {
            tick = 8;
            this.skillTimer = GameData.gridSizes[0];
            this.skillTimer = GameData.gridSizes[0];
            this.sprite.play(13, true);
        } else if (act == 11) {
            tick = 8;
            this.skillTimer = GameData.gridSizes[0];
            if ((this.character == 6) || (this.character == 5)) {
                this.sprite.play(12, false);
            } else {
                this.sprite.play(12, true);
            }
        } else if (act == 15) {
            if ((this.character == 7) || (this.character == 4)) {
                this.sprite.play(6, true);

            } else {
                this.sprite.play(20, true);
            }
        } else if (act == 14) {
            // Ignored for the player, whose action and timer stay as they were.
            if (this.isPlayer) {
                return;
            }
            this.extraTimer = 0;

            this.sprite.play(17, true);
        } else if (act == 13) {
            this.sprite.play(17, true);

        } else {
            // any other code is a state rather than an action
            applyState(act);
            return;
        }
        this.actionTimer = (short) tick;
        this.action = act;
    }

    /**
     * For actions 8, 5 and 4, the player re-rolls recoverTimer on the fighter at
     * battle.cpuIndex, which need not be this object. The action then starts with a timer of 1.
     */
    public final void performAction(byte act) {
        if ((this.isPlayer) && ((act == 8) || (act == 5) || (act == 4))) {
            short t = (short) BoxingCanvas.randomInt(GameData.frameCounts[0]);
            this.battle.cpuFighters[this.battle.cpuIndex].recoverTimer = t;
        }

        setAction(act, 1);
    }

    /**
     * Sets pose and stunTimer. Poses 31 and 32 keep tick t. Pose 33 forces 36 updates of stun and
     * starts a random attack phase, which update() keeps alternating. Pose 34 also starts a
     * 6-update poison countdown. applyState passes 0, so only pose 33 gets a running stun.
     */
    public final void setState(byte st, int t) {
        int tick = t;
        if ((st != 31) && (st != 32)) {
            if (st == 33) {
                int r = BoxingCanvas.randomInt(100);
                tick = 36;
                if (r < 50) {
                    this.action = 3;
                    setPhase((byte) 2);
                    this.sprite.play(21, true);
                } else {
                    this.action = 2;
                    setPhase((byte) 1);
                    this.sprite.play(4, true);
                }
            } else if (st == 34) {
                this.poisonTimer = 6;
            }
        }
        this.pose = st;
        this.stunTimer = (short) tick;
    }

    public final void applyState(byte st) {
        setState(st, 0);
    }

    public final void addEnergy(int p) {
        int pre = this.energy;
        // The sum is narrowed to byte before the clamp, so energy + p has to stay within 127 for
        // the clamp to hold.
        this.energy = (byte) (this.energy + p);
        if (this.energy > 60) {
            this.energy = (byte) 60;
        }
        // Only the step that reaches 60 triggers action 16. tipShown[2] makes the battle switch
        // to state 61 with tip 2 at most once.
        if ((pre < 60) && (this.energy == 60)) {
            performAction((byte) 16);
            if (!this.game.tipShown[2]) {
                this.battle.nextState = 61;
                this.battle.tipIndex = 2;

                this.game.tipShown[2] = true;
            }
        }
    }
}
