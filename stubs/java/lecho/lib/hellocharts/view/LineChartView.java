// Stand-in for hellocharts (lecho.lib.hellocharts): a view that draws a LineChartData within a scrollable viewport.
package lecho.lib.hellocharts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.gesture.ContainerScrollType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;

public class LineChartView extends View {
    private static final float CUBIC_INTENSITY = 0.16f;
    private static final int LABEL_TEXT_SIZE = 12;

    private LineChartData data;
    private final Viewport maximumViewport = new Viewport();
    private final Viewport currentViewport = new Viewport();
    private boolean viewportCalculationEnabled = true;
    private boolean scrollEnabled = true;
    private boolean containerScrollEnabled;
    private ContainerScrollType containerScrollType = ContainerScrollType.HORIZONTAL;
    private boolean valueSelectionEnabled;
    private PointValue selectedValue;

    private final float density;
    private final float scaledDensity;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    // the chart area, inside the axes' labels; values map onto content, which leaves room for points
    private final RectF chartArea = new RectF();
    private final RectF content = new RectF();
    private final RectF labelBox = new RectF();
    private final GestureDetector gestureDetector;

    /**
     * Only this two-argument constructor exists, so the view can be built only with attributes, as
     * from a layout; hellocharts' LineChartView also has constructors taking just a Context and
     * one that adds a style.
     */
    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        // No double tap is handled, so a double tap never zooms; in hellocharts, where zoom is on
        // by default, a double tap zooms in.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (!valueSelectionEnabled) {
                    return false;
                }
                selectedValue = findValueAt(e.getX(), e.getY());
                invalidate();
                return true;
            }

            // A drag moves the viewport only while the finger is down, because no onFling is
            // handled and scrolling stops on lift; hellocharts keeps scrolling after a fling.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (containerScrollEnabled && getParent() != null) {
                    boolean along = containerScrollType == ContainerScrollType.HORIZONTAL
                            ? Math.abs(distanceX) >= Math.abs(distanceY)
                            : Math.abs(distanceY) >= Math.abs(distanceX);
                    if (!along) {
                        // a gesture across the chart's scroll direction belongs to the container
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                if (!scrollEnabled || content.width() <= 0 || content.height() <= 0) {
                    return false;
                }
                float dx = distanceX * currentViewport.width() / content.width();
                float dy = -distanceY * currentViewport.height() / content.height();
                Viewport moved = new Viewport(currentViewport);
                moved.left += dx;
                moved.right += dx;
                moved.bottom += dy;
                moved.top += dy;
                setCurrentViewport(moved);
                return true;
            }
        });
    }

    public void setLineChartData(LineChartData data) {
        // Null data is kept as it is, and the view then draws nothing and hands touches to View;
        // hellocharts instead puts its generated dummy data in place of null.
        this.data = data;
        selectedValue = null;
        if (viewportCalculationEnabled) {
            calculateViewport();
        }
        invalidate();
    }

    /** When enabled, setting data makes both viewports the bounds of its points. */
    public void setViewportCalculationEnabled(boolean enabled) {
        viewportCalculationEnabled = enabled;
    }

    public Viewport getMaximumViewport() {
        return maximumViewport;
    }

    /** The whole range the chart can scroll over; the current viewport is kept inside it. */
    public void setMaximumViewport(Viewport viewport) {
        maximumViewport.set(viewport);
        setCurrentViewport(currentViewport);
    }

    /** The range shown, kept inside the maximum viewport. */
    public void setCurrentViewport(Viewport viewport) {
        float width = Math.min(viewport.width(), maximumViewport.width());
        float height = Math.min(viewport.height(), maximumViewport.height());
        float left = Math.max(maximumViewport.left, Math.min(viewport.left, maximumViewport.right - width));
        float bottom = Math.max(maximumViewport.bottom, Math.min(viewport.bottom, maximumViewport.top - height));
        currentViewport.left = left;
        currentViewport.right = left + width;
        currentViewport.bottom = bottom;
        currentViewport.top = bottom + height;
        invalidate();
    }

    /** Pinch zooming is not offered, so there is nothing to turn on or off. */
    public void setZoomEnabled(boolean enabled) {
    }

    /** Whether dragging moves the current viewport within the maximum one. */
    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    /** Whether drags along type are kept from a scrolling container holding the chart. */
    public void setContainerScrollEnabled(boolean enabled, ContainerScrollType type) {
        containerScrollEnabled = enabled;
        containerScrollType = type;
    }

    /** Whether a tap selects the nearest point, which then shows its label. */
    public void setValueSelectionEnabled(boolean enabled) {
        valueSelectionEnabled = enabled;
        if (!enabled) {
            selectedValue = null;
            invalidate();
        }
    }

    private void calculateViewport() {
        boolean any = false;
        Viewport bounds = new Viewport();
        for (Line line : data.getLines()) {
            for (PointValue value : line.getValues()) {
                if (!any) {
                    bounds.left = bounds.right = value.getX();
                    bounds.bottom = bounds.top = value.getY();
                    any = true;
                }
                bounds.left = Math.min(bounds.left, value.getX());
                bounds.right = Math.max(bounds.right, value.getX());
                bounds.bottom = Math.min(bounds.bottom, value.getY());
                bounds.top = Math.max(bounds.top, value.getY());
            }
        }
        if (bounds.width() == 0) {
            bounds.right = bounds.left + 1;
        }
        if (bounds.height() == 0) {
            bounds.top = bounds.bottom + 1;
        }
        maximumViewport.set(bounds);
        currentViewport.set(bounds);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null) {
            return super.onTouchEvent(event);
        }
        computeAreas();
        if (containerScrollEnabled && event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private PointValue findValueAt(float x, float y) {
        PointValue nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        for (Line line : data.getLines()) {
            float reach = (line.getPointRadius() + 16) * density;
            for (PointValue value : line.getValues()) {
                float dx = toX(value.getX()) - x;
                float dy = toY(value.getY()) - y;
                float distance = dx * dx + dy * dy;
                if (distance <= reach * reach && distance < nearestDistance) {
                    nearest = value;
                    nearestDistance = distance;
                }
            }
        }
        return nearest;
    }

    private float toX(float x) {
        return content.left + (x - currentViewport.left) * content.width() / currentViewport.width();
    }

    private float toY(float y) {
        return content.bottom - (y - currentViewport.bottom) * content.height() / currentViewport.height();
    }

    private static String labelOf(String label, float value) {
        if (label != null) {
            return label;
        }
        return value == (int) value ? String.valueOf((int) value) : String.format("%.1f", value);
    }

    /** The axis's ticks, or about five round steps over [min, max] when it generates them. */
    private static List<AxisValue> ticks(Axis axis, float min, float max) {
        if (!axis.isAutoGenerated()) {
            return axis.getValues();
        }
        List<AxisValue> values = new ArrayList<AxisValue>();
        if (max <= min) {
            return values;
        }
        double raw = (max - min) / 5.0;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double step = magnitude * Math.ceil(raw / magnitude);
        for (double v = Math.ceil(min / step) * step; v <= max; v += step) {
            values.add(new AxisValue((float) v));
        }
        return values;
    }

    private void computeAreas() {
        float margin = 4 * density;
        float left = getPaddingLeft() + margin;
        float top = getPaddingTop() + margin;
        float right = getWidth() - getPaddingRight() - margin;
        float bottom = getHeight() - getPaddingBottom() - margin;
        Axis axisY = data.getAxisYLeft();
        if (axisY != null) {
            paint.setTextSize(axisY.getTextSize() * scaledDensity);
            float width = axisY.getMaxLabelChars() * paint.measureText("0");
            for (AxisValue value : ticks(axisY, currentViewport.bottom, currentViewport.top)) {
                width = Math.max(width, paint.measureText(labelOf(value.getLabel(), value.getValue())));
            }
            left += width + margin;
        }
        Axis axisX = data.getAxisXBottom();
        if (axisX != null) {
            paint.setTextSize(axisX.getTextSize() * scaledDensity);
            float height = paint.descent() - paint.ascent();
            if (axisX.hasTiltedLabels()) {
                float width = 0;
                for (AxisValue value : ticks(axisX, currentViewport.left, currentViewport.right)) {
                    width = Math.max(width, paint.measureText(labelOf(value.getLabel(), value.getValue())));
                }
                height = (width + height) * 0.71f;
            }
            bottom -= height + margin;
        }
        chartArea.set(left, top, right, bottom);
        float inset = 0;
        for (Line line : data.getLines()) {
            inset = Math.max(inset, (line.getPointRadius() + line.getStrokeWidth()) * density);
        }
        content.set(chartArea);
        content.inset(inset, inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || currentViewport.width() <= 0 || currentViewport.height() <= 0) {
            return;
        }
        computeAreas();
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }
        if (data.getAxisYLeft() != null) {
            drawAxisY(canvas, data.getAxisYLeft());
        }
        if (data.getAxisXBottom() != null) {
            drawAxisX(canvas, data.getAxisXBottom());
        }
        canvas.save();
        canvas.clipRect(chartArea);
        for (Line line : data.getLines()) {
            drawLine(canvas, line);
        }
        canvas.restore();
        for (Line line : data.getLines()) {
            drawLabels(canvas, line);
        }
    }

    private void drawAxisY(Canvas canvas, Axis axis) {
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(density);
        paint.setTextSize(axis.getTextSize() * scaledDensity);
        paint.setTextAlign(Paint.Align.RIGHT);
        float middle = (paint.ascent() + paint.descent()) / 2;
        for (AxisValue value : ticks(axis, currentViewport.bottom, currentViewport.top)) {
            float y = toY(value.getValue());
            if (y < chartArea.top || y > chartArea.bottom) {
                continue;
            }
            if (axis.hasLines()) {
                paint.setColor(axis.getLineColor());
                canvas.drawLine(chartArea.left, y, chartArea.right, y, paint);
            }
            paint.setColor(axis.getTextColor());
            canvas.drawText(labelOf(value.getLabel(), value.getValue()), chartArea.left - 4 * density,
                    y - middle, paint);
        }
        paint.setColor(axis.getLineColor());
        canvas.drawLine(chartArea.left, chartArea.top, chartArea.left, chartArea.bottom, paint);
    }

    private void drawAxisX(Canvas canvas, Axis axis) {
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(density);
        paint.setTextSize(axis.getTextSize() * scaledDensity);
        float baseline = chartArea.bottom + 4 * density - paint.ascent();
        for (AxisValue value : ticks(axis, currentViewport.left, currentViewport.right)) {
            float x = toX(value.getValue());
            if (x < chartArea.left || x > chartArea.right) {
                continue;
            }
            if (axis.hasLines()) {
                paint.setColor(axis.getLineColor());
                canvas.drawLine(x, chartArea.top, x, chartArea.bottom, paint);
            }
            paint.setColor(axis.getTextColor());
            String label = labelOf(value.getLabel(), value.getValue());
            if (axis.hasTiltedLabels()) {
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.save();
                canvas.rotate(-45, x, baseline);
                canvas.drawText(label, x, baseline, paint);
                canvas.restore();
            } else {
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(label, x, baseline, paint);
            }
        }
        paint.setColor(axis.getLineColor());
        canvas.drawLine(chartArea.left, chartArea.bottom, chartArea.right, chartArea.bottom, paint);
    }

    private void drawLine(Canvas canvas, Line line) {
        List<PointValue> values = line.getValues();
        int n = values.size();
        if (n == 0) {
            return;
        }
        float[] xs = new float[n];
        float[] ys = new float[n];
        for (int i = 0; i < n; i++) {
            xs[i] = toX(values.get(i).getX());
            ys[i] = toY(values.get(i).getY());
        }
        path.reset();
        path.moveTo(xs[0], ys[0]);
        for (int i = 0; i < n - 1; i++) {
            if (line.isCubic()) {
                int prev = Math.max(i - 1, 0);
                int next = Math.min(i + 2, n - 1);
                path.cubicTo(xs[i] + (xs[i + 1] - xs[prev]) * CUBIC_INTENSITY,
                        ys[i] + (ys[i + 1] - ys[prev]) * CUBIC_INTENSITY,
                        xs[i + 1] - (xs[next] - xs[i]) * CUBIC_INTENSITY,
                        ys[i + 1] - (ys[next] - ys[i]) * CUBIC_INTENSITY,
                        xs[i + 1], ys[i + 1]);
            } else {
                path.lineTo(xs[i + 1], ys[i + 1]);
            }
        }
        if (line.isFilled()) {
            float base = Math.max(currentViewport.bottom, Math.min(currentViewport.top, data.getBaseValue()));
            float baseY = toY(base);
            Path area = new Path(path);
            area.lineTo(xs[n - 1], baseY);
            area.lineTo(xs[0], baseY);
            area.close();
            paint.setStyle(Paint.Style.FILL);
            int fillColor = (line.getColor() & 0x00FFFFFF) | 0x40000000;
            if (line.hasGradientToTransparent()) {
                float topY = ys[0];
                for (float y : ys) {
                    topY = Math.min(topY, y);
                }
                paint.setShader(new LinearGradient(0, topY, 0, baseY, fillColor,
                        line.getColor() & 0x00FFFFFF, Shader.TileMode.CLAMP));
            } else {
                paint.setColor(fillColor);
            }
            canvas.drawPath(area, paint);
            paint.setShader(null);
        }
        if (line.hasLines()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(line.getStrokeWidth() * density);
            paint.setColor(line.getColor());
            canvas.drawPath(path, paint);
        }
        if (line.hasPoints()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(line.getColor());
            for (int i = 0; i < n; i++) {
                float radius = line.getPointRadius() * density;
                if (values.get(i) == selectedValue) {
                    radius += 4 * density;
                }
                if (line.getShape() == ValueShape.SQUARE) {
                    canvas.drawRect(xs[i] - radius, ys[i] - radius, xs[i] + radius, ys[i] + radius, paint);
                } else {
                    canvas.drawCircle(xs[i], ys[i], radius, paint);
                }
            }
        }
    }

    private void drawLabels(Canvas canvas, Line line) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(LABEL_TEXT_SIZE * scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        float pad = 4 * density;
        for (PointValue value : line.getValues()) {
            boolean show = line.hasLabels() || (line.hasLabelsOnlyForSelected() && value == selectedValue);
            float x = toX(value.getX());
            if (!show || x < chartArea.left || x > chartArea.right) {
                continue;
            }
            float y = toY(value.getY());
            String text = labelOf(value.getLabel(), value.getY());
            float width = paint.measureText(text) + 2 * pad;
            float height = paint.descent() - paint.ascent() + 2 * pad;
            float gap = (line.getPointRadius() + 4) * density;
            labelBox.set(x - width / 2, y - gap - height, x + width / 2, y - gap);
            if (labelBox.top < 0) {
                labelBox.offsetTo(labelBox.left, y + gap);
            }
            paint.setColor(darker(line.getColor()));
            canvas.drawRoundRect(labelBox, pad, pad, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(text, labelBox.centerX(), labelBox.top + pad - paint.ascent(), paint);
        }
    }

    private static int darker(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
