/*
 * Runs a stroke-tracing exercise on ViewActivity. It records layout_shizi's size once laid out;
 * start then shows the first stroke image from the activity's bihua_array behind a bitmap of that
 * size and draws red lines as the finger moves over iv_image. Each finger lift advances to the
 * next stroke image, and after the last one the stroke layer is hidden and the activity's addstar
 * is called. Stroke images are read from files named by md5 of each array entry, the same names
 * PadHttp.cachefile writes. start must run after the first layout pass, since bmpw and bmph stay 0
 * until then and a zero-sized bitmap cannot be created.
 */
package com.zj0579.cunlei.unit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zj0579.cunlei.yxxj.R;
import com.zj0579.cunlei.yxxj.ViewActivity;

import org.json.JSONArray;
import org.json.JSONException;

public class Bihuastart {

    ViewActivity v;
    RelativeLayout layout_bi;
    private float startX;
    private float startY;
    Bitmap b;
    private Canvas canvas;
    private Paint paint;
    ImageView iv_image;
    int bmpw;
    int bmph;
    /**
     * Index of the stroke image now shown, which is also the count of finger lifts since start.
     */
    int bii = 0;
    JSONArray jsonarray;

    public Bihuastart(final ViewActivity v){
        this.v = v;
        layout_bi = this.v.layout_startbihua;
        iv_image = v.findViewById(R.id.iv_image);

        this.v.layout_shizi.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //移除
                Bihuastart.this.v.layout_shizi.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                Log.v("yxxjapp","width->"+Bihuastart.this.v.layout_shizi.getWidth());

                bmpw = Bihuastart.this.v.layout_shizi.getWidth();
                bmph = Bihuastart.this.v.layout_shizi.getHeight();
            }
        });
    }

    /**
     * Returns null if entry k cannot be read from the array. The file name is md5 of the entry
     * string, so the entry must equal the URL that was passed to cachefile.
     */
    private Drawable bihuaDrawable(int k){//替换writing的图片

        Drawable drawable = null;
        try {
            Log.v("yxxjapp","xxxx->"+jsonarray.getString(k));
            drawable = Drawable.createFromPath(v.appConfing.getFilePath("")+"/"+AppConfing.md5(jsonarray.getString(k)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  drawable;
    }

    public void start(){

        // Resetting the index and re-reading bihua_array lets start be called again for a new
        // character. Each call also installs a new bitmap and touch listener, replacing the old
        // ones.
        bii=0;
        jsonarray = v.bihua_array;
        Drawable drawable = bihuaDrawable(bii);
        layout_bi.setVisibility(View.VISIBLE);
        layout_bi.setBackground(drawable);



        b = Bitmap.createBitmap(bmpw, bmph, Bitmap.Config.ARGB_8888);
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStrokeWidth(25);
        paint.setAntiAlias(true);
        paint.setDither(true);
        canvas = new Canvas(b);
        canvas.drawBitmap(b, new Matrix(), paint);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        iv_image.setImageBitmap(b);

        Log.v("yxxjapp","bmp:width->"+bmpw);

        // Returning true consumes ACTION_DOWN, so the view keeps receiving the move and up events
        // of the same gesture.
        iv_image.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        startX = event.getX();
                        startY = event.getY();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {


                        float moveX = event.getX();
                        float moveY = event.getY();
                        // Joining each move point to the previous one draws a continuous line. The
                        // bitmap is never cleared, so earlier strokes stay visible.
                        canvas.drawLine(startX, startY, moveX, moveY, paint);
                        iv_image.setImageBitmap(b);
                        startX = moveX;
                        startY = moveY;
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // Every lift counts, even a tap with no movement. With three entries, the
                        // first two lifts show images 1 and 2, and the third lift hides the layer
                        // and awards the star.
                        bii+=1;
                        if(bii<jsonarray.length()){

                            layout_bi.setBackground(bihuaDrawable(bii));
                        }else{
                            layout_bi.setVisibility(View.GONE);
                            addstar();
                        }

                        break;
                    }
                    default: {
                        break;
                    }
                }
                return true;
            }
        });
    }

    private void addstar(){
        v.addstar();

    }
}
