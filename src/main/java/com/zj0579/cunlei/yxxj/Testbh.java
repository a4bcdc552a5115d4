/*
 * Lets the user draw red freehand strokes on a transparent bitmap laid over a background image,
 * and switches the background to the next of four images each time the finger lifts. onCreate sets
 * the first background, then waits for the first layout pass so the layout has a real size. st()
 * then builds a bitmap of that size, wraps it in a canvas and shows it in the ImageView. It also
 * installs a touch listener that draws line segments between successive touch points.
 */
package com.zj0579.cunlei.yxxj;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

@SuppressWarnings("all")
public class Testbh extends AppCompatActivity {
    private ImageView imageView;
    private Paint paint;
    private Canvas canvas;
    private Bitmap copyBitmap;
    private float startX;
    private float startY;
    Bitmap bitmap;
    LinearLayout layout_bi;


    /**
     * Backgrounds shown in turn; bii indexes this array and stays within 0..3.
     */
    int[] testbihua = new int[]{
            R.mipmap.bihua, R.mipmap.bihua2, R.mipmap.bihua3, R.mipmap.bihua4
    };
    /**
     * Index of the current background, starting at the first entry.
     */
    int bii = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_test_bihua);
        imageView = findViewById(R.id.iv_image);
        layout_bi = findViewById(R.id.layout_bi);
        layout_bi.setBackgroundResource(testbihua[bii]);
        layout_bi.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener makes st() run only once; otherwise every later layout
                // pass would build a new bitmap and discard what was drawn.
                layout_bi.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Before layout, getWidth and getHeight return 0, and Bitmap.createBitmap throws
                // on a zero size.
                st();
            }
        });


    }

    private void st() {
        Log.v("yxxjapp", "width->" + layout_bi.getWidth());
        // A new ARGB_8888 bitmap starts fully transparent, so only the strokes drawn later are
        // visible.
        bitmap = Bitmap.createBitmap(layout_bi.getWidth(), layout_bi.getHeight(), Bitmap.Config.ARGB_8888);
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStrokeWidth(15);

        canvas = new Canvas(bitmap);//背景画布
        canvas.drawBitmap(bitmap, new Matrix(), paint);//将bitmap放到画布上
        imageView.setImageBitmap(bitmap);//将画布放到imageView

        //对imageView设置事件
        imageView.setOnTouchListener(new View.OnTouchListener() {
            //触摸监听回调
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //按下
                        startX = event.getX();
                        startY = event.getY();
                        Log.e("yxxjapp", "按下->" + startX + "," + startY);
                        break;
                    case MotionEvent.ACTION_MOVE:

                        //滑动
                        float x = event.getX();
                        float y = event.getY();
                        // Each move draws one segment from the last point to the current one.
                        // Updating startX/startY afterwards joins the segments into one stroke.
                        // For example, a down at (10,10) followed by moves to (20,15) and (30,20)
                        // draws the segments (10,10)-(20,15) and (20,15)-(30,20).
                        canvas.drawLine(startX, startY, x, y, paint);
                        // Setting the bitmap again makes the ImageView show the newly drawn
                        // pixels.
                        imageView.setImageBitmap(bitmap);
                        startX = x;
                        startY = y;
                        Log.e("yxxjapp", "滑动->" + x + "," + y);
                        break;
                    case MotionEvent.ACTION_UP:
                        //抬起
                        float x1 = event.getX();
                        float y1 = event.getY();
                        // Advances the index cyclically, 0→1→2→3→0, so it never reaches 4, which
                        // is the array length.
                        if (bii < 3) {
                            bii++;
                        } else {
                            bii = 0;
                        }
                        layout_bi.setBackgroundResource(testbihua[bii]);
                        Log.e("yxxjapp", "抬起->" + x1 + "," + y1);
                        break;
                }
                // Returning true consumes ACTION_DOWN, so the later MOVE and UP events of the
                // gesture are delivered to this listener.
                return true;
            }
        });


    }

}
