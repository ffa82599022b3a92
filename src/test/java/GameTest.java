/*
 * Plays the game end to end inside MicroEmulator's headless runner. Each test boots the MIDlet,
 * sends key codes through the display access, and reads or writes the game's private and static
 * fields by reflection to check screens, settings and race state. A local HTTP billing server runs
 * for the whole class, and its paid flag decides what the purchase dialog is told. Race tests
 * freeze the loop by clearing running, so the test calls tick itself after placing racers,
 * distances and scores. Waits poll against deadlines, so a wrong screen fails with a message
 * instead of hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;

/** Starts the real MIDlet inside MicroEmulator and plays it as a player does: keys in, screen state and record stores out. */
public class GameTest {
    /**
     * Key codes as the emulated device reports them, passed unchanged to keyPressed and
     * keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    /**
     * Values of GameCanvas's screen field that await compares against.
     */
    static final int MENU = 1, PAGE = 2, RACE = 3, BUY = 4, EXIT = 5;
    static HttpServer billing;
    /**
     * The GameCanvas on display, replaced by awaitGame after each boot or restart; most helpers
     * read fields from it.
     */
    Object game;

    @BeforeClass
    public static void startBilling() throws Throwable {
        // confirmPurchase waits on this server's request counter, so the game's activation request
        // has to reach this port for any purchase test to finish.
        billing = BillingServer.start(8765);
    }

    @AfterClass
    public static void stopBilling() {
        // stop(0) closes the server without waiting for open exchanges.
        billing.stop(0);
    }

    @Before
    public void start() throws Throwable {
        // paid is static, so it is reset before each boot to keep an earlier test's paid answer
        // from carrying over.
        BillingServer.paid = false;
        Headless.main(new String[] {"ExtremeRacing"});
        // null as the old instance means any GameCanvas that appears is accepted.
        awaitGame(null);
    }

    /**
     * Clearing running is the same switch freeze uses to halt the game loop, so the finished
     * test's game stops ticking.
     */
    @After
    public void stop() throws Throwable {
        set(game, "running", false);
    }

    // ---- the player's side ----

    void awaitGame(Object old) throws Throwable {
        // Loops until the display shows a GameCanvas that is not old. Any other screen shown first
        // is skipped. Each pass checks the 20 s deadline, then sleeps 20 ms.
        for (long end = System.currentTimeMillis() + 20000; game == old || game == null || !game.getClass().getName().equals("GameCanvas"); Thread.sleep(20)) {
            assertTrue("no canvas", System.currentTimeMillis() < end);
            // While the MIDlet is still starting, the access chain can throw NullPointerException;
            // it is swallowed and the loop tries again.
            try {
                game = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
            } catch (NullPointerException e) {
            }
        }
        // A fresh game opens on the main menu, which is where every test starts.
        await(MENU);
    }

    /**
     * Settings and the purchased flag are expected to survive this re-initialisation, as the sound
     * and purchase tests check.
     */
    void restart() throws Throwable {
        set(game, "running", false);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Passing the current game makes awaitGame wait for a different instance.
        awaitGame(game);
    }

    /**
     * Each code is a full press and release, followed by 80 ms so the game loop handles it before
     * the next key. Held keys, such as steering, call keyPressed directly instead.
     */
    void key(int... codes) throws Throwable {
        for (int code : codes) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
            Thread.sleep(80);
        }
    }

    void await(int screen) throws Throwable {
        // The cast unboxes screen, so != compares int values; waits up to 60 s.
        for (long end = System.currentTimeMillis() + 60000; (Integer) get(game, "screen") != screen; Thread.sleep(20)) {
            assertTrue("screen " + get(game, "screen") + " is not " + screen, System.currentTimeMillis() < end);
        }
    }

    Object get(Object target, String name) throws Throwable {
        return field(target, name).get(target);
    }

    void set(Object target, String name, Object value) throws Throwable {
        field(target, name).set(target, value);
    }

    Field field(Object target, String name) throws Throwable {
        // A Class argument selects a static field of that class; anything else uses the object's
        // runtime class.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        // Walks up the superclasses, so fields declared in World, such as laneStart, are found
        // from a GameCanvas. The NoSuchFieldException is rethrown only once the class with no
        // superclass also lacks the field.
        for (; ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    Class<?> type(String name) throws Throwable {
        // Loads through the game's own class loader, so static fields are read from the same
        // classes the running game uses.
        return game.getClass().getClassLoader().loadClass(name);
    }

    Object settings() throws Throwable {
        return get(type("World"), "settings");
    }

    String message(String name) throws Throwable {
        return (String) get(type("Messages"), name);
    }

    Vector<?> items() throws Throwable {
        return (Vector<?>) get(get(game, "menu"), "items");
    }

    /** From the main menu of a new game: new game, championship at the given stage, the intro, the race. */
    void championship(int stage) throws Throwable {
        key(SOFT1);
        set(settings(), "stage", stage);
        // The stage is written between the two presses, so the intro that opens is that stage's.
        // The title is checked before the last press leaves it.
        key(SOFT1);
        assertEquals(((String[]) get(type("Messages"), "titleLabels"))[stage], get(game, "pageTitle"));
        key(SOFT1);
    }

    void singleRace(int location) throws Throwable {
        key(SOFT1, DOWN, SOFT1);
        // location counts DOWN presses in the location list, so 0 keeps the first entry.
        for (int i = 0; i < location; i++) {
            key(DOWN);
        }
        key(SOFT1, SOFT1);
    }

    /** Paints the current screen and gives back every string drawn on it, in order. */
    String drawn() throws Throwable {
        StringBuilder text = new StringBuilder();
        // A 240x320 offscreen image with a full clip, so painting reaches no window.
        Graphics2D screen = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB).createGraphics();
        screen.setClip(0, 0, 240, 320);
        // Only drawString is overridden, and it records the string rather than drawing it.
        MIDletBridge.getMIDletAccess().getDisplayAccess().paint(new J2SEDisplayGraphics(screen, null) {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s);
            }
        });
        return text.toString();
    }

    /** At the buy dialog: confirm twice, then wait for the billing stand-in's answer. */
    void confirmPurchase() throws Throwable {
        // The request count is taken before confirming. The wait then ends only after the server
        // has seen a new request and ActivationCanvas's static busy flag has cleared.
        int asked = BillingServer.requests;
        key(SOFT1, SOFT1);
        for (long end = System.currentTimeMillis() + 10000; BillingServer.requests == asked || (Boolean) get(type("ActivationCanvas"), "busy"); Thread.sleep(20)) {
            assertTrue("no activation request", System.currentTimeMillis() < end);
        }
    }

    void buy() throws Throwable {
        await(BUY);
        // Set before confirming, so the answer to this request is the paid one.
        BillingServer.paid = true;
        confirmPurchase();
        // SOFT2 leaves the purchase result, after which the race screen is expected.
        key(SOFT2);
        await(RACE);
    }

    /** Stops the loop so that the test ticks the race itself, past the countdown. */
    void freeze() throws Throwable {
        await(RACE);
        set(game, "running", false);
        // running is cleared first, and the 50 ms sleep lets the loop's current pass end before
        // the test's own ticks start.
        Thread.sleep(50);
        tick(60);
    }

    void tick(int times) throws Throwable {
        MethodHandle tick = MethodHandles.lookup().unreflect(game.getClass().getMethod("tick"));
        // Stops early once screen leaves RACE, so leftover ticks never run on a result page.
        for (int i = 0; i < times && (Integer) get(game, "screen") == RACE; i++) {
            tick.invoke(game);
        }
    }

    Object spawn(int mode, int distance) throws Throwable {
        // spawn is private and takes three ints. The tests always pass 50 and 500 for the last two
        // and set distance afterwards.
        Method spawn = game.getClass().getDeclaredMethod("spawn", int.class, int.class, int.class);
        spawn.setAccessible(true);
        Object racer = MethodHandles.lookup().unreflect(spawn).invoke(game, mode, 50, 500);
        set(racer, "distance", distance);
        return racer;
    }

    /** Takes the frozen race past its finish line with the given overtakes, to its result page. */
    void finish(int score, int maxScore) throws Throwable {
        set(type("World"), "distance", ((int[]) get(game, "laneLength"))[59]);
        // distance is set to laneLength[59], the row the tests also use to check the runner's
        // lane. One tick follows before score and maxScore are overwritten with the given counts.
        tick(1);
        set(game, "score", (short) score);
        set(game, "maxScore", maxScore);
        // Spawns a mode 6 racer at distance 0. Up to 100 ticks then run until the race leaves
        // RACE, and the result page is awaited.
        spawn(6, 0);
        tick(100);
        await(PAGE);
    }

    void assertLost(int message) throws Throwable {
        await(PAGE);
        assertEquals(message("failLabel"), get(game, "pageTitle"));
        // message indexes resultMessages, so each loss is identified by which text the page shows.
        assertEquals(((String[]) get(type("Messages"), "resultMessages"))[message], get(game, "pageText"));
    }

    // ---- build and start ----

    @Test
    public void splashLeadsToTheMainMenuWhoseSelectionMoves() throws Throwable {
        // finished being set means the activation screen ran to its end before the menu came up.
        assertTrue((Boolean) get(type("ActivationCanvas"), "finished"));
        assertEquals(message("mainMenuLabel"), get(get(game, "menu"), "title"));
        assertEquals(message("newGameLabel"), items().get(0));
        assertTrue(items().contains(message("moreGamesLabel")));
        // Two DOWNs from the first entry give selected 2 and one UP gives 1, so each press moves
        // the selection by one.
        key(DOWN, DOWN);
        assertEquals(2, get(get(game, "menu"), "selected"));
        key(UP);
        assertEquals(1, get(get(game, "menu"), "selected"));
    }

    // ---- single race ----

    @Test
    public void singleRaceIsDrivenWithKeysToItsResult() throws Throwable {
        key(SOFT1, DOWN, SOFT1);
        assertEquals(message("closedLabel"), items().get(1));
        key(DOWN, SOFT1);
        assertEquals(2, get(game, "menuId"));
        key(UP, SOFT1, SOFT1);
        await(RACE);
        // UP is pressed once and never released, so it stays held for the whole race.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(UP);
        for (long end = System.currentTimeMillis() + 90000; (Integer) get(game, "screen") == RACE; Thread.sleep(15)) {
            assertTrue("race not over", System.currentTimeMillis() < end);
            Object runner = get(game, "runner");
            int[] start = (int[]) get(game, "laneStart");
            int[] width = (int[]) get(game, "laneWidth");
            // off is the runner's posY minus the centre of row 59. For example, start 20, width 60
            // and posY 30 give 30-20-30 = -20.
            int off = (Short) get(runner, "posY") - start[59] - width[59] / 2;
            // With off -20, LEFT is released and RIGHT pressed. Inside the dead zone (|off| ≤ 10)
            // nothing new is pressed, so RIGHT stays held until off turns positive.
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(off < 0 ? LEFT : RIGHT);
            if (Math.abs(off) > 10) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(off < 0 ? RIGHT : LEFT);
            }
            // FIRE is sent only once nitro reaches 150, the level at which nitroBoostsOnlyWhenFull
            // sees a boost start.
            if ((Integer) get(game, "nitro") >= 150) {
                key(FIRE);
            }
        }
        assertTrue((Boolean) get(game, "ended"));
        assertTrue((Boolean) get(get(game, "runner"), "finished"));
        String title = (String) get(game, "pageTitle");
        // Either result is accepted, since the key-driven race is not steered to a fixed outcome.
        assertTrue(title, title.equals(message("victoryLabel")) || title.equals(message("failLabel")));
    }

    @Test
    public void nitroBoostsOnlyWhenFull() throws Throwable {
        singleRace(0);
        freeze();
        // Just after the countdown FIRE starts no boost. After 150 ticks it does, and 80 ticks
        // later the boost has ended.
        key(FIRE);
        assertFalse((Boolean) get(type("World"), "boostActive"));
        tick(150);
        key(UP, FIRE);
        assertTrue((Boolean) get(type("World"), "boostActive"));
        tick(1);
        // With boost on, maxPower reads 69 one tick later.
        assertEquals((short) 69, get(get(game, "runner"), "maxPower"));
        tick(80);
        assertFalse((Boolean) get(type("World"), "boostActive"));
    }

    @Test
    public void offRoadWarnsThenPutsTheCarBack() throws Throwable {
        singleRace(0);
        freeze();
        set(get(game, "runner"), "posY", (short) -40);
        tick(1);
        assertTrue((Boolean) get(game, "offRoad"));
        tick(40);
        // posY -40 sets offRoad after one tick, and 40 ticks later the runner is back at posY 48.
        assertEquals((short) 48, get(get(game, "runner"), "posY"));
    }

    // ---- championship ----

    @Test
    public void wonStagePaysAndOpensTheNextOneBehindThePurchase() throws Throwable {
        championship(0);
        freeze();
        // One overtake out of two wins stage 0. The page ends with the reward of 100, and stage
        // and money advance to 1 and 100.
        finish(1, 2);
        assertEquals(message("victoryLabel"), get(game, "pageTitle"));
        assertTrue(((String) get(game, "pageText")).endsWith(message("rewardLabel") + 100));
        assertEquals(1, get(settings(), "stage"));
        assertEquals(100, get(settings(), "money"));
        key(SOFT1);
        assertEquals(((String[]) get(type("Messages"), "hintMessages"))[1], get(game, "pageText"));
        key(SOFT1);
        // Stage 1 leads to the purchase screen after its hint page.
        await(BUY);
    }

    @Test
    public void lostStageShowsItsMessageAndIsRacedAgain() throws Throwable {
        championship(0);
        freeze();
        // No overtakes out of three loses with resultMessages[1], and stage stays 0.
        finish(0, 3);
        assertLost(1);
        key(SOFT1);
        assertEquals(((String[]) get(type("Messages"), "titleLabels"))[0], get(game, "pageTitle"));
        assertEquals(0, get(settings(), "stage"));
    }

    @Test
    public void crazyRaceCountsCrashesAndNeedsThree() throws Throwable {
        championship(2);
        buy();
        freeze();
        Object racer = spawn(5, 10);
        set(racer, "startLane", 200);
        set(racer, "lane", 200);
        tick(1);
        assertTrue((Boolean) get(racer, "crashed"));
        assertEquals(1, get(type("GameCanvas"), "crashCount"));
        assertEquals(150, get(type("GameCanvas"), "nitro"));
        // Even with score equal to maxScore, the stage is lost while crashCount is 1.
        finish(5, 5);
        assertLost(1);
    }

    @Test
    public void bombEndsTheRun() throws Throwable {
        championship(3);
        buy();
        freeze();
        spawn(1, 10);
        tick(1);
        // One tick after a mode 1 spawn, the runner's state is 2. Within 20 more ticks, the run
        // ends with resultMessages[3].
        assertEquals((short) 2, get(get(game, "runner"), "state"));
        tick(20);
        assertLost(3);
    }

    @Test
    public void timeTrialPickupsAddTimeAndRunningOutLoses() throws Throwable {
        championship(4);
        buy();
        freeze();
        int time = (Integer) get(game, "raceTime");
        spawn(4, 10);
        tick(1);
        // Each tick takes 1 from raceTime and the pickup adds 150, so 3000 becomes 3149.
        assertEquals(time - 1 + 150, get(game, "raceTime"));
        set(game, "raceTime", 1);
        // With raceTime at 1, the run is lost with resultMessages[0] within 20 ticks.
        tick(20);
        assertLost(0);
    }

    @Test
    public void streetRaceOpensAfterTheChampionshipWithBarriersAndARival() throws Throwable {
        key(SOFT1, DOWN, DOWN, SOFT1);
        // Before the championship is won, this entry shows hintMessages[10] instead of a race.
        assertEquals(((String[]) get(type("Messages"), "hintMessages"))[10], get(game, "pageText"));
        key(SOFT2);
        set(settings(), "champion", true);
        key(DOWN, DOWN, SOFT1);
        assertEquals(((String[]) get(type("Messages"), "titleLabels"))[10], get(game, "pageTitle"));
        key(SOFT1);
        buy();
        freeze();
        assertTrue((Boolean) get(game, "barriers"));
        Object rival = get(game, "rival");
        tick(5);
        // After five ticks the rival's ahead is positive.
        assertTrue((Integer) get(rival, "ahead") > 0);
        set(get(game, "runner"), "posY", (short) -40);
        tick(1);
        // With barriers on, posY -40 is back above laneStart[59] after a single tick, unlike the
        // 40 ticks of the off-road case.
        assertTrue((Short) get(get(game, "runner"), "posY") > ((int[]) get(game, "laneStart"))[59]);
        finish(0, 0);
        assertLost(1);
    }

    // ---- purchase, exit ----

    @Test
    public void unpaidAnswerKeepsTheGateShut() throws Throwable {
        championship(1);
        await(BUY);
        key(SOFT1);
        // The dialog text is checked against the painted strings with every '|' removed.
        assertTrue(drawn().contains(((String) get(type("ActivationCanvas"), "message")).replace("|", "")));
        key(SOFT2);
        confirmPurchase();
        assertFalse((Boolean) get(type("ActivationCanvas"), "purchased"));
        // The message carries the status the billing server sends while paid is false.
        assertTrue(((String) get(type("ActivationCanvas"), "message")).contains("1101"));
        key(SOFT2, SOFT2);
        await(MENU);
        // Two SOFT2 presses back out to the main menu, menuId 0.
        assertEquals(0, get(game, "menuId"));
    }

    @Test
    public void paidPurchaseStartsTheRaceAndIsKeptAcrossARestart() throws Throwable {
        championship(1);
        buy();
        restart();
        // purchased is still true after the restart, so stage 1 goes from its intro straight to
        // the race without the purchase screen.
        assertTrue((Boolean) get(type("ActivationCanvas"), "purchased"));
        key(SOFT1);
        set(settings(), "stage", 1);
        key(SOFT1);
        assertEquals(((String[]) get(type("Messages"), "titleLabels"))[1], get(game, "pageTitle"));
        key(SOFT1);
        await(RACE);
    }

    @Test
    public void exitDialogReturnsOrQuitsThroughMoreGames() throws Throwable {
        // Five DOWNs reach the sixth entry, the exit dialog. SOFT1 there returns to the menu, and
        // SOFT2 sets showMoreGames before a second SOFT2 stops the loop.
        key(DOWN, DOWN, DOWN, DOWN, DOWN, SOFT1);
        await(EXIT);
        key(SOFT1);
        await(MENU);
        key(DOWN, DOWN, DOWN, DOWN, DOWN, SOFT1);
        await(EXIT);
        key(SOFT2);
        assertTrue((Boolean) get(type("ActivationCanvas"), "showMoreGames"));
        key(SOFT2);
        assertFalse((Boolean) get(game, "running"));
    }

    // ---- menu jobs ----

    @Test
    public void newGameOverASaveAsksBeforeDeletingIt() throws Throwable {
        // Once a game exists, the first entry reads continue.
        key(SOFT1, SOFT2);
        assertEquals(message("continueLabel"), items().get(0));
        set(settings(), "money", 500);
        key(DOWN, SOFT1);
        // Choosing new game over a save with money raises confirmDelete. SOFT2 keeps the money,
        // while SOFT1 twice wipes it to 0 and opens menuId 1.
        assertTrue((Boolean) get(type("GameCanvas"), "confirmDelete"));
        key(SOFT2);
        assertEquals(500, get(settings(), "money"));
        key(SOFT1, SOFT1);
        assertEquals(1, get(game, "menuId"));
        assertEquals(0, get(settings(), "money"));
    }

    @Test
    public void garageBuysTheFasterCarWithRewardMoney() throws Throwable {
        key(SOFT1, SOFT2, DOWN, DOWN, SOFT1, DOWN, SOFT1);
        assertEquals(((String[]) get(type("Messages"), "hintMessages"))[0], get(game, "pageText"));
        key(SOFT2);
        set(settings(), "money", 300);
        // With 300 money, buying the second car sets car to 1 and leaves 0.
        key(DOWN, SOFT1);
        assertEquals(1, get(settings(), "car"));
        assertEquals(0, get(settings(), "money"));
        key(SOFT2, SOFT1, DOWN, SOFT1, SOFT1, SOFT1);
        freeze();
        set(type("World"), "distance", 500);
        tick(1);
        assertEquals(1, get(game, "carType"));
        // In the race, carType is 1 and maxPower reads 57 after one tick at distance 500.
        assertEquals((short) 57, get(get(game, "runner"), "maxPower"));
    }

    @Test
    public void soundChoiceIsSavedAcrossARestart() throws Throwable {
        key(DOWN, DOWN, SOFT1);
        // Selecting the third entry switches sound off, and the choice is read back after restart.
        assertEquals(message("soundOffLabel"), items().get(2));
        restart();
        assertFalse((Boolean) get(settings(), "sound"));
        assertEquals(message("soundOffLabel"), items().get(2));
    }

    @Test
    public void helpPagesOpenAndGoBack() throws Throwable {
        key(DOWN, DOWN, DOWN, SOFT1, DOWN, SOFT1);
        assertEquals(message("aboutLabel"), get(game, "pageTitle"));
        key(SOFT2);
        // SOFT2 on the about page returns to menuId 5.
        assertEquals(5, get(game, "menuId"));
    }

    @Test
    public void pauseFreezesTheRaceAndAsksBeforeLeaving() throws Throwable {
        singleRace(0);
        await(RACE);
        // pauseApp opens the in-race menu. elapsed stays unchanged for 200 ms while paused and
        // grows after SOFT1 resumes.
        MIDletBridge.getMIDletAccess().pauseApp();
        await(MENU);
        assertEquals(message("menuLabel"), get(get(game, "menu"), "title"));
        int elapsed = (Integer) get(game, "elapsed");
        Thread.sleep(200);
        assertEquals(elapsed, get(game, "elapsed"));
        key(SOFT1);
        await(RACE);
        Thread.sleep(200);
        assertTrue((Integer) get(game, "elapsed") > elapsed);
        key(SOFT1, DOWN, DOWN, SOFT1);
        // Leaving the race asks first through confirmMenu. SOFT2 returns to menuId 6, while SOFT1
        // twice goes to the main menu.
        assertTrue((Boolean) get(type("GameCanvas"), "confirmMenu"));
        key(SOFT2);
        assertEquals(6, get(game, "menuId"));
        key(SOFT1, SOFT1);
        assertEquals(0, get(game, "menuId"));
    }
}
