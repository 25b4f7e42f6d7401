/*
 * Shows the processed image held by MiLensModel as a full-screen picture on black, and a tap on it
 * finishes the activity. The bitmap is read from the model once, in onCreate, so the model must
 * hold it before show is called.
 */
package com.xiaomi.lens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.xiaomi.lens.model.MiLensModel;

/**
 * The recognised photo at full size. A tap or back closes it.
 */
public class ResultActivity extends Activity {

    public static void show(Context context) {
        Intent intent = new Intent(context, ResultActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        // FIT_CENTER keeps the whole image visible at its own aspect ratio, with the black
        // background filling the unused sides.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(MiLensModel.instance().getProcessImage());
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(imageView);
    }
}
