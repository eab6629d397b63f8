import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game canvas: owns the frame loop, the keys and the state every controller reads.
 * Positions are 8.8 fixed point (px << 8) unless a name or comment says px; angles take 256
 * steps per turn; the map is 16-px tiles, grouped in 1024-px sectors.
 */
final class Game extends GameView implements Runnable {
    // No initializer: GameView's static block sets it before this class is initialized.
    static int canvasState;
    // Read by Layout, ScreenMetrics and UnitController when they are initialized.
    static int screenWidth = 240;
    static int screenHeight = 320;
    /** Half and three quarters of a turn; quarterTurn is the first of the three bands. */
    static int halfTurn = 128;
    static int threeQuarterTurn = 192;
    /** App state; -1 ends the frame loop, 2 = game lost. */
    static int gameState;
    /** Milliseconds of the last frame. */
    static int frameTime;
    /** Frames since the start. */
    static int tick;
    /** System time of this frame, ms. */
    static long currentTime;
    /** Frames each game key has been held, 0 when up. */
    static int[] keyHoldTime = new int[20];
    /** The Graphics of the frame being painted. */
    static Graphics graphics;
    static Graphics effectLayer;

    // Constants of angles, speeds and directions.
    static int quarterTurn = 64;
    /** Divides speeds and trig values into 8.8 steps. */
    static int speedDivisor = 256;
    /** {x, y} of the 16 directions, scale 256: 0 = +x, 4 = -y, 8 = -x, 12 = +y. */
    static int[] dirVectors = new int[32];
    static int damageScale = 256;
    static int zoomLevel = 1;
    /** Play area, px. */
    static int viewW = 240;
    static int viewH = 320;
    // Tuning values that come with the game data (0 until it is loaded).
    static int accelRate;
    static int activeRange;
    static int comboHitType;
    static int crashDamage;
    static int dashHitType;
    static int gameMode;
    static int hitDamage;
    static int hpRadius;
    static int maxRange;
    static int moveScale;
    static int skill;
    static int aimSpeed;
    static int viewRange;
    static int autoAttack;

    // Options.
    static boolean alertCleared, alertFrozen, alertsDisabled, alignedMode, altMode, animationsFrozen,
            ceasefire, damageDisabled, effectsDisabled, effectsEnabled, fastMode, fastMove, forceKill, forceLock, freeAim,
            hintsDisabled, hintsEnabled, holdAnimations, invincible, meleeDisabled, pathingDisabled, protectFlagged,
            reducedEffects, showMarkers, showTrails, skipAi, unlockAll, vehicleInvulnerable;
    /** Kills of the player's target raise the wanted level (dieOnFoot calls recordHit): its only way past 1. */
    static boolean killsRaiseAlert = true;

    // Level data (the level loader fills these).
    /** Tiles across and down (16 px). */
    static int mapWidth;
    static int mapHeight;
    /** Sectors across and down, their size in px and their count. */
    static int sectorCols;
    static int sectorRows;
    static int sectorW = 1024;
    static int sectorH = 1024;
    static int sectorCount;
    /** Per sector: the low 6 bits pick the sector type's records. */
    static byte[] sectorTypes = new byte[0];
    /** Per sector type: zone records of 8 shorts (x, y, -, id, w, h, type, -), px from the sector. */
    static short[][] zoneData = new short[64][];
    /** Per sector type: door/ramp records of 10 shorts. */
    static short[][] doorData = new short[64][];
    /** Per sector type: slope records of 5 shorts (x, y, w, h, pair). */
    static short[][] slopeData = new short[64][];
    /** Per sector type: sidewalk nodes of 7 shorts (x, y, 4 links, exit mask). */
    static short[][] walkGraph = new short[64][];
    /** Per sector: road nodes of 8 shorts (x, y px, lanes in, lanes out, 4 links (sector << 8 | node)). */
    static short[][] roadGraph = new short[0][];
    /** Px per lane. */
    static int laneWidth = 16;
    /** Scripts and routes, per slot: opcode, operands... */
    static short[][] scripts = new short[0][];
    /** Items per sector; null = none. */
    static int[] zoneItemCounts;
    static int[] levelThresholds = new int[0];
    static int[] waveTargets;
    static Actor[] racers = new Actor[0];
    static byte[] racerSteps = new byte[0];
    static int minTile;
    static int maxTile;
    /** Template handed to Actor.createFromData: [0] kind, [2] [3] x, y px, [10] spawn record. */
    static int[] spawnData = new int[12];

    // Resources.
    /** Model banks, index = model id: actors, HUD icons (16) and effects (17), fonts (2). */
    static Model[] models = bank(69);
    static Model[] iconModels = bank(18);
    static Model[] fonts = bank(3);
    static Sprite effectSprite = new Sprite();
    static Sprite trailSprite = new Sprite();
    static Stats stats = new Stats();
    static Stats alarmStats = new Stats();
    static Sound soundPlayer = new Sound();
    /** Point buffer for the models' point lists (10 points a frame) and the count of the last list. */
    static int[] pointBuf = new int[20];
    static int pointCount;

    // Actors.
    static Actor player;
    static Actor driver;
    static Actor missionTarget;
    static Actor escortActor;
    static Actor lastDriver, allyUnit, chargeTarget, duelistA, duelistB, escort, escortUnit, focusUnit, linkedObject,
            linkedTarget, playerProxy, previousPlayer, thrownDriver;

    // Mission, script and alarm state.
    static int missionIndex = -1;
    static int missionType;
    static int missionFlags;
    static int missionWeapon;
    static int missionPhase;
    static int zoneGroup = -1;
    static int zoneIndex = -1;
    static int activeDialog = -1;
    static int activeState = -1;
    static int selectedIndex = -1;
    static int selection = -1;
    static int alertLevel;
    static int alertMode, alertNotice, alertSource, alertState, alarmState, alarmTimer;
    static int messageId;
    static boolean messageShown;
    static int hitBonus;
    static int trafficCount;
    /** People's own count, taken from as walkers leave out of sight; no one is spawned against it. */
    static int activeCount;
    /** Cars of kind 3 the spawner keeps on the roads: as many as the level placed. */
    static int trafficLimit;
    static int spawnCount;
    static int crCounter;
    static int csCounter;
    static int killCount;
    static int deathCount;
    static int score;
    static int money;
    static int moneyDisplay;
    static int armor = -1;
    /** Per weapon: (spare clips << 16) | rounds. */
    static int[] ammo = new int[11];
    static int unlockedBits;
    static int unlockBits;
    static int bonusCounter, bonusRoll, charges, combatTime, cooldownTimer, detectionTimer, effectId, flags, hintLevel,
            hintStep, hitTimer, holdTimer, lastHitResult, lastState, lockIndex, mapType, menuState, messageTimer,
            moveMode, offsetX, offsetY, outOfRangeTicks, pendingAction, progress, promptState, respawnState, screenId,
            stage, themeId, trackedItem, trailLength, tutorialStage, waveIndex;
    static boolean actionBusy, aiming, armorReady, autoAim, blocked, charging, chasing, cutscene, cutsceneActive,
            effectActive, effectOn, enemiesEngaged, alertFading, focusLost, frozen, gameOver, inDialog, inMenu,
            inTransition, linked, mapReady, menuAllowed, menuBlocked, notifyScene, outOfRange, overlayShown,
            passiveMode, paused, pauseMenu, playerArrested, playerBusy, playerDead, playerDriving, playerInZone,
            playerSteerMode, quickFire, raceActive, sceneRunning, scoringActive, scriptBusy, scriptRunning,
            scrolled, secondaryMode, spawnDone, stealthMode, targetLock, targetingLocked, useOwnPosition;
    static int inputLock;
    static boolean inputLocked;

    // Messages.
    static String hintText = "";
    static boolean hintVisible;
    static long hintStart;
    static int hintDuration;
    static String message = "";

    // Camera, view and scratch outputs of Game calls.
    static int cameraSpeed;
    static boolean cameraFollow;
    static boolean cameraDirty, cameraLocked;
    static int cameraSnap;
    static int fadeTime;
    static int fadeDir;
    static boolean hudVisible;
    static boolean splitView;
    static boolean escortInView;
    static int subViewX, subViewY, subViewW, subViewH;
    /** 8.8 top left of the view, written by refreshView. */
    static int viewOriginX, viewOriginY;
    static int scrollX, scrollY, scrollSpeedX, scrollSpeedY;
    static int lastPickupX, lastPickupY;
    static int cursorDx, cursorDy;
    static int markerX, markerY;
    static int dirtyFrames;
    static boolean turnPhase;
    static int probeDx, probeDy, probeDz;
    static int hitZoneId, hitZoneType;
    static int blockCount, stepCount, jumpDir;
    static boolean overLedge;

    private static final Random random = new Random();
    /** Placeholder colour of each tile kind (the art is missing); the level brightens it. */
    private static final int[] TILE_COLORS = {0x404848, 0x506050, 0x2040A0, 0x605040, 0x705030, 0x504060, 0x808030, 0x303030};
    /** cos of the 256 steps of a turn, scale 256. */
    private static final short[] COS = new short[256];
    private static Thread loop;
    private static boolean loopPaused;
    private static int keysHeld;
    private static int keysHit;
    private static int keysLifted;
    private static int keysPressed;
    private static int polledTick;
    private static int keysReleased;

    /** Kind + level byte of every 16-px tile, row-major. */
    static byte[] tiles = new byte[0];
    /** Surface code (0..4) of every tile. */
    static byte[] surfaces = new byte[0];
    /** Data tables [table][row][col]; table 7 holds the car types (rows 192..206). */
    static short[][][] tables = new short[8][][];
    /**
     * Per weapon 0..10: range px, damage, accuracy decay, radius, fire delay, reload ms, max clips,
     * clip size, min and max of state[19], miss threshold.
     */
    static short[][] weapons = new short[11][11];
    /** Per sector: zone items {x, y, type, active} px. */
    static short[][] zoneItems = new short[0][];
    static boolean[] zonesDisabled = new boolean[0];
    /** Model of each car type. */
    static int[] carModels = new int[15];
    static int[] scriptTypes = new int[0];
    static int[] slotTypes = new int[0];
    static int[] excludedImages = new int[0];
    /** Mission/scene events raised and not yet handled. */
    private static int[] events = new int[8];
    private static int eventCount;
    /** Camera target and position, px; the shake timer, ms. */
    private static int targetX, targetY, viewLeft, viewTop, shakeTime;
    /** The player's start, px; ms since the player died or was arrested. */
    private static int startX, startY, respawnTime;
    /** The window opened by openWindow: x, y, w, h, weapon, bits of the icon frames loaded. */
    static int[] window = new int[6];
    /** Mission step ids in order; missionType is the current one. Null = none. */
    static short[] missionSteps;
    static Model messageFont;
    static String messageLines;
    // Status text id, HUD redraw flag, highlighted unit: set by setStatus, refreshHud and
    // selectActor; nothing reads them.
    static int statusId = -1;
    static boolean hudDirty;
    static Actor highlighted;
    static int[] effects = new int[48];
    static int effectCount;
    /** The last 128 skid marks, each {x1, y1, x2, y2, rgb} with 8.8 world points; drawn after the tiles. */
    private static int[][] skidMarks = new int[128][];
    private static int skidCount;

    private final Display display;

    static {
        for (int i = 0; i < 256; i++) {
            COS[i] = (short) Math.floor(Math.cos(i * Math.PI / halfTurn) * 256 + 0.5);
        }
        for (int d = 0; d < 16; d++) {
            dirVectors[d << 1] = COS[(256 - 16 * d) & 255];
            dirVectors[(d << 1) + 1] = COS[(quarterTurn - (256 - 16 * d)) & 255];
        }
        trailSprite.setModel(models[63]);
    }

    private static Model[] bank(int size) {
        Model[] bank = new Model[size];
        for (int i = 0; i < size; i++) {
            bank[i] = new Model(i);
        }
        return bank;
    }

    Game(MIDlet midlet, Display display) {
        this.display = display;
        setFullScreenMode(true);
    }

    void initialize() {
        UnitController.loadShadows();
        loadLevel("/level0.txt");
    }

    void resume() {
        display.setCurrent(this);
        loopPaused = false;
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    static void pause() {
        loopPaused = true;
        clearInput();
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (gameState != -1) {
            long now = System.currentTimeMillis();
            frameTime = (int) Math.min(now - last, 100);
            last = now;
            currentTime = now;
            if (!loopPaused) {
                tick++;
                pollControls();
                if (shakeTime > 0) {
                    shakeTime -= frameTime;
                }
                if (hintVisible && currentTime - hintStart > hintDuration) {
                    hintVisible = false;
                    hintText = "";
                }
                update();
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * One frame of the world: the on-foot player's tick, the driven car, every other actor by
     * kind, the timers no controller advances, every sprite's animation, then the view.
     */
    private static void update() {
        Actor next;
        // Set again by every frame of contact with the police (events 10 and 15).
        promptState = 0;
        for (Actor a = Actor.headObject; a != null; a = next) {
            next = a.next;
            UnitController ctrl = a.ctrl;
            a.homeX = a.posX;
            a.homeY = a.posY;
            a.homeLevel = a.baseLevel;
            // Thrown (fling): it flies its 16-way direction, slowed by drag, and lands when it
            // stands; the controller's timer then times the lying (flag 0x400).
            if (a.thrown) {
                ctrl.timer = 0;
                a.speed = Math.max(a.speed - a.drag * frameTime, 0);
                a.thrown = a.speed > 0;
                a.velX = dirVectors[a.direction << 1] * (a.speed / speedDivisor);
                a.velY = dirVectors[(a.direction << 1) + 1] * (a.speed / speedDivisor);
                ctrl.update();
            }
            if (a.kind == 1) {
                // A dead or arrested player (respawnState 1) lies still until put back.
                if (respawnState == 0) {
                    ctrl.updatePlayerUnit();
                }
                ctrl.updateGrid();
            } else if (a == UnitController.focusCar && a.health > 0) {
                // A driven car with no health left goes the other cars' way, through updateAi,
                // which wrecks it and throws the player out.
                // Launched off a ramp or a ledge, it follows its arc until it lands, as updateAi
                // does for the other cars.
                if (ctrl.inFlight) {
                    ctrl.updateMovement();
                } else {
                    ctrl.updateRace();
                    ctrl.tryLedgeJump(tileIndex(a.posX + 128 >> 8, a.posY + 128 >> 8), a.baseLevel);
                }
                burnFuel(a);
                updateSpeedLevel(a);
            } else if (a.kind == 2 || a.kind == 3) {
                ctrl.updateAi();
            } else if (a.kind == 5 && UnitController.focusCar != null) {
                // A ramp launches the driven car that runs onto it head-on.
                ctrl.tryBoardRamp(UnitController.focusCar);
            } else if (a.kind == 4) {
                ctrl.updateOnFoot();
            } else if (a.kind == 6) {
                ctrl.tickRecycle();
            }
            ctrl.timer += frameTime;
            ctrl.chaseTicks += frameTime;
            ctrl.holdTicks += frameTime;
            ctrl.modeTime += frameTime;
            a.sprite.update();
        }
        spawnTraffic();
        if (inTransition) {
            inTransition = false;
            player.ctrl.commitPosition();
        }
        // The arrest struggle is timed while the player is held.
        if (promptState != 0) {
            holdTimer += frameTime;
        }
        if (respawnState != 0 && (respawnTime += frameTime) > 3000) {
            returnPlayer();
        }
        // The junction lights: one axis drives, all stop after 7200 ms, then the other axis drives.
        Actor.lightTimer += frameTime;
        if (Actor.lightTimer > 8000) {
            Actor.lightTimer = 0;
            Actor.lightPhase = !Actor.lightPhase;
        }
        UnitController.updateTimers();
        respawnPeople();
        refreshView();
    }

    /**
     * After death or arrest: the player is back at the level's start, whole, on foot and no
     * longer wanted (reset clears the alert stage).
     */
    private static void returnPlayer() {
        respawnState = 0;
        respawnTime = 0;
        playerDead = false;
        playerArrested = false;
        useOwnPosition = false;
        player.flags = 0;
        player.posX = startX;
        player.posY = startY;
        player.baseLevel = tileAt(tileIndex(startX, startY)) & 0x1F;
        player.ctrl.reset();
        player.health = player.maxHealth;
        resetView();
    }

    /**
     * A walker of the level's records (kind 4, order 0, no flags, no script) who is gone comes
     * back at a random walk node of the player's sector that is out of view but within hpRadius
     * px by the controller's measure, where it keeps it (isInPlayerRange) and it walks into view.
     */
    private static void respawnPeople() {
        int cell = cellIndexOf(player.posX, player.posY);
        short[] nodes = cell < 0 ? null : walkGraph[sectorTypes[cell] & 0x3F];
        if (nodes == null || nodes.length == 0) {
            return;
        }
        int nodeStart = randomRange(0, nodes.length / 7) * 7;
        int x = nodes[nodeStart] + cell % sectorCols * sectorW << 8;
        int y = nodes[nodeStart + 1] + cell / sectorCols * sectorH << 8;
        if (isOnScreen(x, y) || Actor.approxMagnitude(x - player.posX + 128 >> 8, y - player.posY + 128 >> 8) > hpRadius) {
            return;
        }
        for (int i = 0; i < actors.length / 12; i++) {
            if (actors[i * 12] == 4 && actors[i * 12 + 1] == 0 && actors[i * 12 + 7] == 0 && actors[i * 12 + 8] < 0
                    && findActor(-1, i) == null) {
                spawnRecord(actors, i);
                Actor actor = Actor.headObject;
                actor.posX = x;
                actor.posY = y;
                Actor.updateTerrainState(actor);
                actor.ctrl.setState(0, null);
                return;
            }
        }
    }

    public void drawContent(Graphics g) {
        graphics = g;
        effectLayer = g;
        int left = Sprite.mapInfo[0][13], top = Sprite.scrollY();
        for (int row = top >> 4; row <= top + screenHeight >> 4; row++) {
            for (int col = left >> 4; col <= left + screenWidth >> 4; col++) {
                int tile = tileAt(row < mapHeight && col < mapWidth ? row * mapWidth + col : -1);
                g.setColor(tile < 0 ? 0 : TILE_COLORS[tile >> 5] + (tile & 31) * 0x050505);
                g.fillRect((col << 4) - left, (row << 4) - top, 16, 16);
            }
        }
        for (int i = 0; i < skidMarks.length && skidMarks[i] != null; i++) {
            g.setColor(skidMarks[i][4]);
            g.drawLine((skidMarks[i][0] + 128 >> 8) - left, (skidMarks[i][1] + 128 >> 8) - top,
                    (skidMarks[i][2] + 128 >> 8) - left, (skidMarks[i][3] + 128 >> 8) - top);
        }
        for (int pass = 0; pass < 3; pass++) {
            for (Actor a = Actor.headObject; a != null; a = a.next) {
                if (pass == 0 && a.kind == 7) {
                    a.ctrl.render();
                } else if (pass == 0 && a.kind >= 5 && a.placeSprite()) {
                    a.sprite.render();
                } else if (pass == 1 && (a.kind == 2 || a.kind == 3)) {
                    a.ctrl.drawCars();
                } else if (pass == 2 && a.kind == 4) {
                    a.ctrl.render();
                } else if (pass == 2 && a.kind == 1) {
                    a.ctrl.renderFrame();
                    a.ctrl.drawCaptureBar();
                }
            }
        }
        UnitController.drawMissiles();
        // The hold of an arrest: a plain bar over the player (1), red when it ends in death (3).
        if (promptState != 0) {
            drawProgress(holdTimer * 100 / 1500 << 8, (player.posX + 128 >> 8) - left, (player.posY + 128 >> 8) - top - 40,
                    promptState == 3 ? 0xFF0000 : 0xFFFFFF, -1);
        }
        // Placeholders: the crosshair (aimPoint) in the aim modes 8 and 9, the mode-10 window.
        g.setColor(0xFF0000);
        if (UnitController.mode == 8 || UnitController.mode == 9) {
            g.drawRect((UnitController.aimPoint.posX + 128 >> 8) - left - 8, (UnitController.aimPoint.posY + 128 >> 8) - top - 8, 16, 16);
        }
        if (pauseMenu) {
            g.drawRect(window[0], window[1], window[2], window[3]);
        }
        drawHud();
        if (hintVisible && messageLines != null) {
            messageFont.drawText(g, messageLines, screenWidth >> 1, 40, 3);
        }
        if (message.length() > 0) {
            fonts[2].drawText(g, message, screenWidth >> 1, screenHeight - 60, 3);
        }
    }

    static void setGameState(int state) {
        gameState = state;
    }

    /** Menu screen id (34 with a selection, 35 without); gameplay waits while inMenu. */
    static void openScreen(int id) {
        screenId = id;
        inMenu = true;
    }

    static void openWindow(int x, int y, int w, int h) {
        window[0] = x;
        window[1] = y;
        window[2] = w;
        window[3] = h;
    }

    static void closeWindow() {
        pauseMenu = false;
        window[5] = 0;
    }

    static void loadIcon(int weapon, int frame) {
        window[4] = weapon;
        window[5] |= 1 << frame;
    }

    static void selectTheme(int theme) {
        themeId = theme;
    }

    // Drawing, through the Graphics the callers pass (Game.graphics).

    static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    static void drawRect(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /** Draws the w x h image at x, y with a Sprite transform (0 none, 2 mirror). */
    static void drawImage(Image image, int w, int h, int transform, int x, int y) {
        graphics.drawRegion(image, 0, 0, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Text in a font model at x, y; anchor 3 centres it. */
    static void drawText(Model font, String text, int x, int y, int anchor) {
        font.drawText(graphics, text, x, y, anchor);
    }

    /** Bar filled to (percent >> 8) % in rgb, labelled with text textId unless -1. */
    static void drawProgress(int percent, int x, int y, int rgb, int textId) {
        graphics.setColor(0);
        graphics.drawRect(x - 21, y - 3, 41, 5);
        graphics.setColor(rgb);
        graphics.fillRect(x - 20, y - 2, Math.min(percent >> 8, 100) * 40 / 100, 4);
        if (textId >= 0) {
            graphics.drawString(getText(textId), x, y - 4, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /** Keeps a skid mark between two 8.8 world points for drawContent (the frame update calls it). */
    static void drawSkidLine(int x1, int y1, int x2, int y2, int rgb) {
        skidMarks[skidCount++ % skidMarks.length] = new int[] {x1, y1, x2, y2, rgb};
    }

    /** Frame of a HUD sprite set at x, y (args 5 and 6). */
    static void drawSprite(int set, byte frame, int a, int b, int x, int y, int c, int d, int e) {
        iconModels[set].drawFrameAt(graphics, frame, x, y, 0, 0, 0);
    }

    // Input.

    /** Latches the key edges once a frame; the player's tick calls it again within the frame. */
    static synchronized void pollControls() {
        if (polledTick == tick) {
            return;
        }
        polledTick = tick;
        keysPressed = keysHit;
        keysReleased = keysLifted;
        keysHit = 0;
        keysLifted = 0;
        for (int i = 0; i < keyHoldTime.length; i++) {
            keyHoldTime[i] = (keysHeld & (1 << i)) != 0 ? keyHoldTime[i] + 1 : 0;
        }
    }

    static boolean isKeyPressed(int key) {
        return (keysPressed & (1 << key)) != 0;
    }

    static boolean isKeyDown(int key) {
        return (keysHeld & (1 << key)) != 0;
    }

    static boolean isKeyReleased(int key) {
        return (keysReleased & (1 << key)) != 0;
    }

    /** Forgets all keys until they are pressed again. */
    static synchronized void clearInput() {
        keysHeld = keysHit = keysLifted = keysPressed = keysReleased = 0;
        for (int i = 0; i < keyHoldTime.length; i++) {
            keyHoldTime[i] = 0;
        }
    }

    /** Game key of a phone key: 1-4 arrows, 5 fire, 6-15 NUM0-NUM9, 16 star, 17 pound; 0 none. */
    private int gameKey(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0 + 6;
        }
        if (keyCode == KEY_STAR) {
            return 16;
        }
        if (keyCode == KEY_POUND) {
            return 17;
        }
        switch (getGameAction(keyCode)) {
            case UP: return 1;
            case DOWN: return 2;
            case LEFT: return 3;
            case RIGHT: return 4;
            case FIRE: return 5;
            default: return 0;
        }
    }

    public void onKey(int keyCode) {
        int key = gameKey(keyCode);
        synchronized (Game.class) {
            keysHeld |= 1 << key;
            keysHit |= 1 << key;
        }
    }

    protected void keyReleased(int keyCode) {
        int key = gameKey(keyCode);
        synchronized (Game.class) {
            keysHeld &= ~(1 << key);
            keysLifted |= 1 << key;
        }
    }

    // Math.

    /** Cosine of a 256-step angle, scale 256; with quarterTurn - a it gives the sine. */
    static int cos(int angle) {
        return COS[angle & 255];
    }

    /** min up to, not including, max; min when max <= min. */
    static int randomRange(int min, int max) {
        if (max <= min) {
            return min;
        }
        int r = random.nextInt() % (max - min);
        if (r < 0) {
            r = -r;
        }
        return r + min;
    }

    static int vectorLength(int dx, int dy) {
        return (int) Math.sqrt((double) ((long) dx * dx + (long) dy * dy));
    }

    /** Point t/256 along the curve from 0 through (cx, cy, cz) to (ex, ey, ez), into probeDx/Dy/Dz. */
    static void computeCurve(int cx, int cy, int cz, int ex, int ey, int ez, int t) {
        int u = 256 - t;
        probeDx = (2 * u * t * cx + t * t * ex) >> 16;
        probeDy = (2 * u * t * cy + t * t * ey) >> 16;
        probeDz = (2 * u * t * cz + t * t * ez) >> 16;
    }

    /** 1 when segment AB crosses segment CD, else 0. */
    static int segmentCross(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        long d1 = side(cx, cy, dx, dy, ax, ay);
        long d2 = side(cx, cy, dx, dy, bx, by);
        long d3 = side(ax, ay, bx, by, cx, cy);
        long d4 = side(ax, ay, bx, by, dx, dy);
        return (d1 > 0) != (d2 > 0) && (d3 > 0) != (d4 > 0) ? 1 : 0;
    }

    private static long side(int ax, int ay, int bx, int by, int px, int py) {
        return (long) (bx - ax) * (py - ay) - (long) (by - ay) * (px - ax);
    }

    /** Tile row of y px, clamped into the map. */
    static int clampRow(int py) {
        int row = py >> 4;
        return row < 0 ? 0 : (row >= mapHeight ? mapHeight - 1 : row);
    }

    static int toTileX(int px) {
        return px >> 4;
    }

    static int toTileY(int py) {
        return py >> 4;
    }

    // Map and tiles. A tile byte holds the kind in bits 7-5 and the level in bits 4-0.

    /** Index of the tile under x, y px; -1 outside the map. */
    static int tileIndex(int px, int py) {
        if (px < 0 || py < 0 || px >> 4 >= mapWidth || py >> 4 >= mapHeight) {
            return -1;
        }
        return (py >> 4) * mapWidth + (px >> 4);
    }

    /** Tile byte at an index; -1 outside the map. */
    static int tileAt(int index) {
        return index < 0 || index >= tiles.length ? -1 : tiles[index] & 0xFF;
    }

    /** Sector of an 8.8 position; -1 outside the map. */
    static int cellIndexOf(int x, int y) {
        int col = (x + 128 >> 8) / sectorW;
        int row = (y + 128 >> 8) / sectorH;
        if (x < 0 || y < 0 || col >= sectorCols || row >= sectorRows) {
            return -1;
        }
        return row * sectorCols + col;
    }

    /** Type of the sector under an 8.8 position. */
    static int cellShape(int x, int y) {
        int sector = cellIndexOf(x, y);
        return sector < 0 ? -1 : sectorTypes[sector] & 0x3F;
    }

    /** Kind 160: the level does not count, the tile never blocks. */
    static boolean isWalkable(int tile) {
        return (tile & 0xE0) == 160;
    }

    /** Kind 128: a wall face. */
    static boolean isSolid(int tile) {
        return (tile & 0xE0) == 128;
    }

    /** Kind 32: walking changes level here. */
    static boolean isRamp(int tile) {
        return (tile & 0xE0) == 32;
    }

    /** Kind 96: a stair step. */
    static boolean isStep(int tile) {
        return (tile & 0xE0) == 96;
    }

    /** Kind 0: open floor. */
    static boolean isFreeCell(int tile) {
        return (tile & 0xE0) == 0;
    }

    /** Kind 192: a ledge. */
    static boolean isBlockedTile(int tile) {
        return (tile & 0xE0) == 192;
    }

    /** True when x, y px is off the map, a wall, or more than tolerance levels above level. */
    static boolean isBlocked(int px, int py, int level, int tolerance) {
        int tile = tileAt(tileIndex(px, py));
        return tile < 0 || isSolid(tile) || !isWalkable(tile) && (tile & 0x1F) - level > tolerance;
    }

    /** The two 8.8 points are within maxRange px and no tile between them rises more than 2 levels above the start. */
    static boolean hasLineOfSight(int x0, int y0, int x1, int y1) {
        int ax = x0 + 128 >> 12, ay = y0 + 128 >> 12, bx = x1 + 128 >> 12, by = y1 + 128 >> 12;
        int level = tileAt(tileIndex(ax << 4, ay << 4)) & 0x1F;
        int steps = Math.max(Math.abs(bx - ax), Math.abs(by - ay));
        for (int i = 1; i <= steps; i++) {
            int tile = tileAt(tileIndex((ax + (bx - ax) * i / steps) << 4, (ay + (by - ay) * i / steps) << 4));
            if (tile >= 0 && !isWalkable(tile) && (tile & 0x1F) > level + 2) {
                return false;
            }
        }
        return Actor.approxMagnitude(x1 - x0, y1 - y0) <= maxRange << 8;
    }

    /** Surface code (0..4) under x, y px. */
    static int surfaceAt(int px, int py) {
        int index = tileIndex(px, py);
        return index < 0 || index >= surfaces.length ? 0 : surfaces[index];
    }

    /** Kind (0..7) of the tile under x, y px. */
    static int tileKindAt(int px, int py) {
        return tileAt(tileIndex(px, py)) >> 5 & 7;
    }

    /** The actor stepped onto the tile under x, y px; nothing in the code reads it back. */
    static void markTile(int px, int py) {
    }

    /** Lanes of road node field 2 or 3 in direction dir (0..3), 4 bits per direction. */
    static int laneCount(int sector, int node, int field, int dir) {
        return roadGraph[sector][node * 8 + field] >> (dir << 2) & 15;
    }

    // A script operand: type in bits 15-12, sector or group in bits 11-6, node or record in bits 5-0.

    static short operandSector(int code) {
        return (short) (code >> 6 & 63);
    }

    static short operandIndex(int code) {
        return (short) (code & 63);
    }

    /** 10 = a world object (zone record), else a road node. */
    static int operandType(int code) {
        return code >> 12 & 15;
    }

    /** Shorts taken by a script opcode and its operands. */
    static int opcodeLength(int op) {
        switch (op) {
            case 810: case 813: case 816: case 817: case 823:
                return 1;
            case 815: case 821:
                return 3;
            case 822:
                return 4;
            default:
                return 2;
        }
    }

    private static short[] zoneRecords(int sector) {
        return zoneData[sectorTypes[sector] & 0x3F];
    }

    /** 8.8 left of the sector's zone record. */
    static int worldX(int sector, int record) {
        return (sector % sectorCols * sectorW + zoneRecords(sector)[record * 8]) << 8;
    }

    static int worldY(int sector, int record) {
        return (sector / sectorCols * sectorH + zoneRecords(sector)[record * 8 + 1]) << 8;
    }

    /** Width of the sector's zone record, px. */
    static int sizeX(int sector, int record) {
        return zoneRecords(sector)[record * 8 + 4];
    }

    static int sizeY(int sector, int record) {
        return zoneRecords(sector)[record * 8 + 5];
    }

    static short readTable(int table, int row, int col) {
        short[][] rows = tables[table];
        return rows == null || row >= rows.length || rows[row] == null ? 0 : rows[row][col];
    }

    static boolean isZoneItemActive(int sector, int item) {
        return zoneItems[sector][item * 4 + 3] != 0;
    }

    static int zoneItemX(int sector, int item) {
        return zoneItems[sector][item * 4];
    }

    static int zoneItemY(int sector, int item) {
        return zoneItems[sector][item * 4 + 1];
    }

    static void collectZoneItem(int sector, int item) {
        zoneItems[sector][item * 4 + 3] = 0;
        collectItem(zoneItems[sector][item * 4 + 2], 1, false);
    }

    static boolean isZoneDisabled(int id) {
        return id >= 0 && id < zonesDisabled.length && zonesDisabled[id];
    }

    // Camera and view.

    /** Sets the px point the view moves to, cameraSpeed px a frame (0 = at once). */
    static void centerOn(int px, int py) {
        targetX = px;
        targetY = py;
    }

    /** Puts the view on an 8.8 point at once. */
    static void snapCameraTo(int x, int y) {
        centerOn(x + 128 >> 8, y + 128 >> 8);
        viewLeft = targetX - viewW / 2;
        viewTop = targetY - viewH / 2;
        refreshView();
    }

    /** Steps the view toward its target, keeps it in the map and writes the view origin. */
    static void refreshView() {
        int x = targetX - viewW / 2;
        int y = targetY - viewH / 2;
        if (cameraSpeed > 0) {
            x = viewLeft + Math.max(-cameraSpeed, Math.min(cameraSpeed, x - viewLeft));
            y = viewTop + Math.max(-cameraSpeed, Math.min(cameraSpeed, y - viewTop));
        }
        viewLeft = Math.max(0, Math.min(x, (mapWidth << 4) - viewW));
        viewTop = Math.max(0, Math.min(y, (mapHeight << 4) - viewH));
        int shake = shakeTime > 0 ? randomRange(-2, 3) : 0;
        Sprite.mapInfo[0][13] = viewLeft + shake;
        Sprite.mapInfo[0][14] = viewTop + shake;
        viewOriginX = viewLeft << 8;
        viewOriginY = viewTop << 8;
        Actor.cameraX = viewLeft + viewW / 2;
        Actor.cameraY = viewTop + viewH / 2;
    }

    /** The view follows the player again. */
    static void resetView() {
        cameraFollow = true;
        if (player != null) {
            centerOn(player.posX + 128 >> 8, player.posY + 128 >> 8);
        }
    }

    /** Drops the camera lock on the focused car. */
    static void releaseFocus() {
        cameraLocked = false;
    }

    /** An 8.8 point inside the view. */
    static boolean isOnScreen(int x, int y) {
        int px = x + 128 >> 8, py = y + 128 >> 8;
        return px >= viewLeft && px < viewLeft + viewW && py >= viewTop && py < viewTop + viewH;
    }

    static boolean isOnScreen(Actor actor) {
        return isOnScreen(actor.posX, actor.posY);
    }

    static boolean isOnScreen(UnitController controller) {
        return isOnScreen(controller.self);
    }

    /** The actor is inside the view shrunk by margin px on every side. */
    static boolean isInsideView(Actor actor, int margin) {
        int px = actor.posX + 128 >> 8, py = actor.posY + 128 >> 8;
        return px >= viewLeft + margin && px < viewLeft + viewW - margin && py >= viewTop + margin
                && py < viewTop + viewH - margin;
    }

    static void shakeScreen() {
        shakeTime = 500;
    }

    // Scripts, missions and events.

    /** Queues the event in messageId for the running mission or scene. */
    static void raiseEvent() {
        if (eventCount < events.length) {
            events[eventCount++] = messageId;
        }
    }

    static int pendingEvents() {
        return eventCount;
    }

    /** Shows text messageId once. */
    static void showMessage() {
        messageShown = true;
        message = getText(messageId);
    }

    /** The script step is done: the next step of the mission starts and the events are used up. */
    static void advanceScript() {
        eventCount = 0;
        advanceMission();
    }

    /** The mission moves to its next step; past the last one it is finished. */
    static void advanceMission() {
        missionPhase++;
        messageShown = false;
        if (missionSteps == null || missionPhase >= missionSteps.length) {
            finishMission();
        } else {
            missionType = missionSteps[missionPhase];
        }
    }

    static void finishMission() {
        missionIndex = -1;
        missionType = 0;
        missionPhase = 0;
        missionTarget = null;
    }

    static int scriptType(int script) {
        return script >= 0 && script < scriptTypes.length ? scriptTypes[script] : 0;
    }

    static void endScript() {
        scriptRunning = false;
    }

    /** Runs script slot on the actor from its start; -1 keeps the slot and position the caller set. */
    static void startScript(Actor actor, int slot) {
        if (slot >= 0) {
            actor.scriptSlot = (short) slot;
            actor.ctrl.state[10] = -1;
        }
    }

    static void stopSequence() {
        cutscene = false;
        sceneRunning = false;
    }

    /** (5, 1): the player walked into a linked door; the frame loop ends the transition. */
    static void triggerEvent(int kind, int value) {
        inTransition = true;
    }

    // The callers read nothing back from noteAnimation, endTurn, checkState and onUnitSelected.
    static void noteAnimation(int id) {
    }

    static void resetAction() {
        actionBusy = false;
    }

    static void endTurn() {
    }

    static void checkState(int weapon) {
    }

    static void onUnitSelected(Actor actor) {
    }

    static void onCaptured(int carState) {
        stats.add(0, 1);
    }

    static void onCapturedHostile(int carState) {
        stats.add(1, 1);
    }

    static void recordKill(int type) {
        stats.add(2 + type, 1);
    }

    static void notifyHit() {
        stats.add(5, 1);
    }

    /** A mission actor was hit (6) or killed (7). */
    static void notifyHit(Actor actor, int command) {
        if (command == 7 && actor == missionTarget) {
            advanceMission();
        }
    }

    /** The player's death itself runs in UnitController (action 7), which sets playerDead. */
    static void onDeath(int cause) {
        stats.add(6, 1);
    }

    static void setActorDead(Actor actor, boolean dead) {
        actor.dead = dead;
    }

    // HUD, messages and texts. The texts are missing: a text shows its id.

    static String getText(int id) {
        return "#" + id;
    }

    /** Shows text lines (joined by '\n') in a font until the caller's hintStart + hintDuration. */
    static void showMessage(Model font, String lines, int time) {
        messageFont = font;
        messageLines = lines;
    }

    /**
     * Notes hint n and sets hintVisible for 2500 ms, while the paint shows the current message
     * lines; it sets no text of its own.
     */
    static void showHint(int hint) {
        hintLevel = hint;
        hintVisible = true;
        hintStart = currentTime;
        hintDuration = 2500;
    }

    /** Shows a text in the status line; time -1 = until cleared. */
    static void showMessage(int textId, int x, int y, int time) {
        message = getText(textId);
        messageTimer = time;
    }

    /** Sets hudDirty, which nothing reads. */
    static void refreshHud() {
        hudDirty = true;
    }

    static void resetHud() {
        message = "";
        messageTimer = -1;
    }

    static void refreshMap() {
        dirtyFrames = 3;
    }

    static void refreshEffects() {
        dirtyFrames = 3;
    }

    /** (-1, -2) clears the status line. */
    static void setStatus(int textId, int time) {
        statusId = textId;
    }

    /** Drops the highlight of a selected unit (not Game.selection, the menu's). */
    static void clearSelection() {
        highlighted = null;
    }

    static void selectActor(Actor actor, boolean selected) {
        highlighted = selected ? actor : null;
    }

    // Sound: the sounds are missing, so it is silent.

    static void playSound(int channel, int id, boolean loop) {
    }

    static void playSound(int side) {
    }

    // Actors.

    /** A pedestrian at an 8.8 position, flagged 0x20 when special, in another look when alt. */
    static Actor spawnActor(int x, int y, boolean special, boolean alt) {
        spawnData[0] = 4;
        spawnData[2] = x + 128 >> 8;
        spawnData[3] = y + 128 >> 8;
        spawnData[4] = 0;
        spawnData[5] = 0;
        spawnData[10] = -1;
        spawnData[11] = 0;
        Actor actor = Actor.createFromData(spawnData);
        // The speed step and top speed of the level's people on foot, so that it can walk.
        actor.ctrl.speeds[0] = 256;
        actor.ctrl.speeds[1] = 768;
        actor.baseLevel = tileAt(tileIndex(spawnData[2], spawnData[3])) & 0x1F;
        if (special) {
            actor.flags |= 0x20;
        }
        if (alt) {
            actor.palette = 1;
        }
        return actor;
    }

    /** The actor of a kind (-1 any) placed from spawn record id, or null. */
    static Actor findActor(int kind, int id) {
        for (Actor actor = Actor.headObject; actor != null; actor = actor.next) {
            if (actor.spawnId == id && (kind == -1 || actor.kind == kind)) {
                return actor;
            }
        }
        return null;
    }

    static void trackItem(Actor actor) {
        missionTarget = actor;
    }

    /** The actor's spawn record is used up and does not come back. */
    static void removeSpawn(Actor actor) {
        actor.spawnId = -1;
    }

    /** A picked-up item: amount clips of weapon type (0..10), else amount money. */
    static void collectItem(int type, int amount, boolean flagged) {
        if (type >= 0 && type < ammo.length) {
            int slot = type == 2 || type == 3 ? 1 : type == 5 ? 4 : type;
            UnitController.setAmmo(type, (ammo[slot] >> 16) + 1 + amount);
        } else {
            money += amount;
        }
    }

    /** Ends the hold on an actor (flag 0x400). */
    static void freeActor(Actor actor) {
        actor.flags &= ~0x400;
    }

    /** Leaves aim mode; the view follows the actor again. */
    static void detach(Actor actor) {
        cameraFollow = true;
        centerOn(actor.posX + 128 >> 8, actor.posY + 128 >> 8);
    }

    static void setAnimSet(Actor actor, int set) {
        actor.sprite.setAnim(set, -1);
    }

    static boolean isProtected(Actor actor) {
        return actor == missionTarget || actor == escortActor || (actor.flags & 0x800) != 0;
    }

    static boolean isExcludedImage(int imageId) {
        for (int i = 0; i < excludedImages.length; i++) {
            if (excludedImages[i] == imageId) {
                return true;
            }
        }
        return false;
    }

    /** At most 2 attackers close in on the player at once. */
    static boolean isAttackReady(UnitController controller) {
        int close = 0;
        for (Actor actor = Actor.headObject; actor != null; actor = actor.next) {
            if (actor.ctrl != null && actor.ctrl != controller && actor.ctrl.target == player
                    && actor.ctrl.state[3] == 8) {
                close++;
            }
        }
        return close < 2;
    }

    static int carModelOf(int carState) {
        return carModels[carState];
    }

    static int slotType(int slot) {
        return slot >= 0 && slot < slotTypes.length ? slotTypes[slot] : 0;
    }

    // Effects and area damage.

    /** An effect of a type at an 8.8 point, put in the ring of spawnEffect. */
    static void placeMarker(int x, int y, int type) {
        spawnEffect(x, y, type, 0, 0, -1);
    }

    /** Effect of a type at an 8.8 point, kept in a ring of 16 {x, y, type} that nothing draws. */
    static void spawnEffect(int x, int y, int type, int a, int b, int variant) {
        int i = effectCount++ % 16 * 3;
        effects[i] = x;
        effects[i + 1] = y;
        effects[i + 2] = type;
    }

    static void addEffectAt(int x, int y) {
        placeMarker(x, y, 2);
    }

    /** Every live actor within radius px of an 8.8 point gets damage from source. */
    static void applyAreaDamage(int x, int y, int radius, int damage, Actor source) {
        placeMarker(x, y, 8);
        for (Actor actor = Actor.headObject; actor != null; actor = actor.next) {
            if (actor.ctrl != null && actor.health > 0
                    && vectorLength(actor.posX - x >> 8, actor.posY - y >> 8) <= radius) {
                actor.ctrl.dispatchAction(UnitController.ACT_ATTACK | damage << 8, source);
            }
        }
    }

    /** Weapon 9 thrown at an 8.8 offset from source; it lands there. */
    static void throwToward(int dx, int dy, Actor source) {
        applyAreaDamage(source.posX + dx, source.posY + dy, weaponStat(9, 3), weaponStat(9, 1), source);
    }

    // Weapons.

    static int weaponStat(int weapon, int column) {
        return weapons[weapon][column];
    }

    // The weapon's art and sound are missing: nothing to prepare or show.
    static void prepareWeapon(int weapon) {
    }

    static void onWeaponFired(int weapon) {
    }

    // The level: a text resource of sections, each a keyword and its numbers. "n*v" is v n
    // times, "-" is -1, "0x" starts hex, "#" comments to the end of the line.

    private static java.io.InputStream levelIn;
    private static int runLeft, runValue;
    /** The level's actor records, 12 ints each (see spawnRecord). */
    private static int[] actors = new int[0];

    /**
     * Reads the level's map, sector records, graphs, scripts, mission and tables, prepares the
     * controllers' shared state and spawns the level's actors; the camera goes to the player.
     */
    static void loadLevel(String resource) {
        int[] loadout = new int[0];
        actors = new int[0];
        try {
            levelIn = Game.class.getResourceAsStream(resource);
            for (String key = token(); key != null; key = token()) {
                if (key.equals("MAP")) {
                    mapWidth = number();
                    mapHeight = number();
                    tiles = bytes(mapWidth * mapHeight);
                } else if (key.equals("SURFACES")) {
                    surfaces = bytes(mapWidth * mapHeight);
                } else if (key.equals("SECTORS")) {
                    sectorCols = number();
                    sectorRows = number();
                    sectorCount = sectorCols * sectorRows;
                    sectorTypes = bytes(sectorCount);
                    roadGraph = new short[sectorCount][];
                    zoneItems = new short[sectorCount][];
                    zoneItemCounts = new int[sectorCount];
                } else if (key.equals("ZONES")) {
                    zoneData[number()] = shorts(number() * 8);
                } else if (key.equals("DOORS")) {
                    doorData[number()] = shorts(number() * 10);
                } else if (key.equals("SLOPES")) {
                    slopeData[number()] = shorts(number() * 5);
                } else if (key.equals("WALK")) {
                    walkGraph[number()] = shorts(number() * 7);
                } else if (key.equals("ROADS")) {
                    roadGraph[number()] = shorts(number() * 8);
                } else if (key.equals("ITEMS")) {
                    int sector = number();
                    zoneItemCounts[sector] = number();
                    zoneItems[sector] = shorts(zoneItemCounts[sector] * 4);
                } else if (key.equals("SCRIPT")) {
                    int slot = number();
                    if (slot >= scripts.length) {
                        short[][] grown = new short[slot + 1][];
                        System.arraycopy(scripts, 0, grown, 0, scripts.length);
                        scripts = grown;
                    }
                    scripts[slot] = shorts(number());
                } else if (key.equals("CARS")) {
                    tables[7] = new short[207][];
                    for (int row = 192; row < 207; row++) {
                        tables[7][row] = new short[30];
                        for (int col = 5; col < 30; col++) {
                            tables[7][row][col] = (short) number();
                        }
                    }
                } else if (key.equals("CARMODELS")) {
                    carModels = ints(15);
                } else if (key.equals("WEAPONS")) {
                    for (int w = 0; w < weapons.length; w++) {
                        weapons[w] = shorts(11);
                    }
                } else if (key.equals("TURNS")) {
                    UnitController.turnOrder = ints(number());
                } else if (key.equals("COMBOS")) {
                    UnitController.comboTable = shorts(number());
                } else if (key.equals("SURFACECOLOURS")) {
                    UnitController.surfaceTable = ints(number());
                } else if (key.equals("BUMPS")) {
                    UnitController.bumpTable = bytes(number());
                } else if (key.equals("CARTURNS")) {
                    UnitController.accelTable = ints(number());
                } else if (key.equals("TUNE")) {
                    accelRate = number();
                    activeRange = number();
                    autoAttack = number();
                    comboHitType = number();
                    crashDamage = number();
                    dashHitType = number();
                    gameMode = number();
                    hitDamage = number();
                    hpRadius = number();
                    maxRange = number();
                    moveScale = number();
                    skill = number();
                    aimSpeed = number();
                    viewRange = number();
                    unlockBits = number();
                    alertMode = number();
                } else if (key.equals("MISSION")) {
                    missionIndex = number();
                    missionSteps = shorts(number());
                    missionType = missionSteps[0];
                } else if (key.equals("LOADOUT")) {
                    loadout = ints(number() * 2);
                } else if (key.equals("ACTORS")) {
                    actors = ints(number() * 12);
                }
            }
            levelIn.close();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e.toString());
        }
        Sprite.mapInfo[0][5] = mapWidth << 4;
        Sprite.mapInfo[0][6] = mapHeight << 4;
        GameView.hudY = screenHeight - 54;
        UnitController.loadAttributeTables();
        UnitController.initMissiles();
        UnitController.resetTicks();
        UnitController.resetAttackState();
        new UnitController().resetParticles();
        for (int i = 0; i < loadout.length; i += 2) {
            UnitController.setAmmo(loadout[i], loadout[i + 1]);
        }
        if (UnitController.aimPoint == null) {
            UnitController.aimPoint = new Actor();
            UnitController.aimPoint.ctrl = new UnitController();
            UnitController.aimPoint.ctrl.self = UnitController.aimPoint;
        }
        Actor.headObject = null;
        for (int i = 0; i < actors.length / 12; i++) {
            spawnRecord(actors, i);
        }
        trafficLimit = trafficCount;
        snapCameraTo(player.posX, player.posY);
    }

    /**
     * Replaces a car that left: a new kind-3 car of a random type leaves a random road node of
     * the player's sector on a side with lanes out, in its first lane, toward the node linked on
     * that side. None this frame if that spot is in view or out of activeRange.
     */
    private static void spawnTraffic() {
        int sector = cellIndexOf(player.posX, player.posY);
        if (trafficCount >= trafficLimit || sector < 0 || roadGraph[sector] == null) {
            return;
        }
        int node = randomRange(0, roadGraph[sector].length >> 3);
        int dir = randomRange(0, 4);
        int link = UnitController.nodeLink(sector, node, dir);
        if (link == -1 || laneCount(sector, node, 3, dir) == 0) {
            return;
        }
        Actor car = Actor.createFromData(new int[] {3, 0, roadGraph[sector][node << 3],
                roadGraph[sector][(node << 3) + 1], randomRange(1, 9), 0, dir << 2, 0, -1, 0, -1, -1});
        car.ctrl.state[9] = car.direction;
        car.ctrl.placeAt(sector, node, dir, 1, 1);
        car.ctrl.moveTo(link >> 8, link & 255, dir ^ 2, 1);
        if (isOnScreen(car) || Actor.approxMagnitude(car.posX - player.posX + 128 >> 8,
                car.posY - player.posY + 128 >> 8) > activeRange) {
            car.recycle();
            return;
        }
        trafficCount++;
    }

    /**
     * Spawns actor record i, 12 ints in the spawnData layout ([0] kind, [2] [3] x, y px, [4] model
     * or car type, [5] animation, [6] car direction); the loader's own slots: [1] order, [7] flags,
     * [8] script slot, [9] weapon or item type, [11] the road node a car drives to (-1 none), a
     * walker's top speed ([6] its speed step) or an item's amount.
     */
    private static void spawnRecord(int[] records, int i) {
        System.arraycopy(records, i * 12, spawnData, 0, 12);
        spawnData[10] = i;
        Actor actor = Actor.createFromData(spawnData);
        UnitController ctrl = actor.ctrl;
        actor.flags |= spawnData[7];
        if (actor.kind == 1) {
            player = actor;
            actor.health = actor.maxHealth;
            startX = spawnData[2];
            startY = spawnData[3];
        } else if (actor.kind == 2 || actor.kind == 3) {
            if (spawnData[11] >= 0) {
                ctrl.state[9] = actor.direction;
                ctrl.moveTo(cellIndexOf(actor.posX, actor.posY), spawnData[11], (actor.direction >> 2) ^ 2, 1);
            }
            if (actor.kind == 3) {
                trafficCount++;
            }
        } else if (actor.kind == 4) {
            ctrl.speeds[0] = (short) spawnData[6];
            ctrl.speeds[1] = (short) spawnData[11];
            ctrl.state[0] = (byte) spawnData[9];
            ctrl.canFlee = true;
        } else if (actor.kind == 5) {
            // A ramp faces one of four sides (tryBoardRamp).
            actor.direction = (byte) spawnData[6];
        } else if (actor.kind == 7) {
            actor.item = (short) spawnData[9];
            ctrl.speeds[2] = (short) spawnData[11];
            actor.updateAnimation();
            if ((actor.flags & 0x800) != 0) {
                trackItem(actor);
            }
        }
        if (spawnData[8] >= 0) {
            startScript(actor, spawnData[8]);
            ctrl.stepPathIndex();
        } else if (spawnData[1] != 0 || actor.kind == 4) {
            ctrl.setState(spawnData[1], spawnData[1] != 0 ? player : null);
        }
    }

    /** The next token, null at the end of the file. */
    private static String token() throws java.io.IOException {
        StringBuffer text = new StringBuffer();
        for (int c = levelIn.read(); c != -1; c = levelIn.read()) {
            if (c == '#') {
                while (c != -1 && c != '\n') {
                    c = levelIn.read();
                }
            }
            if (c > ' ') {
                text.append((char) c);
            } else if (text.length() > 0) {
                break;
            }
        }
        return text.length() > 0 ? text.toString() : null;
    }

    private static int number() throws java.io.IOException {
        if (runLeft > 0) {
            runLeft--;
            return runValue;
        }
        String text = token();
        int star = text.indexOf('*');
        if (star > 0) {
            runLeft = Integer.parseInt(text.substring(0, star)) - 1;
            text = text.substring(star + 1);
        }
        runValue = text.equals("-") ? -1
                : text.startsWith("0x") ? Integer.parseInt(text.substring(2), 16) : Integer.parseInt(text);
        return runValue;
    }

    private static byte[] bytes(int n) throws java.io.IOException {
        byte[] values = new byte[n];
        for (int i = 0; i < n; i++) {
            values[i] = (byte) number();
        }
        return values;
    }

    private static short[] shorts(int n) throws java.io.IOException {
        short[] values = new short[n];
        for (int i = 0; i < n; i++) {
            values[i] = (short) number();
        }
        return values;
    }

    private static int[] ints(int n) throws java.io.IOException {
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = number();
        }
        return values;
    }

    /** Counters with add(index, amount). */
    static final class Stats {
        final int[] values = new int[16];

        void add(int index, int amount) {
            values[index] += amount;
        }
    }

    /** The game's sounds are missing: play is silent. */
    static final class Sound {
        void play(int id, int loops) {
        }
    }
}
