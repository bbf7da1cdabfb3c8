/*
 * Puts ImageEditorFragment in the whole content area and answers its callbacks. An add request
 * opens the system content picker, and the picked picture is decoded and handed to the fragment.
 * Done writes the fragment's result as a PNG in the app's files directory, and back finishes the
 * activity.
 */
package com.jallevan.spacephoto;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.jallevan.editor.ImageEditorFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Hosts the image editor: asks the system for the pictures to add and saves the result.
 */
public class MainActivity extends FragmentActivity implements ImageEditorFragment.ImageEditorCallback {

    /**
     * Lets onActivityResult tell picker results apart from any other request.
     */
    private static final int PICK_IMAGE = 1;
    private ImageEditorFragment editorFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation, the fragment manager has already restored the fragment, so it is
        // reused instead of adding a second one. The callback is set every time because the
        // activity object is new.
        editorFragment = (ImageEditorFragment)getSupportFragmentManager().findFragmentById(android.R.id.content);
        if(editorFragment == null) {
            editorFragment = new ImageEditorFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, editorFragment).commit();
        }
        editorFragment.setCallback(this);
    }

    @Override
    public void ImageEditorAdd() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results without a content uri are ignored.
        if(requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // decodeStream gives null for data that is not a picture, and that data is
                // skipped.
                if(bitmap != null) {
                    editorFragment.addImageBitmap(bitmap);
                }
            } catch (IOException e) {
                Log.e("MainActivity", "Cannot read the picture", e);
            }
        }
    }

    @Override
    public void ImageEditorDone() {
        // Each save replaces result.png. PNG is lossless, so the quality value of 100 has no
        // effect.
        try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), "result.png"))) {
            editorFragment.getResult().compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e("MainActivity", "Cannot save the result", e);
        }
    }

    @Override
    public void ImageEditorUnDone() {
    }

    @Override
    public void ImageEditorBack() {
        finish();
    }
}
