import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The canvas that cMIDlet shows. Its thread runs one tick and one frame every 50 ms: story pages
 * before each level and the ending, then the level itself with its status strip, item notices,
 * cue texts, pause menu and fades. Every member the other classes read is static.
 */
public final class Game extends Canvas implements Runnable {
    static boolean started;
    private static boolean running;
    private static final Object lock = new Object();
    private static GameWorld world;

    static Graphics graphics;
    static Random random = new Random();

    static final int viewWidth = 176;
    static final int viewHeight = 204;
    static final int tileW = 16;
    static final int tileH = 16;
    static int[] mapColumns = new int[1];
    static int[] mapRows = new int[1];
    private static byte[] map;

    static Image firstSprite;
    static Image secondSprite;
    static Image thirdSprite;
    static Image fourthSprite;
    static Image fifthSprite;

    /**
     * 3 while a story page shows, 7 while a level is played.
     */
    static int gameState;
    static boolean paused;
    static boolean frozen;
    static int focusIndex;
    static boolean busy;
    static boolean cameraDirty;
    static boolean cameraLock;

    /**
     * One bit a key: digits 0-9 are bits 0-9, UP, DOWN, LEFT, RIGHT and FIRE bits 10-14, # bit 19.
     * pressedKeys also holds keys pressed and released since the last tick.
     */
    static int heldKeys;
    static int pressedKeys;
    static boolean keyHeld;
    private static int lastKey;
    private static int lastAction;

    /**
     * Input is read while slots[3] is not negative.
     */
    static int[] slots = new int[4];
    static boolean inputLocked;
    static boolean jumpLock;
    static byte cycle;
    static int pendingAction;
    static int delayTimer;
    static int flashTimer;

    /**
     * stats[1] is HP, stats[3] energy and stats[4] its most.
     */
    static int[] stats = new int[5];
    private static final int fullHp = 100;
    static int lastTileX;
    static int lastTileY;
    static int damage = 10;
    static int bossHp;
    private static int fullBossHp;
    private static boolean bossLevel;
    static boolean bossDefeated;
    static boolean gameOver;
    static boolean levelComplete;
    static boolean playerDying;
    private static boolean restartAsked;
    static int score;

    static int levelId;
    static int levelCode;
    static int stage;
    static int timeLeft;
    private static final int firstLevel = 11;
    private static final int lastLevel = 12;

    static boolean gotItem;
    static int itemType;
    static int[] itemData = new int[3];
    static boolean itemFlag;
    static boolean itemFlag2;
    static int bonusTimer;
    static byte[] unlocked = new byte[32];
    static byte[] switches = new byte[32];
    static byte[] collected = new byte[32];

    private static Hashtable texts = new Hashtable();
    private static String pageText;
    private static boolean pageDrawn;
    /**
     * The level that starts after the story page; 0 after the ending, which starts a new game.
     */
    private static int nextLevel;
    private static String notice;
    private static int cue = -1;
    private static int menuIndex;
    private static boolean helpShowing;
    private static final String[] menuItems = { "Continue", "Help", "More games", "Exit" };
    private static int fade;
    private static boolean fadeDone;
    private static int flashColour;
    private static int flashFrames;

    public Game() {
        this.setFullScreenMode(true);
        world = new GameWorld();
        GameWorld.animations = new AnimationData[49];
        for (int i = 0; i < GameWorld.animations.length; i++) {
            GameWorld.animations[i] = new AnimationData();
        }
        try {
            firstSprite = Image.createImage("/sprite0.png");
            secondSprite = Image.createImage("/sprite1.png");
            thirdSprite = Image.createImage("/sprite2.png");
            fourthSprite = Image.createImage("/sprite3.png");
            fifthSprite = Image.createImage("/sprite4.png");
            // The text file holds sections, each a line "[name]" followed by its text.
            String all = new String(readResource("/text.txt"), "UTF-8");
            int start = all.indexOf('[');
            while (start >= 0) {
                int end = all.indexOf(']', start);
                int next = all.indexOf("\n[", end);
                texts.put(all.substring(start + 1, end), all.substring(end + 1, next < 0 ? all.length() : next).trim());
                start = next < 0 ? -1 : next + 1;
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        newGame();
    }

    public void start() {
        started = true;
        running = true;
        new Thread(this).start();
    }

    public void run() {
        while (running) {
            long frameStart = System.currentTimeMillis();
            synchronized (lock) {
                tick();
            }
            // A menu choice may have ended the MIDlet; its display no longer paints.
            if (!running) {
                break;
            }
            this.repaint();
            this.serviceRepaints();
            long wait = 50 - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    static void release() {
        running = false;
    }

    public void showNotify() {
        heldKeys = 0;
        pressedKeys = 0;
        keyHeld = false;
    }

    public void hideNotify() {
        if (gameState == 7) {
            paused = true;
        }
    }

    protected void keyPressed(int keyCode) {
        int bit = this.keyBit(keyCode);
        heldKeys |= bit;
        pressedKeys |= bit;
        keyHeld = true;
        lastAction = this.getGameAction(keyCode);
        lastKey = keyCode;
    }

    protected void keyReleased(int keyCode) {
        heldKeys &= ~this.keyBit(keyCode);
        keyHeld = heldKeys != 0;
    }

    private int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << keyCode - KEY_NUM0;
        }
        if (keyCode == KEY_POUND) {
            return 0x80000;
        }
        switch (this.getGameAction(keyCode)) {
            case UP:
                return 1 << 10;
            case DOWN:
                return 1 << 11;
            case LEFT:
                return 1 << 12;
            case RIGHT:
                return 1 << 13;
            case FIRE:
                return 1 << 14;
        }
        return 0;
    }

    private static void tick() {
        int key = lastKey;
        lastKey = 0;
        if (gameState != 7) {
            if (key != 0 && pageDone()) {
                if (nextLevel == 0) {
                    newGame();
                } else {
                    startLevel(nextLevel);
                }
            }
        } else if (paused) {
            if (key != 0) {
                menuKey(key);
            }
        } else if (key == -6 || key == -7 || key == KEY_STAR) {
            paused = true;
        } else if (fade == 2) {
            if (fadeDone) {
                if (gameOver) {
                    showPage(levelId == lastLevel ? 0 : levelId + 1);
                } else {
                    GameWorld.resetCamera(false);
                    play();
                }
            }
        } else {
            if (cue >= 0 && key != 0 && pageDone()) {
                cue = -1;
                frozen = false;
                stage++;
            }
            world.updateActors();
            if (bonusTimer > 0) {
                bonusTimer--;
            }
            Actor player = GameWorld.actors[0];
            // A restart waits for the death states 29-32 to play out.
            if (gameOver || restartAsked && (player.state < 29 || player.state > 32)) {
                fade = 2;
                fadeDone = false;
            }
            if (gotItem) {
                gotItem = false;
                notice = text("item" + itemType);
            }
            if (notice != null && TickCounter.isIntervalReached(40)) {
                notice = null;
            }
        }
        pressedKeys = heldKeys;
    }

    /**
     * A key shows the whole page, the next turns it; true once the last page is closed. Keys
     * before the page is first drawn, and so laid out, are passed over.
     */
    private static boolean pageDone() {
        if (!pageDrawn) {
            return false;
        }
        if (!TextPager.isPageComplete()) {
            TextPager.showFullPage();
            return false;
        }
        if (TextPager.nextPage()) {
            return false;
        }
        TextPager.reset(false);
        return true;
    }

    private static void menuKey(int key) {
        if (helpShowing) {
            TextPager.resetScroll();
            helpShowing = false;
        } else if (lastAction == UP) {
            menuIndex = (menuIndex + menuItems.length - 1) % menuItems.length;
        } else if (lastAction == DOWN) {
            menuIndex = (menuIndex + 1) % menuItems.length;
        } else if (lastAction == FIRE || key == KEY_NUM5) {
            switch (menuIndex) {
                case 0:
                    paused = false;
                    break;
                case 1:
                    TextPager.resetScroll();
                    helpShowing = true;
                    break;
                case 2:
                    cMIDlet.instance.openWebsiteAndExit();
                    break;
                case 3:
                    cMIDlet.instance.destroyApp(true);
                    break;
            }
        }
    }

    private static void newGame() {
        score = 0;
        stage = 0;
        stats[3] = 0;
        stats[4] = 50;
        for (int i = 0; i < unlocked.length; i++) {
            unlocked[i] = 0;
            switches[i] = 0;
            collected[i] = 0;
        }
        showPage(firstLevel);
    }

    /**
     * Shows the story of a level, or the ending for level 0.
     */
    private static void showPage(int level) {
        gameState = 3;
        nextLevel = level;
        pageText = text(level == 0 ? "ending" : "story" + level);
        pageDrawn = false;
        TextPager.reset(false);
    }

    /**
     * A level file holds the columns and rows as 16-bit values, a tile-type byte a cell row by
     * row, then the 19-byte actor records (record 0 is the player) to the end of the file.
     */
    private static void startLevel(int id) {
        byte[] level;
        try {
            level = readResource("/level" + id + ".bin");
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        GameWorld.reset();
        mapColumns[0] = readShort(level, 0);
        mapRows[0] = readShort(level, 2);
        map = new byte[mapColumns[0] * mapRows[0]];
        System.arraycopy(level, 4, map, 0, map.length);
        byte[] records = new byte[level.length - 4 - map.length];
        System.arraycopy(level, 4 + map.length, records, 0, records.length);
        bossLevel = false;
        fullBossHp = 0;
        for (int offset = 0; offset < records.length; offset += 19) {
            loadActorKind(records[offset]);
            // The hp byte of the boss (kind 3) or the guardian (kind 32) is the bossHp the level
            // starts with.
            if (records[offset] == 3 || records[offset] == 32) {
                bossLevel = true;
                fullBossHp = records[offset + 3] & 0xFF;
            }
        }
        GameWorld.load(records, records.length);
        GameWorld.clearPositions();
        GameWorld.releaseCameraBounds();
        levelId = id;
        play();
    }

    /**
     * Starts the loaded level, or starts it again, with full HP and a fade-in.
     */
    private static void play() {
        stats[1] = fullHp;
        bossHp = fullBossHp;
        gameOver = false;
        levelComplete = false;
        playerDying = false;
        restartAsked = false;
        frozen = false;
        cue = -1;
        notice = null;
        focusIndex = 0;
        world.update();
        gameState = 7;
        fade = 1;
    }

    /**
     * Asks for the level to start again once the player's death has played.
     */
    static void resetLevel() {
        restartAsked = true;
        playerDying = true;
    }

    /**
     * Reads /anim<kind>.bin once into GameWorld.animations[kind]. All values are bytes unless
     * said: the atlas number; a part count, then srcX, srcY, w and h a part; a frame count, then
     * 8 bytes a frame (body box left, top, right, bottom, then the attack box); for each frame a
     * part count, then part, transform, x and y offset a part; a state count, then for each state
     * a pair count, its (frame, ticks) pairs, and velX, velY, accelX and accelY as 16-bit values.
     */
    static void loadActorKind(int kind) {
        AnimationData anim = GameWorld.animations[kind];
        if (anim.header != null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(Game.class.getResourceAsStream("/anim" + kind + ".bin"));
            anim.atlas = in.readUnsignedByte();
            anim.header = readBlock(in, 4);
            anim.data = readBlock(in, 8);
            anim.rowIndex = new byte[anim.data.length / 8][];
            for (int i = 0; i < anim.rowIndex.length; i++) {
                anim.rowIndex[i] = readBlock(in, 4);
            }
            int states = in.readUnsignedByte();
            anim.table = new byte[states][];
            anim.counts = new byte[states];
            anim.offsets = new short[states * 4];
            for (int i = 0; i < states; i++) {
                anim.table[i] = readBlock(in, 2);
                anim.counts[i] = (byte) (anim.table[i].length / 2);
                for (int j = 0; j < 4; j++) {
                    anim.offsets[i * 4 + j] = in.readShort();
                }
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    private static byte[] readBlock(DataInputStream in, int size) throws IOException {
        byte[] block = new byte[in.readUnsignedByte() * size];
        in.readFully(block);
        return block;
    }

    private static byte[] readResource(String name) throws IOException {
        InputStream in = Game.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static String text(String name) {
        String s = (String) texts.get(name);
        return s == null ? "" : s;
    }

    /**
     * Signed big-endian 16-bit value.
     */
    static int readShort(byte[] bytes, int offset) {
        return (short) (bytes[offset] << 8 | bytes[offset + 1] & 0xFF);
    }

    /**
     * The tile type at a cell; 0 outside the map.
     */
    static byte getTile(int col, int row) {
        if (col < 0 || row < 0 || col >= mapColumns[0] || row >= mapRows[0]) {
            return 0;
        }
        return map[row * mapColumns[0] + col];
    }

    static void addScore(int points) {
        score += points;
    }

    static void collectItem(int id) {
        unlocked[id] = 1;
    }

    static void unlock(int id) {
        switches[id] = 1;
    }

    /**
     * Freezes the world and shows cue n's text until its last page is closed.
     */
    static void playCue(int n) {
        if (cue < 0) {
            cue = n;
            frozen = true;
            pageDrawn = false;
            TextPager.reset(false);
        }
    }

    /**
     * Fills the next frame, or the next n frames, with the colour.
     */
    static void flash(int colour, int n) {
        flashColour = colour;
        flashFrames = Math.max(1, n);
    }

    static void playHitSound() {
        try {
            Manager.playTone(84, 60, 80);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the first hidden actor of that kind at (x, y) px in that state. a, b and c are unused.
     */
    static void spawnEffect(int kind, int state, int a, int b, int c, int x, int y) {
        for (int i = 0; i < GameWorld.actorCount; i++) {
            Actor actor = GameWorld.actors[i];
            if (actor != null && actor.kind == kind && !actor.flags[3]) {
                actor.posX = x << 8;
                actor.posY = y << 8;
                actor.flags[3] = true;
                actor.setAnimation(state, 1);
                return;
            }
        }
    }

    /**
     * The pause menu, or the help text while it scrolls; drawn by GameWorld.drawActors.
     */
    static void showMenu(int menu) {
        Graphics g = graphics;
        g.setColor(0);
        if (helpShowing) {
            g.fillRect(0, 0, viewWidth, viewHeight);
            TextPager.drawScrolling(g, text("help"), 0, 8, viewWidth - 40, viewHeight - 16);
            return;
        }
        int top = (viewHeight - menuItems.length * 20) / 2;
        g.fillRect(30, top - 10, viewWidth - 60, menuItems.length * 20 + 20);
        g.setFont(FontConfig.font);
        for (int i = 0; i < menuItems.length; i++) {
            g.setColor(i == menuIndex ? 0xFFFF00 : 0xFFFFFF);
            g.drawString((i == menuIndex ? "> " : "") + menuItems[i], viewWidth / 2, top + i * 20, Graphics.TOP | Graphics.HCENTER);
        }
    }

    protected void paint(Graphics g) {
        synchronized (lock) {
            graphics = g;
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            if (gameState != 7) {
                TextPager.drawPageText(g, pageText, 0xFFFFFF, 8, 8, viewWidth - 16, viewHeight - 16);
                pageDrawn = true;
                FadeTransition.updateFade(g, false, 4);
                return;
            }
            g.setColor(0x6090D0);
            g.fillRect(0, 0, viewWidth, viewHeight);
            drawMap(g);
            GameWorld.drawActors();
            if (!paused) {
                if (flashFrames > 0) {
                    flashFrames--;
                    FadeTransition.fillBackground(g, flashColour);
                }
                g.setFont(FontConfig.font);
                if (notice != null) {
                    g.setColor(0xFFFF00);
                    g.drawString(notice, viewWidth / 2, 4, Graphics.TOP | Graphics.HCENTER);
                }
                if (cue >= 0) {
                    TextPager.drawOutlinedText(g, text("cue" + cue), 0xFFFFFF, 0, 8, 8, viewWidth - 16, viewHeight - 16);
                    pageDrawn = true;
                }
                if (fade == 1 && FadeTransition.updateFade(g, false, 0)) {
                    fade = 0;
                } else if (fade == 2) {
                    if (fadeDone) {
                        FadeTransition.fillBackground(g, 0);
                    } else {
                        fadeDone = FadeTransition.updateFade(g, true, 2);
                    }
                }
            }
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0);
            g.fillRect(0, viewHeight, viewWidth, this.getHeight() - viewHeight);
            g.setColor(0xFFFFFF);
            g.setFont(FontConfig.font);
            g.drawString("HP " + stats[1] + " EN " + stats[3] + "/" + stats[4] + " " + score + (bossLevel ? " BOSS " + bossHp : ""), 2, viewHeight + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Flat cells: 3 solid, 4 a one-way platform, 5 and 6 slopes rising to the right and left.
     */
    private static void drawMap(Graphics g) {
        for (int row = GameWorld.cameraY / tileH; row <= (GameWorld.cameraY + viewHeight) / tileH; row++) {
            for (int col = GameWorld.cameraX / tileW; col <= (GameWorld.cameraX + viewWidth) / tileW; col++) {
                int x = col * tileW - GameWorld.cameraX;
                int y = row * tileH - GameWorld.cameraY;
                switch (getTile(col, row)) {
                    case 3:
                        g.setColor(0x705030);
                        g.fillRect(x, y, tileW, tileH);
                        break;
                    case 4:
                        g.setColor(0xC09040);
                        g.fillRect(x, y, tileW, 4);
                        break;
                    case 5:
                        g.setColor(0x508030);
                        g.fillTriangle(x, y + tileH, x + tileW, y + tileH, x + tileW, y);
                        break;
                    case 6:
                        g.setColor(0x508030);
                        g.fillTriangle(x, y, x, y + tileH, x + tileW, y + tileH);
                        break;
                }
            }
        }
    }
}
