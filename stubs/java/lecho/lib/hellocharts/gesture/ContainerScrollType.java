// Stand-in for hellocharts (lecho.lib.hellocharts): the direction in which a chart scrolls inside a scrolling container.
package lecho.lib.hellocharts.gesture;

public enum ContainerScrollType {
    HORIZONTAL, VERTICAL
}
