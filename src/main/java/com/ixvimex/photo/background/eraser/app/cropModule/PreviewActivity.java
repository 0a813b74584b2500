/*
 * Opens a screen whose only content is an ImageView built in code, not from a layout.
 */
package com.ixvimex.photo.background.eraser.app.cropModule;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.ixvimex.photo.background.eraser.app.Share;

/**
 * Shows the cut-out that ResultActivity's Done left in Share.ERASE_BITMAP.
 */
public class PreviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        // The bitmap is read once at creation, so a later change to the shared field does not
        // reach an open preview.
        imageView.setImageBitmap(Share.ERASE_BITMAP);
        setContentView(imageView);
    }
}
