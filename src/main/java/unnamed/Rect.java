/*
 * Public mutable record of position, direction, type, a removed flag and a timestamp; removed
 * starts false.
 */
package unnamed;

public final class Rect {
    public int x, y, dir, type;
    public boolean removed;
    public long timestamp;

    public Rect(int x, int y, int dir, int type){
        this.x = x;
        this.y = y;
        this.dir = dir;
        this.type = type;

	removed = false;
    }
}
