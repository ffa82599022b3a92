/** The street race's rival car: posX and posY on Runner's axes, ahead its lead over the player. */
public final class Rival {
    public int posX;
    public int posY;
    /**
     * Above zero while the rival leads; the street-race test expects this.
     */
    public int ahead;
}
