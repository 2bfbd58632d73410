/*
 * Displays one image file over the whole screen with an optional caption, a close button and a
 * share button. The path from the intent is decoded at full size straight into the ImageView. The
 * caption row exists only when text is present. Share hands the same path to MyUtils.shareImage.
 */
package ru.ellavia.mxmessenger;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ru.ellavia.mxmessenger.communication.MyUtils;

/**
 * Shows a cached photo ("image_file", a full path) with its message text ("text") under it.
 */
public class FullScreenImage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_image);

        // Declared final so the share listener below can capture it.
        final String imageFile = getIntent().getStringExtra("image_file");
        String text = getIntent().getStringExtra("text");

        ImageView imgDisplay = (ImageView) findViewById(R.id.imgDisplay);
        // decodeFile gives null for a missing or unreadable file, and the view stays empty.
        imgDisplay.setImageBitmap(BitmapFactory.decodeFile(imageFile));

        TextView textView = (TextView) findViewById(R.id.fullImageTextView);
        // A missing extra (null) and an empty string both hide the caption with GONE, so it takes
        // no space under the image.
        if (text != null && text.length() > 0) {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }

        Button btnClose = (Button) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FullScreenImage.this.finish();
            }
        });

        Button btnShare = (Button) findViewById(R.id.btnShare);
        btnShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MyUtils.shareImage(imageFile, FullScreenImage.this);
            }
        });
    }
}
