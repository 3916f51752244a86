/**
 * Holds two corner points and a kind code, ordered at construction so y1 never exceeds y2; when y1
 * > y2, whole points swap, keeping each x with its own y.
 */
public final class CoordinateBounds {

    public double x1;
    public double y1;
    public double x2;
    public double y2;
    public int kind;

    public CoordinateBounds(double x1, double y1, double x2, double y2,
        int kind) {
        if (y1 <= y2) { 
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;

        } else { //swap
            this.x2 = x1;
            this.y2 = y1;
            this.x1 = x2;
            this.y1 = y2;
        }

        this.kind = kind;
    }
}
