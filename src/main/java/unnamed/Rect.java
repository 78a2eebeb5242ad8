package unnamed;

public final class Rect {
    public int left, top, right, bottom;
    public boolean active;
    public long timestamp;

    public Rect(int left, int top, int right, int bottom){
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;

	active = false;
    }
}
