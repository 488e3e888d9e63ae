/**
 * Keeps a level's actors as packed 19-byte records and spawns live Actor objects for the records
 * near the camera, taking them from a pool of 30 alongside the preset actors that load() creates.
 * load() must run first: it copies the record bytes into liveData, originalData and snapshotData
 * and builds the per-record offsets and 300-px view boxes. A GameWorld instance must also exist,
 * because its constructor fills the pool that spawnActor resets. update() does a full refresh and
 * snaps the camera, while updateActors() runs each tick: it spawns or despawns records by view
 * box, moves actors, runs each kind's state machine, then eases the camera toward
 * actors[Game.focusIndex]. drawActors() paints spawned actors and advances their animation frames,
 * and all of these share the static fields below.
 */
public final class GameWorld {
    /**
     * Left and top edge of the view in map pixels; actor positions are in 1/256 px and are shifted
     * right by 8 before being compared with these.
     */
    static int cameraX = 0;
    static int cameraY = 0;

    /**
     * Reusable Actor objects; the entries stay null until a GameWorld is constructed.
     */
    private static Actor[] actorPool = new Actor[30];

    /**
     * Record index whose actor occupies each pool slot, -1 after construction or reset();
     * updateActors and resetCamera search it to free the slot of a despawned record.
     */
    private static short[] poolOwners = new short[30];

    /**
     * True while a slot is handed out; spawnActor takes the lowest slot where this is false.
     */
    private static boolean[] poolInUse = new boolean[30];

    /**
     * Live actor per record index, null while the record is not spawned; load() sizes it to
     * actorCount.
     */
    static Actor[] actors;

    /**
     * Extra Actor that update() resets, that updateActors never despawns and that resetCamera
     * hides.
     */
    private static Actor sentinelActor = new Actor();

    /**
     * Number of whole 19-byte records, size / 19 in load(); a trailing partial record is ignored,
     * so 400 bytes give 21 records.
     */
    static int actorCount;

    /**
     * Animation sets; update() refreshes each image and reset() drops the image references.
     */
    static AnimationData[] animations;

    /**
     * Working copy of the record bytes that actors load from; updateActors writes a packed flag
     * byte into it when an actor despawns.
     */
    private static byte[] liveData;
    /**
     * Bytes as loaded; spawnActor and update() copy it over liveData before any actor loads.
     */
    private static byte[] originalData;

    /**
     * Copy taken from originalData in update(); resetCamera copies it back over liveData.
     */
    private static byte[] snapshotData;

    /**
     * Start of each record in the byte arrays, which is the record index times 19.
     */
    private static int[] dataOffsets;

    /**
     * Per-record view box {minX, minY, maxX, maxY} in pixels, 150 px on each side of the position
     * stored in the record; isInView tests it against the camera.
     */
    private static int[][] bounds;

    /**
     * Shake ticks left per axis; moveCamera uses one per tick and picks the sign from the count's
     * parity.
     */
    private static int shakeStepsY;

    private static int shakeStepsX;

    /**
     * triggerAt picks an animation number from row 0.
     */
    private static int[][] spawnChoices = { new int[2], new int[5], new int[4], new int[2], new int[2], new int[2], new int[2], new int[2], new int[2] };

    public static int[] levelStats = new int[7];
    public static int[] levelStatsMax = new int[7];

    private static int arraySize = 30;

    /**
     * Pixel positions that kind 10 and 11 actors publish at their slot; clearPositions zeroes
     * them.
     */
    public static int[] actorX = new int[arraySize];
    public static int[] actorY = new int[arraySize];
    private static int[] actorSubtypes = new int[arraySize];

    /**
     * Kind last published per slot: kinds 10 and 11 write at me.slot, kinds 41-45 and 47 at
     * params[3]; triggerAt looks here for type 23.
     */
    public static int[] actorTypes = new int[arraySize];
    public static int[] actorStates = new int[arraySize];

    private static int[] spawnQueue = new int[10];

    /**
     * Pixel offset added or subtracted on each shake tick, set by setShake.
     */
    private static int shakeAmpX;
    private static int shakeAmpY;

    /**
     * When true, eased camera moves are held inside clampMinX..clampMaxX and the player is kept 24
     * px inside the view.
     */
    private static boolean cameraClamped = false;

    /**
     * Camera position after the last moveCamera that changed it; used to detect movement and 8-px
     * jumps for Game.busy.
     */
    private static int lastCameraX;

    private static int lastCameraY;

    /**
     * Smallest and largest camera x allowed while cameraClamped; setCameraBounds and
     * releaseCameraBounds set both.
     */
    static int clampMinX;

    static int clampMaxX;

    /**
     * Fills the static pool, so all instances share it, and constructing another GameWorld
     * replaces all 30 pool actors and frees every slot.
     */
    public GameWorld() {
        for (int idx = 0; idx < 30; idx++) {
            actorPool[idx] = new Actor();
            poolOwners[idx] = -1;
            poolInUse[idx] = false;
        }
    }


    /**
     * Takes the first free pool Actor, records which actor index owns it, and resets it. The owner
     * is stored as a short, so index -1 means a free slot. With all 30 slots in use nothing is
     * spawned and null is returned.
     */
    private static Actor spawnActor(int actorIndex) {
        Actor actor = null;
        // Linear scan, so the lowest free slot wins; the slot is claimed before its Actor is
        // reset.
        for (int idx = 0; idx < 30; idx++) {
            if (poolInUse[idx]) {
                continue;
            }
            poolOwners[idx] = (short) actorIndex;
            poolInUse[idx] = true;
            actorPool[idx].reset();
            actor = actorPool[idx];
            break;
        }
        if (actor == null) {
            return null;
        }
        // Registers the pool actor under its record index, which is also what poolOwners recorded,
        // so a later despawn can find the slot.
        actors[actorIndex] = actor;
        // Copies every record back from originalData before loading, so the new actor starts from
        // its record as loaded, not from bytes written into liveData since then.
        System.arraycopy(originalData, 0, liveData, 0, originalData.length);
        actor.load(liveData, dataOffsets[actorIndex]);
        return actor;
    }


    /**
     * Drops spawned actors above index 1 whose hitCount is 0; indices 0 and 1 and the presets that
     * load() gave hitCount 1 keep their objects. Every pool slot is marked free and unowned, but
     * pool Actors are not reset here; spawnActor resets one when it hands it out again.
     */
    public static void reset() {
        if (animations != null) {
            for (int idx = 0; idx < animations.length; idx++) {
                animations[idx].image = null;
            }
        }
        if (actors != null) {
            for (int idx = 0; idx < actorCount; idx++) {
                if (actors[idx] != null && idx > 1 && actors[idx].hitCount == 0) {
                    actors[idx] = null;
                }
            }
        }
        for (int idx = 0; idx < 30; idx++) {
            poolOwners[idx] = -1;
            poolInUse[idx] = false;
        }
    }

    public final void update() {
        for (int idx = 0; idx < animations.length; idx++) {
            animations[idx].updateImage();
        }
        // Both working copies restart from the loaded bytes, so a later resetCamera returns
        // liveData to this same state.
        System.arraycopy(originalData, 0, liveData, 0, originalData.length);
        System.arraycopy(originalData, 0, snapshotData, 0, originalData.length);
        sentinelActor.reset();
        // actors[0] exists once load() has run, because records 0 to 3 always receive an Actor
        // there.
        actors[0].reset();
        // Reloads each existing actor from its record, presets included, before any new spawns.
        for (int idx = 0; idx < actorCount; idx++) {
            Actor actor;
            if ((actor = actors[idx]) != null) {
                actor.load(liveData, dataOffsets[idx]);
            }
        }
        // Only records whose view box meets the camera are spawned; if the pool runs out,
        // spawnActor returns null and the record stays empty until a later pass.
        for (int idx = 0; idx < actorCount; idx++) {
            if (isInView(cameraX, cameraY, idx) && actors[idx] == null) {
                spawnActor(idx);
            }
        }
        // snap true jumps straight onto the focus actor with no easing, bound clamping or shake;
        // only the map edges apply.
        moveCamera(true, actors[Game.focusIndex]);
    }

    /**
     * Allocates all record arrays from the first size bytes of data and discards every earlier
     * actor reference. For example, size 380 gives 20 records at offsets 0, 19, ..., 361. Returns
     * 0 in every case.
     */
    public static int load(byte[] data, int size) {
        originalData = new byte[size];
        snapshotData = new byte[size];
        liveData = new byte[size];
        System.arraycopy(data, 0, liveData, 0, size);
        System.arraycopy(liveData, 0, originalData, 0, size);
        dataOffsets = new int[actorCount = size / 19];
        bounds = new int[actorCount][];
        actors = new Actor[actorCount];
        int offset = 0;
        for (int idx = 0; idx < actorCount; idx++) {
            dataOffsets[idx] = offset;
            // The test equals idx >= 4: records 0 to 3 always get an Actor, and later records get
            // one only when their first byte is one of the listed type values.
            if (idx >= 1 && idx != 1 && idx != 2 && idx != 3) {
                if (liveData[idx * 19] == 7 || liveData[idx * 19] == 8 ||
                        liveData[idx * 19] == 11 || liveData[idx * 19] == 9 ||
                        liveData[idx * 19] == 36 || liveData[idx * 19] == 10 ||
                        liveData[idx * 19] == 1 || liveData[idx * 19] == 25 ||
                        liveData[idx * 19] == 30 || liveData[idx * 19] == 36 ||
                        liveData[idx * 19] == 18 || liveData[idx * 19] == 38) {
                    actors[idx] = new Actor();
                    // hitCount 1 keeps these presets from being dropped by reset() and
                    // resetCamera, which only null actors whose hitCount is 0.
                    actors[idx].hitCount = 1;
                }
            } else {
                actors[idx] = new Actor();
            }
            // The Game.readShort values at record bytes 7 and 9 give the box centre; a record at
            // (400, 100) gets the box {250, -50, 550, 250}.
            bounds[idx] = new int[4];
            bounds[idx][0] = Game.readShort(liveData, offset + 7) - 150;
            bounds[idx][1] = Game.readShort(liveData, offset + 9) - 150;
            bounds[idx][2] = Game.readShort(liveData, offset + 7) + 150;
            bounds[idx][3] = Game.readShort(liveData, offset + 9) + 150;
            offset += 19;
        }
        return 0;
    }

    /**
     * Zeroes the published pixel positions for all 30 slots; actorTypes keeps its values.
     */
    public static void clearPositions() {
        for (int idx = 0; idx < arraySize; idx++) {
            actorX[idx] = 0;
            actorY[idx] = 0;
        }
    }

    /**
     * While the game is paused, only menu 0 is shown. Otherwise records are walked from the
     * highest index down, so lower indices are painted later and cover higher ones, with the
     * player at index 0 painted last.
     */
    public static void drawActors() {
        if (Game.paused) {
            Game.showMenu(0);
            return;
        }
        for (int idx = actorCount - 1; idx >= 0; idx--) {
            Actor self;
            if ((self = actors[idx]) == null) {
                continue;
            }
            // flags[3] works as the visibility flag: hidden actors are neither drawn nor animated.
            if (!self.flags[3]) {
                continue;
            }
            // Kinds 0 or below, 4, 11 and 12 are drawn without the Actor.isOnScreen test.
            if (self.kind <= 0 || self.kind == 4 || self.kind == 11 || self.kind == 12 || Actor.isOnScreen(self)) {
                boolean flipX = self.flags[0];
                boolean flipY = self.flags[1];
                // Converts fixed-point 1/256 px to screen pixels: posX 25600 is 100 px, and with
                // cameraX 40 the anchor sits at x 60. The +7 moves every actor down by 7 px.
                int drawX = (self.posX >> 8) - cameraX;
                int drawY = (self.posY >> 8) - cameraY + 7;
                AnimationData anim = self.animData;
                byte[] frames = anim.rowIndex[self.animIndex];
                int width = anim.image.getWidth();
                int height = anim.image.getHeight();
                // A frame is a list of 4-byte parts. Byte 0 indexes a 4-byte header entry (srcX,
                // srcY, w, h), byte 1 holds transform bits, and bytes 2 and 3 are signed pixel
                // offsets from the anchor. Part index 3 reads header bytes 12 to 15.
                for (int j = 0; j < frames.length; j += 4) {
                    int headerOffset = (frames[j] & 0xFF) << 2;
                    int transform = frames[j + 1] & 0xFF;
                    int srcX = anim.header[headerOffset] & 0xFF;
                    int srcY = anim.header[headerOffset + 1] & 0xFF;
                    int w = anim.header[headerOffset + 2] & 0xFF;
                    int h = anim.header[headerOffset + 3] & 0xFF;
                    // Trims regions that run past the image edge; a region that starts outside the
                    // image ends with w or h at zero or below and is skipped.
                    if (srcX + w > width) {
                        w = width - srcX;
                    }
                    if (srcY + h > height) {
                        h = height - srcY;
                    }
                    if (w <= 0 || h <= 0) {
                        continue;
                    }
                    int dstX;
                    // Mirroring the actor mirrors each part's offset and toggles the matching
                    // transform bit: bit 0 for x, bit 1 for y.
                    if (flipX) {
                        dstX = drawX - frames[j + 2];
                        transform ^= 0x1;
                    } else {
                        dstX = drawX + frames[j + 2];
                    }
                    int dstY;
                    if (flipY) {
                        dstY = drawY - frames[j + 3];
                        transform ^= 0x2;
                    } else {
                        dstY = drawY + frames[j + 3];
                    }
                    int clipW;
                    int clipH;
                    // Bit 2 turns the part a quarter turn, so on screen it covers h by w. The
                    // anchor shifts make a mirrored part extend left or up from its offset point
                    // instead of right or down.
                    if ((transform & 0x4) != 0) {
                        if ((transform & 0x1) == 0) {
                            dstX -= h;
                        }
                        if ((transform & 0x2) != 0) {
                            dstY -= w;
                        }
                        clipW = h;
                        clipH = w;
                    } else {
                        if ((transform & 0x1) != 0) {
                            dstX -= w;
                        }
                        if ((transform & 0x2) != 0) {
                            dstY -= h;
                        }
                        clipW = w;
                        clipH = h;
                    }
                    int rot;
                    // Maps the three transform bits to the rot value given to drawRegion and moves
                    // the source corner into the transformed image's coordinates. For transform 1
                    // on a 64-px-wide image, a part at srcX 10 with w 16 moves to srcX 64 - 10 -
                    // 16 = 38.
                    switch (transform) {
                        default:
                            rot = 0;
                            break;
                        case 1:
                            rot = 2;
                            srcX = width - srcX - w;
                            break;
                        case 2:
                            rot = 1;
                            srcY = height - srcY - h;
                            break;
                        case 3:
                            rot = 3;
                            srcX = width - srcX - w;
                            srcY = height - srcY - h;
                            break;
                        case 4:
                            rot = 5;
                            int tmp = srcX;
                            srcX = height - srcY - h;
                            srcY = tmp;
                            break;
                        case 5:
                            rot = 4;
                            int tmp1 = srcX;
                            srcX = srcY;
                            srcY = tmp1;
                            break;
                        case 6:
                            rot = 7;
                            int tmp2 = srcX;
                            srcX = height - srcY - h;
                            srcY = width - tmp2 - w;
                            break;
                        case 7:
                            rot = 6;
                            int tmp3 = srcX;
                            srcX = srcY;
                            srcY = width - tmp3 - w;
                            break;
                    }
                    // Parts wholly above row 0 or starting at row 320 or below are skipped; rows 0
                    // to 319 are the vertical range drawn here.
                    if (dstY + clipH < 0 || dstY >= 320) {
                        continue;
                    }
                    // The clip is trimmed to rows 0 to 319: a part at dstY -5 with clipH 20 is
                    // clipped to rows 0 to 14.
                    if (dstY < 0) {
                        Game.graphics.setClip(dstX, 0, clipW, clipH + dstY);
                        Game.graphics.clipRect(dstX, 0, clipW, clipH + dstY);
                    } else if (dstY + clipH > 320) {
                        Game.graphics.setClip(dstX, dstY, clipW, 320 - dstY);
                        Game.graphics.clipRect(dstX, dstY, clipW, 320 - dstY);
                    } else {
                        Game.graphics.setClip(dstX, dstY, clipW, clipH);
                        Game.graphics.clipRect(dstX, dstY, clipW, clipH);
                    }
                    // Draws the whole transformed image shifted back by the source corner, so the
                    // wanted region lands at (dstX, dstY) and the clip hides the rest of the
                    // image.
                    Game.graphics.drawRegion(anim.image, 0, 0, anim.image.getWidth(), anim.image.getHeight(), rot, dstX - srcX, dstY - srcY, 20);
                }
                int digitStyle = 0;
                // dropCount also serves as the vertical offset of the number overlay, which is
                // drawn only while it is nonzero.
                int yOff = self.dropCount;
                // Capping at 9999 keeps the value inside the four digit slots.
                if (anim.buffer[0] > 9999) {
                    anim.buffer[0] = 9999;
                }
                if (yOff != 0) {
                    int digitY = anim.buffer[2];
                    // Digits are stored least significant first: 305 gives {5, 0, 3, 0}.
                    int[] digits = new int[4];
                    digits[3] = anim.buffer[0] / 1000;
                    digits[2] = anim.buffer[0] / 100 % 10;
                    digits[1] = anim.buffer[0] / 10 % 10;
                    digits[0] = anim.buffer[0] % 10;
                    int count;
                    // Drops leading zeros but keeps at least two digits: 305 keeps 3 digits, and 7
                    // keeps 2 and shows as 07.
                    for (count = 4; count > 2 && digits[count - 1] <= 0; count--) {
                        ;
                    }
                    // Centres the number on buffer[1] at 15 px per digit, so three digits move it
                    // left by 22. The reload from buffer[6] after the loop keeps this shift from
                    // building up across frames.
                    anim.buffer[1] -= count * 15 / 2;
                    int baseX = anim.buffer[1];
                    for (int index = 0; index < count; index++) {
                        if (digitStyle == 0) {
                            Game.graphics.setClip(anim.buffer[1] + index * 15 - cameraX, anim.buffer[2] + yOff - cameraY, 15, 15);
                            Game.graphics.drawImage(null, baseX + (index - digits[count - 1 - index]) * 15 - cameraX, digitY + yOff - cameraY, 0);
                        } else {
                            Game.graphics.setClip(anim.buffer[1] + index * 20 - cameraX, anim.buffer[2] + yOff - cameraY, 20, 22);
                            Game.graphics.drawImage(null, baseX + (index - digits[count - 1 - index]) * 20 - cameraX, digitY + yOff - cameraY, 0);
                        }
                    }
                    anim.buffer[1] = anim.buffer[6];
                }
                // dropCount decays on each drawn frame: 16 goes to 8, 4, 2 and 1. At 1 it stays
                // while trailY counts down, and when trailY reaches 0 dropCount is cleared.
                if (self.dropCount >= 4) {
                    self.dropCount /= 2;
                } else if (self.dropCount > 1 && self.dropCount <= 4) {
                    self.dropCount--;
                } else if (self.dropCount == 1) {
                    self.trailY--;
                }
                if (self.trailY == 0) {
                    self.dropCount = 0;
                }
                // trailX halves while it is not negative: 12 becomes 6, 3, 1, 0 and then stays at
                // 0.
                if (self.trailX >= 0) {
                    self.trailX /= 2;
                }
                // Frames advance only when gameState is 7 and the game is not frozen; an actor
                // with no animation or a negative animFrame is left as it is.
                if (Game.gameState == 7 && !Game.frozen) {
                    if (self.animIndex == -1 || self.animFrame < 0) {
                        continue;
                    }
                    // animFrame counts draws of the current frame, which lasts table[state][timer
                    // * 2 + 1] draws; with a duration of 3 the frame changes on the third draw.
                    // When state or animTimer is out of range the limit is -1, so the frame
                    // changes at once.
                    self.animFrame++;
                    int state = self.state;
                    int timer = self.animTimer;
                    if (self.animFrame < ((state < 0 || state >= anim.counts.length) ? -1 :
                            ((timer < 0 || timer >= anim.counts[state]) ? -1 : (anim.table[state][(timer << 1) + 1])))) {
                        continue;
                    }
                    self.animTimer++;
                    // Passing the last frame wraps animTimer to 0 and sets active, which the kind
                    // handlers in updateActors read as the end of a loop.
                    if (self.animTimer >= anim.counts[state]) {
                        self.animTimer = 0;
                        self.active = true;
                    }
                    // getValue supplies the next frame index, masked to 0-255.
                    self.animIndex = anim.getValue(state, self.animTimer) & 0xFF;
                    self.animFrame = 0;
                }
            }
        }
        // Restores the full-view clip that the per-part clips narrowed.
        Game.graphics.setClip(0, 0, Game.viewWidth, Game.viewHeight);
    }

    /**
     * True when the camera rectangle at (x, y), viewWidth by viewHeight, touches the view box of
     * record idx, edges included; record 28 counts as in view wherever the camera is. For example,
     * cameraX 100 with viewWidth 240 covers 100-340, which meets a box spanning 250-550.
     */
    private static boolean isInView(int x, int y, int idx) {
        if (idx == 28) {
            return true;
        }
        if (x <= bounds[idx][2] && y <= bounds[idx][3] && x + Game.viewWidth >= bounds[idx][0] && y + Game.viewHeight >= bounds[idx][1]) {
            return true;
        }
        return false;
    }

    /**
     * Returns the highest-index visible actor, other than target, whose kind is 2, 7, 12, 13, 15,
     * 24 or below 1 and that target collides with, or null if none does. The kind checks come
     * first, so collidesWith runs only for those candidates.
     */
    static Actor findTarget(Actor target) {
        for (int idx = actorCount - 1; idx >= 0; idx--) {
            Actor candidate;
            if ((candidate = actors[idx]) != null && candidate.flags[3] && candidate != target &&
                    (candidate.kind == 2 || candidate.kind == 7 || candidate.kind == 13 || candidate.kind == 15 ||
                            candidate.kind == 12 || candidate.kind == 24 || candidate.kind < 1) &&
                    target.collidesWith(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Moves the highest-index record whose published type is 23 and subtype 4 to pixel (x, y),
     * stored in 1/256 px, and starts an animation chosen from spawnChoices[0]. Lower matches are
     * ignored, and nothing happens when no record matches.
     */
    public static void triggerAt(int x, int y) {
        for (int idx = actorCount - 1; idx >= 0; idx--) {
            if (actorTypes[idx] == 23 && actorSubtypes[idx] == 4) {
                actors[idx].posX = x << 8;
                actors[idx].posY = y << 8;
                actors[idx].setAnimation(spawnChoices[0][Math.abs(Game.random.nextInt(spawnChoices[0].length - 1))], 1);
                return;
            }
        }
    }

    /**
     * Runs one game tick. Records are visited from the highest index down: records entering the
     * view are spawned, records leaving it are despawned, and each remaining visible actor moves,
     * gains acceleration and runs the handler for its kind. The tick ends with an eased camera
     * move toward actors[Game.focusIndex].
     */
    public final void updateActors() {
        for (int idx = actorCount - 1; idx >= 0; idx--) {
            Actor me = actors[idx];
            if (isInView(cameraX, cameraY, idx)) {
                if (me == null) {
                    // spawnActor returns null when all 30 pool slots are taken; the null check
                    // further down then skips the record for this tick.
                    me = spawnActor(idx);
                }
            } else if (me != null && idx > 2 && idx != 18 &&
                    !me.flags[2] && !me.equals(sentinelActor)) {
                // Pack the actor's flags back into its record and return its pool slot
                // Despawns an actor that has left its view box. Indices 0-2 and 18, actors with
                // flags[2] set, and the sentinel are never despawned.
                // Byte 2 of the 19-byte record holds the flags: bit 0 is flags[0], bit 1 flags[1],
                // bit 2 flags[2] and bit 3 flags[3]. For example, flags[0] with flags[3] packs to
                // 9.
                byte flagBits = 0;
                if (me.flags[0]) {
                    flagBits = 1;
                }
                if (me.flags[1]) {
                    flagBits += 2;
                }
                if (me.flags[2]) {
                    flagBits += 4;
                }
                if (me.flags[3]) {
                    flagBits += 8;
                }
                liveData[dataOffsets[idx] + 2] = flagBits;
                actors[idx] = null;
                // Frees the first pool slot recorded for this index and resets its Actor, so the
                // slot keeps no state from this record.
                for (int k = 0; k < 30; k++) {
                    if (poolOwners[k] == idx) {
                        poolInUse[k] = false;
                        actorPool[k].reset();
                        break;
                    }
                }
                // A despawned record gets no behaviour this tick.
                continue;
            }
            if (me == null) {
                continue;
            }
            // Hidden actors and actors without an animation do not act.
            if (!me.flags[3] || me.animIndex == -1) {
                continue;
            }
            // Kinds 1 or below, 11, 12, 16 and 18 act even off screen; other kinds act only while
            // Actor.isOnScreen holds.
            if (me.kind > 1 && me.kind != 11 && me.kind != 12 &&
                    me.kind != 16 && me.kind != 18 && !Actor.isOnScreen(me)) {
                continue;
            }
            // While frozen, spawning and despawning still happen, but no actor acts and cooldowns
            // do not run down.
            if (Game.frozen) {
                continue;
            }
            // cooldown counts down by one per tick and stops at 0.
            if (me.cooldown > 0) {
                me.cooldown--;
            }
            // The kinds listed here call move(false) before acceleration is applied; kinds not
            // listed, such as 11, 12, 30 or 34, are not moved here.
            switch (me.kind) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 31:
                case 32:
                case 33:
                case 36:
                case 38:
                case 48: {
                    me.move(false);
                    break;
                }

            }
            // Acceleration is added once per tick. Downward speed is capped at 4096, which is 16
            // px per tick; horizontal speed has no cap here.
            me.velX += me.accelX;
            me.velY += me.accelY;
            if (me.velY > 4096) {
                me.velY = 4096;
            }
            switch (me.kind) {
                case 0: {
                    me.updateState();
                    break;
                }

                case 1: {
                    Actor player = actors[0];
                    // States other than 0, 2, 3, 6 and 7 follow the player. State 10 sits 123 px
                    // above it (31488 / 256), and state 8 sits 20 px above it (5120 / 256).
                    if (me.state != 0 && me.state != 8 && me.state != 3 && me.state != 6 && me.state != 2 && me.state != 7 && me.state != 10) {
                        me.posX = player.posX;
                        me.posY = player.posY;
                    }
                    if (me.state == 10) {
                        me.posX = player.posX;
                        me.posY = player.posY - 31488;
                    }
                    if (me.state == 8) {
                        me.posX = player.posX;
                        me.posY = player.posY - 5120;
                    }
                    // Only states 0 and 2 break out of this switch and reach the pickup test after
                    // it; every other state ends this actor's tick with continue.
                    switch (me.state) {
                        case 0:
                            // Overlap test of two 16 by 16 px boxes with strict edges, done only
                            // while player.state is 0 or 1. A pickup sets gotItem, plays player
                            // animation 0 and copies params[0] to itemType and params[1..3] to
                            // itemData.
                            if ((player.posX >> 8) + 16 > me.posX >> 8 && player.posX >> 8 < (me.posX >> 8) + 16 && (player.posY >> 8) + 16 > me.posY >> 8 && player.posY >> 8 < (me.posY >> 8) + 16 && (player.state == 1 || player.state == 0)) {
                                Game.gotItem = true;
                                player.setAnimation(0, 1);
                                Game.itemData[0] = me.params[1];
                                Game.itemData[1] = me.params[2];
                                Game.itemData[2] = me.params[3];
                                Game.itemType = me.params[0];
                                Game.itemFlag = true;
                                Game.itemFlag2 = true;
                            }
                            break;

                        case 1:
                            if ((player.posX >> 8) + 16 > me.posX >> 8 && player.posX >> 8 < (me.posX >> 8) + 16 && (player.posY >> 8) + 16 > me.posY >> 8 && player.posY >> 8 < (me.posY >> 8) + 16) ;
                            continue;

                        case 2: {
                            break;
                        }

                        case 3: {
                            if ((player.posX >> 8) + 16 > me.posX >> 8 &&
                                    player.posX >> 8 < (me.posX >> 8) + 16 &&
                                    (player.posY >> 8) + 16 > me.posY >> 8 &&
                                    player.posY >> 8 < (me.posY >> 8) + 16) ;
                            continue;
                        }

                        case 6: {
                            // While Game.busy is false, in stage 2 and with the focus elsewhere,
                            // the focus returns to the player on the 16th such tick.
                            if (!Game.busy && Game.stage == 2 && Game.focusIndex != 0) {
                                me.stateTimer++;
                                if (me.stateTimer > 15) {
                                    Game.focusIndex = 0;
                                    me.stateTimer = 0;
                                }

                            }
                            continue;
                        }

                        case 7:
                            // State 7 accepts the pickup in any player state and plays player
                            // animation 14.
                            if ((player.posX >> 8) + 16 > me.posX >> 8 && player.posX >> 8 < (me.posX >> 8) + 16 && (player.posY >> 8) + 16 > me.posY >> 8 && player.posY >> 8 < (me.posY >> 8) + 16) {
                                Game.gotItem = true;
                                player.setAnimation(14, 1);
                                Game.itemData[0] = me.params[1];
                                Game.itemData[1] = me.params[2];
                                Game.itemData[2] = me.params[3];
                                Game.itemType = me.params[0];
                                Game.itemFlag = true;
                                Game.itemFlag2 = true;
                            }
                            continue;

                        default:
                            continue;
                    }
                    if ((player.posX >> 8) + 16 > me.posX >> 8 && player.posX >> 8 < (me.posX >> 8) + 16 && (player.posY >> 8) + 16 > me.posY >> 8 && player.posY >> 8 < (me.posY >> 8) + 16 && (player.state == 1 || player.state == 0)) {
                        Game.gotItem = true;
                        player.setAnimation(0, 1);
                        Game.itemData[0] = me.params[1];
                        Game.itemData[1] = me.params[2];
                        Game.itemData[2] = me.params[3];
                        Game.itemType = me.params[0];
                        Game.itemFlag = true;
                        Game.itemFlag2 = true;
                        // A pickup with hp 1 while bonusTimer is 0 starts bonusTimer at 5 and
                        // hides this actor. Any pickup while bonusTimer runs becomes itemType 6,
                        // clears the timer and hides the actor. In the remaining case the actor
                        // stays.
                        if (me.hp == 1 && Game.bonusTimer == 0) {
                            Game.bonusTimer = 5;
                            me.flags[3] = false;
                            me.flags[2] = false;
                        } else if (Game.bonusTimer != 0) {
                            Game.itemType = 6;
                            Game.bonusTimer = 0;
                            me.flags[3] = false;
                            me.flags[2] = false;
                        }
                    }
                    break;
                }

                case 2: {
                    me.updateBoss();
                    break;
                }

                case 3: {
                    me.updateMonster();
                    break;
                }

                case 4: {
                    me.updateAttack();
                    break;
                }

                case 5: {
                    me.updateAttack();
                    break;
                }

                case 6: {
                    me.interact();
                    break;
                }

                case 8: {
                    me.updateSpecial();
                    break;
                }

                case 9: {
                    me.updateStunned();
                    break;
                }

                case 10: {
                    // Publishes kind and pixel position at this actor's slot in actorTypes, actorX
                    // and actorY.
                    actorTypes[me.slot] = me.kind;
                    actorX[me.slot] = me.posX >> 8;
                    actorY[me.slot] = me.posY >> 8;
                    Actor player = actors[0];
                    if (player.collidesWith(me)) {
                        // Contact costs the player 10 unless player.state is 11 or 15 to 18,
                        // player.state is above 30, or player.kind is 12. The flag passed is true
                        // when the player is left of this actor.
                        if (player.state != 16 && player.state != 15 && player.state != 17 && player.state != 18 && player.state != 11 && player.state <= 30 && player.kind != 12) {
                            player.damageTarget(10, player.posX < me.posX, me.slot);
                        }
                    }
                    me.interact();
                    // State 0 switches to animation 1 after a loop, and state 2 turns into kind 9
                    // after a loop.
                    switch (me.state) {
                        case 0:
                            if (me.active) {
                                me.setAnimation(1, 1);
                            }
                            break;

                        case 1:
                            // Walking goes on while x stays between 30 px and 20 px short of the
                            // map's right edge (mapColumns[0] * tileW), no contact value 3 is on
                            // the left while flags[0] is false or on the right while it is true,
                            // and the player is not near on both axes. Otherwise animation 2
                            // starts.
                            if (me.posX >> 8 <= Game.mapColumns[0] * Game.tileW - 20 && me.posX >> 8 >= 30 && (me.leftContact != 3 || me.flags[0]) && (me.rightContact != 3 || !me.flags[0]) && (!me.isNearPlayerX(12800) || !me.isNearPlayerY(10))) {
                                break;
                            }
                            me.setAnimation(2, 1);
                            break;

                        case 2:
                            if (me.active) {
                                me.changeKind(9, 0, false);
                            }
                            break;

                    }
                    break;
                }

                case 11: {
                    actorTypes[me.slot] = me.kind;
                    actorX[me.slot] = me.posX >> 8;
                    actorY[me.slot] = me.posY >> 8;
                    Actor player = actors[0];
                    if (player.collidesWith(me)) {
                        if (player.state != 16 && player.state != 15 && player.state != 17 && player.state != 18 && player.state != 11 && player.state <= 30 && player.kind != 12) {
                            player.damageTarget(10, player.posX < me.posX, me.slot);
                        }
                    }
                    me.interact();
                    switch (me.state) {
                        case 0:
                            if (me.active) {
                                me.setAnimation(3, 1);
                            }
                            break;

                        case 2:
                            if (me.active) {
                                // Each finished grab loop takes 10 from stats[1] before the throw
                                // below.
                                Game.stats[1] -= 10;
                                me.setAnimation(4, 1);
                                // Throws the player 54 px ahead of the way this actor faces and 50
                                // px up (12800). If stats[1] has run out, the player becomes
                                // kind 6 instead.
                                player.posX = me.posX + ((me.flags[0] ? -54 : 54) << 8);
                                player.posY = me.posY - 12800;
                                Game.cameraLock = true;
                                if (Game.stats[1] <= 0) {
                                    player.setFacing(!me.flags[0]);
                                    player.changeKind(6, 14, false);
                                    break;
                                }
                                player.setAnimation(23, 1);
                                player.setFacing(!me.flags[0]);
                            }
                            break;

                        case 3:
                            // States 3 and 4 end as kind 9, and state 4 also turns the actor
                            // around.
                            if (me.active) {
                                me.changeKind(9, 0, false);
                            }
                            break;

                        case 4:
                            if (me.active) {
                                me.changeKind(9, 0, false);
                                me.setFacing(!me.flags[0]);
                            }
                            break;

                    }
                    break;
                }

                case 12: {
                    // Steps through animations 1 to 4, one per finished loop, then becomes kind
                    // 13.
                    switch (me.state) {
                        case 0:
                            if (me.active) {
                                me.setAnimation(1, 1);
                            }
                            break;

                        case 1:
                            if (me.active) {
                                me.setAnimation(2, 1);
                            }
                            break;

                        case 2:
                            if (me.active) {
                                me.setAnimation(3, 1);
                            }
                            break;

                        case 3:
                            if (me.active) {
                                me.setAnimation(4, 1);
                            }
                            break;

                        case 4:
                            if (me.active) {
                                me.changeKind(13, 0, false);
                            }
                            break;

                    }
                    break;
                }

                case 13: {
                    switch (me.state) {
                        case 0:
                            if (me.active) {
                                me.setAnimation(1, 1);
                            }
                            break;

                        case 1:
                            if (me.active) {
                                me.setAnimation(2, 1);
                            }
                            break;

                        case 2:
                            if (me.active) {
                                // The third animation starts with a flash of colour 0xFF0000, and
                                // the fourth starts with setShake(3, 3, 3), six ticks of 3-px
                                // shake.
                                me.setAnimation(3, 1);
                                Game.flash(0xFF0000, 0);
                            }
                            break;

                        case 3:
                            if (me.active) {
                                me.setAnimation(4, 1);
                                setShake(3, 3, 3);
                            }
                            break;

                        case 4:
                            if (me.active) {
                                me.changeKind(0, 0, false);
                            }
                            // This check runs every tick in state 4 and comes after the loop
                            // check, so when downContact is not 3 to 6 the actor ends the tick as
                            // kind 0 in state 4.
                            if (me.downContact != 3 && me.downContact != 4 && me.downContact != 5 && me.downContact != 6) {
                                me.changeKind(0, 4, false);
                            }
                            break;

                    }
                    break;
                }

                case 14: {
                    switch (me.state) {
                        case 0:
                            if (me.active) {
                                // Kind 14 hides itself after one loop.
                                me.flags[3] = false;
                            }
                            break;

                    }
                    break;
                }

                case 17: {
                    me.updateSpecial();
                    break;
                }

                case 18: {
                    Actor player = actors[0];
                    player.collidesWith(me);
                    me.interact();
                    switch (me.state) {
                        case 0:
                            if (me.active) {
                                // stateTimer counts finished loops. With limit 5, the sixth loop
                                // starts animation 2 and restarts the count, and earlier loops
                                // replay animation 0. In level 23 the limit is 9, and nothing is
                                // chosen while timeLeft is exactly 500, though the count still
                                // rises.
                                me.stateTimer++;
                                int limit = 5;
                                if (Game.levelId == 23) {
                                    limit = 9;
                                    if (Game.timeLeft == 500) {
                                        break;
                                    }
                                }
                                if (me.stateTimer > limit) {
                                    me.setAnimation(2, 1);
                                    me.stateTimer = 0;
                                } else {
                                    me.setAnimation(0, 1);
                                }
                            }
                            break;

                        case 1:
                            // A player standing on contact 3, unless of kind 12 or 13, becomes
                            // kind 6 in state 14 and loses 9 from stats[1] on each tick this
                            // holds.
                            if (player.downContact == 3 && player.kind != 12 && player.kind != 13) {
                                player.changeKind(6, 14, false);
                                Game.stats[1] -= 9;
                            }
                            if (me.active) {
                                me.setAnimation(0, 1);
                            }
                            break;

                        case 2:
                            if (me.active) {
                                me.setAnimation(1, 1);
                                // setShake(20, 5, 5) gives 40 ticks of 5-px shake.
                                setShake(20, 5, 5);
                            }
                            break;

                        case 4:
                            // With params[0] 0, crossing left of 255 px pins the actor at 65280
                            // (255 px), hides it and the records at slot - 5 and slot - 4, shows
                            // records 12 to 33 and plays cue 12. Otherwise x is held at 371 px or
                            // more (94976 / 256).
                            if (me.params[0] == 0) {
                                if (me.posX >> 8 < 255) {
                                    me.posX = 65280;
                                    me.flags[3] = false;
                                    me.flags[2] = false;
                                    actors[me.slot - 5].flags[2] = false;
                                    actors[me.slot - 5].flags[3] = false;
                                    actors[me.slot - 4].flags[2] = false;
                                    actors[me.slot - 4].flags[3] = false;
                                    for (int i = 12; i < 34; i++) {
                                        actors[i].flags[2] = true;
                                        actors[i].flags[3] = true;
                                    }
                                    Game.playCue(12);
                                }
                                break;
                            }
                            if (me.posX >> 8 < 371) {
                                me.posX = 94976;
                            }
                            break;

                    }
                    break;
                }

                case 19: {
                    Actor player = actors[0];
                    if (player.collidesWith(me) &&
                            player.state != 16 &&
                            player.state != 15 &&
                            player.state != 17 &&
                            player.state != 18 &&
                            player.state != 11 &&
                            player.state <= 30 &&
                            player.kind != 12) {
                        // Touching this kind costs 2, with the same state and kind exceptions as
                        // kind 10.
                        player.damageTarget(2, player.posX < me.posX, me.slot);
                    }
                    switch (me.state) {
                        case 0:
                            if (me.active) {
                                // Works like kind 18 state 0, but the limit is 10 in level 23, and
                                // the count does not rise while timeLeft is 500.
                                int limit = 5;
                                if (Game.levelId == 23) {
                                    limit = 10;
                                    if (Game.timeLeft == 500) {
                                        break;
                                    }
                                }
                                me.stateTimer++;
                                if (me.stateTimer > limit) {
                                    me.setAnimation(1, 1);
                                    me.stateTimer = 0;
                                } else {
                                    me.setAnimation(0, 1);
                                }
                            }
                            break;

                        case 1:
                            if (me.active) {
                                me.setAnimation(2, 1);
                                // The three following records start animation 3 together with this
                                // one.
                                actors[me.slot + 1].setAnimation(3, 1);
                                actors[me.slot + 2].setAnimation(3, 1);
                                actors[me.slot + 3].setAnimation(3, 1);
                            }
                            break;

                        case 2:
                            if (me.active) {
                                me.setAnimation(0, 1);
                            }
                            break;

                        case 3:
                            if (me.active) {
                                me.setAnimation(4, 1);
                            }
                            break;

                    }
                    break;
                }

                case 20: {
                    Actor player = actors[0];
                    player.collidesWith(me);
                    // Velocity in whole pixels per tick. At stateTimer 0 and a fall speed of
                    // exactly 10 px, horizontal speed picks the animation: 4 or more gives 6, -7
                    // or less gives 8, -3 to 3 gives 7, and -4 to -6 ends on 3.
                    int dx = me.velX >> 8;
                    int dy = me.velY >> 8;
                    if (me.stateTimer == 0 && dy == 10) {
                        if (dx <= -4) {
                            me.setAnimation(2, 1);
                        }
                        if (dx >= 4) {
                            me.setAnimation(6, 1);
                            me.stateTimer = 0;
                        } else if (dx <= -7) {
                            me.setAnimation(8, 1);
                            me.stateTimer = 0;
                        } else if (dx <= 3 && dx >= -3) {
                            me.setAnimation(7, 1);
                            me.stateTimer = 0;
                        } else {
                            me.setAnimation(3, 1);
                            me.stateTimer = 0;
                        }
                    }
                    switch (me.state) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            // In states 1 to 8 a finished loop clears stateTimer, and being
                            // blocked in the direction of travel returns the actor to animation 0.
                            if (me.active) {
                                me.stateTimer = 0;
                            }
                            if (me.isBlocked(me.velX > 0)) {
                                me.setAnimation(0, 1);
                            }
                            break;

                    }
                    break;
                }

                case 21: {
                    me.updateStunned();
                    break;
                }

                case 22: {
                    switch (me.state) {
                        case 3:
                            if (me.active) {
                                // Kind 22 becomes kind 21 after its state 3 loop.
                                me.changeKind(21, 0, false);
                            }
                            break;

                    }
                    break;
                }

                case 23:
                case 24: {
                    me.updateSeek();
                    break;
                }

                case 26: {
                    Actor player = actors[0];
                    if (player.collidesWith(me)) {
                        // The same exceptions as kind 10 apply, except that player.kind 12 is not
                        // spared.
                        if (player.state != 16 && player.state != 15 && player.state != 17 && player.state != 18 && player.state != 11 && player.state <= 30) {
                            player.damageTarget(10, player.posX < me.posX, me.slot);
                        }
                    }
                    switch (me.state) {
                        case 3:
                            if (me.active) {
                                me.setAnimation(4, 1);
                            }
                            break;

                        case 4:
                            if (me.active) {
                                me.setAnimation(5, 1);
                            }
                            break;

                        case 5:
                            // Only while itemFlag is clear: state 5 unlocks switch 7 if it is
                            // still 0, and sets itemFlag unless a key is held.
                            if (!Game.itemFlag) {
                                if (Game.switches[7] == 0) {
                                    Game.unlock(7);
                                }
                                if (!Game.keyHeld) {
                                    Game.itemFlag = true;
                                }
                            }
                            break;
                    }
                    break;
                }

                case 27: {
                    Actor player = actors[0];
                    player.collidesWith(me);
                    switch (me.state) {
                        case 0:
                            // Takes hold of the player when canInteract is true and the player is
                            // not already in state 25. The player becomes kind 0 in state 25 at
                            // this actor's x and faces by params[0]: 0 gives false, 1 gives true,
                            // and other values leave facing unchanged.
                            if (me.canInteract() && player.state != 25) {
                                player.changeKind(0, 25, false);
                                me.setAnimation(1, 1);
                                player.posX = me.posX;
                                if (me.params[0] == 0) {
                                    player.setFacing(false);
                                }
                                if (me.params[0] == 1) {
                                    player.setFacing(true);
                                }
                            }
                            break;

                        case 1:
                            if (me.active) {
                                me.setAnimation(0, 1);
                            }
                            break;

                    }
                    break;
                }

                case 28: {
                    Actor player = actors[0];
                    if (player.collidesWith(me)) {
                        // Damage 10 whenever player.state is 25 or below.
                        if (player.state == 0 || player.state <= 25) {
                            player.damageTarget(10, player.posX < me.posX, me.slot);
                        }
                    }
                    switch (me.state) {
                        case 3:
                            if (me.active) {
                                me.setAnimation(8, 1);
                            }
                            break;

                        case 8:
                            // State 8 goes back to animation 3 when canInteract holds and
                            // params[0] is 0.
                            if (me.canInteract() && me.params[0] == 0) {
                                me.setAnimation(3, 1);
                            }
                            break;

                    }
                    break;
                }

                case 29: {
                    Actor player = actors[0];
                    if (player.collidesWith(me)) {
                        if (player.state == 0 || player.state <= 25) {
                            player.damageTarget(10, player.posX < me.posX, me.slot);
                        }
                    }
                    switch (me.state) {
                        case 0:
                            if (me.canInteract()) {
                                me.setAnimation(1, 1);
                            }
                            break;

                        case 1:
                            if (me.active) {
                                // params[0] names the animation played after the first loop.
                                me.setAnimation(me.params[0], 1);
                            }
                            break;

                        case 2:
                            if (me.active) {
                                me.setAnimation(0, 1);
                            }
                            break;

                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            // States 3 to 6 last 100 ticks, then animation 2 starts.
                            me.stateTimer++;
                            if (me.stateTimer >= 100) {
                                me.stateTimer = 0;
                                me.setAnimation(2, 1);
                            }
                            break;

                    }
                    break;
                }

                case 30: {
                    Actor player = actors[0];
                    if (player.collidesWith(me)) {
                        if (player.state == 0 || player.state <= 25) {
                            player.damageTarget(10, player.posX < me.posX, me.slot);
                        }
                    }
                    switch (me.state) {
                        case 1:
                        case 3:
                            // Acts only when params[0] is 1 and Game.busy is false; kind 31 sets
                            // params[0] to 1 on the two records after it. State 1 starts animation
                            // 2 and state 3 starts animation 5.
                            if (me.params[0] == 1 && !Game.busy) {
                                if (me.state == 1) {
                                    me.setAnimation(2, 1);
                                    break;
                                }
                                me.setAnimation(5, 1);
                            }
                            break;

                        case 2:
                            if (me.active) {
                                me.setAnimation(0, 1);
                                // Ending the loop hands the camera back to the player and unlocks
                                // it.
                                Game.focusIndex = 0;
                                Game.cameraLock = false;
                            }
                            break;

                        case 5:
                            if (me.active) {
                                me.setAnimation(4, 1);
                            }
                            break;

                    }
                    break;
                }

                case 31: {
                    Actor player = actors[0];
                    player.collidesWith(me);
                    switch (me.state) {
                        case 0:
                            if (me.canInteract()) {
                                me.setAnimation(1, 1);
                                // On interaction, arms the next two records by setting their
                                // params[0] to 1, locks the camera and moves the focus to the next
                                // record.
                                actors[me.slot + 1].params[0] = 1;
                                actors[me.slot + 2].params[0] = 1;
                                Game.cameraLock = true;
                                Game.focusIndex = me.slot + 1;
                            }
                            break;

                    }
                    break;
                }

                case 32: {
                    me.updateAiTargeting();
                    break;
                }

                case 33: {
                    Actor player = actors[0];
                    if (player.collidesWith(me)) {
                        if (player.state != 16 && player.state != 15 && player.state != 17 && player.state != 18 && player.state != 11 && player.state <= 30 && player.kind != 12) {
                            player.damageTarget(10, player.posX < me.posX, me.slot);
                        }
                    }
                    switch (me.state) {
                        case 0:
                            if (me.active) {
                                me.setAnimation(2, 1);
                            }
                            break;

                        case 1:
                            if (me.active) {
                                me.changeKind(32, 0, false);
                            }
                            break;

                        case 2:
                            me.stateTimer++;
                            // After the 16th tick in state 2, the actor starts animation 1 and
                            // jumps to the player's x.
                            if (me.stateTimer > 15) {
                                me.setAnimation(1, 1);
                                me.posX = player.posX;
                                me.hitAnim = 0;
                            }
                            break;

                    }
                    break;
                }

                case 34: {
                    switch (me.state) {
                        case 0:
                            // Scripted level events that run only while Game.busy is false, each
                            // level keyed to its stage. For example, level 11 plays cue 0 while
                            // cameraX is past 150 px in stage 0, and in stage 1 it hides this
                            // actor while cameraX is below 40.
                            if (!Game.busy) {
                                if (Game.levelId == 11) {
                                    if (cameraX > 150 && Game.levelId == 11 && Game.stage == 0) {
                                        Game.playCue(0);
                                    } else if (cameraX < 40 && Game.levelId == 11 && Game.stage == 1) {
                                        me.flags[3] = false;
                                    }

                                } else if (Game.levelId == 12) {
                                    if (cameraX > 30 && Game.levelId == 12 && Game.stage == 1) {
                                        Game.playCue(2);
                                    } else if (cameraX < 40 && Game.levelId == 12 && Game.stage == 2) {
                                        me.flags[3] = false;
                                    }

                                } else if (Game.levelId == 13) {
                                    if (cameraX > 30 && Game.levelId == 13 && Game.stage == 2) {
                                        Game.playCue(3);
                                    } else if (cameraX < 40 && Game.levelId == 13 && Game.stage == 3) {
                                        me.flags[3] = false;
                                    }

                                } else if (Game.levelId == 14) {
                                    if (cameraX > 30 && Game.levelId == 14 && Game.stage == 3) {
                                        Game.playCue(4);
                                    } else if (cameraX < 40 && Game.levelId == 14 && Game.stage == 4) {
                                        me.flags[3] = false;
                                    }

                                } else if (Game.levelId == 16) {
                                    if (cameraX > 30 && Game.levelId == 16 && Game.stage == 4) {
                                        Game.playCue(5);
                                    } else if (cameraX < 40 && Game.levelId == 16 && Game.stage == 5) {
                                        me.flags[3] = false;
                                    }

                                } else if (Game.levelId == 17) {
                                    if (cameraX > 30 && Game.levelId == 17 && Game.stage == 6) {
                                        Game.playCue(7);
                                        break;
                                    }
                                    // In level 17 stage 9, the record before this one starts
                                    // animation 1 if it is in state 0.
                                    if (cameraX > 30 && Game.levelId == 17 && Game.stage == 9 && actors[me.slot - 1].state == 0) {
                                        actors[me.slot - 1].setAnimation(1, 1);
                                    }
                                }
                            }
                            break;

                        case 3:
                            if (me.active) {
                                me.setAnimation(4, 1);
                                Game.playCue(10);
                            }
                            break;

                        case 4:
                            if (me.active) {
                                // After its last loop this actor hides itself, starts animations
                                // on the records at slot + 1, slot + 2, slot - 2 and slot - 3, and
                                // shakes the camera for 16 ticks of 8 px.
                                me.flags[3] = false;
                                actors[me.slot + 1].setAnimation(4, 1);
                                actors[me.slot - 2].setAnimation(7, 1);
                                actors[me.slot + 2].setAnimation(4, 1);
                                actors[me.slot - 3].setAnimation(4, 1);
                                setShake(8, 8, 8);
                            }
                            break;

                        case 5:
                            if (me.active) {
                                me.setAnimation(6, 1);
                                Game.playCue(21);
                            }
                            break;

                    }
                    break;
                }

                case 35: {
                    switch (me.state) {
                        case 1:
                            if (me.active) {
                                me.setAnimation(0, 1);
                                // The next record starts animation 3 when this one returns to
                                // animation 0.
                                actors[me.slot + 1].setAnimation(3, 1);
                            }
                            break;

                    }
                    break;
                }

                case 36: {
                    final Actor player = actors[0];
                    if (player.collidesWith(me)) {
                        if (player.state == 0 || player.state <= 25) {
                            // Touching this kind costs 100 while player.state is 25 or below.
                            player.damageTarget(100, player.posX < me.posX, me.slot);
                        }
                    }
                    switch (me.state) {
                        case 0:
                            // Starts animation 1 once it stands on contact 3, and returns the
                            // focus to the player.
                            if (me.downContact == 3) {
                                me.setAnimation(1, 1);
                                Game.focusIndex = 0;
                            }
                            break;

                        case 1:
                            if (me.active) {
                                if (Game.itemFlag) {
                                    me.setAnimation(0, 1);

                                }
                                // While x is left of 1570 - viewWidth, each loop locks the camera
                                // at this actor's x. setCameraBounds(x, x + viewWidth) sets both
                                // limits to x, so with x 500 the camera stays at 500, or at the
                                // map's right limit if that is lower. Beyond that point the bounds
                                // are released.
                                if (me.posX >> 8 < 1570 - Game.viewWidth) {
                                    setCameraBounds(me.posX >> 8, (me.posX >> 8) + Game.viewWidth);
                                    me.setAnimation(1, 1);
                                    setShake(3, 1, 1);
                                } else {
                                    releaseCameraBounds();
                                }
                            }
                            break;

                        case 4:
                            // Once the player passes 176 px, this actor returns to animation 0 and
                            // takes the camera focus.
                            if (player.posX >> 8 > 176) {
                                me.setAnimation(0, 1);
                                Game.focusIndex = me.slot;
                            }
                            break;

                    }
                    break;
                }

                case 38: {
                    me.updateAi();
                    break;
                }

                case 39: {
                    me.interact();
                    break;
                }

                case 41:
                case 42:
                case 43:
                case 44:
                case 45: {
                    // Publishes this kind at actorTypes[params[3]]. In states 0, 3, 6 and 7 the
                    // actor copies the player's position and facing, and states 2, 4 and 8 switch
                    // animation after a loop.
                    actorTypes[me.params[3]] = me.kind;
                    Actor player = actors[0];
                    switch (me.state) {
                        case 0:
                            me.posX = player.posX;
                            me.posY = player.posY;
                            me.flags[0] = player.flags[0];
                            break;

                        case 2:
                            if (me.active) {
                                me.setAnimation(7, 1);
                            }
                            break;

                        case 3:
                            me.posX = player.posX;
                            me.posY = player.posY;
                            me.flags[0] = player.flags[0];
                            break;

                        case 4:
                            if (me.active) {
                                me.setAnimation(3, 1);
                            }
                            break;

                        case 6:
                        case 7:
                            me.posX = player.posX;
                            me.posY = player.posY;
                            me.flags[0] = player.flags[0];
                            break;

                        case 8:
                            if (me.active) {
                                me.setAnimation(3, 1);
                            }
                            break;

                    }
                    break;
                }

                case 47: {
                    // Publishes the kind the same way as kinds 41 to 45; state 0 only calls
                    // interact.
                    actorTypes[me.params[3]] = me.kind;
                    Actor player = actors[0];
                    switch (me.state) {
                        case 0:
                            me.interact();
                            break;

                    }
                    break;
                }

            }
        }
        // Eased camera step, taken after all actors have acted.
        moveCamera(false, actors[Game.focusIndex]);
    }

    /**
     * Limits one camera step toward the offset delta, where limit is the followed actor's speed in
     * px per tick. Offsets within that speed pass unchanged. Larger ones become a catch-up of 1, 2
     * or 8 px, chosen by whether the remaining distance is under 8, under 16 or more, plus the
     * speed when it points the same way. For example, delta 30 with limit 4 leaves 26 and steps 8
     * + 4 = 12; delta 30 with limit 0 steps 8; delta -5 with limit 2 steps -1.
     */
    private static int clampStep(int delta, int limit) {
        if (Math.abs(delta) > Math.abs(limit)) {
            if (limit != 0 && delta / limit > 0) {
                delta -= limit;
            }
            if (delta > 0) {
                if (delta < 8) {
                    delta = 1;
                } else if (delta < 16) {
                    delta = 2;
                } else {
                    delta = 8;
                }
                if (limit > 0) {
                    delta += limit;
                }
            } else {
                if (delta > -8) {
                    delta = -1;
                } else if (delta > -16) {
                    delta = -2;
                } else {
                    delta = -8;
                }
                if (limit < 0) {
                    delta += limit;
                }
            }
        }
        return delta;
    }

    /**
     * Returns liveData to the snapshot taken by update(), drops spawned actors above index 1 whose
     * hitCount is 0, frees their pool slots and hides the sentinel. The freed pool Actors are
     * reset only when spawnActor reuses them.
     */
    static void resetCamera(boolean snap) {
        System.arraycopy(snapshotData, 0, liveData, 0, liveData.length);
        for (int idx = 0; idx < actorCount; idx++) {
            if (actors[idx] != null && !actors[idx].equals(actors) && idx > 1 && actors[idx].hitCount == 0) {
                actors[idx] = null;
                // Frees the pool slot that spawnActor marked with this index.
                for (int k = 0; k < 30; k++) {
                    if (poolOwners[k] == idx) {
                        poolInUse[k] = false;
                    }
                }
            }
        }
        if (sentinelActor != null) {
            sentinelActor.flags[3] = false;
        }
    }

    /**
     * Doubles steps so each requested step becomes a pair of opposite moves. setShake(3, 3, 3)
     * gives six ticks of -3, +3, -3, +3, -3, +3 on each axis, which sum to zero. Passing 0 stops
     * the shake.
     */
    static void setShake(int steps, int ampX, int ampY) {
        if (steps != 0) {
            steps <<= 1;
        } else {
            shakeStepsX %= 2;
            shakeStepsY %= 2;
        }
        shakeStepsX = steps;
        shakeStepsY = steps;
        shakeAmpX = ampX;
        shakeAmpY = ampY;
    }

    /**
     * (-1, -1) pins the camera where it is. Otherwise minX is a camera x, floored at 0, and maxX
     * is a right view edge, so the largest camera x is maxX - viewWidth, capped at the map's last
     * full view. For example, (100, 500) with viewWidth 240 on a 1000-px map allows camera x from
     * 100 to 260.
     */
    public static void setCameraBounds(int minX, int maxX) {
        if (minX == -1 && maxX == -1) {
            clampMinX = cameraX;
            clampMaxX = cameraX;
        } else {
            clampMinX = minX;
            if (minX < 0) {
                clampMinX = 0;
            }
            if ((clampMaxX = maxX - Game.viewWidth) > Game.mapColumns[0] * Game.tileW - Game.viewWidth) {
                clampMaxX = Game.mapColumns[0] * Game.tileW - Game.viewWidth;
            }

        }
        cameraClamped = true;
    }

    /**
     * Restores the whole map range, 0 to mapColumns[0] * tileW - viewWidth, and stops clamping.
     */
    public static void releaseCameraBounds() {
        clampMinX = 0;
        clampMaxX = Game.mapColumns[0] * Game.tileW - Game.viewWidth;
        cameraClamped = false;
    }

    /**
     * Aims the view so the target sits in its middle: a target at 640 px with viewWidth 240 gives
     * targetX 520. snap jumps there and sets cameraDirty; otherwise clampStep eases toward it, and
     * the cameraClamped bounds and the shake apply. On both paths the map edges clamp the camera,
     * the player is kept on the map, and Game.busy is set from how the camera moved.
     */
    private static void moveCamera(boolean snap, Actor target) {
        int targetX = (target.posX >> 8) - (Game.viewWidth >> 1);
        int targetY = (target.posY >> 8) - (Game.viewHeight >> 1);

        int dxCam;
        int dyCam;

        // For these kinds, facingStep shifts the view sideways. The vertical aim is always the
        // target's centre.
        if (target.kind < 1 || target.kind == 2 || target.kind == 6) {
            dxCam = targetX + (target.facingStep - cameraX);
            dyCam = targetY - cameraY;
        } else if (target.kind == 12 || target.kind == 24 || target.kind == 22) {
            dxCam = targetX + (target.facingStep - cameraX);
            dyCam = targetY - cameraY;
        } else {
            dxCam = targetX - cameraX;
            dyCam = targetY - cameraY;
        }

        if (snap) {
            Game.cameraDirty = true;
            cameraX += dxCam;
            cameraY += dyCam;
        } else {
            // The target's velocity in whole pixels per tick is the speed that clampStep lets the
            // camera match.
            int stepX = clampStep(dxCam, target.velX >> 8);
            int stepY = clampStep(dyCam, target.velY >> 8);
            cameraY += stepY;
            cameraX += stepX;

            if (cameraClamped) {
                if (cameraX < clampMinX) {
                    cameraX = clampMinX;
                }
                // The player push uses cameraX after the left clamp but before the right one, and
                // keeps the player 24 px inside each view edge.
                if (actors[0].posX >> 8 < cameraX + 24) {
                    actors[0].posX = cameraX + 24 << 8;
                } else if (actors[0].posX >> 8 > cameraX + Game.viewWidth - 24) {
                    actors[0].posX = cameraX + Game.viewWidth - 24 << 8;
                }

                if (cameraX > clampMaxX) {
                    cameraX = clampMaxX;
                }
            }

            // Shake is added after the bound clamp, so it can move the camera past clampMinX or
            // clampMaxX; only the map edges below limit it.
            if (shakeStepsY > 0) {
                cameraY += shakeStepsY % 2 == 1 ? shakeAmpY : -shakeAmpY;
                shakeStepsY--;
            }

            if (shakeStepsX > 0) {
                cameraX += shakeStepsX % 2 == 1 ? shakeAmpX : -shakeAmpX;
                shakeStepsX--;
            }
        }

        if (cameraX < 0) {
            cameraX = 0;
        }

        // A player left of 16 px is put back at 16 px (4096).
        if (actors[0].posX >> 8 < 16) {
            actors[0].posX = 4096;
        }

        if (cameraX > Game.mapColumns[0] * Game.tileW - Game.viewWidth) {
            cameraX = Game.mapColumns[0] * Game.tileW - Game.viewWidth;
        }

        if (cameraY < 0) {
            cameraY = 0;
        }

        // This block runs only when the camera is pinned to the bottom of the map. A player more
        // than 64 px below the map loses 10 from stats[1] and goes back to its last standing place.
        if (cameraY > Game.mapRows[0] * Game.tileH - Game.viewHeight) {
            cameraY = Game.mapRows[0] * Game.tileH - Game.viewHeight;
            if ((actors[0].posY >> 8) - 64 > Game.mapRows[0] * Game.tileH) {
                Game.stats[1] -= 10;
                // Addition binds tighter than <<, so this is (lastTileX ± 5) << 8. The player lands 5
                // px on the facing side of lastTileX, in 1/256 px.
                actors[0].posX = Game.lastTileX + (actors[0].flags[0] ? 5 : -5) << 8;
                actors[0].posY = Game.lastTileY << 8;
                if (Game.stats[1] <= 0) {
                    Game.resetLevel();
                }
            }
        }

        // An unchanged camera clears busy and leaves lastCameraX and lastCameraY as they were.
        if (lastCameraX == cameraX && lastCameraY == cameraY) {
            Game.busy = false;
            return;
        }

        // A jump of exactly 8 px on either axis, the largest catch-up clampStep makes for a still
        // target, marks the camera busy, and several kind handlers wait for busy to clear. In
        // level 2 every camera move counts as busy.
        if (Math.abs(cameraX - lastCameraX) == 8 || Math.abs(cameraY - lastCameraY) == 8) {
            Game.busy = true;
        } else {
            Game.busy = false;
        }

        if (!Game.busy && Game.levelId == 2) {
            Game.busy = true;
        }

        lastCameraX = cameraX;
        lastCameraY = cameraY;
    }
}
