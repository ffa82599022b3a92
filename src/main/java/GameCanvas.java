/*
 * Runs the game's one canvas as a state machine: screen picks which branch paint and keyPressed
 * use, and the menus, text pages, buy gate and exit dialog pass control on by setting screen. The
 * thread started on run calls tick each pass while a race is live and unpaused, and repaints every
 * pass. startRace finds the location's group in Runner.TRACK_DATA, resets the shared race state
 * and builds the road. tick then moves distance on, spawns track entries as they come near,
 * resolves hits and updates the runner, racers and rival. endRace judges the result once, pays the
 * reward, saves progress through settings and shows a result page whose keys lead on through go.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** The game's canvas and loop: splash, menus, pages, the race, the buy and exit dialogs. */
public final class GameCanvas extends World implements Runnable {
    /**
     * Screen states for paint and keyPressed; screen starts at -1, which matches no case, so
     * nothing is drawn or handled until begin sets SPLASH.
     */
    private static final int SPLASH = 0, MENU = 1, PAGE = 2, RACE = 3, BUY = 4, EXIT = 5;
    /**
     * Menu ids for openMenu; the back key relies on this order, since menuId - 1 steps from
     * DIFFICULTY to LOCATIONS and from LOCATIONS to MODE.
     */
    private static final int MAIN = 0, MODE = 1, LOCATIONS = 2, DIFFICULTY = 3, GARAGE = 4, HELP = 5, PAUSE = 6;
    /**
     * Page actions sit above every menu id so go can take either in one int: these start a race,
     * show the stage intro or show the congratulations page, and any other value opens that menu.
     */
    private static final int GO_RACE = 10, GO_INTRO = 11, GO_CONGRATS = 12;
    /**
     * Road rows from the horizon (row 0) to the bottom (row 63); car widths and the rival's lane
     * are measured on row 59.
     */
    private static final int ROWS = 64;
    /**
     * Nitro charges one unit a tick up to this value and a boost drains two a tick, so a full
     * charge takes 150 ticks to fill and lasts 75.
     */
    private static final int NITRO_FULL = 150;
    private static final int CAR_PRICE = 300;
    /**
     * Index into SKY for each of the four locations.
     */
    private static final int[] WEATHER = {1, 0, 2, 0};
    private static final int[] SKY = {0x3C9CFF, 0x7FB2E0, 0x6A6A78};

    /**
     * Set in begin to eight pixels in from the screen width; it is also the y of the bottom road
     * row, so computeRow and the overtake count measure against it.
     */
    public static int rightEdge;
    public static int edgeMargin;
    /**
     * Reset each race; endRace needs at least three for a win in a crazy race, and the HUD shows
     * it there.
     */
    public static int crashCount;
    /**
     * Championship stage: 0 to 9 for the regular stages and 10 for the street race; it picks the
     * title, location, reward and purchase gate.
     */
    public static int stage;
    /**
     * While this or confirmDelete is set, menuKey takes only the confirm and cancel keys.
     */
    public static boolean confirmMenu;
    public static boolean confirmDelete;
    /**
     * Charge from 0 to NITRO_FULL; the boost key works only at full charge.
     */
    public static int nitro;

    public ExtremeRacing midlet;
    public int frameDelay;
    public Thread thread;
    public boolean running = true;
    public Runner runner;
    /**
     * Racers whose distance is at most this value plus half the runner's power are close enough
     * for tick to test for hits.
     */
    public int finishLine = 10;
    /**
     * Set by pausing; run skips tick while it is set but keeps repainting.
     */
    public boolean frozen;
    /**
     * Guards endRace so a result is applied only once per race.
     */
    public boolean ended;
    /**
     * Ticks left before controls unlock; startRace sets 60.
     */
    public int countdown;
    /**
     * The y of each road row, filled in begin so row r is rightEdge - 63 + r; with a
     * 176-pixel-wide screen rightEdge is 168 and rows run from 105 to 168.
     */
    public int[] trackY = new int[ROWS];
    public int runnerSize = 19;
    /**
     * Counts up in ticks, or down from trackLength / 15 in a time trial.
     */
    public int raceTime;
    /**
     * Colours for a crashed racer's burst, indexed by its crashFrame and held on the last one.
     */
    public int[] frames = {0xFFFF00, 0xFFA000, 0xFF5000, 0xC00000, 0x600000};
    public int weather;
    public int elapsed;

    public int screen = -1;
    public int menuId;
    public MenuScreen menu;
    public String pageTitle;
    public String pageText;
    /**
     * Where go goes when OK or back is pressed on a page: a menu id or a GO_ action.
     */
    private int pageOk;
    private int pageBack;
    /**
     * Menu reopened when the exit dialog is cancelled.
     */
    private int exitReturn;
    public Vector racers = new Vector();
    public boolean championship;
    public int location;
    public int difficulty;
    public boolean won;
    /**
     * Index in TRACK_DATA of the location's first entry; entries are four shorts long.
     */
    private int trackFirst;
    private int trackLength;
    /**
     * Index of the first entry not yet spawned; moving it past an entry keeps tick from spawning
     * it twice.
     */
    private int nextGroup;
    /**
     * Eased copy of curve that road uses to bend the rows.
     */
    private int bend;
    /**
     * Ticks left to show the bonus hint in the HUD.
     */
    private int hintTicks;
    /**
     * lastJump is the index of the last jump entry that fired; jumpTicks counts down the current
     * jump.
     */
    private int lastJump;
    private int jumpTicks;
    /**
     * Cached result of kind for the running race.
     */
    private int raceKind;
    /**
     * Created on the first startMusic with sound on and reused after that.
     */
    private Player music;

    /**
     * Allocates the per-row road arrays that road fills; sizes and settings come later from begin.
     */
    public GameCanvas(ExtremeRacing midlet) {
        this.midlet = midlet;
        this.setFullScreenMode(true);
        this.laneStart = new int[ROWS];
        this.laneWidth = new int[ROWS];
        this.laneLength = new int[ROWS];
    }

    /**
     * Reads the full-screen size, builds the row table, loads saved settings and sets up the
     * activation screens before the splash shows; trackY uses rightEdge, so the size assignments
     * come before the loop.
     */
    public final void begin() {
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        rightEdge = screenWidth - 8;
        edgeMargin = rightEdge;
        for (int r = 0; r < ROWS; r++) {
            this.trackY[r] = rightEdge - ROWS + 1 + r;
        }
        settings = new Settings();
        settings.load();
        new ActivationCanvas(screenWidth, screenHeight).setup(true, false, true, this.midlet);
        ActivationCanvas.setKeyCodes(1, 2, 6, 7);
        this.screen = SPLASH;
    }

    /**
     * A race advances only on screen RACE when not frozen, while every pass repaints, so menus and
     * pages redraw at the same rate; an interrupt only ends that sleep early.
     */
    public final void run() {
        while (this.running) {
            if (this.screen == RACE && !this.frozen) {
                this.tick();
            }
            this.repaint();
            try {
                Thread.sleep(this.frameDelay);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Inverts trackY by subtracting row 0's y and clamping to 0..63; with rightEdge 168, y 150
     * gives row 45 and y 100 gives row 0.
     */
    public static int computeRow(int y) {
        int row = y - (rightEdge - ROWS + 1);
        return row < 0 ? 0 : (row >= ROWS ? ROWS - 1 : row);
    }

    /** What a crash does in the crazy race: the nitro is full again. */
    public static void onCrash() {
        nitro = NITRO_FULL;
    }

    /**
     * Called when the canvas is hidden and also by the pause key: during a race it stops ticks and
     * music and opens the pause menu; on other screens nothing changes.
     */
    public void hideNotify() {
        if (this.screen == RACE) {
            this.frozen = true;
            this.stopMusic();
            this.openMenu(PAUSE);
        }
    }

    // ---- keys ----

    protected void keyPressed(int key) {
        // The splash, buy and exit screens hand the key to ActivationCanvas and then act on its
        // flags.
        switch (this.screen) {
            case SPLASH:
                ActivationCanvas.setPendingKey(key);
                ActivationCanvas.handleSoundKey();
                break;
            case BUY:
                ActivationCanvas.setPendingKey(key);
                ActivationCanvas.handleKey();
                // Once the buy dialog is finished, a purchase starts the race that play held back
                // and a refusal returns to the main menu.
                if (ActivationCanvas.finished) {
                    if (ActivationCanvas.purchased) {
                        this.startRace();
                    } else {
                        this.openMenu(MAIN);
                    }
                }
                break;
            case EXIT:
                ActivationCanvas.setPendingKey(key);
                // handleExitKey returning false means quit: the loop stops and the app is
                // destroyed; otherwise a finished dialog reopens the menu saved by openExit.
                if (!ActivationCanvas.handleExitKey()) {
                    this.running = false;
                    this.midlet.destroyApp(true);
                } else if (ActivationCanvas.finished) {
                    this.openMenu(this.exitReturn);
                }
                break;
            case PAGE:
                // -6, -5 and 5 follow the OK drawn at the bottom left; -7 follows the back label
                // drawn at the right.
                if (key == -6 || key == -5 || key == KEY_NUM5) {
                    this.go(this.pageOk);
                } else if (key == -7) {
                    this.go(this.pageBack);
                }
                break;
            case MENU:
                this.menuKey(key);
                break;
            case RACE:
                this.raceKey(key, 1);
                break;
        }
    }

    protected void keyReleased(int key) {
        // Only race keys track releases, so held throttle and steering can clear.
        if (this.screen == RACE) {
            this.raceKey(key, 0);
        }
    }

    /**
     * down is 1 on press and 0 on release. Throttle is 0 while up or 2 is held and 1 while down or
     * 8 is held; releasing either sets 2 even if the other is still held. Steering copies the key
     * state straight into leftPressed and rightPressed.
     */
    private void raceKey(int key, int down) {
        if (key == -1 || key == KEY_NUM2) {
            this.throttle = down == 1 ? 0 : 2;
        } else if (key == -2 || key == KEY_NUM8) {
            this.throttle = down == 1 ? 1 : 2;
        } else if (key == -3 || key == KEY_NUM4) {
            this.leftPressed = down;
        } else if (key == -4 || key == KEY_NUM6) {
            this.rightPressed = down;
        } else if (down == 1 && (key == -5 || key == KEY_NUM5) && nitro >= NITRO_FULL && this.controlsEnabled) {
            boostActive = true;
        } else if (down == 1 && key == -6) {
            this.hideNotify();
        }
    }

    private void menuKey(int key) {
        // A pending confirmation takes -6 to confirm and -7 to cancel and swallows every other
        // key; confirming a new game wipes settings first.
        if (confirmDelete || confirmMenu) {
            if (key == -6) {
                if (confirmDelete) {
                    settings.reset();
                    this.openMenu(MODE);
                } else {
                    this.openMenu(MAIN);
                }
                confirmDelete = confirmMenu = false;
            } else if (key == -7) {
                confirmDelete = confirmMenu = false;
            }
            return;
        }
        if (key == -1 || key == KEY_NUM2) {
            this.menu.moveSelection(0);
        } else if (key == -2 || key == KEY_NUM8) {
            this.menu.moveSelection(1);
        } else if (key == -6 || key == -5 || key == KEY_NUM5) {
            // Both label and index are passed, since the main menu branches on text and the others
            // on position.
            this.select(this.menu.getSelected(), this.menu.selected);
        } else if (key == -7) {
            // Back resumes from pause, steps one menu back from the location and difficulty lists,
            // returns to the main menu from the rest, and does nothing on the main menu.
            if (this.menuId == PAUSE) {
                this.resume();
            } else if (this.menuId == LOCATIONS || this.menuId == DIFFICULTY) {
                this.openMenu(this.menuId - 1);
            } else if (this.menuId != MAIN) {
                this.openMenu(MAIN);
            }
        }
    }

    private void select(String item, int index) {
        switch (this.menuId) {
            case MAIN:
                // Matched by label because Continue appears only with a save, which shifts every
                // index; the one label not tested is the sound item, which reads either on or off.
                if (item.equals(Messages.continueLabel)) {
                    this.openMenu(MODE);
                } else if (item.equals(Messages.newGameLabel)) {
                    // A saved game asks for confirmation before the reset; without one it resets
                    // at once.
                    if (settings.saved) {
                        confirmDelete = true;
                    } else {
                        settings.reset();
                        this.openMenu(MODE);
                    }
                } else if (item.equals(Messages.garageLabel)) {
                    this.openMenu(GARAGE);
                } else if (item.equals(Messages.helpLabel)) {
                    this.openMenu(HELP);
                } else if (item.equals(Messages.moreGamesLabel)) {
                    ActivationCanvas.openMoreGames();
                } else if (item.equals(Messages.exitPrompt)) {
                    this.openExit(MAIN);
                } else {
                    this.toggleSound(index);
                }
                break;
            case MODE:
                // Index 0 is the championship from the saved stage, 1 a single race by location
                // and difficulty, 2 the street race as championship stage 10, which needs the
                // champion flag; without it a page explains and returns here.
                this.championship = index != 1;
                if (index == 0) {
                    stage = settings.stage;
                    this.showIntro();
                } else if (index == 1) {
                    stage = 0;
                    this.openMenu(LOCATIONS);
                } else if (settings.champion) {
                    stage = 10;
                    this.showIntro();
                } else {
                    this.page(Messages.titleLabels[10], Messages.hintMessages[10], MODE, MODE);
                }
                break;
            case LOCATIONS:
                // Closed locations, at or past opened, ignore the selection.
                if (index < settings.opened) {
                    this.location = index;
                    this.openMenu(DIFFICULTY);
                }
                break;
            case DIFFICULTY:
                // The list starts at difficulty label 1, so index 0 to 2 becomes difficulty 1 to
                // 3.
                this.difficulty = index + 1;
                this.play();
                break;
            case GARAGE:
                // Choosing car 2 the first time buys it for CAR_PRICE; too little money shows a
                // page and leaves the car and money unchanged.
                if (index == 1 && !settings.car1Owned) {
                    if (settings.money < CAR_PRICE) {
                        this.page(Messages.garageLabel, Messages.hintMessages[0], GARAGE, GARAGE);
                        return;
                    }
                    settings.money -= CAR_PRICE;
                    settings.car1Owned = true;
                }
                settings.car = index;
                settings.save();
                // The garage is rebuilt so the title shows the new money and the star moves, then
                // the cursor goes back to the chosen car.
                this.openMenu(GARAGE);
                this.menu.selected = index;
                break;
            case HELP:
                // Indexed by the chosen help item; the first text is built now from current money,
                // stage and car.
                String[] texts = {
                    Messages.rewardLabel + settings.money + "\n" + Messages.championshipLabel + ": " + (settings.stage + 1)
                        + "\n" + Messages.garageLabel + ": " + (settings.car + 1),
                    "Extreme Racing 1.0\nГонки для мобильных телефонов.",
                    "Обгон соперника - очко. За победу - награда: копите деньги и покупайте машины в гараже.",
                    "2/вверх - газ, 8/вниз - тормоз, 4/6 - влево/вправо, 5 - азот, левая клавиша - пауза."};
                this.page(Messages.helpItems[index], texts[index], HELP, HELP);
                break;
            case PAUSE:
                // Pause items by position: resume, sound, main menu after confirmation, exit
                // dialog.
                if (index == 0) {
                    this.resume();
                } else if (index == 1) {
                    this.toggleSound(index);
                } else if (index == 2) {
                    confirmMenu = true;
                } else {
                    this.openExit(PAUSE);
                }
                break;
        }
    }

    private void toggleSound(int index) {
        // Flips and saves the sound flag, then relabels the item in place at the index it was
        // chosen from.
        settings.sound = !settings.sound;
        settings.save();
        this.menu.setItemAt(settings.sound ? Messages.soundOnLabel : Messages.soundOffLabel, index);
    }

    // ---- screens ----

    private void openMenu(int id) {
        // A fresh list is built each call, so money, sound state and opened locations always show
        // current values; it becomes the menu that keys and paint use.
        MenuScreen list = new MenuScreen(Messages.mainMenuLabel, this);
        String sound = settings.sound ? Messages.soundOnLabel : Messages.soundOffLabel;
        switch (id) {
            case MAIN:
                if (settings.saved) {
                    list.addItem(Messages.continueLabel, null);
                }
                list.addItem(Messages.newGameLabel, null);
                list.addItem(Messages.garageLabel, null);
                list.addItem(sound, null);
                list.addItem(Messages.helpLabel, null);
                list.addItem(Messages.moreGamesLabel, null);
                list.addItem(Messages.exitPrompt, null);
                break;
            case MODE:
                list.setTitle(Messages.newGameLabel);
                list.addItem(Messages.championshipLabel, null);
                list.addItem(Messages.singleRaceLabel, null);
                list.addItem(Messages.titleLabels[10], null);
                break;
            case LOCATIONS:
                list.setTitle(Messages.difficultyLabels[0]);
                for (int i = 0; i < 4; i++) {
                    // All four locations are listed; closed ones keep their place so indices still
                    // match locations.
                    list.addItem(i < settings.opened ? Messages.locationNames[i] : Messages.closedLabel, null);
                }
                break;
            case DIFFICULTY:
                list.setTitle(Messages.locationNames[this.location]);
                for (int i = 1; i < 4; i++) {
                    list.addItem(Messages.difficultyLabels[i], null);
                }
                break;
            case GARAGE:
                list.setTitle(Messages.garageLabel + ": " + settings.money);
                for (int i = 0; i < 2; i++) {
                    // The selected car gets a star and car 2 shows its price until owned.
                    list.addItem("Машина " + (i + 1) + (settings.car == i ? " *" : "")
                        + (i == 1 && !settings.car1Owned ? " (" + CAR_PRICE + ")" : ""), null);
                }
                break;
            case HELP:
                list.setTitle(Messages.helpLabel);
                for (int i = 0; i < 4; i++) {
                    list.addItem(Messages.helpItems[i], null);
                }
                break;
            case PAUSE:
                list.setTitle(Messages.menuLabel);
                list.addItem(Messages.continueLabel, null);
                list.addItem(sound, null);
                list.addItem(Messages.mainMenuLabel, null);
                list.addItem(Messages.exitPrompt, null);
                break;
        }
        // menuKey treats -7 as back on every menu but the main one, so only those show the
        // command.
        if (id != MAIN) {
            list.rightCommand = Messages.backLabel;
        }
        this.menu = list;
        this.menuId = id;
        this.screen = MENU;
    }

    /**
     * ok and back are targets for go: a menu id or a GO_ action.
     */
    private void page(String title, String text, int ok, int back) {
        this.pageTitle = title;
        this.pageText = text;
        this.pageOk = ok;
        this.pageBack = back;
        this.screen = PAGE;
    }

    private void go(int action) {
        if (action == GO_RACE) {
            this.play();
        } else if (action == GO_INTRO) {
            this.showIntro();
        } else if (action == GO_CONGRATS) {
            // After the final championship stage, both keys lead to the main menu.
            this.page(Messages.congratsTitle, Messages.congratsText, MAIN, MAIN);
        } else {
            this.openMenu(action);
        }
    }

    /**
     * OK goes through play, so the purchase gate applies; back returns to the mode menu. Stage 10
     * shows a location name instead of a hint.
     */
    private void showIntro() {
        this.page(Messages.titleLabels[stage], stage == 10 ? Messages.locationNames[3] : Messages.hintMessages[stage], GO_RACE, MODE);
    }

    private void openExit(int back) {
        // The activation dialog flags are reset before showing it so a stale finished flag can't
        // close it at once.
        this.exitReturn = back;
        ActivationCanvas.finished = false;
        ActivationCanvas.showing = true;
        ActivationCanvas.showMoreGames = false;
        this.screen = EXIT;
    }

    /** The purchase gate: past the first stage or location only a bought game races. */
    private void play() {
        // Single races test the location, championship and street races the stage; stage 0 or
        // location 0 race freely, while stage 3 shows the buy dialog when not purchased.
        if (!ActivationCanvas.purchased && (this.championship ? stage : this.location) > 0) {
            ActivationCanvas.finished = false;
            ActivationCanvas.showBuyDialog();
            this.screen = BUY;
        } else {
            this.startRace();
        }
    }

    /** The stage's kind, from its title: 0 a city race, 2 crazy, 3 bomb, 4 time trial, 10 the street race. */
    private int kind() {
        // Single races are always kind 0, whatever their location.
        if (!this.championship) {
            return 0;
        }
        String title = Messages.titleLabels[stage];
        for (int k = 2; k < 5; k++) {
            if (title.equals(Messages.titleLabels[k])) {
                return k;
            }
        }
        return title.equals(Messages.titleLabels[10]) ? 10 : 0;
    }

    // ---- the race ----

    private void startRace() {
        if (this.championship) {
            // A championship stage decides its location; a single race keeps the one picked in the
            // menu.
            this.location = locationOf(stage);
        }
        int i = 0;
        // TRACK_DATA holds one group per location, each a run of entries ended by a -1 entry; this
        // skips whole groups, and since i steps past each -1 it stops on the first entry of the
        // wanted group, e.g. just after the first -1 for location 1.
        for (int t = 0; t < this.location; i += 4) {
            if (Runner.TRACK_DATA[i] == -1) {
                t++;
            }
        }
        this.trackFirst = this.nextGroup = i;
        this.lastJump = this.jumpTicks = 0;
        this.trackLength = 0;
        // Only road pieces add length; other entries sit at a position along the track but take up
        // none.
        for (; Runner.TRACK_DATA[i] != -1; i += 4) {
            this.trackLength += pieceLength(i);
        }
        for (int r = 0; r < ROWS; r++) {
            this.laneLength[r] = this.trackLength;
        }
        this.carType = settings.car;
        // Only single races at difficulty 3 set gentleBrake; clearing it otherwise keeps an
        // earlier hard race from carrying over.
        settings.gentleBrake = !this.championship && this.difficulty == 3;
        this.runner = new Runner(this);
        this.runner.update();
        this.racers.removeAllElements();
        // Race state is held in static and inherited fields that outlive a race, so all of it is
        // reset here.
        distance = shake = crashCount = nitro = 0;
        this.score = 0;
        this.maxScore = this.elapsed = this.bend = this.hintTicks = this.offRoadTicks = this.sideCooldown = this.roadEvent = 0;
        this.leftPressed = this.rightPressed = 0;
        this.throttle = 2;
        this.countdown = 60;
        this.controlsEnabled = this.frozen = this.ended = this.finishOpen = this.offRoad = false;
        boostActive = false;
        activeSide = 1;
        this.weather = WEATHER[this.location];
        this.raceKind = this.kind();
        this.barriers = this.raceKind == 10;
        // A time trial starts with trackLength / 15 ticks; a 6000-unit track gives 400.
        this.raceTime = this.raceKind == 4 ? this.trackLength / 15 : 0;
        this.rival = null;
        // The road is built before placing the rival because its lane is a quarter of the way
        // across row 59.
        this.road();
        if (this.barriers) {
            this.rival = new Rival();
            this.rival.posX = this.runner.baseX;
            this.rival.posY = this.laneStart[59] + this.laneWidth[59] / 4;
        }
        // Every race opens with a mode 0 object at lane 50, which paintRacer draws as a band
        // across the road.
        this.spawn(0, 50, 40).distance = 20;
        this.screen = RACE;
        this.startMusic();
    }

    /** Three stages a location, the last two in the Alps. */
    private static int locationOf(int stage) {
        return stage < 9 ? stage / 3 : 3;
    }

    /**
     * Kinds 50 and 100 last ten times their code, so kind 100 covers 1000 units; every other kind
     * gives 0.
     */
    private static int pieceLength(int i) {
        short kind = Runner.TRACK_DATA[i];
        return kind == 50 || kind == 100 ? kind * 10 : 0;
    }

    /**
     * Updates the new racer once so its screen values are set before it is drawn; each mode 5 car
     * raises maxScore, the number of possible overtakes shown in the HUD.
     */
    private Racer spawn(int mode, int lane, int far) {
        Racer racer = new Racer(this);
        racer.mode = (short) mode;
        racer.startLane = lane;
        racer.maxDistance = far;
        racer.offset = screenWidth / 2;
        racer.state = 0;
        racer.update();
        this.racers.addElement(racer);
        if (mode == 5) {
            this.maxScore++;
        }
        return racer;
    }

    /**
     * bend moves an eighth of the way toward curve each call, e.g. from 0 toward 80 it becomes 10.
     * Widths grow linearly from an eighth of the screen at row 0 to three quarters at row 63, 22
     * to 132 on a 176-pixel screen. The bend shift grows with the square of the distance from row
     * 59, so only that row stays centred; with the finish open each row is 1 pixel wide at -1000,
     * off screen.
     */
    private void road() {
        this.bend += (this.curve - this.bend) / 8;
        for (int r = 0; r < ROWS; r++) {
            int width = screenWidth / 8 + screenWidth * 5 / 8 * r / (ROWS - 1);
            this.laneWidth[r] = this.finishOpen ? 1 : width;
            this.laneStart[r] = this.finishOpen ? -1000 : screenWidth / 2 + this.bend * (59 - r) * (59 - r) / 70000 - width / 2;
        }
    }

    public final void tick() {
        // Cleared each tick, so any shake lasts only until the next one.
        shake = 0;
        // Decrement-then-test unlocks controls on the tick the countdown reaches zero and never
        // again.
        if (this.countdown > 0 && --this.countdown == 0) {
            this.controlsEnabled = true;
        }
        this.elapsed++;
        // Time and distance move only after the countdown while the runner is in state 1; a time
        // trial counts down and puts the runner in state 2 when time runs out.
        if (this.countdown == 0 && this.runner.state == 1) {
            if (this.raceKind != 4) {
                this.raceTime++;
            } else if (--this.raceTime <= 0) {
                this.runner.state = 2;
            }
            distance += this.runner.power / 2;
        }
        short[] data = Runner.TRACK_DATA;
        this.curve = this.surface = 0;
        // Walks the whole location from its first entry each tick, with pos the start of each
        // entry along the track.
        for (int i = this.trackFirst, pos = 0; ; i += 4) {
            // An entry spawns once, when distance comes within 500 units of its start.
            if (i >= this.nextGroup && distance >= pos - 500) {
                this.nextGroup = i + 4;
                if (data[i] == -1) {
                    // The -1 end marker spawns the mode 6 finish object.
                    this.spawn(6, 50, 500);
                } else if (data[i] == 50 || data[i] == 100) {
                    // A road piece spawns data[i + 2] cars: the first at lane data[i + 3] and the
                    // rest mirrored at 100 minus it, e.g. 30 then 70.
                    for (int c = 0; c < data[i + 2]; c++) {
                        this.spawn(5, c == 0 ? data[i + 3] : 100 - data[i + 3], 500);
                    }
                } else if (data[i] != 10) {
                    this.spawn(data[i], data[i + 1], 500);
                }
            }
            if (data[i] == -1) {
                break;
            }
            int length = pieceLength(i);
            // Only a road piece containing distance sets the curve. A kind 10 entry once passed
            // starts a jump of data[i + 1] / 10 ticks, and lastJump keeps it from firing again.
            if (distance >= pos && distance < pos + length) {
                this.curve = data[i + 1];
            } else if (data[i] == 10 && distance >= pos && i > this.lastJump) {
                this.lastJump = i;
                this.jumpTicks = data[i + 1] / 10;
            }
            pos += length;
        }
        if (this.jumpTicks > 0) {
            this.jumpTicks--;
            this.surface = 10;
        }
        this.road();
        // 17 percent of row 59's road width; lateral gaps are compared with it.
        int carWidth = 17 * this.laneWidth[59] / 100;
        int centre = screenWidth / 2;
        for (int i = this.racers.size() - 1; i >= 0; i--) {
            Racer racer = (Racer) this.racers.elementAt(i);
            // Only state-1 racers within reach are tested.
            if (racer.state != 1 || racer.distance > this.finishLine + this.runner.power / 2) {
                continue;
            }
            int gap = Math.abs(racer.offset - centre);
            // A mode 5 car at or before finishLine within one car width only sets the surface: 6
            // if it is right of centre, 5 if left.
            if (racer.mode == 5 && !racer.crashed && racer.distance <= this.finishLine && gap < carWidth) {
                this.surface = racer.offset > centre ? 6 : 5;
            } else if (racer.mode >= 1 && racer.mode <= 4 && gap < (racer.width * this.laneWidth[59] / 100 + carWidth) / 2) {
                racer.state = 3;
                if (racer.mode == 1 && this.raceKind == 3) {
                    this.runner.state = 2;
                } else if (racer.mode == 1) {
                    this.runner.power /= 2;
                    this.runner.wobble = -8;
                } else if (racer.mode == 3) {
                    nitro = NITRO_FULL;
                } else if (this.raceKind == 4) {
                    this.raceTime += 150;
                    this.hintTicks = 40;
                }
            }
        }
        this.runner.update();
        // runner.update can leave the race screen; the rest of the tick is skipped then, so a
        // finished race isn't changed further.
        if (this.screen != RACE) {
            return;
        }
        // Backwards, so removing a racer doesn't skip the next one.
        for (int i = this.racers.size() - 1; i >= 0; i--) {
            Racer racer = (Racer) this.racers.elementAt(i);
            racer.update();
            // Done racers and those in state 2 or 3 are removed, except mode 4 in state 3. A mode
            // 5 car done in state 1 at rightEdge counts as an overtake; the finish object in state
            // 2 opens the finish and clears barriers.
            if (racer.done || racer.state == 2 || racer.state == 3 && racer.mode != 4) {
                if (racer.mode == 5 && racer.state == 1 && racer.screenY >= rightEdge) {
                    this.score++;
                } else if (racer.mode == 6 && racer.state == 2) {
                    this.finishOpen = true;
                    this.barriers = false;
                }
                this.racers.removeElementAt(i);
            }
        }
        if (this.sideCooldown > 0) {
            this.sideCooldown--;
        }
        if (this.offRoad) {
            this.offRoadTicks++;
        }
        if (this.hintTicks > 0) {
            this.hintTicks--;
        }
        if (boostActive) {
            nitro -= 2;
            if (nitro <= 0) {
                nitro = 0;
                boostActive = false;
            }
        } else if (nitro < NITRO_FULL && this.controlsEnabled) {
            nitro++;
        }
        if (this.rival != null && this.controlsEnabled) {
            // The rival gains 18 a tick and loses half the runner's power, so it pulls ahead when
            // power is under 36; power 40 lowers ahead by 2. posX trails baseX by one unit per 10
            // of ahead.
            this.rival.ahead += 18 - this.runner.power / 2;
            this.rival.posX = this.runner.baseX - this.rival.ahead / 10;
            // While ahead, the rival steers one unit a tick toward the runner's lane, then is
            // clamped to 8 units inside row 59's road edges.
            if (this.rival.ahead > 0 && this.rival.posY != this.runner.posY) {
                this.rival.posY += this.rival.posY < this.runner.posY ? 1 : -1;
            }
            this.rival.posY = Math.max(this.laneStart[59] + 8, Math.min(this.laneStart[59] + this.laneWidth[59] - 8, this.rival.posY));
        }
    }

    public void endRace() {
        if (this.ended) {
            return;
        }
        this.ended = true;
        this.stopMusic();
        boostActive = false;
        int kind = this.raceKind;
        // A win needs the runner finished and, in a crazy race, three crashes; in the street race
        // the rival behind; in other championship kinds nothing more; in kind 0, 33 overtakes.
        this.won = this.runner.finished
            && (kind == 2 ? crashCount >= 3 : (kind == 10 ? this.rival.ahead < 0 : (kind != 0 || this.score >= 33)));
        int back = this.championship ? MAIN : LOCATIONS;
        if (!this.won) {
            // Message 0 for a time trial, 3 for a bomb race, 1 otherwise; OK retries the intro in
            // a championship or goes back to the locations.
            this.page(Messages.failLabel, Messages.resultMessages[kind == 4 ? 0 : (kind == 3 ? 3 : 1)], this.championship ? GO_INTRO : LOCATIONS, back);
            return;
        }
        // Championship pays 100 plus 50 per stage, so stage 4 pays 300; a single race pays 50 per
        // difficulty level, 50 to 150.
        int reward = this.championship ? 100 + 50 * stage : 50 * this.difficulty;
        settings.money += reward;
        int next = LOCATIONS;
        // A win below stage 10 advances and saves the stage, marks the champion after stage 9 and
        // opens the new stage's location; winning stage 2 gives stage 3 in location 1, so opened
        // becomes at least 2.
        if (this.championship && stage < 10) {
            next = stage == 9 ? GO_CONGRATS : GO_INTRO;
            settings.champion = settings.champion || stage == 9;
            settings.stage = ++stage;
            settings.opened = Math.max(settings.opened, locationOf(stage) + 1);
        } else if (this.championship) {
            next = MAIN;
        }
        settings.save();
        this.page(Messages.victoryLabel, Messages.winText + "\n" + Messages.rewardLabel + reward, next, back);
    }

    private void resume() {
        // The race picks up from its saved state on the next loop pass.
        this.frozen = false;
        this.screen = RACE;
        this.startMusic();
    }

    private void startMusic() {
        // With sound on, the player is created once from the bundled wav, looped forever and
        // restarted on each call; any failure leaves the race silent.
        if (!settings.sound) {
            return;
        }
        try {
            if (this.music == null) {
                this.music = Manager.createPlayer(this.getClass().getResourceAsStream("/bin/race.wav"), "audio/x-wav");
                this.music.setLoopCount(-1);
            }
            this.music.start();
        } catch (Exception e) {
        }
    }

    private void stopMusic() {
        try {
            if (this.music != null) {
                this.music.stop();
            }
        } catch (Exception e) {
        }
    }

    // ---- drawing ----

    protected void paint(Graphics g) {
        switch (this.screen) {
            case SPLASH:
                ActivationCanvas.paintScene(g);
                // The splash moves on to the main menu from inside paint once the activation
                // screen reports finished.
                if (ActivationCanvas.finished) {
                    this.openMenu(MAIN);
                }
                break;
            case MENU:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                this.menu.paint(g);
                break;
            case PAGE:
                this.paintPage(g);
                break;
            case RACE:
                this.paintRace(g);
                break;
            case BUY:
                ActivationCanvas.paintMessagePanel(g);
                break;
            case EXIT:
                ActivationCanvas.paintExitDialog(g);
                break;
        }
    }

    private void paintPage(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(0xFFFF00);
        g.drawString(this.pageTitle, screenWidth / 2, 8, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0xFFFFFF);
        int y = 16 + font.getHeight();
        // The trailing newline flushes the last line through the same path.
        String text = this.pageText + "\n";
        int start = 0;
        int end = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // At each space or newline, if the text since start is too wide and an earlier break
            // exists, the line up to that break is drawn and the next starts after it; end then
            // records this break. A newline always draws the rest, and a word wider than the
            // screen with no earlier break is drawn whole.
            if (c == ' ' || c == '\n') {
                if (font.stringWidth(text.substring(start, i)) > screenWidth - 8 && end > start) {
                    g.drawString(text.substring(start, end), 4, y, Graphics.LEFT | Graphics.TOP);
                    y += font.getHeight();
                    start = end + 1;
                }
                end = i;
                if (c == '\n') {
                    g.drawString(text.substring(start, i), 4, y, Graphics.LEFT | Graphics.TOP);
                    y += font.getHeight();
                    start = i + 1;
                }
            }
        }
        g.drawString("Ок", 2, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString(Messages.backLabel, screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }

    private int pixelY(int y) {
        // Row 0 sits a third of the way down and the 64 rows span the remaining two thirds, plus
        // shake; with height 208 and row 0 at 105, y 168 lands at 69 + 63 * 139 / 64 = 205.
        return screenHeight / 3 + (y - this.trackY[0]) * (screenHeight - screenHeight / 3) / ROWS + shake;
    }

    private void paintRace(Graphics g) {
        int width = screenWidth;
        int horizon = this.pixelY(this.trackY[0]);
        // Shifts the road so the runner's posY sits at the screen centre; the runner's posX is its
        // vertical track y.
        int camera = width / 2 - this.runner.posY;
        g.setColor(SKY[this.weather]);
        g.fillRect(0, 0, width, screenHeight);
        g.setColor(this.location == 3 ? 0xE8E8F0 : 0x2E8B3A);
        g.fillRect(0, horizon, width, screenHeight - horizon);
        for (int r = 0; r < ROWS; r++) {
            int y = this.pixelY(this.trackY[r]);
            int h = this.pixelY(this.trackY[r] + 1) - y;
            int x = this.laneStart[r] + camera;
            int w = this.laneWidth[r];
            // Bands of six rows switch kerb colour and shift by a row for each 8 units of
            // distance, so the road appears to move; the centre line shows on the same bands.
            boolean stripe = ((distance / 8 + ROWS - r) / 6) % 2 == 0;
            g.setColor(stripe ? 0xFFFFFF : 0xD02020);
            // The kerb is an eighth wider than the road and drawn first, so the road covers all
            // but its edges.
            g.fillRect(x - w / 16, y, w + w / 8, h);
            g.setColor(0x606068);
            g.fillRect(x, y, w, h);
            if (stripe) {
                g.setColor(0xFFFFFF);
                g.fillRect(x + w / 2 - w / 60, y, w / 30 + 1, h);
            }
        }
        synchronized (this.racers) {
            for (int i = 0; i < this.racers.size(); i++) {
                Racer racer = (Racer) this.racers.elementAt(i);
                // Hit objects in state 3 stay visible as well as active state-1 racers.
                if (racer.state == 3 || racer.state == 1 && racer.active) {
                    this.paintRacer(g, racer, camera);
                }
            }
        }
        int carWidth = 17 * this.laneWidth[59] / 100;
        if (this.rival != null) {
            this.paintCar(g, this.rival.posY + camera, this.pixelY(this.rival.posX), carWidth, 0x20C020, 2);
        }
        this.paintCar(g, width / 2, this.pixelY(this.runner.posX), carWidth, this.carType == 0 ? 0xE02020 : 0x2050E0, this.runner.frame);
        if (boostActive) {
            g.setColor(0xFFA000);
            g.fillTriangle(width / 2 - 4, this.pixelY(this.runner.posX) + 2, width / 2 + 4, this.pixelY(this.runner.posX) + 2,
                width / 2, this.pixelY(this.runner.posX) + 10);
        }
        this.paintHud(g);
    }

    private void paintRacer(Graphics g, Racer racer, int camera) {
        int row = computeRow(racer.screenY);
        int y = this.pixelY(racer.screenY);
        // Sizes scale with the road width of the racer's row, so far objects shrink.
        int w = racer.width * this.laneWidth[row] / 100;
        int h = Math.max(1, racer.height * this.laneWidth[row] / 100);
        // Mode 0 and the finish object fill the whole road row as a band.
        if (racer.mode == 0 || racer.mode == 6) {
            g.setColor(racer.mode == 0 ? 0xFFD000 : 0xFFFFFF);
            g.fillRect(this.laneStart[row] + camera, y - h, this.laneWidth[row], h);
            return;
        }
        if (racer.crashed) {
            g.setColor(this.frames[Math.min(racer.crashFrame, this.frames.length - 1)]);
            g.fillArc(racer.offset - w / 2, y - w, w, w, 0, 360);
            return;
        }
        // Shade dims by 30 per tier, tier 2 giving 195; colours is indexed by mode, and mode 2 is
        // black.
        int shade = 255 - racer.tier * 30;
        int[] colours = {0, (shade << 16) | 0x1010, 0, (shade << 8), 0x1010 | shade, (shade << 16) | (shade << 8)};
        if (racer.mode == 5) {
            this.paintCar(g, racer.offset, y, w, colours[5], 2);
        } else {
            g.setColor(colours[racer.mode]);
            g.fillRoundRect(racer.offset - w / 2, y - h, w, h, h / 2, h / 2);
        }
    }

    /**
     * Draws a car with its bottom at y and height w / 2 + 2; the window shifts by (frame - 2) * w
     * / 10, so frame 2 is straight and w 22 at frame 0 shifts it 4 left.
     */
    private void paintCar(Graphics g, int x, int y, int w, int colour, int frame) {
        int h = w / 2 + 2;
        int lean = (frame - 2) * w / 10;
        g.setColor(0x101010);
        g.fillRect(x - w / 2 - 1, y - h / 3, 3, h / 2);
        g.fillRect(x + w / 2 - 2, y - h / 3, 3, h / 2);
        g.setColor(colour);
        g.fillRect(x - w / 2 + 1, y - h, w - 2, h);
        g.setColor(0x202030);
        g.fillRect(x - w / 3 + lean, y - h + 2, w * 2 / 3, h / 3);
    }

    private void paintHud(Graphics g) {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);
        int width = screenWidth;
        g.setColor(0xFFFFFF);
        // Speed shows power times 5; time converts ticks at frameDelay milliseconds each.
        g.drawString(this.runner.power * 5 + " км/ч", 2, 2, Graphics.LEFT | Graphics.TOP);
        g.drawString((this.raceTime * this.frameDelay / 1000) + " c", width - 2, 2, Graphics.RIGHT | Graphics.TOP);
        g.drawString(this.score + "/" + this.maxScore, width / 2, 2, Graphics.HCENTER | Graphics.TOP);
        int line = font.getHeight();
        if (this.raceKind == 2) {
            g.drawString("x" + crashCount, width / 2, 2 + line, Graphics.HCENTER | Graphics.TOP);
        }
        g.drawRect(2, screenHeight - 8, width / 3, 5);
        g.setColor(0x00C0FF);
        // The fill is proportional: half charge on a 176-pixel screen fills 75 * 57 / 150 = 28
        // pixels.
        g.fillRect(3, screenHeight - 7, nitro * (width / 3 - 1) / NITRO_FULL, 4);
        g.setColor(0xFFFF00);
        // The prompts show only when a boost is ready and not running.
        if (nitro >= NITRO_FULL && !boostActive) {
            g.drawString(Messages.nitroMessages[0], 2, screenHeight - 10 - line, Graphics.LEFT | Graphics.TOP);
            g.drawString(Messages.nitroMessages[1], width - 2, screenHeight - 10 - line, Graphics.RIGHT | Graphics.TOP);
        }
        if (this.countdown > 0) {
            // Shows 3 from 59 down to 40, 2 from 39 to 20, and 1 below that.
            g.drawString(String.valueOf(this.countdown / 20 + 1), width / 2, screenHeight / 3, Graphics.HCENTER | Graphics.BASELINE);
        }
        if (this.hintTicks > 0) {
            g.drawString(Messages.hintMessages[5], width / 2, screenHeight / 4, Graphics.HCENTER | Graphics.TOP);
        }
        if (this.offRoad) {
            g.setColor(0xFF3030);
            g.drawString(Messages.warningTitle, width / 2, screenHeight / 4, Graphics.HCENTER | Graphics.TOP);
            g.drawString(Messages.warningText, width / 2, screenHeight / 4 + line, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
