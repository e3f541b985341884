/*
 * Shows a bitmap as a popup sized to fit the default display, with invisible tap targets laid over
 * parts of it. The constructor first computes one scale factor from display and bitmap sizes, then
 * create() sizes the layout and stretches the image into it. addClickArea maps rectangles given in
 * bitmap pixels through the same factor and margin, so targets line up with the drawn image. Click
 * areas are added after construction, once mScale is set.
 */
package kr.co.sysavan.sspatcher.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import kr.co.sysavan.sspatcher.SSLog;

@SuppressLint("ViewConstructor")
public class ImagePopupView extends RelativeLayout {
    private static final String TAG = "DefaultImagePopupView";

    /**
     * Fraction of the fit-to-screen size actually used. It is applied both to the popup size and
     * to every click area, so both stay aligned.
     */
    private final static float DEFAULT_MARGIN = 0.95f;

    /**
     * Display-to-bitmap ratio shared by the popup size and click-area mapping.
     */
    protected float mScale;

    public ImagePopupView(Context context, Bitmap bg) {
        super(context);

        // Must run before create(), which reads mScale to size the layout.
        mScale = calculateScale(bg);

        create(bg);
    }

    private void create(Bitmap bg) {
        setBackgroundColor(Color.TRANSPARENT);

        ImageView imageView = new ImageView(getContext());
        imageView.setImageBitmap(bg);
        // FIT_XY stretches the image to the layout. Both dimensions use one factor, so the aspect
        // ratio only shifts by integer truncation.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Example: a 1000x500 bitmap on a 1080x1920 display gives scale min(1.08, 3.84) = 1.08, so
        // the size is 1000*1.08*0.95 = 1026 by 500*1.08*0.95 = 513.
        LayoutParams params = new LayoutParams((int) (bg.getWidth() * mScale * DEFAULT_MARGIN), (int) (bg.getHeight() * mScale * DEFAULT_MARGIN));
        setLayoutParams(params);
    }

    @SuppressWarnings("deprecation")
    private float calculateScale(Bitmap bg) {
        float result = 1.0f;

        try {
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();

            int width, height;
            // Display.getSize only exists from API 13, so older devices use the deprecated
            // getters.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                width = display.getWidth();
                height = display.getHeight();
            } else {
                Point size = new Point();
                display.getSize(size);
                width = size.x;
                height = size.y;
            }

            float scaleX = (float) width / bg.getWidth();
            float scaleY = (float) height / bg.getHeight();

            result = Math.min(scaleX, scaleY);
        } catch (Exception e) {
            SSLog.e(TAG, e.toString());
        }

        return result;
    }

    /**
     * The area is in bitmap pixels and each edge is scaled and truncated separately. With scale
     * 1.08, (100,50,300,150) becomes (102,51,307,153), a 205x102 view.
     */
    public void addClickArea(Rect area, OnClickListener callback) {
        View view = new View(getContext());
        view.setOnClickListener(callback);

        area = new Rect(
                (int) (area.left * mScale * DEFAULT_MARGIN),
                (int) (area.top * mScale * DEFAULT_MARGIN),
                (int) (area.right * mScale * DEFAULT_MARGIN),
                (int) (area.bottom * mScale * DEFAULT_MARGIN)
        );
        LayoutParams params = new LayoutParams(area.width(), area.height());
        // Margins place the view relative to the popup's top-left corner, because no
        // RelativeLayout rules are set.
        params.leftMargin = area.left;
        params.topMargin = area.top;
        addView(view, params);
    }
}
