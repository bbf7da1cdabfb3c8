/*
 * Keeps an ordered stack of bitmap layers, draws them bottom to top through each layer's own
 * matrix, and outlines the chosen layer unless the mode is FINAL. The add methods copy the bitmap
 * into a new layer and return an id. chooseLayer, bringLayerUp and bringLayerDown take that id to
 * find the layer in the list. Touches act only when the chosen layer is active and the mode is not
 * FINAL. In ERASE they clear pixels of its bitmap after saving a copy for undoErase; in EDIT they
 * drag or pinch layer matrices. Both paths keep the previous finger position in lastPoint, so each
 * gesture is measured from its ACTION_DOWN.
 */
package com.jallevan.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Draws the layers of the fragment, bottom to top, and lets the finger move, scale and erase the
 * current one.
 */
public class ImageEditor extends View {

    /**
     * EDIT drags and pinches, ERASE clears pixels, and FINAL hides the frame and ignores every
     * touch.
     */
    public enum Mode { EDIT, ERASE, FINAL }

    /** Width of the erase brush on the screen, in pixels. */
    private static final float BRUSH_WIDTH = 40f;

    /**
     * The bitmap stays in the layer's own pixel space and the matrix maps it onto the view. The
     * history list holds copies taken at the start of each erase stroke, newest last. An inactive
     * layer is never erased, moved or scaled.
     */
    private class Layer {
        private int id;
        private Bitmap bitmap;
        private Matrix matrix = new Matrix();
        private boolean isActive;
        private ArrayList<Bitmap> history = new ArrayList<>();
    }

    /**
     * Index 0 is drawn first, so it is the bottom of the stack.
     */
    private ArrayList<Layer> layers = new ArrayList<>();
    /**
     * Holds the Layer object itself, so it keeps naming the same layer while the list is
     * reordered; null means nothing is chosen.
     */
    private Layer current = null;
    /**
     * Only ever grows, so ids stay unique after removals and after reset.
     */
    private int nextId = 0;
    private Mode mode = Mode.EDIT;
    /**
     * When true, drags and pinches move every active layer (see follows); erasing still touches
     * only the current one.
     */
    private boolean multi = false;
    private Paint framePaint = new Paint();
    private Paint erasePaint = new Paint();
    /**
     * Made on the current bitmap at the ACTION_DOWN of an erase stroke; the following ACTION_MOVE
     * events draw through it.
     */
    private Canvas eraseCanvas;
    private float[] lastPoint = new float[2];
    /**
     * Distance between the first two fingers at the last multi-finger event; while it is 0, a
     * pinch event only records the span.
     */
    private float lastSpan;

    public ImageEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2);
        // CLEAR turns every pixel under the stroke fully transparent instead of painting a colour,
        // and the round cap makes a single tap clear a disc.
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        invalidate();
    }

    public boolean getMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public int addImageResource(int res, boolean isActive) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), res);
        // The fixed background goes under everything, as in the fragment's strip.
        return addLayer(bitmap, isActive, isActive ? layers.size() : 0);
    }

    public int addImageBitmap(Bitmap bitmap, boolean isActive) {
        return addLayer(bitmap, isActive, layers.size());
    }

    private int addLayer(Bitmap bitmap, boolean isActive, int index) {
        Layer layer = new Layer();
        layer.id = nextId++;
        // The mutable ARGB_8888 copy lets a Canvas erase into it without ever writing to the
        // caller's bitmap.
        layer.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        layer.isActive = isActive;
        // Before layout the view size is 0, so the matrix stays identity and the bitmap draws at
        // its own size from the top-left. Otherwise, a 160x160 bitmap in a 480x800 view is scaled
        // by 3 to 480x480 and placed with its top at y=160.
        if(getWidth()>0 && getHeight()>0) {
            // Centred in the view and scaled to fit it.
            layer.matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        layers.add(index, layer);
        invalidate();
        return layer.id;
    }

    /**
     * Linear search by id; -1 tells the callers that no layer has the id, and they then do
     * nothing.
     */
    private int indexOf(int id) {
        for(int i=0; i<layers.size(); i++) {
            if(layers.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An unknown id clears the selection rather than keeping the old one.
     */
    public void chooseLayer(int id) {
        int i = indexOf(id);
        current = i>=0 ? layers.get(i) : null;
        invalidate();
    }

    /**
     * With no current layer, nothing is removed, yet the selection is still cleared; a removed
     * layer's undo history goes with it.
     */
    public void removeCurrent() {
        layers.remove(current);
        current = null;
        invalidate();
    }

    public void flipCurrent() {
        if(current!=null) {
            // The mirror is applied before the layer's matrix, about the bitmap's own centre, so
            // the image stays in place. With 160 px width the pivot is 80 and x=0 maps to 160; a
            // second flip cancels the first.
            current.matrix.preScale(-1, 1, current.bitmap.getWidth() / 2f, current.bitmap.getHeight() / 2f);
            invalidate();
        }
    }

    /**
     * One step toward the top, since a later index is drawn later; the top layer or an unknown id
     * changes nothing.
     */
    public void bringLayerUp(int id) {
        int i = indexOf(id);
        if(i>=0 && i<layers.size() - 1) {
            Collections.swap(layers, i, i + 1);
            invalidate();
        }
    }

    public void bringLayerDown(int id) {
        int i = indexOf(id);
        if(i>0) {
            Collections.swap(layers, i, i - 1);
            invalidate();
        }
    }

    /**
     * Each call steps back one whole stroke, until the history is empty.
     */
    public void undoErase() {
        if(current!=null && !current.history.isEmpty()) {
            current.bitmap = current.history.remove(current.history.size() - 1);
            invalidate();
        }
    }

    /**
     * Drops every layer and its history; nextId keeps counting.
     */
    public void reset() {
        layers.clear();
        current = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for(Layer layer : layers) {
            canvas.drawBitmap(layer.bitmap, layer.matrix, null);
        }
        // The frame is the bitmap bounds mapped through the matrix, so it follows drags, pinches
        // and flips. It is drawn after all layers, so it shows even when the current layer is
        // covered.
        if(mode != Mode.FINAL && current != null) {
            RectF frame = new RectF(0, 0, current.bitmap.getWidth(), current.bitmap.getHeight());
            current.matrix.mapRect(frame);
            canvas.drawRect(frame, framePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on ACTION_DOWN means Android sends this view none of the rest of that
        // gesture.
        if(mode == Mode.FINAL || current == null || !current.isActive) {
            return false;
        }
        if(mode == Mode.ERASE) {
            erase(event);
        } else {
            move(event);
        }
        invalidate();
        return true;
    }

    /** Clears a stroke of the current layer's pixels under the finger. */
    private void erase(MotionEvent event) {
        // The finger is mapped through the inverse matrix into bitmap pixels. The brush width is
        // mapped too: on a layer scaled by 3, the 40 px brush is about 13.3 bitmap pixels wide.
        Matrix inverse = new Matrix();
        current.matrix.invert(inverse);
        float[] point = {event.getX(), event.getY()};
        inverse.mapPoints(point);
        // The copy is taken before the first pixel is cleared, so one undo removes the whole
        // stroke.
        if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            current.history.add(current.bitmap.copy(Bitmap.Config.ARGB_8888, true));
            eraseCanvas = new Canvas(current.bitmap);
            erasePaint.setStrokeWidth(inverse.mapRadius(BRUSH_WIDTH));
            eraseCanvas.drawPoint(point[0], point[1], erasePaint);
        } else if(event.getActionMasked() == MotionEvent.ACTION_MOVE && eraseCanvas != null) {
            eraseCanvas.drawLine(lastPoint[0], lastPoint[1], point[0], point[1], erasePaint);
        }
        lastPoint = point;
    }

    private boolean follows(Layer layer) {
        return layer.isActive && (multi || layer == current);
    }

    /** One finger drags, two fingers pinch; with multi on every active layer follows. */
    private void move(MotionEvent event) {
        int action = event.getActionMasked();
        // Only the first two pointers count. On a move, the span ratio scales about their
        // midpoint: a span going from 20 to 40 scales every following layer by 2.
        if(event.getPointerCount() > 1) {
            float dx = event.getX(0) - event.getX(1);
            float dy = event.getY(0) - event.getY(1);
            float span = (float)Math.sqrt(dx * dx + dy * dy);
            if(action == MotionEvent.ACTION_MOVE && lastSpan > 0) {
                float scale = span / lastSpan;
                float midX = (event.getX(0) + event.getX(1)) / 2;
                float midY = (event.getY(0) + event.getY(1)) / 2;
                for(Layer layer : layers) {
                    if(follows(layer)) {
                        layer.matrix.postScale(scale, scale, midX, midY);
                    }
                }
            }
            lastSpan = span;
        } else if(action == MotionEvent.ACTION_MOVE) {
            for(Layer layer : layers) {
                if(follows(layer)) {
                    layer.matrix.postTranslate(event.getX() - lastPoint[0], event.getY() - lastPoint[1]);
                }
            }
        }
        // After a finger is lifted, the drag goes on from the one that stays.
        int stays = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        // If finger 0 of two lifts, the event index is 0 and lastPoint takes finger 1's point, so
        // the next one-finger move does not jump.
        lastPoint = new float[] {event.getX(stays), event.getY(stays)};
    }
}
