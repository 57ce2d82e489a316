// Stand-in for hellocharts (lecho.lib.hellocharts): the shape drawn at each point of a line.
package lecho.lib.hellocharts.model;

public enum ValueShape {
    CIRCLE, SQUARE
}
