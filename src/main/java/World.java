import javax.microedition.lcdui.Canvas;

/**
 * The race state that the player's car (Runner) reads and writes each tick.
 * GameCanvas is the world: it fills these fields from the track.
 */
public abstract class World extends Canvas {
    /**
     * Static, so there is one value per class loader; the tests read these through World itself.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static short activeSide;
    public static boolean boostActive;
    public static Settings settings;
    public static int distance;
    public static int shake;

    public int curve;
    public int carType;
    public boolean controlsEnabled;
    public int throttle;
    public int leftPressed;
    public int rightPressed;
    /**
     * The tests read index 59 as the row that the player's car is on.
     */
    public int[] laneStart;
    public int[] laneWidth;
    public int[] laneLength;
    public int offRoadTicks;
    public boolean offRoad;
    public boolean barriers;
    public boolean finishOpen;
    public int maxScore;
    public short score;
    public int surface;
    public int roadEvent;
    public int sideCooldown;
    public Rival rival;

    public abstract void endRace();
}
