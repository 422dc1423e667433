package cube.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * A whiteboard's drawing surface: the shapes of the current page on the background colour, scaled
 * by the zoom ratio. A touch draws with the selected tool, or with the eraser removes the shape
 * under it. Each change of this device goes to the sink (the service sends it to the other
 * members); their changes come back through apply. Main thread only.
 */
public class WhiteboardView extends View {

    static final String PENCIL = "pencil";

    static final String TEXT = "text";

    static final String RECT = "rect";

    static final String ELLIPSE = "ellipse";

    static final String ARROW = "arrow";

    static final String ERASER = "eraser";

    static final String ADD = "add";

    static final String REMOVE = "remove";

    static final String BACKGROUND = "background";

    /** How far from a shape's bounds a touch of the eraser still takes it. */
    private static final float SLOP = 12;

    /** One drawn shape: its tool, colour, line weight, page and points (x, y pairs). */
    static class Shape {
        String id = UUID.randomUUID().toString();
        String tool;
        String color;
        int weight;
        int page;
        String text;
        List<Float> points = new ArrayList<>();
    }

    /** A change of the board: shapes added or removed, or a new background colour. */
    static class Change {
        String op;
        List<Shape> shapes;
        String color;

        Change(String op, List<Shape> shapes, String color) {
            this.op = op;
            this.shapes = shapes;
            this.color = color;
        }

        Change inverse() {
            return new Change(ADD.equals(this.op) ? REMOVE : ADD, this.shapes, null);
        }
    }

    final List<Shape> shapes = new ArrayList<>();

    private final Deque<Change> done = new ArrayDeque<>();

    private final Deque<Change> undone = new ArrayDeque<>();

    private final Consumer<Change> sink;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Shape drawing;

    /** The selected tool; null draws nothing. */
    String tool;

    String color = "#000000";

    int weight = 4;

    int background = Color.WHITE;

    float zoom = 1f;

    int page = 0;

    private String text = "";

    WhiteboardView(Context context, Consumer<Change> sink) {
        super(context);
        this.sink = sink;
    }

    /** The text that the text tool places. */
    public void setText(String text) {
        this.text = text;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.tool == null) {
            return false;
        }
        float x = event.getX() / this.zoom;
        float y = event.getY() / this.zoom;
        if (ERASER.equals(this.tool)) {
            Shape under = event.getActionMasked() == MotionEvent.ACTION_DOWN ? shapeAt(x, y) : null;
            if (under != null) {
                perform(new Change(REMOVE, Collections.singletonList(under), null));
            }
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.drawing = new Shape();
                this.drawing.tool = this.tool;
                this.drawing.color = this.color;
                this.drawing.weight = this.weight;
                this.drawing.page = this.page;
                this.drawing.text = TEXT.equals(this.tool) ? this.text : null;
                this.drawing.points.add(x);
                this.drawing.points.add(y);
                break;
            case MotionEvent.ACTION_MOVE:
                extend(x, y);
                break;
            case MotionEvent.ACTION_UP:
                extend(x, y);
                perform(new Change(ADD, Collections.singletonList(this.drawing), null));
                this.drawing = null;
                break;
            default:
                this.drawing = null;
                break;
        }
        invalidate();
        return true;
    }

    /** A pencil path gets the point; other shapes keep their start and end there; text stays put. */
    private void extend(float x, float y) {
        List<Float> points = this.drawing.points;
        if (TEXT.equals(this.drawing.tool)) {
            return;
        }
        if (!PENCIL.equals(this.drawing.tool)) {
            points.subList(2, points.size()).clear();
        }
        points.add(x);
        points.add(y);
    }

    /** The topmost shape of the page whose bounds hold the point. */
    private Shape shapeAt(float x, float y) {
        for (int i = this.shapes.size() - 1; i >= 0; i--) {
            Shape s = this.shapes.get(i);
            RectF r = bounds(s);
            r.inset(-s.weight / 2f - SLOP, -s.weight / 2f - SLOP);
            if (s.page == this.page && r.contains(x, y)) {
                return s;
            }
        }
        return null;
    }

    private static RectF bounds(Shape s) {
        List<Float> p = s.points;
        RectF r = new RectF(p.get(0), p.get(1), p.get(0), p.get(1));
        for (int i = 2; i + 1 < p.size(); i += 2) {
            r.union(p.get(i), p.get(i + 1));
        }
        return r;
    }

    /** Applies a change of this device, keeps it for undo and sends it. */
    void perform(Change change) {
        apply(change);
        this.done.push(change);
        this.undone.clear();
        this.sink.accept(change);
    }

    void undo() {
        if (!this.done.isEmpty()) {
            Change change = this.done.pop();
            Change inverse = change.inverse();
            this.undone.push(change);
            apply(inverse);
            this.sink.accept(inverse);
        }
    }

    void redo() {
        if (!this.undone.isEmpty()) {
            Change change = this.undone.pop();
            this.done.push(change);
            apply(change);
            this.sink.accept(change);
        }
    }

    /** Removes every shape of the page, as one change that undo brings back. */
    void cleanup() {
        List<Shape> onPage = new ArrayList<>();
        for (Shape s : this.shapes) {
            if (s.page == this.page) {
                onPage.add(s);
            }
        }
        perform(new Change(REMOVE, onPage, null));
    }

    void background(String color) {
        Change change = new Change(BACKGROUND, null, color);
        apply(change);
        this.sink.accept(change);
    }

    /** Applies a change, this device's or another member's. */
    void apply(Change change) {
        if (ADD.equals(change.op)) {
            this.shapes.addAll(change.shapes);
        } else if (REMOVE.equals(change.op)) {
            for (Shape gone : change.shapes) {
                this.shapes.removeIf(s -> s.id.equals(gone.id));
            }
        } else {
            this.background = Color.parseColor(change.color);
        }
        invalidate();
    }

    /** Starts over on another whiteboard: its changes so far, on its page. */
    void reset(List<Change> changes, int page) {
        this.shapes.clear();
        this.done.clear();
        this.undone.clear();
        this.background = Color.WHITE;
        for (Change change : changes) {
            apply(change);
        }
        setPage(page);
    }

    void setPage(int page) {
        this.page = page;
        invalidate();
    }

    void zoom(float ratio) {
        this.zoom = ratio;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(this.background);
        canvas.scale(this.zoom, this.zoom);
        for (Shape s : this.shapes) {
            if (s.page == this.page) {
                draw(canvas, s);
            }
        }
        if (this.drawing != null) {
            draw(canvas, this.drawing);
        }
    }

    private void draw(Canvas canvas, Shape s) {
        List<Float> p = s.points;
        float x0 = p.get(0);
        float y0 = p.get(1);
        float x1 = p.get(p.size() - 2);
        float y1 = p.get(p.size() - 1);
        this.paint.setColor(Color.parseColor(s.color));
        this.paint.setStrokeWidth(s.weight);
        this.paint.setStyle(TEXT.equals(s.tool) ? Paint.Style.FILL : Paint.Style.STROKE);
        RectF box = new RectF(x0, y0, x1, y1);
        box.sort();
        switch (s.tool) {
            case PENCIL:
                Path path = new Path();
                path.moveTo(x0, y0);
                for (int i = 2; i + 1 < p.size(); i += 2) {
                    path.lineTo(p.get(i), p.get(i + 1));
                }
                canvas.drawPath(path, this.paint);
                break;
            case TEXT:
                this.paint.setTextSize(s.weight * 6f);
                canvas.drawText(s.text, x0, y0, this.paint);
                break;
            case RECT:
                canvas.drawRect(box, this.paint);
                break;
            case ELLIPSE:
                canvas.drawOval(box, this.paint);
                break;
            default:
                canvas.drawLine(x0, y0, x1, y1, this.paint);
                double angle = Math.atan2(y1 - y0, x1 - x0);
                float head = 8 + 3f * s.weight;
                for (double side : new double[] {angle + 2.6, angle - 2.6}) {
                    canvas.drawLine(x1, y1, x1 + head * (float) Math.cos(side), y1 + head * (float) Math.sin(side),
                            this.paint);
                }
                break;
        }
    }
}
