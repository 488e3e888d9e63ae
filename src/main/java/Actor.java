/**
 * Simulates one object on a tile map, with positions and velocities in fixed point carrying 8
 * fractional bits, so posX >> 8 is a pixel. load fills an actor from a 19-byte level record,
 * setAnimation enters a state and takes that state's velocity and acceleration from the animation
 * tables, and move advances the position in substeps while checkTileAhead and moveVertically snap
 * it against tiles and record in the contact fields what each side touched. Each call of an update
 * method steps one state machine: updateState turns keys into states for the actor that the other
 * methods find at GameWorld.actors[0]. The rest drive other actors, which hurt that actor through
 * collidesWith and damageTarget and take its hits through attackTarget. Health, boss health, score
 * and timers live in statics of Game and GameWorld, which these methods read and write.
 */
public final class Actor {
    /**
     * Animation tables for the current kind: frame boxes in data and four motion values per state
     * in offsets. load and changeKind replace it, and every box or motion lookup reads it.
     */
    AnimationData animData;
    /**
     * flags[0] mirrors X (negates velX and accelX, swaps the box edges), flags[1] mirrors the Y
     * velocity and acceleration, and flags[3] enables pushPlayer, canInteract and overlapsActor7
     * and is cleared when the actor is used up. load fills all four from the low bits of one
     * record byte.
     */
    public boolean[] flags;
    /**
     * Body box of the current frame as pixel offsets from the position, in the order left, top,
     * right, bottom, already mirrored for flags[0].
     */
    private int[] hitbox;
    /**
     * Fixed point with 8 fractional bits, so 11264 is 44 px.
     */
    public int posX;
    public int posY;
    /**
     * Patrol bounds in the same fixed point as posX. When both are zero, isAtBound ignores them,
     * and move applies them only when both are positive.
     */
    private int leftLimit;
    private int rightLimit;
    /**
     * Displacement per move call in fixed point, set from the animation offsets by setAnimation
     * and split into substeps by move.
     */
    public int velX;
    public int velY;
    /**
     * Index of the current frame record in animData.data; -1 means no frame and an empty box.
     */
    public int animIndex;
    public byte animFrame;
    /**
     * Current state number, read differently by each update method; reset sets -1.
     */
    public int state;
    public int animTimer;
    public int kind;
    /**
     * Record index taken as record offset / 19. damageTarget uses it to look up the attacker in
     * GameWorld.actors.
     */
    public int slot;
    public int accelX;
    public int accelY;
    /**
     * Tick counter whose use depends on the state: attack delay in the enemy methods, launch count
     * in updateSpecial, press count in updateState.
     */
    public int stateTimer;
    private boolean stateLocked;
    /**
     * Cleared by every setAnimation call; the update methods wait for it to become true before
     * leaving one-shot states.
     */
    public boolean active;
    public int hp;
    public int hitCount;
    /**
     * params[0] and params[1] come from the record, params[1] also collects damage in
     * attackTarget, and params[3] is the slot that changeKind writes in GameWorld.actorTypes.
     */
    public int[] params;
    /**
     * Set to 15 on the player by damageTarget after a hit, and cleared by updateStunned when its
     * actor touches the player.
     */
    public int cooldown;
    /**
     * Signed 44 that follows flags[0]: -44 while flags[0] is set.
     */
    public int facingStep = 44;
    public int mode = 0;
    private int idleTimer;
    /**
     * Attack box scratch (bytes 4 to 7 of a frame record), filled by collidesWith on the actor
     * being tested.
     */
    private int[] tmpHitbox;
    public int extra;
    public boolean ready = false;
    /**
     * Counts decision ticks between patrol starts; reset sets it to -1.
     */
    private int attackCounter;
    public int dropCount = 0;
    public int trailX = 0;
    public int trailY = 0;
    int hitAnim = 0;
    /**
     * How many times the kind-3 boss has pushed Game.bossHp below zero; the second time ends the
     * level.
     */
    private int bossHits = 0;
    private boolean wasHit = false;
    /**
     * Target pixel for moveTowardHome, set by setHome.
     */
    private int homeX;
    private int homeY;
    /**
     * Last pixel step that moveTowardHome took on each axis.
     */
    private int stepX;
    private int stepY;
    /**
     * Set when attack is pressed during a swing or a hit lands, so the next finished swing chains
     * to state + 1 instead of returning to 0.
     */
    private boolean nextAttackQueued = false;
    /**
     * Tile type touched on each side during the last move, or -1 when nothing was found. Type 3
     * blocks every side, 4 stops only downward motion, and 5 also marks a slope hit.
     */
    private int upContact;
    public int downContact;
    public int leftContact;
    public int rightContact;
    /**
     * Counter and random limit for tickTimer; resetCooldownRandom draws the limit.
     */
    private int cooldownCounter = 0;
    private int cooldownMax = 0;

    /**
     * Allocates the four-entry arrays once; reset clears them in place, so one object can be
     * reused for another record.
     */
    public Actor() {
        this.flags = new boolean[4];
        this.hitbox = new int[4];
        this.tmpHitbox = new int[4];
        this.params = new int[4];
    }

    /**
     * Returns the actor to an unused state with no animation data. Until load or changeKind sets
     * animData again, setAnimation with a state other than -1, computeHitbox and collidesWith on
     * this actor cannot run.
     */
    public final void reset() {
        this.animData = null;
        this.posX = 0;
        this.posY = 0;
        this.velX = 0;
        this.velY = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.stateTimer = 0;
        for (int i = 0; i < 4; i++) {
            this.flags[i] = false;
            this.hitbox[i] = 0;
            this.tmpHitbox[i] = 0;
        }
        this.animIndex = 0;
        this.animFrame = 0;
        this.state = -1;
        this.animTimer = 0;
        this.kind = 0;
        this.attackCounter = -1;
        this.stateLocked = false;
        this.active = false;
        this.cooldown = 0;
    }

    /**
     * Decodes one 19-byte record at offset: kind, state, flag bits, hp, hitCount, params[0] and
     * params[1] as single bytes, then x, y, left limit, right limit and params[2] as shorts
     * through Game.readShort, then an optional last short. For example, a record at offset 57 gets
     * slot 3. The state is then entered, so frame, box and motion are ready on return.
     */
    public final void load(byte[] bs, int offset) {
        this.slot = offset / 19;
        this.kind = bs[offset++];
        System.out.println(new StringBuffer("aaaaaaaa:").append(this.kind).toString());
        this.animData = GameWorld.animations[this.kind];
        this.state = bs[offset++];
        byte flagBits = bs[offset++];
        this.flags[0] = (flagBits & 1) != 0;
        this.flags[1] = (flagBits & 2) != 0;
        this.flags[2] = (flagBits & 4) != 0;
        this.flags[3] = (flagBits & 8) != 0;
        // facingStep takes its sign from the new flags[0], like changeKind does.
        this.facingStep = this.flags[0] ? -44 : 44;
        // Masking reads hp as 0 to 255 instead of a signed byte.
        this.hp = bs[offset++] & 255;
        this.hitCount = bs[offset++];
        this.params[0] = bs[offset++];
        this.params[1] = bs[offset++];
        // Pixel coordinates and limits are shifted into fixed point; params[2] keeps the raw
        // value.
        this.posX = Game.readShort(bs, offset) << 8;
        offset += 2;
        this.posY = Game.readShort(bs, offset) << 8;
        offset += 2;
        this.leftLimit = Game.readShort(bs, offset) << 8;
        offset += 2;
        this.rightLimit = Game.readShort(bs, offset) << 8;
        offset += 2;
        this.params[2] = Game.readShort(bs, offset);
        offset += 2;
        // Only kind 1 in states 0 or 1 carries params[3] in the record; every other record takes
        // it from GameWorld.actorStates.
        boolean explicitType = false;
        if (this.kind == 1) {
            explicitType = this.state == 0 || this.state == 1;
        }
        if (explicitType) {
            this.params[3] = Game.readShort(bs, offset);
        } else {
            // offset is now the start plus 17, and (19k + 17) / 19 is still k, so this reads the
            // entry for this record.
            this.params[3] = GameWorld.actorStates[offset / 19];
        }
        switch (this.kind) {
            case 2:
                // Kind 2 ignores the record's hp and starts at 200.
                this.hp = 200;
                break;
            default:
                break;
        }
        if (this.kind == 0) {
            // Kind 0 takes its facing from global switch 0.
            if (Game.switches[0] == 1) {
                this.setFacing(true);
            } else {
                this.setFacing(false);
            }
        }
        // A kind-6 actor whose item params[0] is already unlocked starts with flags[2] and
        // flags[3] cleared, which also turns off its pickup and push checks.
        if (this.kind == 6 && Game.unlocked[this.params[0]] == 1) {
            this.flags[3] = false;
            this.flags[2] = false;
        }
        this.setAnimation(this.state, 1);
    }

    private void setHome(int x, int y) {
        this.homeX = x;
        this.homeY = y;
    }

    /**
     * Moves at most 10 px per axis per call toward (homeX, homeY) and returns true once inside a
     * window from 10 px before to 20 px past the home point on both axes. Each axis step is that
     * axis's distance divided by the number of 10-px steps the longer axis needs, so both axes
     * tend to arrive together. Example: from (100, 50) to home (40, 50), dx 60 gives 6 steps and a
     * ratio of 10, so x moves by -10 and y by 0.
     */
    public final boolean moveTowardHome(int unusedRange) {
        if ((this.posX >> 8) >= this.homeX - 10 && (this.posX >> 8) <= this.homeX + 20 && (this.posY >> 8) >= this.homeY - 10 && (this.posY >> 8) <= this.homeY + 20) {
            return true;
        }
        int range = 10;
        int curX = this.posX >> 8;
        int curY = this.posY >> 8;
        int dx = Math.abs(curX - this.homeX);
        int dy = Math.abs(curY - this.homeY);
        int steps = dx >= dy ? dx : dy;
        steps /= range;
        int ratio = 0;
        // A step count of zero would divide by zero. It can occur on the second pass, after x has
        // already moved close.
        if (steps != 0) {
            ratio = dx / steps;
        }
        // Caps the step at 10 px per call.
        if (ratio >= range) {
            this.stepX = curX >= this.homeX ? -range : range;
        } else {
            this.stepX = curX >= this.homeX ? -ratio : ratio;
        }
        this.posX += this.stepX << 8;
        // The Y step is computed after the X step has landed, so its step count uses the new,
        // shorter x distance.
        curX = this.posX >> 8;
        curY = this.posY >> 8;
        dx = Math.abs(curX - this.homeX);
        dy = Math.abs(curY - this.homeY);
        steps = dx >= dy ? dx : dy;
        steps /= range;
        ratio = 0;
        if (steps != 0) {
            ratio = dy / steps;
        }
        if (ratio >= range) {
            this.stepY = curY >= this.homeY ? -range : range;
        } else {
            this.stepY = curY >= this.homeY ? -ratio : ratio;
        }
        this.posY += this.stepY << 8;
        return false;
    }

    /**
     * Pickup behaviour: in state 0, when the player's box meets this actor's body (canInteract),
     * item params[0] goes to Game.collectItem and flags[2] and flags[3] are cleared. Clearing
     * flags[3] makes canInteract false on later calls, so the item is collected once.
     */
    public final void interact() {
        Actor player = GameWorld.actors[0];
        player.collidesWith(this);
        switch (this.state) {
            case 0:
                if (this.canInteract()) {
                    Game.collectItem(this.params[0]);
                    this.flags[3] = false;
                    this.flags[2] = false;
                    break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Enemy loop for one simple kind. It deals contact damage, then runs state 0 (decide), 1 (fly
     * to a point beside the player), 2 and 3 (one-shot animations back to 0) and 6 (walk until a
     * wall, a limit or a random time ends it).
     */
    public final void updateAi() {
        Actor player = GameWorld.actors[0];
        boolean touching = player.collidesWith(this);
        // Contact damage applies whenever the player's state is at most 25; the second argument is
        // true when the player stands left of this actor.
        if (touching && (player.state == 0 || player.state <= 25)) {
            player.damageTarget(10, player.posX < this.posX, this.slot);
        }
        switch (this.state) {
            case 0:
                // While the player is of kind 22 or 24, the actor only checks whether it was hit.
                if (player.kind != 22 && player.kind != 24) {
                    // isNearPlayer means within 264 px on X.
                    if (!Game.gameOver && this.isNearPlayer()) {
                        ++this.stateTimer;
                        if (!this.attackTarget(player)) {
                            if (this.active) {
                                if (this.isAimingAt(40, 100) && player.state != 24) {
                                    if (this.stateTimer > 6) {
                                        // nextInt() can be negative, so % 10 ranges from -9 to 9,
                                        // and the test passes for every negative remainder as well
                                        // as 0 to 3: 13 of the 19 values.
                                        if (Game.random.nextInt() % 10 <= 3) {
                                            this.setAnimation(1, 1);
                                        }
                                        // The home point is 60 px from the player on the side
                                        // chosen by this actor's flags[0], at the player's height.
                                        // It is set even when the draw fails, and state 1 flies
                                        // there with moveTowardHome.
                                        this.setHome((player.posX >> 8) + (this.flags[0] ? -60 : 60), player.posY >> 8);
                                        this.stateTimer = 0;
                                        break;
                                    }
                                    break;
                                }
                                // Both distance helpers take fixed point: 25600 is 100 px, but 20
                                // is less than one pixel of height difference.
                                if (this.isNearPlayerX(25600) && this.isNearPlayerY(20) && player.state != 24 && !this.isFacingTarget(player)) {
                                    this.setFacing(!this.flags[0]);
                                    return;
                                }
                                // attackCounter passes 6 on the seventh tick of doing nothing. The
                                // actor then walks in state 6 for a random 20 to 100 ticks.
                                ++this.attackCounter;
                                if (this.attackCounter > 6) {
                                    this.setAnimation(6, 1);
                                    this.attackCounter = 0;
                                    this.resetCooldownRandom();
                                    return;
                                }
                            }
                        }
                    }
                    break;
                }
                if (this.attackTarget(player)) {
                    return;
                }
                break;
            case 1:
                // State 1 continues while the actor is not yet home and its y stays between 10 and
                // 230 px. Arriving, or leaving that band, ends the flight in state 2.
                if (!this.moveTowardHome(10) && (this.posY >> 8) >= 10 && (this.posY >> 8) <= 230) {
                    break;
                }
                this.setAnimation(2, 1);
                return;
            case 2:
                if (this.active) {
                    this.setAnimation(3, 1);
                    return;
                }
                break;
            case 3:
                if (this.active) {
                    this.setAnimation(0, 1);
                    return;
                }
                break;
            case 6:
                // Walking stops at once while the player is dying.
                if (Game.playerDying) {
                    this.setAnimation(0, 1);
                    return;
                }
                if (this.isNearPlayer() && !this.attackTarget(player)) {
                    if (this.isAimingAt(40, 100) && player.state != 8) {
                        this.setAnimation(0, 1);
                        return;
                    }
                    if (this.isNearPlayerX(25600) && this.isNearPlayerY(100) && player.state != 8) {
                        if (!this.isFacingTarget(player)) {
                            this.setFacing(!this.flags[0]);
                            return;
                        }
                        break;
                    }
                    // The actor turns round and stops at a wall or the camera clamp ahead, when
                    // its random walk time runs out, or at a patrol limit.
                    if (this.isBlockedAhead() || this.tickTimer() || this.isAtBound()) {
                        this.setFacing(!this.flags[0]);
                        this.setAnimation(0, 1);
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Same decision pattern with reach set per kind, an attack picked among states 2, 3 and 7 and
     * limited by hitCount, and a change into kind 33 when the actor strays too far or has attacked
     * enough.
     */
    public final void updateAiTargeting() {
        Actor player = GameWorld.actors[0];
        boolean touching = player.collidesWith(this);
        // Contact is ignored while the player is in state 11 or 15 to 18, above 30, or of kind 12.
        if (touching && (player.state != 16 && player.state != 15 && player.state != 17 && player.state != 18 && player.state != 11 && player.state <= 30) && player.kind != 12) {
            player.damageTarget(10, player.posX < this.posX, this.slot);
        }
        int range = 0;
        int reach = 0;
        // range is the attack distance in px and reach the turn-to-face distance in px. Kinds not
        // listed keep 0, which for X means exactly equal posX.
        switch (this.kind) {
            case 3:
            case 4:
            case 13:
            case 32:
                range = 72;
                reach = 100;
                break;
            case 20:
                reach = 100;
                range = 100;
                break;
            case 25:
                range = 72;
                reach = 100;
                break;
            default:
                break;
        }
        switch (this.state) {
            case 0:
                // More than 250 px from the player turns the actor into kind 33 in state 0; the
                // rest of this call still runs with the new state.
                if (Math.abs((this.posX >> 8) - (player.posX >> 8)) > 250) {
                    this.changeKind(33, 0, false);
                }
                if (player.kind != 22 && player.kind != 24) {
                    if (!Game.gameOver && this.isNearPlayer()) {
                        ++this.stateTimer;
                        if (!this.attackTarget(player)) {
                            if (this.active) {
                                if (this.isAimingAt(range, 10) && player.state != 24) {
                                    if (this.stateTimer > 6) {
                                        // The two draws are separate, so state 2 is tried first
                                        // and state 3 only after the first draw fails. Once
                                        // hitCount reaches 3, only state 7 is picked.
                                        if (Game.random.nextInt() % 10 <= 3 && this.hitCount < 3) {
                                            this.setAnimation(2, 1);
                                        } else if (Game.random.nextInt() % 10 <= 3 && this.hitCount < 3) {
                                            this.setAnimation(3, 1);
                                        } else {
                                            this.setAnimation(7, 1);
                                        }
                                        this.stateTimer = 0;
                                        // hitCount counts attacks started; a state 7 that finishes
                                        // with hitCount above 5 turns the actor into kind 33.
                                        ++this.hitCount;
                                    }
                                } else if (this.isNearPlayerX(reach << 8) && this.isNearPlayerY(0) && player.state != 24 && !this.isFacingTarget(player)) {
                                    this.setFacing(!this.flags[0]);
                                } else {
                                    ++this.attackCounter;
                                    if (this.attackCounter > 6) {
                                        this.setAnimation(1, 1);
                                        ++this.hitCount;
                                        this.attackCounter = 0;
                                        this.resetCooldownRandom();
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                if (this.attackTarget(player)) {
                    return;
                }
                break;
            case 1:
                // While the actor in slot 7 is of kind 15 and not in state 7, touching it moves
                // that actor to state 3.
                if (GameWorld.actors[7].kind == 15 && this.overlapsActor7() && this.overlapsActor7() && GameWorld.actors[7].state != 7) {
                    GameWorld.actors[7].changeKind(15, 3, false);
                }
                if (Game.gameOver) {
                    this.setAnimation(0, 1);
                    return;
                }
                if (this.isNearPlayer() && !this.attackTarget(player)) {
                    if (this.isAimingAt(range, 0) && player.state != 24) {
                        this.setAnimation(0, 1);
                        return;
                    }
                    if (this.isNearPlayerX(reach << 8) && this.isNearPlayerY(0) && player.state != 24) {
                        if (!this.isFacingTarget(player)) {
                            this.setFacing(!this.flags[0]);
                            return;
                        }
                        break;
                    }
                    if (this.isBlockedAhead() || this.tickTimer() || this.isAtBound()) {
                        this.setFacing(!this.flags[0]);
                        this.setAnimation(0, 1);
                        break;
                    }
                }
                break;
            case 2:
            case 3:
            case 4:
            case 7:
                if (this.active) {
                    if (this.state == 7 && this.hitCount > 5) {
                        this.changeKind(33, 0, false);
                    }
                    this.setAnimation(0, 1);
                    break;
                }
                break;
            case 5:
                if (this.active) {
                    this.setAnimation(6, 1);
                    break;
                }
                break;
            // State 6 grants item 4 if it is not unlocked and ends the game unless the boss is
            // already beaten; once gameOver is set, it does nothing.
            case 6:
                if (!Game.gameOver) {
                    if (Game.unlocked[4] == 0) {
                        Game.collectItem(4);
                    }
                    if (!Game.bossDefeated) {
                        Game.gameOver = true;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Contact costs the player 1 health. In states 1 to 3 the actor travels home with
     * moveTowardHome and returns to state 0 on arrival or when the last move touched a solid (type
     * 3) tile below or at either side.
     */
    public final void updateStunned() {
        Actor player = GameWorld.actors[0];
        boolean touching = player.collidesWith(this);
        if (touching && (player.state != 16 && player.state != 15 && player.state != 17 && player.state != 18 && player.state != 11 && player.state <= 30) && player.kind != 12) {
            // The touching enemy's own cooldown is cleared before it deals the hit.
            this.cooldown = 0;
            player.damageTarget(1, player.posX < this.posX, this.slot);
        }
        switch (this.state) {
            case 1:
            case 2:
            case 3:
                if (this.downContact == 3 || this.leftContact == 3 || this.rightContact == 3 || this.moveTowardHome(10)) {
                    this.setAnimation(0, 1);
                    break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Drives a launcher. In state 0 it waits more than 50 active ticks. In state 2 it sends out
     * the actors below its slot, one per finished animation cycle, and keeps the actor two slots
     * above in step.
     */
    public final void updateSpecial() {
        Actor player = GameWorld.actors[0];
        player.collidesWith(this);
        switch (this.state) {
            case 0:
                this.attackTarget(player);
                if (this.active) {
                    ++this.stateTimer;
                    if (this.stateTimer > 50) {
                        this.setAnimation(2, 1);
                        // The actor two slots above shows state 5 while launching and state 3 when
                        // done.
                        GameWorld.actors[this.slot + 2].setAnimation(5, 1);
                        this.stateTimer = 0;
                        break;
                    }
                }
                break;
            case 2:
                this.attackTarget(player);
                if (this.active) {
                    ++this.stateTimer;
                    // Each cycle launches the actor stateTimer + 2 slots below. With slot 20,
                    // cycles one to nine use slots 17 down to 11, so the layout needs nine actors
                    // below the slot before that.
                    int n = this.slot - 2 - this.stateTimer;
                    if (GameWorld.actors[n].params[1] == 1) {
                        // 84992 and 71680 are 332 px and 280 px, and 52480 is 205 px; params[1] ==
                        // 1 picks the first start point.
                        GameWorld.actors[n].posX = 84992;
                        GameWorld.actors[n].posY = 52480;
                    } else {
                        GameWorld.actors[n].posX = 71680;
                        GameWorld.actors[n].posY = 52480;
                    }
                    // Contacts of 1 keep checks for solid contact (3) from firing before the
                    // launched actor's first move.
                    GameWorld.actors[n].downContact = 1;
                    GameWorld.actors[n].leftContact = 1;
                    int px = player.posX >> 8;
                    // Home is params[0] * 20 px from the player's x at y 287. A player beyond 250
                    // px sends the launched actor into state 3, otherwise state 1.
                    GameWorld.actors[n].setHome(px + GameWorld.actors[n].params[0] * 20, 287);
                    if (px > 250) {
                        GameWorld.actors[n].setAnimation(3, 1);
                        // Restarting state 2 clears active, so the next launch waits for another
                        // full cycle.
                        this.setAnimation(2, 1);
                        GameWorld.actors[this.slot + 2].setAnimation(5, 1);
                    } else {
                        GameWorld.actors[n].setAnimation(1, 1);
                        this.setAnimation(2, 1);
                        GameWorld.actors[this.slot + 2].setAnimation(5, 1);
                    }
                    // stateTimer is left at 9 when this returns to state 0, so later rounds wait
                    // only 42 more ticks before passing 50.
                    if (this.stateTimer > 8) {
                        this.setAnimation(0, 1);
                        GameWorld.actors[this.slot + 2].setAnimation(3, 1);
                    }
                }
                break;
        }
    }

    /**
     * Same decide-and-walk pattern for kinds 23 and 24. pushPlayer keeps the player out of the
     * body in every state, and attacks pick state 2 or state 6.
     */
    public final void updateSeek() {
        Actor player = GameWorld.actors[0];
        boolean touching = player.collidesWith(this);
        if (touching && (player.state == 0 || player.state <= 17)) {
            player.damageTarget(10, player.posX < this.posX, this.slot);
        }
        int range = 0;
        int reach = 0;
        switch (this.kind) {
            case 23:
                range = 24;
                reach = 96;
                break;
            case 24:
                range = 60;
                reach = 96;
                break;
            default:
                break;
        }
        switch (this.state) {
            case 0:
                this.pushPlayer();
                if (player.kind != 22 && player.kind != 24) {
                    if (!Game.gameOver && this.isNearPlayer()) {
                        ++this.stateTimer;
                        if (!this.attackTarget(player)) {
                            if (this.active) {
                                if (this.isAimingAt(range, 10) && player.state != 24) {
                                    if (this.stateTimer > 6) {
                                        if (Game.random.nextInt() % 10 <= 3) {
                                            this.setAnimation(2, 1);
                                        } else {
                                            this.setAnimation(6, 1);
                                        }
                                        this.stateTimer = 0;
                                    }
                                } else if (this.isNearPlayerX(reach << 8) && this.isNearPlayerY(0) && player.state != 24 && !this.isFacingTarget(player)) {
                                    this.setFacing(!this.flags[0]);
                                } else {
                                    ++this.attackCounter;
                                    if (this.attackCounter > 6) {
                                        this.setAnimation(1, 1);
                                        this.attackCounter = 0;
                                        this.resetCooldownRandom();
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                if (this.attackTarget(player)) {
                    return;
                }
                break;
            case 1:
                this.pushPlayer();
                if (Game.gameOver) {
                    this.setAnimation(0, 1);
                    return;
                }
                if (this.isNearPlayer() && !this.attackTarget(player)) {
                    if (this.isAimingAt(range, 0) && player.state != 24) {
                        this.setAnimation(0, 1);
                        return;
                    }
                    if (this.isNearPlayerX(reach << 8) && this.isNearPlayerY(0) && player.state != 24) {
                        if (!this.isFacingTarget(player)) {
                            this.setFacing(!this.flags[0]);
                            return;
                        }
                        break;
                    }
                    if (this.isBlockedAhead() || this.tickTimer() || this.isAtBound()) {
                        this.setFacing(!this.flags[0]);
                        this.setAnimation(0, 1);
                        return;
                    }
                }
                break;
            case 2:
            case 3:
            case 6:
                // Same slot-7 handoff as in updateAiTargeting.
                if (GameWorld.actors[7].kind == 15 && this.overlapsActor7() && this.overlapsActor7() && GameWorld.actors[7].state != 7) {
                    GameWorld.actors[7].changeKind(15, 3, false);
                }
                this.attackTarget(player);
                this.pushPlayer();
                if (this.active) {
                    this.setAnimation(0, 1);
                    break;
                }
                break;
        }
    }

    /**
     * Decide-and-walk pattern with per-kind reach that waits on Game.playerDying instead of
     * Game.gameOver. States 2, 3 and 4 are hit-checked one-shots, with 2 chaining to 3 and the
     * others returning to 0.
     */
    public final void updateAttack() {
        Actor player = GameWorld.actors[0];
        boolean touching = player.collidesWith(this);
        if (touching && (player.state == 0 || player.state <= 17)) {
            player.damageTarget(10, player.posX < this.posX, this.slot);
        }
        int range = 0;
        int reach = 0;
        switch (this.kind) {
            case 3:
            case 4:
            case 5:
            case 24:
                range = 24;
                reach = 150;
                break;
            case 20:
                reach = 100;
                range = 100;
                break;
            case 25:
                range = 72;
                reach = 100;
                break;
            default:
                break;
        }
        switch (this.state) {
            case 0:
                this.pushPlayer();
                if (player.kind != 22 && player.kind != 24) {
                    if (!Game.playerDying && this.isNearPlayer()) {
                        ++this.stateTimer;
                        if (!this.attackTarget(player)) {
                            if (this.active) {
                                if (this.isAimingAt(range, 10) && player.state != 24) {
                                    if (this.stateTimer > 6) {
                                        if (Game.random.nextInt() % 10 <= 3) {
                                            this.setAnimation(2, 1);
                                        } else {
                                            this.setAnimation(4, 1);
                                        }
                                        this.stateTimer = 0;
                                    }
                                } else if (this.isNearPlayerX(reach << 8) && this.isNearPlayerY(0) && player.state != 24 && !this.isFacingTarget(player)) {
                                    this.setFacing(!this.flags[0]);
                                } else {
                                    ++this.attackCounter;
                                    if (this.attackCounter > 6) {
                                        this.setAnimation(1, 1);
                                        this.attackCounter = 0;
                                        this.resetCooldownRandom();
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                if (this.attackTarget(player)) {
                    return;
                }
                break;
            case 1:
                this.pushPlayer();
                if (Game.playerDying) {
                    this.setAnimation(0, 1);
                    return;
                }
                if (this.isNearPlayer() && !this.attackTarget(player)) {
                    if (this.isAimingAt(range, 0) && player.state != 24) {
                        this.setAnimation(0, 1);
                        return;
                    }
                    if (this.isNearPlayerX(reach << 8) && this.isNearPlayerY(0) && player.state != 24) {
                        // While walking in reach, attackCounter passes 10 every eleventh tick; the
                        // counter resets whether or not the draw starts state 2.
                        ++this.attackCounter;
                        if (this.attackCounter > 10) {
                            if (Game.random.nextInt() % 10 <= 3) {
                                this.setAnimation(2, 1);
                            }
                            this.attackCounter = 0;
                        }
                        if (!this.isFacingTarget(player)) {
                            this.setFacing(!this.flags[0]);
                            return;
                        }
                        break;
                    }
                    if (this.isBlockedAhead() || this.tickTimer() || this.isAtBound()) {
                        this.setFacing(!this.flags[0]);
                        this.setAnimation(0, 1);
                        return;
                    }
                }
                break;
            case 2:
                this.pushPlayer();
                this.attackTarget(player);
                if (this.active) {
                    this.setAnimation(3, 1);
                    return;
                }
                break;
            case 3:
                this.pushPlayer();
                this.attackTarget(player);
                if (this.active) {
                    this.setAnimation(0, 1);
                    return;
                }
                break;
            case 4:
                this.pushPlayer();
                this.attackTarget(player);
                if (this.active) {
                    this.setAnimation(0, 1);
                    break;
                }
                break;
        }
    }

    /**
     * Player controller. Move is held 0x404, attack is pressed 0x4020, left is 0x1010, right is
     * 0x2040, and the direction input is their union 0x3050; all of them read false while paused
     * or while slots[3] is negative. Any below-contact of 3 to 6 counts as standing for the
     * landing checks.
     */
    public final void updateState() {
        // Global countdowns drop by one per call and stop at zero.
        if (Game.delayTimer > 0) {
            --Game.delayTimer;
        }
        if (Game.flashTimer > 0) {
            --Game.flashTimer;
        }
        switch (this.state) {
            case 0:
                ++this.idleTimer;
                // While stats[3] is at most stats[4], every fourth idle tick adds one, clamped to
                // stats[4]; from 10 of 12 it reaches 12 on the eighth idle tick.
                if (Game.stats[3] <= Game.stats[4] && this.idleTimer % 4 == 0) {
                    Game.stats[3]++;
                    if (Game.stats[3] >= Game.stats[4]) {
                        Game.stats[3] = Game.stats[4];
                    }
                    this.idleTimer = 0;
                }
                if (!Game.inputLocked) {
                    // Attack starts combo state 6 unless downContact is 1 or pending action 94 or
                    // 301 is queued.
                    if (hasAttackInput(true) && this.downContact != 1 && Game.pendingAction != 94 && Game.pendingAction != 301) {
                        this.setAnimation(6, 1);
                        break;
                    }
                    // Held move enters state 2; the checks below can still replace it in this
                    // call.
                    if (hasMoveInput(true)) {
                        this.setAnimation(2, 1);
                    }
                    // Holding key 0x80000 steps Game.cycle through 0, 1 and 2, once per call.
                    if (Game.slots[3] >= 0 && !Game.paused && (Game.heldKeys & 0x80000) != 0) {
                        Game.cycle = (byte) (++Game.cycle % 3);
                        break;
                    }
                    // stateTimer counts only calls with a fresh direction press, so the third such
                    // call starts state 1, facing the pressed side.
                    if (hasActionInput(true) && ++this.stateTimer > 2) {
                        if ((Game.pressedKeys & 0x1010) != 0) {
                            this.flags[0] = true;
                            this.facingStep = -44;
                        } else if ((Game.pressedKeys & 0x2040) != 0) {
                            this.facingStep = 44;
                            this.flags[0] = false;
                        }
                        this.stateTimer = 0;
                        this.setAnimation(1, 1);
                        this.attackCounter = 0;
                        break;
                    }
                    // Holding a direction without a fresh press faces that side and restarts state
                    // 0.
                    if (hasActionInput(false)) {
                        this.setFacing(hasDirLeft(true));
                        this.setAnimation(this.state, 1);
                        this.attackCounter = 0;
                        break;
                    }
                    // Any below-contact other than 0, 3, 4, 5 or 6 starts state 3; state 1 below
                    // leaves 0 out of that list.
                    if (this.downContact != 4 && this.downContact != 3 && this.downContact != 5 && this.downContact != 6 && this.downContact != 0) {
                        this.setAnimation(3, 1);
                    }
                }
                break;
            case 1:
                if (!Game.inputLocked) {
                    if (hasMoveInput(true)) {
                        this.setAnimation(2, 1);
                        break;
                    }
                    // In state 1 a fresh direction press counts up attackCounter; without one the
                    // walk ends in state 0, though an unsupported contact below can override that
                    // with state 3 in the same call.
                    if (hasActionInput(true)) {
                        ++this.attackCounter;
                    } else {
                        this.setAnimation(0, 1);
                    }
                    if (this.downContact != 4 && this.downContact != 3 && this.downContact != 5 && this.downContact != 6) {
                        this.setAnimation(3, 1);
                    }
                }
                break;
            case 2:
            case 14:
                // The ledge grab is checked before the state's own exit.
                if (this.tryClimbLadder()) {
                    this.setAnimation(27, 1);
                    break;
                }
                if (this.active) {
                    this.setAnimation(3, 1);
                }
                // jumpLock stays set until a landing clears it, so holding a key restarts state 2
                // only once.
                if (!hasMoveInput(true) && !hasDirLeft(true) && !hasDirRight(true) || Game.jumpLock) {
                    break;
                }
                if (hasDirLeft(true)) {
                    this.setFacing(true);
                }
                if (hasDirRight(true)) {
                    this.setFacing(false);
                }
                this.setAnimation(2, 1);
                Game.jumpLock = true;
                break;
            case 3:
                // In state 3, input can still restart state 2 while jumpLock is clear.
                if ((hasMoveInput(true) || hasDirLeft(true) || hasDirRight(true)) && !Game.jumpLock) {
                    if (hasDirLeft(true)) {
                        this.setFacing(true);
                    }
                    if (hasDirRight(true)) {
                        this.setFacing(false);
                    }
                    this.setAnimation(2, 1);
                    Game.jumpLock = true;
                }
                if (this.tryClimbLadder()) {
                    this.setAnimation(27, 1);
                    break;
                }
                // State 3 moves to 4 when finished, then the landing test below runs in the same
                // call and can replace it with state 5.
                if (this.active) {
                    this.setAnimation(4, 1);
                }
                // falls through to the landing check
            case 4:
                if (this.tryClimbLadder()) {
                    this.setAnimation(27, 1);
                } else {
                    // Landing on contact 3 to 6 gives state 5 and frees jumpLock.
                    if (this.downContact == 3 || this.downContact == 4 || this.downContact == 5 || this.downContact == 6) {
                        System.out.println(new StringBuffer("D_DOWN :").append(this.downContact).toString());
                        this.setAnimation(5, 1);
                        Game.jumpLock = false;
                    }
                    if ((hasMoveInput(true) || hasDirLeft(true) || hasDirRight(true)) && !Game.jumpLock) {
                        if (hasDirLeft(true)) {
                            this.setFacing(true);
                        }
                        if (hasDirRight(true)) {
                            this.setFacing(false);
                        }
                        this.setAnimation(2, 1);
                        Game.jumpLock = true;
                    }
                }
                break;
            case 5:
                if (this.active) {
                    this.setAnimation(0, 1);
                }
                break;
            case 6:
            case 7:
                // Attack pressed at any time during a swing is queued. On finish, state 6 chains
                // to 7 and 7 to 8, and state 8 always returns to 0.
                if (hasAttackInput(true)) {
                    this.nextAttackQueued = true;
                }
                if (this.active) {
                    if (this.nextAttackQueued) {
                        this.nextAttackQueued = false;
                        this.setAnimation(this.state + 1, 1);
                    } else {
                        this.setAnimation(0, 1);
                    }
                }
                if (this.downContact != 4 && this.downContact != 3 && this.downContact != 5 && this.downContact != 6 && this.downContact != 0) {
                    this.setAnimation(3, 1);
                }
                break;
            case 8:
                if (this.active) {
                    this.setAnimation(0, 1);
                }
                if (this.downContact != 4 && this.downContact != 3 && this.downContact != 5 && this.downContact != 6 && this.downContact != 0) {
                    this.setAnimation(3, 1);
                }
                break;
            case 10:
                if (this.tryClimbLadder()) {
                    this.setAnimation(27, 1);
                    break;
                }
                if (this.active) {
                    this.setAnimation(11, 1);
                }
                break;
            case 11:
                if (this.tryClimbLadder()) {
                    this.setAnimation(27, 1);
                    break;
                }
                if (this.downContact == 3 || this.downContact == 4 || this.downContact == 5 || this.downContact == 6) {
                    // Landing on map 12 below y 200 px moves the player to (44, 95) px, which is
                    // 11264 and 24320 in fixed point, and plays cue 2.
                    if (Game.levelId == 12 && (this.posY >> 8) > 200) {
                        this.posX = 11264;
                        this.posY = 24320;
                        Game.playCue(2);
                    }
                    this.setAnimation(5, 1);
                    Game.jumpLock = false;
                }
                if (!hasMoveInput(true) && !hasDirLeft(true) && !hasDirRight(true) || Game.jumpLock) {
                    break;
                }
                if (hasDirLeft(true)) {
                    this.setFacing(true);
                }
                if (hasDirRight(true)) {
                    this.setFacing(false);
                }
                this.setAnimation(10, 1);
                Game.jumpLock = true;
                break;
            case 22:
                if (this.active) {
                    this.setAnimation(0, 1);
                }
                break;
            case 23:
                if (this.active) {
                    this.setAnimation(24, 1);
                }
                break;
            case 24:
                if (this.downContact != 3 && this.downContact != 4 && this.downContact != 5 && this.downContact != 6) {
                    break;
                }
                this.setAnimation(22, 1);
                break;
            // State 27 waits for move; pulling up sets downContact to 3, so the next check treats
            // the actor as standing.
            case 27:
                if (hasMoveInput(true)) {
                    this.setAnimation(28, 1);
                    this.downContact = 3;
                    Game.jumpLock = false;
                }
                break;
            case 28:
                if (this.active) {
                    this.setAnimation(0, 1);
                }
                break;
            // damageTarget enters state 29 when health runs out. 29 and 30 chain forward on
            // finish, 31 waits for a landing, 32 chains to 33, and 33 calls Game.resetLevel once
            // finished.
            case 29:
            case 30:
            case 32:
                if (this.active) {
                    this.setAnimation(this.state + 1, 1);
                }
                break;
            case 31:
                if (this.downContact != 3 && this.downContact != 4 && this.downContact != 5 && this.downContact != 6) {
                    break;
                }
                this.setAnimation(32, 1);
                break;
            case 33:
                if (this.active) {
                    Game.resetLevel();
                }
                break;
            default:
                break;
        }
        // Records the pixel position whenever the last below-contact was 3, 4 or 5.
        if (this.downContact == 3 || this.downContact == 4 || this.downContact == 5) {
            Game.lastTileX = this.posX >> 8;
            Game.lastTileY = this.posY >> 8;
        }
    }

    /**
     * Ledge grab. It needs a solid (3) side contact on the side flags[0] selects, then scans the
     * column 15 px past that body edge from top to bottom. The first row where either that column
     * or the column beside it toward the actor is solid decides: success needs the ladder column
     * solid in exactly the row of the body's top, and then snaps the actor against it.
     */
    private boolean tryClimbLadder() {
        boolean ladderReachable = false;
        if (this.leftContact != 3 && this.flags[0] || this.rightContact != 3 && !this.flags[0]) {
            return false;
        }

        int ladderColumn = ((this.posX >> 8)
                + (this.flags[0] ? (this.hitbox[0] - 15) : (this.hitbox[2] + 15))) / Game.tileW;
        int ladderScanDirection = this.flags[0] ? 1 : -1;
        int upperTileY = ((this.posY >> 8) + this.hitbox[1]) / Game.tileH;
        int lowerTileY = ((this.posY >> 8) + this.hitbox[3]) / Game.tileH;
        int currentTileY = upperTileY;

        // The scan starts one body height above the top: a body whose top and bottom fall in rows
        // 5 and 7 scans rows 3 to 7.
        for (currentTileY -= lowerTileY - upperTileY; currentTileY <= lowerTileY; ++currentTileY) {
            if (Game.getTile(ladderColumn + ladderScanDirection, currentTileY) == 3) {
                ladderReachable = false;
                break;
            }
            if (Game.getTile(ladderColumn, currentTileY) == 3) {
                ladderReachable = true;
                if (currentTileY == upperTileY) {
                    // posX lands on the first pixel beside the column, and posY one pixel above
                    // that tile row.
                    if (this.flags[0]) {
                        this.posX = (ladderColumn + 1) * Game.tileW << 8;
                    } else {
                        this.posX = (ladderColumn * Game.tileW - 1) << 8;
                    }
                    this.posY = (currentTileY * Game.tileH - 1) << 8;
                } else {
                    ladderReachable = false;
                }
                break;
            }
        }
        if (ladderReachable) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Kinds 7, 8 and 9 always count as visible. Others are visible when their pixel body box
     * overlaps the viewWidth by viewHeight camera rectangle at cameraX and cameraY, edges
     * included.
     */
    public static boolean isOnScreen(Actor actor) {
        boolean visible = true;
        if (actor.kind != 7 && actor.kind != 8 && actor.kind != 9) {
            if ((actor.posX >> 8) + actor.hitbox[0] <= GameWorld.cameraX + Game.viewWidth
                    && (actor.posX >> 8) + actor.hitbox[2] >= GameWorld.cameraX
                    && (actor.posY >> 8) + actor.hitbox[1] <= GameWorld.cameraY + Game.viewHeight
                    && (actor.posY >> 8) + actor.hitbox[3] >= GameWorld.cameraY) {
                visible = true;
            } else {
                visible = false;
            }
        }
        return visible;
    }

    /**
     * Decide-and-walk pattern that deals 1 contact damage, checks for hits before its switch, and
     * treats state 2 as a one-shot that returns to 0.
     */
    public final void updateBoss() {
        Actor player = GameWorld.actors[0];
        boolean touching = player.collidesWith(this);
        if (touching && (player.state == 0 || player.state <= 17)) {
            player.damageTarget(1, player.posX < this.posX, this.slot);
        }
        // This check runs on every call, before the per-state checks, so one frame can process a
        // hit twice.
        this.attackTarget(player);
        int range = 0;
        int reach = 0;
        switch (this.kind) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 24:
                range = 24;
                reach = 150;
                break;
            case 20:
                reach = 100;
                range = 100;
                break;
            case 25:
                range = 72;
                reach = 100;
                break;
            default:
                break;
        }
        switch (this.state) {
            case 0:
                this.pushPlayer();
                if (player.kind != 22 && player.kind != 24) {
                    if (!Game.playerDying && this.isNearPlayer()) {
                        ++this.stateTimer;
                        if (!this.attackTarget(player)) {
                            if (this.active) {
                                if (this.isAimingAt(range, 10) && player.state != 24) {
                                    if (this.stateTimer > 6) {
                                        // A failed draw restarts state 0, which clears active, so
                                        // the next decision waits for that animation to finish.
                                        if (Game.random.nextInt() % 10 <= 3) {
                                            this.setAnimation(2, 1);
                                        } else {
                                            this.setAnimation(0, 1);
                                        }
                                        this.stateTimer = 0;
                                    }
                                } else if (this.isNearPlayerX(reach << 8) && this.isNearPlayerY(0) && player.state != 24 && !this.isFacingTarget(player)) {
                                    this.setFacing(!this.flags[0]);
                                } else {
                                    ++this.attackCounter;
                                    if (this.attackCounter > 6) {
                                        this.setAnimation(1, 1);
                                        this.attackCounter = 0;
                                        this.resetCooldownRandom();
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                if (this.attackTarget(player)) {
                    return;
                }
                break;
            case 1:
                this.pushPlayer();
                if (Game.playerDying) {
                    this.setAnimation(0, 1);
                    return;
                }
                if (this.isNearPlayer() && !this.attackTarget(player)) {
                    if (this.isAimingAt(range, 0) && player.state != 24) {
                        this.setAnimation(0, 1);
                        return;
                    }
                    if (this.isNearPlayerX(reach << 8) && this.isNearPlayerY(0) && player.state != 24) {
                        ++this.attackCounter;
                        if (this.attackCounter > 10) {
                            if (Game.random.nextInt() % 10 <= 3) {
                                this.setAnimation(2, 1);
                            }
                            this.attackCounter = 0;
                        }
                        if (!this.isFacingTarget(player)) {
                            this.setFacing(!this.flags[0]);
                            return;
                        }
                        break;
                    }
                    if (this.isBlockedAhead() || this.tickTimer() || this.isAtBound()) {
                        this.setFacing(!this.flags[0]);
                        this.setAnimation(0, 1);
                        return;
                    }
                }
                break;
            case 2:
                this.pushPlayer();
                this.attackTarget(player);
                if (this.active) {
                    this.setAnimation(0, 1);
                    break;
                }
                break;
        }
    }

    /**
     * Same as updateBoss except for a 50 px attack distance for kinds 2 to 5 and 24, a chain of
     * state 2 to 3 to 0, and a state 4 that only waits to return to 0.
     */
    public final void updateMonster() {
        Actor player = GameWorld.actors[0];
        boolean touching = player.collidesWith(this);
        if (touching && (player.state == 0 || player.state <= 17)) {
            player.damageTarget(1, player.posX < this.posX, this.slot);
        }
        this.attackTarget(player);
        int range = 0;
        int reach = 0;
        switch (this.kind) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 24:
                range = 50;
                reach = 150;
                break;
            case 20:
                reach = 100;
                range = 100;
                break;
            case 25:
                range = 72;
                reach = 100;
                break;
            default:
                break;
        }
        switch (this.state) {
            case 0:
                this.pushPlayer();
                if (player.kind != 22 && player.kind != 24) {
                    if (!Game.playerDying && this.isNearPlayer()) {
                        ++this.stateTimer;
                        if (!this.attackTarget(player)) {
                            if (this.active) {
                                if (this.isAimingAt(range, 10) && player.state != 24) {
                                    if (this.stateTimer > 6) {
                                        if (Game.random.nextInt() % 10 <= 3) {
                                            this.setAnimation(2, 1);
                                        } else {
                                            this.setAnimation(0, 1);
                                        }
                                        this.stateTimer = 0;
                                    }
                                } else if (this.isNearPlayerX(reach << 8) && this.isNearPlayerY(0) && player.state != 24 && !this.isFacingTarget(player)) {
                                    this.setFacing(!this.flags[0]);
                                } else {
                                    ++this.attackCounter;
                                    if (this.attackCounter > 6) {
                                        this.setAnimation(1, 1);
                                        this.attackCounter = 0;
                                        this.resetCooldownRandom();
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                if (this.attackTarget(player)) {
                    return;
                }
                break;
            case 1:
                this.pushPlayer();
                if (Game.playerDying) {
                    this.setAnimation(0, 1);
                    return;
                }
                if (this.isNearPlayer() && !this.attackTarget(player)) {
                    if (this.isAimingAt(range, 0) && player.state != 24) {
                        this.setAnimation(0, 1);
                        return;
                    }
                    if (this.isNearPlayerX(reach << 8) && this.isNearPlayerY(0) && player.state != 24) {
                        ++this.attackCounter;
                        if (this.attackCounter > 10) {
                            if (Game.random.nextInt() % 10 <= 3) {
                                this.setAnimation(2, 1);
                            }
                            this.attackCounter = 0;
                        }
                        if (!this.isFacingTarget(player)) {
                            this.setFacing(!this.flags[0]);
                            return;
                        }
                        break;
                    }
                    if (this.isBlockedAhead() || this.tickTimer() || this.isAtBound()) {
                        this.setFacing(!this.flags[0]);
                        this.setAnimation(0, 1);
                        return;
                    }
                }
                break;
            case 2:
                this.pushPlayer();
                this.attackTarget(player);
                if (this.active) {
                    this.setAnimation(3, 1);
                    return;
                }
                break;
            case 3:
                this.pushPlayer();
                this.attackTarget(player);
                if (this.active) {
                    this.setAnimation(0, 1);
                    return;
                }
                break;
            case 4:
                if (this.active) {
                    this.setAnimation(0, 1);
                    break;
                }
                break;
        }
    }

    /**
     * Horizontal tile test for the box edge on side direction (-1 left, 1 right). The listed kind
     * and state pairs pass through walls. With probe, the edge is tested one pixel outside the
     * box, so touching counts without overlap. On a type 3 tile it snaps posX so the edge sits
     * just outside the tile, and it returns true.
     */
    private boolean checkTileAhead(int direction, boolean probe) {
        if (this.kind == 24 && this.state == 9 || this.kind == 25 || this.kind == 18 || this.kind == 33 && this.state == 6 || this.kind == 16) {
            return false;
        }
        int x = this.posX >> 8;
        int edgeX;
        if (direction == -1) {
            edgeX = x + this.hitbox[0];
            if (probe) {
                edgeX--;
            }
        } else {
            edgeX = x + this.hitbox[2];
            if (probe) {
                edgeX++;
            }
        }
        int tileX;
        // Java integer division rounds toward zero, so a small negative x would fall in column 0;
        // -1 keeps points left of the map out of it.
        if (edgeX < 0) {
            tileX = -1;
        } else {
            tileX = edgeX / Game.tileW;
        }
        // The one-pixel inset at top and bottom keeps floor and ceiling tiles the box merely
        // touches from counting as walls.
        int topTileY = ((this.posY >> 8) + this.hitbox[1] + 1) / Game.tileH;
        int bottomTileY = ((this.posY >> 8) + this.hitbox[3] - 1) / Game.tileH;
        byte tileType = 0;
        int tileY = bottomTileY;
        while (tileY >= topTileY) {
            if ((tileType = Game.getTile(tileX, tileY)) != 3) {
                tileY--;
                continue;
            }
            // Moving right, or direction 0 without flags[0], puts the right edge one pixel left of
            // the tile; otherwise the left edge lands on the first pixel right of it.
            if (direction != -1 && (direction != 0 || !this.flags[0])) {
                this.posX = tileX * Game.tileW - 1 - this.hitbox[2] << 8;
            } else {
                this.posX = (tileX + 1) * Game.tileW - this.hitbox[0] << 8;
            }
            probe = true;
            break;
        }
        // When a probe finds no wall, the contact stores the type of the topmost row tested, which
        // is never 3.
        if (probe) {
            if (direction == -1) {
                this.leftContact = tileType;
            } else if (direction == 1) {
                this.rightContact = tileType;
            }
        }
        if (tileType == 3) {
            return true;
        }
        return false;
    }

    /**
     * Vertical counterpart of checkTileAhead, for direction -1 (up) or 1 (down). It follows
     * diagonal floors of types 5 and 6; otherwise it snaps against 3 from either side or 4 from
     * above. probe first asks for a test one pixel outside the edge; once set, it makes the
     * result be stored in upContact or downContact. Returns true only when a flat tile stops the
     * motion; diagonal hits return false, so move keeps velY.
     */
    private boolean moveVertically(int direction, boolean probe) {
        if (this.kind == 16 && this.state == 8) {
            return false;
        } else {
            int left = (this.posX >> 8) + this.hitbox[0];
            int right = (this.posX >> 8) + this.hitbox[2];
            int iLeftTile = left / Game.tileW;
            int iRightTile = right / Game.tileW;
            int y = this.posY >> 8;
            if (direction < 0) {
                y += this.hitbox[1];
                if (probe) {
                    --y;
                }
            } else if (direction > 0) {
                y += this.hitbox[3];
                if (probe) {
                    ++y;
                }
            }

            int iTileY = y / Game.tileH;
            byte tileType = 0;
            boolean updated;
            int rightX;
            int rightY;
            // Slopes are followed only while not rising, and only for kinds below 4 and kinds 6,
            // 7, 13 and 36. The sample rows come from the actor's origin, not its feet, and
            // flags[0] moves the right sample one pixel lower, or else the left one.
            if (this.velY >= 0 && (this.kind < 4 || this.kind == 6 || this.kind == 7 || this.kind == 13 || this.kind == 36)) {
                updated = this.flags[0];
                rightX = (this.posX >> 8) + this.hitbox[2];
                int rightTileX = rightX / Game.tileW;
                // The offset counts pixels from the right edge to the tile's right side. On a type
                // 5 tile the feet rest one pixel above the row top at the tile's last column and
                // one pixel lower per pixel further left, so type 5 rises toward larger x.
                int rightTileOffset = Game.tileW - 1 - rightX % Game.tileW;
                rightY = (this.posY >> 8) + (updated ? 1 : 0);
                int rightTileY = rightY / Game.tileH;
                left = (this.posX >> 8) + this.hitbox[0];
                int leftTileX = left / Game.tileW;
                // On a type 6 tile the feet sit at row top - 1 + offset, or on row top + offset
                // when flags[0] is set: at offset 5 they are 4 px below the row top, so type 6
                // falls toward larger x.
                int leftTileOffset = left % Game.tileW;
                int leftTileY = ((this.posY >> 8) + (updated ? 0 : 1)) / Game.tileH;
                if (Game.getTile(rightTileX, rightTileY) == 5) {
                    this.posY = rightTileY * Game.tileH - 1 - this.hitbox[3] + rightTileOffset << 8;
                    updated = true;
                } else if (Game.getTile(leftTileX, leftTileY) == 6) {
                    if (!updated) {
                        this.posY = leftTileY * Game.tileH - 1 - this.hitbox[3] + leftTileOffset << 8;
                    } else {
                        this.posY = leftTileY * Game.tileH - this.hitbox[3] + leftTileOffset << 8;
                    }
                    updated = true;
                } else if (updated) {
                    if (Game.getTile(rightTileX, rightTileY + 1) == 5) {
                        this.posY = (rightTileY + 1) * Game.tileH - this.hitbox[3] + rightTileOffset << 8;
                        updated = true;
                    } else if (Game.getTile(rightTileX + 1, rightTileY) == 5) {
                        this.posY = (rightTileY + 1) * Game.tileH - 1 - this.hitbox[3] << 8;
                        updated = true;
                    } else if (Game.getTile(leftTileX, leftTileY - 1) == 6) {
                        this.posY = (leftTileY - 1) * Game.tileH - 1 - this.hitbox[3] + leftTileOffset << 8;
                        updated = true;
                    } else {
                        updated = false;
                    }
                } else if (Game.getTile(rightTileX, rightTileY - 1) == 5) {
                    this.posY = (rightTileY - 1) * Game.tileH - 1 - this.hitbox[3] + rightTileOffset << 8;
                    updated = true;
                } else if (Game.getTile(leftTileX, leftTileY + 1) == 6) {
                    this.posY = (leftTileY + 1) * Game.tileH - this.hitbox[3] + leftTileOffset << 8;
                    updated = true;
                } else if (Game.getTile(leftTileX - 1, leftTileY) == 6) {
                    this.posY = (leftTileY + 1) * Game.tileH - 1 - this.hitbox[3] << 8;
                    updated = true;
                } else {
                    updated = false;
                }

                // Any slope hit reports type 5, even on a type 6 tile, and forces the contact to
                // be stored.
                if (updated) {
                    tileType = 5;
                    probe = true;
                }
            }

            // Kind 3, already handled above because it is below 4, runs the same pass again with
            // the flags[0] choice inverted, so both sampling variants are tried.
            if (this.kind == 3) {
                updated = !this.flags[0];
                rightX = (this.posX >> 8) + this.hitbox[2];
                int rightTileX = rightX / Game.tileW;
                int rightTileOffset = Game.tileW - 1 - rightX % Game.tileW;
                rightY = (this.posY >> 8) + (updated ? 1 : 0);
                int rightTileY = rightY / Game.tileH;
                left = (this.posX >> 8) + this.hitbox[0];
                int leftTileX = left / Game.tileW;
                int leftTileOffset = left % Game.tileW;
                int leftTileY = ((this.posY >> 8) + (updated ? 0 : 1)) / Game.tileH;
                if (Game.getTile(rightTileX, rightTileY) == 5) {
                    this.posY = rightTileY * Game.tileH - 1 - this.hitbox[3] + rightTileOffset << 8;
                    updated = true;
                } else if (Game.getTile(leftTileX, leftTileY) == 6) {
                    if (!updated) {
                        this.posY = leftTileY * Game.tileH - 1 - this.hitbox[3] + leftTileOffset << 8;
                    } else {
                        this.posY = leftTileY * Game.tileH - this.hitbox[3] + leftTileOffset << 8;
                    }
                    updated = true;
                } else if (updated) {
                    if (Game.getTile(rightTileX, rightTileY + 1) == 5) {
                        this.posY = (rightTileY + 1) * Game.tileH - this.hitbox[3] + rightTileOffset << 8;
                        updated = true;
                    } else if (Game.getTile(rightTileX + 1, rightTileY) == 5) {
                        this.posY = (rightTileY + 1) * Game.tileH - 1 - this.hitbox[3] << 8;
                        updated = true;
                    } else if (Game.getTile(leftTileX, leftTileY - 1) == 6) {
                        this.posY = (leftTileY - 1) * Game.tileH - 1 - this.hitbox[3] + leftTileOffset << 8;
                        updated = true;
                    } else {
                        updated = false;
                    }
                } else if (Game.getTile(rightTileX, rightTileY - 1) == 5) {
                    this.posY = (rightTileY - 1) * Game.tileH - 1 - this.hitbox[3] + rightTileOffset << 8;
                    updated = true;
                } else if (Game.getTile(leftTileX, leftTileY + 1) == 6) {
                    this.posY = (leftTileY + 1) * Game.tileH - this.hitbox[3] + leftTileOffset << 8;
                    updated = true;
                } else if (Game.getTile(leftTileX - 1, leftTileY) == 6) {
                    this.posY = (leftTileY + 1) * Game.tileH - 1 - this.hitbox[3] << 8;
                    updated = true;
                } else {
                    updated = false;
                }

                if (updated) {
                    tileType = 5;
                    probe = true;
                }
            }

            // Flat collision runs only when no slope matched. It scans each tile column under the
            // box at the edge row; upward motion stops on 3 and downward on 3 or 4, so type 4 can
            // be stood on but passed from below.
            if (tileType != 5) {
                for (int i = iLeftTile; i <= iRightTile; ++i) {
                    tileType = Game.getTile(i, iTileY);
                    if (direction < 0 && tileType != 3 || direction > 0 && (tileType < 3 || tileType > 4)) {
                        continue;
                    }
                    if (direction == -1) {
                        // Upward, the top edge lands on the first pixel below the tile; downward,
                        // the bottom edge stops one pixel above it.
                        this.posY = (iTileY + 1) * Game.tileH - this.hitbox[1] << 8;
                    } else if (direction == 1) {
                        this.posY = iTileY * Game.tileH - 1 - this.hitbox[3] << 8;
                    }
                    probe = true;
                    break;
                }
            }

            if (probe) {
                if (direction < 0) {
                    this.upContact = tileType;
                } else if (direction > 0) {
                    this.downContact = tileType;
                }
            }

            return direction == -1 ? tileType == 3 : tileType >= 3 && tileType <= 4;
        }
    }

    /**
     * Returns false only when both velocities are zero. Otherwise it moves in substeps, applying X
     * and then Y in each step so a wall stop and a floor stop act separately, and then probes the
     * sides left untouched so all four contact fields describe what borders the box.
     */
    public final boolean move(boolean forceCollision) {
        if (this.velX == 0 && this.velY == 0) {
            return false;
        }
        // Substeps keep each step under one tile: a velX of 2.5 tile widths per call gives velX /
        // tileW >> 8 = 2, so 3 substeps, and a fast actor cannot pass through a one-tile wall.
        int moveSteps = Math.max(
                Math.abs(this.velX / Game.tileW) >> 8,
                Math.abs(this.velY / Game.tileH) >> 8
        ) + 1;
        int moveX = this.velX / moveSteps;
        int moveY = this.velY / moveSteps;
        // -1 marks a side as not touched during this move, for the probes at the end and for
        // callers such as updateState.
        this.upContact = -1;
        this.downContact = -1;
        this.leftContact = -1;
        this.rightContact = -1;
        // Kinds outside this list are ground walkers that refuse to step off edges, into walls,
        // beyond the camera clamp or past their patrol limits.
        if (this.kind != 0 && this.kind != 1 && this.kind != 6
                && this.kind != 13 && this.kind != 25
                && this.kind != 20 && this.kind != 17
                && this.kind != 18 && this.kind != 36
                && this.kind != 38 && this.kind != 16) {
            boolean movingRight = moveX > 0;
            int py = this.posY >> 8;
            int rowTop = (py + this.hitbox[3] + 1) / Game.tileH;
            boolean validGround = false;
            // Ground is sampled in the row just under the feet, one column beside the edge column,
            // and a slope in the row below that disqualifies it.
            if (!movingRight) {
                int col = (this.posX >> 8) + this.hitbox[0] - 1;
                int colTile = col / Game.tileW;
                if (Game.getTile(colTile + (this.flags[0] ? 1 : -1), rowTop) >= 3
                        && Game.getTile(colTile, rowTop + 1) != 5
                        && Game.getTile(colTile, rowTop + 1) != 6) {
                    validGround = true;
                } else {
                    validGround = false;
                }
            } else {
                // Past the right edge of the map there is no ground, and the column index is never
                // formed beyond mapColumns[0].
                if ((this.posX >> 8) + this.hitbox[2] + 1 >= Game.mapColumns[0] * Game.tileW) {
                    validGround = false;
                } else {
                    int col = (this.posX >> 8) + this.hitbox[2] + 1;
                    int colTile = col / Game.tileW;
                    if (Game.getTile(colTile + (this.flags[0] ? 1 : -1), rowTop) >= 3
                            && Game.getTile(colTile, rowTop + 1) != 5
                            && Game.getTile(colTile, rowTop + 1) != 6) {
                        validGround = true;
                    } else {
                        validGround = false;
                    }
                }
            }

            // Horizontal motion is dropped when there is no ground ahead and no vertical motion,
            // when a probe finds a wall on the moving side, or when a point 16 px ahead passes the
            // camera clamp. The isBlocked probes can already snap posX and set contacts here.
            if (!validGround && moveY == 0 || this.isBlocked(moveX > 0) || isInDirectionRange(this.posX >> 8, moveX > 0)) {
                moveX = 0;
            }

            // Crossing leftLimit stops further leftward motion and crossing rightLimit further
            // rightward motion, but only when both limits are positive.
            if (this.leftLimit > 0 && this.rightLimit > 0) {
                if (this.posX < this.leftLimit && moveX < 0) {
                    moveX = 0;
                }
                if (this.posX > this.rightLimit && moveX > 0) {
                    moveX = 0;
                }
            }
        }

        for (int step = 0; step < moveSteps; ++step) {
            this.posX += moveX;
            boolean collided = false;
            if (this.velX != 0) {
                if (this.velX > 0) {
                    collided = this.checkTileAhead(1, false);
                } else {
                    collided = this.checkTileAhead(-1, false);
                }
                // A wall hit zeroes moveX for the remaining substeps; velX keeps its value.
                if (collided) {
                    moveX = 0;
                }
            }

            this.posY += moveY;
            if (this.velY != 0) {
                if (this.velY > 0) {
                    collided = this.moveVertically(1, false);
                } else {
                    collided = this.moveVertically(-1, false);
                }
                if (collided) {
                    moveY = 0;
                }
            }
        }

        // moveY is zero after a vertical stop, or when velY is too small to share among the
        // substeps (2 over 3 substeps gives 0); either way velY is cleared, and accelY only on a
        // downward stop.
        if (moveY == 0) {
            if (this.velY > 0) {
                this.accelY = 0;
            }
            this.velY = 0;
        }

        // A side with no contact yet, and whose velocity is not moving away from it, gets a
        // one-pixel probe, which can also snap the position.
        if (this.leftContact == -1 && this.velX <= 0) {
            this.checkTileAhead(-1, true);
        }
        if (this.rightContact == -1 && this.velX >= 0) {
            this.checkTileAhead(1, true);
        }
        if (this.upContact == -1 && this.velY <= 0) {
            this.moveVertically(-1, true);
        }
        if (this.downContact == -1 && this.velY >= 0) {
            this.moveVertically(1, true);
        }
        return true;
    }

    /**
     * Attack reads fresh presses from pressedKeys, as hasActionInput(true) does; the move, select
     * and direction checks below read heldKeys.
     */
    private static boolean hasAttackInput(boolean pressed) {
        if (Game.slots[3] >= 0 && !Game.paused) {
            return (Game.pressedKeys & 0x4020) != 0;
        }
        return false;
    }

    private static boolean hasMoveInput(boolean pressed) {
        if (Game.slots[3] >= 0 && !Game.paused) {
            return (Game.heldKeys & 0x404) != 0;
        }
        return false;
    }

    private static boolean hasSelectInput(boolean pressed) {
        if (Game.slots[3] >= 0 && !Game.paused) {
            return (Game.heldKeys & 0x200) != 0;
        }
        return false;
    }

    private static boolean hasDirLeft(boolean pressed) {
        if (Game.slots[3] >= 0 && !Game.paused) {
            return (Game.heldKeys & 0x1010) != 0;
        }
        return false;
    }

    private static boolean hasDirRight(boolean pressed) {
        if (Game.slots[3] >= 0 && !Game.paused) {
            return (Game.heldKeys & 0x2040) != 0;
        }
        return false;
    }

    /**
     * The mask is the union of the left (0x1010) and right (0x2040) masks, so either direction
     * counts; pressed chooses fresh presses or held keys.
     */
    private static boolean hasActionInput(boolean pressed) {
        if (Game.slots[3] >= 0 && !Game.paused) {
            return ((pressed ? Game.pressedKeys : Game.heldKeys) & 0x3050) != 0;
        }
        return false;
    }

    /**
     * Flips flags[0] and the signs of velX, accelX and facingStep, so motion continues mirrored,
     * and does nothing when flags[0] already equals the argument. The body box is mirrored again
     * only in states divisible by 10; other states keep the old box until the next setAnimation.
     */
    public final void setFacing(boolean toRight) {
        if (this.flags[0] == toRight) {
            return;
        }
        this.flags[0] = toRight;
        this.velX = -this.velX;
        this.accelX = -this.accelX;
        this.facingStep = -this.facingStep;
        if (this.state % 10 == 0) {
            this.computeHitbox();
        }
    }

    /**
     * Enters newState from its first frame and clears active. Motion comes from four ints per
     * state at offsets[state * 4]: velX, velY, accelX, accelY, so state 3 reads entries 12 to 15.
     * The X pair is negated under flags[0] and the Y pair under flags[1]. State -1 leaves no frame
     * and an empty box and keeps the current motion.
     */
    final void setAnimation(int newState, int unused) {
        this.active = false;
        this.state = newState;

        if (this.state == -1) {
            this.animIndex = -1;
            this.animTimer = -1;
            this.computeHitbox();
        } else {
            this.animTimer = 0;
            this.animFrame = 0;
            // getValue with a timer of 0 gives the state's first frame index.
            this.animIndex = this.animData.getValue(this.state, this.animTimer);
            this.stateLocked = false;
            this.computeHitbox();

            this.velX = this.animData.offsets[this.state << 2];
            if (this.flags[0]) {
                this.velX = -this.velX;
            }

            this.velY = this.animData.offsets[(this.state << 2) + 1];
            if (this.flags[1]) {
                this.velY = -this.velY;
            }

            this.accelX = this.animData.offsets[(this.state << 2) + 2];
            if (this.flags[0]) {
                this.accelX = -this.accelX;
            }

            this.accelY = this.animData.offsets[(this.state << 2) + 3];
            if (this.flags[1]) {
                this.accelY = -this.accelY;
            }
        }
    }

    /**
     * Reads the body box from the 8-byte frame record at animIndex * 8, where bytes 0 to 3 are
     * left, top, right and bottom as signed pixel offsets. Mirroring swaps and negates the X pair,
     * so a box from -6 to 10 becomes -10 to 6. Returns the shared hitbox array, not a copy.
     */
    private int[] computeHitbox() {
        for (int i = 0; i < 4; ++i) {
            this.hitbox[i] = 0;
        }

        byte[] animBuffer = this.animData.data;
        if (this.animIndex != -1 && animBuffer != null) {
            // Masking maps a negative index other than -1 into 0 to 255, so -128 addresses frame
            // 128.
            this.animIndex &= 255;
            this.hitbox[1] = animBuffer[(this.animIndex << 3) + 1];
            this.hitbox[3] = animBuffer[(this.animIndex << 3) + 3];
            if (this.flags[0]) {
                this.hitbox[0] = (byte) -animBuffer[(this.animIndex << 3) + 2];
                this.hitbox[2] = (byte) -animBuffer[this.animIndex << 3];
            } else {
                this.hitbox[0] = animBuffer[this.animIndex << 3];
                this.hitbox[2] = animBuffer[(this.animIndex << 3) + 2];
            }
        }
        return this.hitbox;
    }

    /**
     * 67584 is 264 px; only X is compared.
     */
    private boolean isNearPlayer() {
        return Math.abs(this.posX - GameWorld.actors[0].posX) < 67584;
    }

    /**
     * Both helpers take fixed-point distances, so callers shift pixel values left by 8.
     */
    final boolean isNearPlayerX(int maxDistance) {
        return Math.abs(this.posX - GameWorld.actors[0].posX) <= maxDistance;
    }

    final boolean isNearPlayerY(int maxDistance) {
        return Math.abs(this.posY - GameWorld.actors[0].posY) <= maxDistance;
    }

    /**
     * Applies a hit on this actor from GameWorld.findTarget. It returns false when the player's
     * state is negative, when there is no hitter, or when the hitter's kind is positive and not
     * 12, 13 or 15. Otherwise it applies the effects for the hitter's kind, then this kind's
     * reaction, and returns true, which callers use to skip their own decisions for the call.
     */
    final boolean attackTarget(Actor player) {
        // findTarget runs before the player-state check.
        Actor hitter = GameWorld.findTarget(this);
        if (player.state < 0) {
            return false;
        }
        if (hitter == null) {
            return false;
        }
        if (hitter.kind > 0 && hitter.kind != 12 && hitter.kind != 13 && hitter.kind != 15) {
            return false;
        }
        switch (hitter.kind) {
            case 2: {
                GameWorld.triggerAt((this.posX >> 8) + (player.flags[0] ? 8 : -8), (this.posY >> 8) - 36);
                int playSound = 0;
                if (Math.abs(Game.random.nextInt(100)) < 20) {
                    playSound = 1;
                }
                this.hp -= 8;
                if (this.hp <= 0) {
                    this.flags[3] = false;
                }
                if (playSound == 1) {
                    Game.playHitSound();
                }
                GameWorld.setShake(1, 1, 1);
                GameWorld.triggerAt((this.posX >> 8) + (player.flags[0] ? 8 : -8), (this.posY >> 8) - 36);
                if (hasAttackInput(true) || hasSelectInput(true)) {
                    player.nextAttackQueued = true;
                }
                Game.flashTimer = 20;
                break;
            }
            case 7:
            case 12:
            case 13:
            // Hits from kinds 12, 13 and 15 spawn an effect 8 px to one side (+8 when the player's
            // flags[0] is set) and 36 px up, take 2 hp, shake, flash for 20 ticks and queue the
            // player's next swing if attack or select is pressed; kind 47 gets only the effect.
            case 15: {
                if (this.kind == 47) {
                    GameWorld.triggerAt((this.posX >> 8) + (player.flags[0] ? 8 : -8), (this.posY >> 8) - 36);
                    break;
                }
                GameWorld.triggerAt((this.posX >> 8) + (player.flags[0] ? 8 : -8), (this.posY >> 8) - 36);
                Math.abs(Game.random.nextInt(100));
                this.hp -= 2;
                GameWorld.setShake(1, 1, 1);
                if (hasAttackInput(true) || hasSelectInput(true)) {
                    player.nextAttackQueued = true;
                }
                Game.flashTimer = 20;
                break;
            }
            case 21:
                GameWorld.triggerAt((this.posX >> 8) + (player.flags[0] ? 8 : -8), (this.posY >> 8) - 36);
                break;
            default:
                break;
        }
        // This actor's reaction depends on its own kind.
        switch (this.kind) {
            case 1:
            case 4:
            case 5:
            case 23:
            case 24:
                this.setAnimation(3, 1);
                // Game.damage adds up in params[1], and each hit scores 16. Hitters of kinds 13
                // and 15 convert the actor into kind 2 for 200 points; a hitter in state 12, or a
                // total past 100, converts it again for 100, so one hit can award both.
                this.params[1] += Game.damage;
                Game.addScore(16);
                if (hitter.kind == 13 || hitter.kind == 7 || hitter.kind == 15) {
                    this.changeKind(2, 0, false);
                    Game.addScore(200);
                }
                if (hitter.state != 12 && this.params[1] <= 100) {
                    break;
                }
                this.changeKind(2, 0, false);
                Game.addScore(100);
                break;
            case 2: {
                GameWorld.triggerAt((this.posX >> 8) + (player.flags[0] ? 8 : -8), (this.posY >> 8) - 36);
                int playSound = 0;
                if (Math.abs(Game.random.nextInt(100)) < 20) {
                    playSound = 1;
                }
                // Each hit costs 8 hp, and at 0 or below flags[3] clears. nextInt(100) is 0 to 99,
                // so 20 in 100 hits play the sound.
                this.hp -= 8;
                if (this.hp <= 0) {
                    this.flags[3] = false;
                }
                if (playSound == 1) {
                    Game.playHitSound();
                }
                GameWorld.setShake(1, 1, 1);
                GameWorld.triggerAt((this.posX >> 8) + (player.flags[0] ? 8 : -8), (this.posY >> 8) - 36);
                if (hasAttackInput(true) || hasSelectInput(true)) {
                    player.nextAttackQueued = true;
                }
                Game.flashTimer = 20;
                break;
            }
            case 3: {
                GameWorld.triggerAt((this.posX >> 8) + (player.flags[0] ? 8 : -8), (this.posY >> 8) - 36);
                int playSound = 0;
                if (Math.abs(Game.random.nextInt(100)) < 20) {
                    playSound = 1;
                }
                // Each hit takes 10 boss hp. From 5 the first hit gives -5, which plays state 4
                // and resets bossHp to 0, so the next hit goes below zero again and, as the second
                // time, ends the level.
                Game.bossHp -= 10;
                System.out.println(new StringBuffer("\tGame.bosshpmin ===").append(Game.bossHp).toString());
                System.out.println(new StringBuffer("\tm_iHP ===").append(this.hp).toString());
                if (Game.bossHp < 0) {
                    this.setAnimation(4, 1);
                    this.bossHits++;
                    if (this.bossHits >= 2) {
                        this.flags[3] = false;
                        Game.gameOver = true;
                        Game.levelComplete = true;
                        this.bossHits = 0;
                    }
                    Game.bossHp = 0;
                }
                if (playSound == 1) {
                    Game.playHitSound();
                }
                GameWorld.setShake(1, 1, 1);
                GameWorld.triggerAt((this.posX >> 8) + (player.flags[0] ? 8 : -8), (this.posY >> 8) - 36);
                if (hasAttackInput(true) || hasSelectInput(true)) {
                    player.nextAttackQueued = true;
                }
                Game.flashTimer = 20;
                break;
            }
            case 6:
                this.setFacing(player.flags[0]);
                if (hitter.state != 14) {
                    this.setAnimation(7, 1);
                    break;
                }
                this.setAnimation(3, 1);
                break;
            case 8:
                // Game.gameOver is set once bossHp reaches 0.
                if ((Game.bossHp -= Game.damage) <= 0) {
                    Game.gameOver = true;
                }
                break;
            case 9:
            case 10:
            case 11:
                // Each hit subtracts Game.damage and scores 31. A hitter of kind 12 or 13 takes
                // three times more (four times in total), scores 50, and turns the actor into kind
                // 9 or 11 in state 3 facing like the hitter. Reaching 0 ends in kind 9, state 4,
                // for 5000.
                Game.bossHp -= Game.damage;
                this.params[1]++;
                Game.addScore(31);
                if (hitter.kind == 12 || hitter.kind == 13) {
                    Game.addScore(50);
                    Game.bossHp -= Game.damage * 3;
                    if (hitter.kind == 13) {
                        this.changeKind(11, 3, false);
                    } else {
                        this.changeKind(9, 3, false);
                    }
                    this.setFacing(hitter.flags[0]);
                }
                if (Game.bossHp <= 0) {
                    this.changeKind(9, 4, false);
                    Game.addScore(5000);
                }
                break;
            case 15:
                this.setFacing(player.flags[0]);
                this.setAnimation(this.state, 1);
                break;
            case 16:
            case 17:
            case 18:
                // Outside level code 500, all three kinds drain bossHp without an end check; at
                // 500, only kind 16 drains it and ends the game at 0.
                if (Game.levelCode != 500) {
                    Game.bossHp -= Game.damage;
                    break;
                }
                if (this.kind == 16 && (Game.bossHp -= Game.damage) <= 0) {
                    Game.gameOver = true;
                }
                break;
            case 31:
                this.setAnimation(20, 1);
                break;
            case 32:
                Game.bossHp -= Game.damage;
                Game.addScore(31);
                if (hitter.kind == 12 || hitter.kind == 13 || hitter.kind == 7) {
                    Game.bossHp -= Game.damage * 3;
                    Game.addScore(50);
                    this.setAnimation(4, 1);
                }
                if (Game.bossHp <= 0) {
                    Game.addScore(5000);
                    this.setAnimation(5, 1);
                }
                break;
            case 33:
                // Pending action 104 is queued only once bossHp is negative; the turn and state 4
                // happen on every hit.
                if (Game.bossHp < 0) {
                    Game.pendingAction = 104;
                }
                this.setFacing(player.flags[0]);
                this.setAnimation(4, 1);
                break;
            case 38:
                Game.addScore(200);
                this.changeKind(14, 0, false);
                break;
            case 47:
                this.setAnimation(this.state + 1, 1);
                // Advances one state, spawns an effect from the limits and the position in pixels,
                // and marks item params[0] collected.
                Game.spawnEffect(this.leftLimit >> 8, this.rightLimit >> 8, -1, -1, -1, this.posX >> 8, this.posY >> 8);
                Game.collected[this.params[0]] = 1;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Returns the body box left by the last computeHitbox without recomputing it.
     */
    private int[] getHitbox() {
        if (this.hitbox == null) {
            this.computeHitbox();
        }
        return this.hitbox;
    }

    /**
     * Keeps the player out of this actor's body. It acts only while flags[3] is set, when the
     * player is not in one of the exempt state and kind pairs, and when the two boxes overlap
     * vertically; the player is pushed out on the side it is already on.
     */
    private boolean pushPlayer() {
        if (!this.flags[3]) {
            return false;
        }

        Actor player = GameWorld.actors[0];
        if (player.state == 11 && player.kind == 6) {
            return false;
        } else if (player.state == 24) {
            return false;
        } else if (player.state == 9 && player.kind == 2) {
            return false;
        } else if (player.state == 0 && player.kind == 0) {
            return false;
        } else if (this.posY + (this.hitbox[1] << 8) > player.posY + (player.getHitbox()[3] << 8)) {
            return false;
        } else if (this.posY + (this.hitbox[3] << 8) < player.posY + (player.getHitbox()[1] << 8)) {
            return false;
        } else {
            int newX;
            // newX is the player position at which the boxes just touch. An overlap beyond 8 px
            // (2048) moves the player 8 px and cancels its own velocity, so deep overlaps resolve
            // over several calls; smaller ones snap exactly.
            if (this.posX > player.posX) {
                newX = this.posX + (this.hitbox[0] - player.getHitbox()[2] << 8);
                if (player.posX > newX) {
                    if (player.posX - newX > 2048) {
                        player.posX -= 2048 + player.velX;
                    } else {
                        player.posX = newX;
                    }
                    // Re-running the wall check keeps the push from leaving the player inside a
                    // solid tile.
                    player.checkTileAhead(-1, false);
                    return true;
                }
            } else {
                newX = this.posX + (this.hitbox[2] - player.getHitbox()[0] << 8);
                if (player.posX < newX) {
                    if (newX - player.posX > 2048) {
                        player.posX += 2048 - player.velX;
                    } else {
                        player.posX = newX;
                    }
                    player.checkTileAhead(1, false);
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Same overlap test as pushPlayer, but it moves nothing: the vertical ranges must overlap, and
     * the player's position must lie inside the span where the boxes meet horizontally.
     */
    final boolean canInteract() {
        if (this.flags[3]) {
            Actor player = GameWorld.actors[0];
            if (this.posY + (this.hitbox[1] << 8) > player.posY + (player.getHitbox()[3] << 8)) {
                return false;
            } else if (this.posY + (this.hitbox[3] << 8) < player.posY + (player.getHitbox()[1] << 8)) {
                return false;
            } else if (this.posX > player.posX) {
                int baseX = this.posX;
                int ownEdge = this.hitbox[0];
                int otherEdge = player.getHitbox()[2];
                if (player.posX > (baseX + (ownEdge - otherEdge << 8))) {
                    return true;
                }
            } else {
                int baseX = this.posX;
                int ownEdge = this.hitbox[2];
                int otherEdge = player.getHitbox()[0];
                if (player.posX < (baseX + (ownEdge - otherEdge << 8))) {
                    return true;
                }
            }

            return false;
        }
        return false;
    }

    /**
     * Same overlap test against the actor in slot 7.
     */
    private boolean overlapsActor7() {
        if (this.flags[3]) {
            Actor other = GameWorld.actors[7];
            if (this.posY + (this.hitbox[1] << 8) > other.posY + (other.getHitbox()[3] << 8)) {
                return false;
            } else if (this.posY + (this.hitbox[3] << 8) < other.posY + (other.getHitbox()[1] << 8)) {
                return false;
            } else if (this.posX > other.posX) {
                int baseX = this.posX;
                int ownEdge = this.hitbox[0];
                int otherEdge = other.getHitbox()[2];
                if (other.posX > (baseX + (ownEdge - otherEdge << 8))) {
                    return true;
                }
            } else {
                int baseX = this.posX;
                int ownEdge = this.hitbox[2];
                int otherEdge = other.getHitbox()[0];
                if (other.posX < (baseX + (ownEdge - otherEdge << 8))) {
                    return true;
                }
            }

            return false;
        }
        return false;
    }

    /**
     * Tests the other actor's attack box against this actor's body box, in pixels relative to this
     * actor, with touching edges counting. An attack box whose left equals its right never hits.
     * Example: another actor 30 px to the left with an attack box of 10 to 40 covers -20 to 10,
     * which meets a body of -8 to 8.
     */
    final boolean collidesWith(Actor other) {
        byte[] frames = other.animData.data;
        for (int i = 0; i < 4; i++) {
            other.tmpHitbox[i] = 0;
        }
        if (other.animIndex != -1 && frames != null) {
            // the attack box sits 4 bytes after the body box in each frame record
            other.tmpHitbox[1] = frames[(other.animIndex << 3) + 4 + 1];
            other.tmpHitbox[3] = frames[(other.animIndex << 3) + 4 + 3];
            if (other.flags[0]) {
                other.tmpHitbox[0] = -frames[(other.animIndex << 3) + 4 + 2];
                other.tmpHitbox[2] = -frames[(other.animIndex << 3) + 4];
            } else {
                other.tmpHitbox[0] = frames[(other.animIndex << 3) + 4];
                other.tmpHitbox[2] = frames[(other.animIndex << 3) + 4 + 2];
            }
        }
        int[] attackBox = other.tmpHitbox;
        if (attackBox[0] != attackBox[2]) {
            int[] body = this.getHitbox();
            // The subtraction happens before the shift, so dx is a whole-pixel difference.
            int dx = other.posX - this.posX >> 8;
            int dy = other.posY - this.posY >> 8;
            if (dx + attackBox[0] > body[2] || dy + attackBox[1] > body[3]) {
                return false;
            }
            if (dx + attackBox[2] >= body[0] && dy + attackBox[3] >= body[1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every shown caller invokes this on the player, so Game.stats[1] is the player's health and
     * attackerSlot names the enemy. Nothing happens once health is 0 or below, or while the player
     * is of kind 22 or 24.
     */
    final void damageTarget(int damageAmount, boolean playHitSound, int attackerSlot) {
        Actor player = GameWorld.actors[0];
        Actor attacker = GameWorld.actors[attackerSlot];

        if (Game.stats[1] <= 0) {
            return;
        }

        if (player.kind == 22 || player.kind == 24) {
            return;
        }

        int rawDamage = damageAmount;
        if (rawDamage <= 0) {
            // nextInt() % 3 ranges from -2 to 2.
            rawDamage = Game.random.nextInt() % 3;
        }

        // The effect is placed 8 px to one side of the player (+8 when its flags[0] is set) and 36
        // px up.
        GameWorld.triggerAt(
                (this.posX >> 8) + (this.flags[0] ? 8 : -8),
                (this.posY >> 8) - 36
        );

        // Kind 33 turns the player into kind 6, state 14, without damage. Kind 11 in state 0 grabs
        // instead: the attacker plays state 2 and the player becomes kind 0, state 19, with
        // playerDying set.
        if (attacker.kind == 33) {
            player.changeKind(6, 14, false);
            return;
        } else if (attacker.kind == 11 && attacker.state == 0) {
            attacker.setAnimation(2, 1);
            player.changeKind(0, 19, false);
            attacker.stateTimer = 0;
            Game.playerDying = true;
            return;
        } else {
            Game.stats[1] -= rawDamage;
            if (Game.stats[1] <= 0) {
                Game.resetLevel();
            }

            // The player's cooldown becomes 15 whichever side the hit came from.
            if (Game.stats[1] > 0) {
                if (playHitSound) {
                    this.cooldown = 15;
                } else {
                    this.cooldown = 15;
                }
            } else {
                // State 29 starts the death sequence that updateState runs to Game.resetLevel.
                this.changeKind(0, 29, false);
            }
        }
    }

    /**
     * With no limits this is false. Otherwise it is true at or past leftLimit while flags[0] is
     * clear, or at or past rightLimit while it is set, which turns patrols round.
     */
    private boolean isAtBound() {
        if (this.leftLimit == 0 && this.rightLimit == 0) {
            return false;
        }
        if (this.posX <= this.leftLimit && !this.flags[0]) {
            return true;
        }
        return this.posX >= this.rightLimit && this.flags[0];
    }

    /**
     * posX is in pixels. The point 16 px ahead is tested against clampMaxX + viewWidth when
     * direction is true and against clampMinX otherwise.
     */
    private static boolean isInDirectionRange(int posX, boolean direction) {
        int probeX = posX + (direction ? 16 : -16);
        if ((probeX >= GameWorld.clampMaxX + Game.viewWidth && direction) || (probeX <= GameWorld.clampMinX && !direction)) {
            return true;
        }
        return false;
    }

    /**
     * The left probe always runs, and the right probe runs unless the left one already decided;
     * each can snap posX and write a contact.
     */
    boolean isBlocked(boolean direction) {
        if ((this.checkTileAhead(-1, true) && !direction) || (this.checkTileAhead(1, true) && direction)) {
            return true;
        }
        return false;
    }

    /**
     * flags[0] picks the side for both the tile probe and the clamp test.
     */
    private boolean isBlockedAhead() {
        if (isBlocked(this.flags[0]) || isInDirectionRange(this.posX >> 8, this.flags[0])) {
            return true;
        }
        return false;
    }

    /**
     * The limit is 20, 40, 60, 80 or 100 ticks, from the absolute remainder 0 to 4.
     */
    private void resetCooldownRandom() {
        this.cooldownCounter = 0;
        this.cooldownMax = 20 + Math.abs(Game.random.nextInt() % 5) * 20;
    }

    /**
     * Returns true once every cooldownMax calls and starts counting again.
     */
    private boolean tickTimer() {
        ++this.cooldownCounter;
        if (this.cooldownCounter >= this.cooldownMax) {
            this.cooldownCounter = 0;
            return true;
        }
        return false;
    }

    /**
     * Pixel distances are shifted into fixed point, so an offset of 0 needs an exactly equal posY.
     */
    private boolean isAimingAt(int range, int offset) {
        Actor player = GameWorld.actors[0];
        if (this.isNearPlayerX(range << 8)
                && this.isNearPlayerY(offset << 8)
                && this.isFacingTarget(player)) {
            return true;
        }
        return false;
    }

    /**
     * True when the target is at larger x and flags[0] is set, or at equal or smaller x and
     * flags[0] is clear.
     */
    private boolean isFacingTarget(Actor target) {
        int delta = this.posX - target.posX;
        if ((delta < 0) ? this.flags[0] : !this.flags[0]) {
            return true;
        }
        return false;
    }

    /**
     * Converts the actor in place. It records the new kind in GameWorld.actorTypes at params[3],
     * switches animation tables, loads resources through Game.loadActorKind and updateImage, and
     * enters the given state. setAnimation comes last because it reads the new tables' offsets.
     */
    public final void changeKind(int kind, int state, boolean needPoint) {
        this.kind = kind;
        GameWorld.actorTypes[this.params[3]] = this.kind;
        this.animData = GameWorld.animations[kind];
        this.facingStep = this.flags[0] ? -44 : 44;
        Game.loadActorKind(kind);
        this.animData.updateImage();
        this.setAnimation(state, 1);
    }
}
