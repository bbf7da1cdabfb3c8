/*
 * Hosts an ImageEditor view together with its toolbar buttons and a strip of thumbnails, one
 * thumbnail per layer. The images list and the children of thumbs are kept in the same order, so
 * index i in each describes the same layer, and currentImage indexes both. Reordering, removal and
 * additions update both lists in step and reach the editor through the layer id each entry stores.
 * Every mode change goes through setEditorMode, which adjusts the buttons before handing the mode
 * to the editor. The host fills the editor through addImageResource or addImageBitmap, hears about
 * done, undone, back and add clicks through the callback, and renders the output with getResult.
 */
package com.jallevan.editor;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.jallevan.editor.ImageEditor.Mode;
import com.jallevan.spacephoto.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The view fields are only assigned in onCreateView, so reset, the add methods, getResult and
 * setEditorMode need the view to have been created first; only hide and show check for a missing
 * root view.
 */
public class ImageEditorFragment extends Fragment {

    private View rootView = null;
    private ImageEditor editor = null;
    private ImageView btn_add;
    private ImageView btn_add_hint;
    private ImageView btn_remove;
    private ImageView btn_erase;
    private ImageView btn_flip;
    private ImageView btn_erase_undo;
    private ImageView btn_back;
    private ImageView btn_ok;
    private ImageView btn_layer_up;
    private ImageView btn_layer_down;
    private ImageView btn_multi;
    private LinearLayout thumbs;
    private LinearLayout bot_layout;
    /**
     * Thumbnails are square, with the strip's height as their side. The size stays at zero until
     * the first add.
     */
    private Point thumb_size = new Point();
    private ImageEditorCallback callback;

    /*
     * Holds images that are used inside image editor.
     * */
    private ArrayList<EditorImage> images = new ArrayList<>();

    /**
     * The selected layer's index into both images and thumbs, or -1 when nothing is selected.
     */
    private int currentImage = -1;

    public ImageEditorFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_image_editor, container, false);

        editor = rootView.findViewById(R.id.editor);
        btn_add = rootView.findViewById(R.id.btn_add);
        btn_add_hint = rootView.findViewById(R.id.btn_add_hint);
        btn_erase = rootView.findViewById(R.id.btn_erase);
        btn_flip = rootView.findViewById(R.id.btn_flip);

        btn_erase_undo = rootView.findViewById(R.id.btn_erase_undo);
        btn_ok = rootView.findViewById(R.id.btn_ok);
        btn_back = rootView.findViewById(R.id.btn_back);
        btn_layer_up = rootView.findViewById(R.id.btn_layer_up);
        btn_layer_down = rootView.findViewById(R.id.btn_layer_down);
        btn_remove = rootView.findViewById(R.id.btn_remove);
        btn_multi = rootView.findViewById(R.id.btn_multi);
        thumbs = rootView.findViewById(R.id.thumbs);
        bot_layout = rootView.findViewById(R.id.bot_layout);

        //Blinking hint animation
        AlphaAnimation blink = new AlphaAnimation(0.5f,0f);
        // Fades from half opacity to invisible over one second, repeated until the first add
        // click clears it.
        blink.setDuration(1000);
        blink.setRepeatCount(Animation.INFINITE);
        btn_add_hint.startAnimation(blink);

        // Add only signals the host and permanently stops the blinking hint. The image arrives
        // later, when the host calls one of the add methods.
        btn_add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditorMode(Mode.EDIT);
                btn_add_hint.clearAnimation();
                btn_add_hint.setVisibility(View.INVISIBLE);
                if(callback!=null) {
                    callback.ImageEditorAdd();
                }
            }
        });



        btn_layer_up.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A layer is needed above the selection. With three images and currentImage 1,
                // entries 1 and 2 swap in both lists and currentImage becomes 2, so the selection
                // follows the moved image.
                if(currentImage>=0 && currentImage<images.size() - 1) {
                    setEditorMode(Mode.EDIT);
                    editor.bringLayerUp(images.get(currentImage).layerId);
                    Collections.swap(images, currentImage, currentImage + 1);
                    swapViews(currentImage, currentImage + 1);
                    currentImage++;

                }
            }
        });

        btn_layer_down.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of layer up: a layer is needed below. With currentImage 2, entries 2 and
                // 1 swap and currentImage becomes 1.
                if(currentImage>0 && currentImage<images.size()) {
                    setEditorMode(Mode.EDIT);
                    editor.bringLayerDown(images.get(currentImage).layerId);
                    Collections.swap(images, currentImage, currentImage - 1);
                    swapViews(currentImage, currentImage - 1);
                    currentImage--;
                }
            }
        });

        // Undo erase is shown only in ERASE mode, and the view starts out in EDIT.
        btn_erase_undo.setVisibility(View.INVISIBLE);
        btn_erase.setImageResource(R.drawable.btn_erase);
        btn_erase.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentImage>=0 && currentImage<images.size()) {
                    // Erase toggles between ERASE and EDIT. In FINAL mode the click does nothing.
                    if(editor.getMode() == Mode.ERASE) {
                        setEditorMode(Mode.EDIT);
                    } else if(editor.getMode() == Mode.EDIT) {
                        setEditorMode(Mode.ERASE);
                    }
                }
            }
        });

        btn_multi.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentImage>=0 && currentImage<images.size()) {
                    // The icon is also resynchronised in setCurrentImage, so it always reflects
                    // the editor's flag after a selection change.
                    if(editor.getMulti()) {
                        editor.setMulti(false);
                        btn_multi.setImageResource(R.drawable.multi);
                    } else {
                        editor.setMulti(true);
                        btn_multi.setImageResource(R.drawable.multi1);
                    }
                }
            }
        });

        btn_erase_undo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo is ignored unless erase mode is active, even though the button is hidden in
                // other modes.
                if(currentImage>=0 && currentImage<images.size() && editor.getMode() == Mode.ERASE) {
                    editor.undoErase();
                }
            }
        });

        btn_flip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentImage>=0 && currentImage<images.size()) {
                    editor.flipCurrent();
                }
            }
        });

        btn_remove.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // removeCurrent acts on the layer the editor has chosen, which setCurrentImage
                // keeps matched with currentImage. After removal the selection moves to the first
                // thumbnail, not to a neighbour. If no thumbnails remain, the index drops to -1.
                if(currentImage>=0 && currentImage<images.size()) {
                    setEditorMode(Mode.EDIT);
                    editor.removeCurrent();
                    images.remove(currentImage);
                    thumbs.removeViewAt(currentImage);
                    if(thumbs.getChildCount()>0) {
                        setCurrentImage(thumbs.getChildAt(0));
                    } else {
                        currentImage = -1;
                    }
                    checkLayers();
                }
            }
        });

        btn_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back steps out one level. From FINAL it returns to EDIT and reports undone. From
                // ERASE it returns to EDIT. From any other mode the host is told to go back.
                if(editor.getMode() == Mode.FINAL) {
                    setEditorMode(Mode.EDIT);
                    if(callback!=null) {
                        callback.ImageEditorUnDone();
                    }
                } else if(editor.getMode() == Mode.ERASE){
                    setEditorMode(Mode.EDIT);
                } else {
                    if(callback!=null) {
                        callback.ImageEditorBack();
                    }
                }

            }
        });

        btn_ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // FINAL hides the ok button and the bottom bar until back restores EDIT.
                setEditorMode(Mode.FINAL);
                if(callback!=null) {
                    callback.ImageEditorDone();
                }
            }
        });

        // The layer buttons start hidden because the image list is empty at creation.
        checkLayers();
        setEditorMode(Mode.EDIT);
        return rootView;
    }

    private void checkLayers() {
        //Hide up and down buttons if only one layer left
        if(images.size()>1) {
            btn_layer_up.setVisibility(View.VISIBLE);
            btn_layer_down.setVisibility(View.VISIBLE);
        } else {
            btn_layer_up.setVisibility(View.GONE);
            btn_layer_down.setVisibility(View.GONE);
        }
    }

    /**
     * The strip's height is read only while the stored width is zero. If the strip has not been
     * laid out yet, the zero height is stored and the read is tried again on the next add.
     */
    private void initSizes() {
        if(thumb_size.x==0) {
            thumb_size.x = thumbs.getHeight();
            thumb_size.y = thumbs.getHeight();
        }
    }

    public void hide() {
        if(rootView!=null) {
            rootView.setVisibility(View.INVISIBLE);
        }
    }

    public void show() {
        if(rootView!=null) {
            rootView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both parallel lists and the editor's layers are cleared together, so that indices stay
     * aligned.
     */
    public void reset() {
        thumbs.removeAllViews();
        images.clear();
        editor.reset();
        checkLayers();
    }

    public void setCallback(ImageEditorCallback callback) {
        this.callback = callback;
    }

    /**
     * The editor is switched to FINAL before capture. The drawing cache is enabled only for the
     * capture, and the pixels are passed through createBitmap before the cache is released.
     */
    public Bitmap getResult() {
        setEditorMode(Mode.FINAL);
        editor.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(editor.getDrawingCache());
        editor.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * FINAL leaves the erase icon and the undo button as they were, since the bottom bar holding
     * them is hidden.
     */
    public void setEditorMode(Mode mode) {
        if(mode == Mode.ERASE) {
            btn_erase.setImageResource(R.drawable.btn_erase_on);
            btn_erase_undo.setVisibility(View.VISIBLE);
            btn_ok.setVisibility(View.VISIBLE);
            bot_layout.setVisibility(View.VISIBLE);
        } else if(mode == Mode.EDIT){
            btn_erase.setImageResource(R.drawable.btn_erase);
            btn_erase_undo.setVisibility(View.INVISIBLE);
            btn_ok.setVisibility(View.VISIBLE);
            bot_layout.setVisibility(View.VISIBLE);
        } else if(mode == Mode.FINAL) {
            btn_ok.setVisibility(View.INVISIBLE);
            bot_layout.setVisibility(View.INVISIBLE);
        }
        editor.setMode(mode);
    }

    public void addImageResource(int res) {
        addImageResource(res, true);
    }

    /**
     * An inactive image is inserted at index 0 of both images and thumbs, and an active one is
     * appended. For example, with [A, B], adding inactive C gives [C, A, B], and C's thumbnail
     * goes first. The new thumbnail is then selected.
     */
    public void addImageResource(int res, boolean isActive) {
        initSizes();
        int layerId = editor.addImageResource(res, isActive);

        if(isActive==false) {
            images.add(0,new EditorImage(res, isActive, layerId));
        } else {
            images.add(new EditorImage(res, isActive, layerId));
        }
        ImageView thumb = new ImageView(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumb_size.x, thumb_size.y);
        thumb.setScaleType(ScaleType.CENTER_CROP);
        thumb.setImageResource(res);
        lp.rightMargin = 5;
        thumb.setLayoutParams(lp);
        thumb.setOnClickListener(thumb_click);
        thumb.setPadding(10, 10, 10, 10);

        if(isActive==false) {
            thumbs.addView(thumb, 0);
        } else {
            thumbs.addView(thumb);
        }

        setCurrentImage(thumb);
        checkLayers();
    }

    public void addImageBitmap(Bitmap bitmap) {
        addImageBitmap(bitmap, true);
    }

    /**
     * Unlike the resource variant, the new image is always appended, whatever the value of
     * isActive. The flag only reaches the editor and the stored entry.
     */
    public void addImageBitmap(Bitmap bitmap, boolean isActive) {
        initSizes();
        int layerId = editor.addImageBitmap(bitmap, isActive);
        images.add(new EditorImage(bitmap, isActive, layerId));
        ImageView thumb = new ImageView(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumb_size.x, thumb_size.y);
        lp.rightMargin = 3;
        thumb.setScaleType(ScaleType.CENTER_CROP);
        thumb.setImageBitmap(bitmap);
        thumb.setLayoutParams(lp);
        thumb.setOnClickListener(thumb_click);
        thumb.setPadding(10, 10, 10, 10);
        thumbs.addView(thumb);
        setCurrentImage(thumb);
        checkLayers();
    }

    /**
     * A single listener is shared by all thumbnails and resolves the clicked view to its index in
     * setCurrentImage.
     */
    OnClickListener thumb_click = new OnClickListener() { //Called when thumbnail is clicked; set new selected image
        @Override
        public void onClick(View v) {
            setCurrentImage(v);
        }
    };

    /**
     * Moves the view at v1 to position v2, which is the same as a swap for adjacent indices. For
     * [A, B, C] with v1 1 and v2 2, removing B gives [A, C], and adding it at 2 gives [A, C, B].
     * With v1 1 and v2 0, the result is [B, A, C]. Both branches make the same call.
     */
    private void swapViews(int v1, int v2) {
        if(v1!=v2) {
            if(thumbs.getChildCount()>Math.max(v1, v2)) {
                View thumb = thumbs.getChildAt(v1);
                thumbs.removeViewAt(v1);
                if(v1<v2) {
                    thumbs.addView(thumb, v2);
                } else {
                    thumbs.addView(thumb, v2);
                }
            }
        }
    }

    /**
     * Finds the view by scanning the children, highlights the match and resets the others. The
     * editor's layer is chosen by the same index into images, which relies on the two lists
     * staying parallel. If the view is not found, currentImage is left unchanged.
     */
    private void setCurrentImage(View view) {
        for(int i=0; i<thumbs.getChildCount(); i++) {
            if(thumbs.getChildAt(i).equals(view)) {
                thumbs.getChildAt(i).setBackgroundResource(R.drawable.item_current);
                editor.chooseLayer(images.get(i).layerId);
                currentImage = i;  //thumbs updating currentImage
                if(currentImage>=0 && currentImage<images.size()) {
                    if(editor.getMulti()) {
                        btn_multi.setImageResource(R.drawable.multi1);
                    } else {
                        btn_multi.setImageResource(R.drawable.multi);
                    }
                }
            } else {
                thumbs.getChildAt(i).setBackgroundResource(R.drawable.item_normal);
            }
        }
    }

    /**
     * Implemented by the host to react to toolbar actions. Each call is skipped while no callback
     * is set.
     */
    public interface ImageEditorCallback {
        void ImageEditorDone();
        void ImageEditorUnDone();
        void ImageEditorBack();
        void ImageEditorAdd();
    }

    /**
     * Records an image's source, either a resource id or a bitmap, together with the layer id
     * returned by the editor. That id is the only field read back.
     */
    private class EditorImage {
        private int resId = -1;
        private int layerId = -1;
        private Bitmap bitmap = null;
        private boolean isActive = true;
        public EditorImage(int resId, boolean isActive, int layerId) {
            this.resId = resId;
            this.isActive = isActive;
            this.layerId = layerId;
        }

        public EditorImage(Bitmap bitmap, boolean isActive, int layerId) {
            this.bitmap = bitmap;
            this.isActive = isActive;
            this.layerId = layerId;
        }
    }
}
