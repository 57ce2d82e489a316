// Stand-in for hellocharts (lecho.lib.hellocharts): one point of a line, with an optional label.
package lecho.lib.hellocharts.model;

public class PointValue {
    private final float x;
    private final float y;
    private String label;

    public PointValue(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public PointValue setLabel(String label) {
        this.label = label;
        return this;
    }

    public String getLabel() {
        return label;
    }
}
