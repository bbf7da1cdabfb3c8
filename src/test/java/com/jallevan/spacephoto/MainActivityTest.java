/*
 * Robolectric tests that start MainActivity with its editor fragment and drive it through buttons,
 * thumbnails and made-up touch events. Results are checked by drawing the editor into a bitmap and
 * reading pixels. Pictures are 160x160 with separately coloured left and right halves. Positions
 * are worked out from the view centre and from where a square layer's top and bottom edges land
 * once fitted. Drawables are compared by sampling one pixel each, so icon and selection checks
 * rely on the drawables differing at that pixel.
 */
package com.jallevan.spacephoto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jallevan.editor.ImageEditor;
import com.jallevan.editor.ImageEditor.Mode;
import com.jallevan.editor.ImageEditorFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private ImageEditorFragment fragment;
    private ImageEditor editor;
    private LinearLayout thumbs;
    /**
     * The centre and the rows where a fitted square layer starts and ends; this assumes the editor
     * is taller than wide. A 480x800 editor gives cx 240, cy 400, top 160 and bottom 640.
     */
    private int cx, cy, top, bottom;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fragment = (ImageEditorFragment)activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        editor = (ImageEditor)view(R.id.editor);
        thumbs = (LinearLayout)view(R.id.thumbs);
        cx = editor.getWidth() / 2;
        cy = editor.getHeight() / 2;
        // A square layer fills the width, centred.
        top = cy - cx;
        bottom = cy + cx;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private int visibility(int id) {
        return view(id).getVisibility();
    }

    private void add(int color) {
        fragment.addImageBitmap(picture(color, color));
    }

    private void click(int id) {
        view(id).performClick();
    }

    /**
     * Fills the whole bitmap with right, then clips to x 0..80 and fills that part with left. So
     * picture(RED, BLUE) is red on the left half and blue on the right.
     */
    private static Bitmap picture(int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(right);
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(0, 0, 80, 160);
        canvas.drawColor(left);
        return bitmap;
    }

    /**
     * Draws the view onto a fresh bitmap of its size, so the white frame is included and empty
     * areas read as 0.
     */
    private static Bitmap shot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private int pixel(int x, int y) {
        return shot(editor).getPixel(x, y);
    }

    private static int color(Drawable drawable) {
        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
        // Samples near the left edge at mid-height; this only works for bitmap-backed drawables,
        // because of the cast.
        return bitmap.getPixel(bitmap.getWidth() / 16, bitmap.getHeight() / 2);
    }

    private int color(int res) {
        return color(activity.getDrawable(res));
    }

    private int icon(int id) {
        return color(((ImageView)view(id)).getDrawable());
    }

    private ImageView thumb(int i) {
        return (ImageView)thumbs.getChildAt(i);
    }

    private boolean selected(int i) {
        return color(thumb(i).getBackground()) == color(R.drawable.item_current);
    }

    private void touch(int action, float x, float y) {
        // Every event goes through dispatchTouchEvent, so the editor's onTouchEvent sees it
        // exactly as a real touch.
        editor.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * No ACTION_UP is sent; the next gesture starts with its own ACTION_DOWN.
     */
    private void drag(float dy) {
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        touch(MotionEvent.ACTION_MOVE, cx, cy + dy);
    }

    /**
     * Two pointers with ids 0 and 1 sit span apart on the centre row, so their midpoint is always
     * (cx, cy).
     */
    private void twoFingers(int action, float span) {
        PointerProperties[] properties = {new PointerProperties(), new PointerProperties()};
        properties[1].id = 1;
        PointerCoords[] coords = {new PointerCoords(), new PointerCoords()};
        coords[0].x = cx - span / 2;
        coords[1].x = cx + span / 2;
        coords[0].y = coords[1].y = cy;
        editor.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void startShowsTheEditorScreen() throws Exception {
        // Relative to the working directory; it keeps a picture of the start screen for
        // inspection.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot(activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(editor.isShown() && view(R.id.btn_add).isShown());
        assertEquals(0, thumbs.getChildCount());
        assertNotNull(view(R.id.btn_add_hint).getAnimation());
        assertEquals(Mode.EDIT, editor.getMode());
        assertEquals(View.INVISIBLE, visibility(R.id.btn_erase_undo));
        assertEquals(View.GONE, visibility(R.id.btn_layer_up));
        assertEquals(View.GONE, visibility(R.id.btn_layer_down));
    }

    @Test
    public void addAsksForAPictureAndAddsIt() {
        add(Color.RED);
        click(R.id.btn_erase);
        // Turning on erase first shows that the add button puts the editor back in EDIT.
        click(R.id.btn_add);
        assertNull(view(R.id.btn_add_hint).getAnimation());
        assertEquals(View.INVISIBLE, visibility(R.id.btn_add_hint));
        assertEquals(Mode.EDIT, editor.getMode());

        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("image/*", request.getType());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture(Color.BLUE, Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://pictures/1");
        // The PNG bytes are served for the uri, so the result runs the real decode path in
        // onActivityResult.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(2, thumbs.getChildCount());
        assertEquals(Color.BLUE, pixel(cx, cy));
    }

    @Test
    public void addImageResourcePutsAnInactiveOneFirstAndUnder() {
        fragment.addImageResource(R.drawable.item_current);
        // The inactive resource goes to index 0: it takes thumbnail 0 and the selection, yet draws
        // under the first one.
        fragment.addImageResource(R.drawable.item_normal, false);
        assertEquals(color(R.drawable.item_normal), color(thumb(0).getDrawable()));
        assertTrue(selected(0));
        assertFalse(selected(1));
        assertEquals(color(R.drawable.item_current), pixel(cx, cy));
    }

    @Test
    public void addImageBitmapAlwaysAppends() {
        add(Color.RED);
        // Even an inactive bitmap is appended on top and selected.
        fragment.addImageBitmap(picture(Color.BLUE, Color.BLUE), false);
        assertEquals(Color.BLUE, color(thumb(1).getDrawable()));
        assertTrue(selected(1));
        assertEquals(Color.BLUE, pixel(cx, cy));
    }

    @Test
    public void tapChoosesTheLayer() {
        add(Color.RED);
        add(Color.BLUE);
        editor.setMulti(true);
        thumb(0).performClick();
        assertTrue(selected(0));
        assertFalse(selected(1));
        // The multi icon must follow the flag that was set on the editor directly.
        assertEquals(color(R.drawable.multi1), icon(R.id.btn_multi));
        editor.setMulti(false);
        // Multi is off, so only red moves 40 down: its lower edge reaches bottom+40, while blue
        // still covers top+20.
        drag(40);
        assertEquals(Color.RED, pixel(cx, bottom + 20));
        assertEquals(Color.BLUE, pixel(cx, top + 20));
    }

    @Test
    public void touchDragsAndPinchesInEdit() {
        add(Color.RED);
        add(Color.BLUE);
        // Only blue, the newest and chosen layer, moves. Red then shows through at top+20, and
        // blue's lower edge is now at bottom+40.
        drag(40);
        assertEquals(Color.RED, pixel(cx, top + 20));
        assertEquals(Color.BLUE, pixel(cx, bottom + 20));
        click(R.id.btn_multi);
        drag(-40);
        assertEquals(Color.RED, pixel(cx, top - 20));
        // With multi on, both layers move up 40. Blue's lower edge is back at bottom, so bottom+20
        // is empty.
        assertEquals(0, pixel(cx, bottom + 20));

        touch(MotionEvent.ACTION_DOWN, cx - 10, cy);
        twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20);
        // The span goes from 20 to 40, scaling blue by 2 about the centre. Its lower edge goes
        // from cy+cx to cy+2cx, covering bottom+20 again.
        twoFingers(MotionEvent.ACTION_MOVE, 40);
        assertEquals(Color.BLUE, pixel(cx, bottom + 20));
    }

    @Test
    public void multiTogglesTheFlagAndIcon() {
        add(Color.RED);
        click(R.id.btn_multi);
        assertTrue(editor.getMulti());
        assertEquals(color(R.drawable.multi1), icon(R.id.btn_multi));
        click(R.id.btn_multi);
        assertFalse(editor.getMulti());
        assertEquals(color(R.drawable.multi), icon(R.id.btn_multi));
    }

    @Test
    public void layerUpAndDownMoveLayerAndThumbnail() {
        add(Color.RED);
        add(Color.BLUE);
        assertEquals(View.VISIBLE, visibility(R.id.btn_layer_up));
        assertEquals(View.VISIBLE, visibility(R.id.btn_layer_down));
        // A second step past the bottom or the top changes nothing.
        click(R.id.btn_layer_down);
        click(R.id.btn_layer_down);
        // After one real step, red is on top at the centre and the blue thumbnail moves to slot 0,
        // keeping the selection.
        assertEquals(Color.RED, pixel(cx, cy));
        assertEquals(Color.BLUE, color(thumb(0).getDrawable()));
        assertTrue(selected(0));
        click(R.id.btn_layer_up);
        click(R.id.btn_layer_up);
        assertEquals(Color.BLUE, pixel(cx, cy));
        assertEquals(Color.BLUE, color(thumb(1).getDrawable()));
        assertTrue(selected(1));
    }

    @Test
    public void eraseClearsAStrokeAndUndoPutsItBack() {
        add(Color.RED);
        click(R.id.btn_erase);
        assertEquals(Mode.ERASE, editor.getMode());
        assertEquals(color(R.drawable.btn_erase_on), icon(R.id.btn_erase));
        assertEquals(View.VISIBLE, visibility(R.id.btn_erase_undo));
        // The stroke runs from cy to cy+60 down the centre column; with the 40 px screen brush,
        // cx+40 lies outside it.
        drag(60);
        assertEquals(0, pixel(cx, cy + 30));
        assertEquals(Color.RED, pixel(cx + 40, cy + 30));
        click(R.id.btn_erase_undo);
        assertEquals(Color.RED, pixel(cx, cy + 30));
        click(R.id.btn_erase);
        assertEquals(Mode.EDIT, editor.getMode());
        assertEquals(color(R.drawable.btn_erase), icon(R.id.btn_erase));
        assertEquals(View.INVISIBLE, visibility(R.id.btn_erase_undo));
    }

    @Test
    public void flipMirrorsAndRestores() {
        fragment.addImageBitmap(picture(Color.RED, Color.BLUE));
        // cx-40 lies in the layer's left half, as long as the fitted scale is above 0.5.
        assertEquals(Color.RED, pixel(cx - 40, cy));
        click(R.id.btn_flip);
        assertEquals(Color.BLUE, pixel(cx - 40, cy));
        click(R.id.btn_flip);
        assertEquals(Color.RED, pixel(cx - 40, cy));
    }

    @Test
    public void removeDropsTheCurrentAndSelectsTheFirst() {
        add(Color.RED);
        add(Color.BLUE);
        add(Color.GREEN);
        // Green was on top and chosen; after it goes, blue shows and the first thumbnail is
        // selected.
        click(R.id.btn_remove);
        assertEquals(2, thumbs.getChildCount());
        assertEquals(Color.BLUE, pixel(cx, cy));
        assertTrue(selected(0));
        assertFalse(selected(1));
        click(R.id.btn_remove);
        // One layer remains and nothing is selected, so the reorder button is hidden.
        assertEquals(View.GONE, visibility(R.id.btn_layer_up));
    }

    @Test
    public void okSavesTheResult() throws Exception {
        add(Color.RED);
        click(R.id.btn_ok);
        assertEquals(Mode.FINAL, editor.getMode());
        assertEquals(View.INVISIBLE, visibility(R.id.btn_ok));
        assertEquals(View.INVISIBLE, visibility(R.id.bot_layout));
        Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(new File(activity.getFilesDir(), "result.png")));
        // Read at the editor's centre coordinates, which assumes the result has the editor's size.
        assertEquals(Color.RED, saved.getPixel(cx, cy));
    }

    @Test
    public void backLeavesFinalThenEraseThenTheApp() {
        add(Color.RED);
        click(R.id.btn_ok);
        // Back steps out one state at a time: FINAL to EDIT, ERASE to EDIT, then EDIT finishes the
        // activity.
        click(R.id.btn_back);
        assertEquals(Mode.EDIT, editor.getMode());
        assertEquals(View.VISIBLE, visibility(R.id.bot_layout));
        click(R.id.btn_erase);
        click(R.id.btn_back);
        assertEquals(Mode.EDIT, editor.getMode());
        assertFalse(activity.isFinishing());
        click(R.id.btn_back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void getResultDrawsWithoutTheFrame() {
        add(Color.RED);
        // Before getResult, the white frame lies on the layer's top row; the result shows the red
        // pixel there instead.
        assertEquals(Color.WHITE, pixel(cx, top));
        Bitmap result = fragment.getResult();
        assertEquals(Mode.FINAL, editor.getMode());
        assertEquals(Color.RED, result.getPixel(cx, top));
    }

    @Test
    public void hideAndShow() {
        fragment.hide();
        assertEquals(View.INVISIBLE, fragment.getView().getVisibility());
        fragment.show();
        assertEquals(View.VISIBLE, fragment.getView().getVisibility());
    }

    @Test
    public void resetEmptiesEverything() {
        add(Color.RED);
        add(Color.BLUE);
        // reset should leave no thumbnails, no reorder buttons and a transparent centre.
        fragment.reset();
        assertEquals(0, thumbs.getChildCount());
        assertEquals(View.GONE, visibility(R.id.btn_layer_up));
        assertEquals(0, pixel(cx, cy));
    }

    @Test
    public void buttonsDoNothingWithoutASelection() {
        add(Color.RED);
        // Removing the only layer leaves no selection, so every button below must be a no-op.
        click(R.id.btn_remove);
        assertEquals(View.GONE, visibility(R.id.btn_layer_down));
        for(int id : new int[] {R.id.btn_erase, R.id.btn_erase_undo, R.id.btn_flip, R.id.btn_multi,
                R.id.btn_remove, R.id.btn_layer_up, R.id.btn_layer_down}) {
            click(id);
        }
        assertEquals(Mode.EDIT, editor.getMode());
        assertFalse(editor.getMulti());
        assertEquals(0, thumbs.getChildCount());
    }

    @Test
    public void touchesThatChangeNothing() {
        // An inactive layer ignores drags and erase strokes, and undo has nothing to restore.
        fragment.addImageBitmap(picture(Color.RED, Color.RED), false);
        Bitmap before = shot(editor);
        drag(40);
        click(R.id.btn_erase);
        drag(40);
        click(R.id.btn_erase_undo);
        assertTrue(before.sameAs(shot(editor)));

        add(Color.BLUE);
        // Even an active layer ignores drags in FINAL mode.
        fragment.setEditorMode(Mode.FINAL);
        before = shot(editor);
        drag(40);
        assertTrue(before.sameAs(shot(editor)));
    }
}
