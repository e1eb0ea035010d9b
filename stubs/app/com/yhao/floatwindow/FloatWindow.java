// Stand-in for com.github.yhaolpz FloatWindow: tagged overlay windows built once, added to the WindowManager on show().
package com.yhao.floatwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import java.util.HashMap;

public class FloatWindow {
    private static final HashMap<String, FloatWindow> windows = new HashMap<>();
    private final Context context;
    private View view;
    private String tag = "default";
    private int width = -2, height = -2, xType, yType;
    private float x, y;
    private boolean shown;

    private FloatWindow(Context context) { this.context = context; }

    public static FloatWindow with(Context context) { return new FloatWindow(context); }

    public static FloatWindow get(String tag) { return windows.get(tag); }

    public static void destroy(String tag) {
        FloatWindow w = windows.remove(tag);
        if (w != null && w.shown) ((WindowManager) w.context.getSystemService(Context.WINDOW_SERVICE)).removeView(w.view);
    }

    public FloatWindow setView(View v) { view = v; return this; }
    public FloatWindow setWidth(int w) { width = w; return this; }
    public FloatWindow setHeight(int h) { height = h; return this; }
    public FloatWindow setX(int type, float f) { xType = type; x = f; return this; }
    public FloatWindow setY(int type, float f) { yType = type; y = f; return this; }
    // An application overlay stays over the desktop anyway.
    public FloatWindow setDesktopShow(boolean show) { return this; }
    public FloatWindow setTag(String t) { tag = t; return this; }
    /**
     * A repeated tag silently replaces the earlier window here, and a missing view goes unchecked;
     * the library's build() throws IllegalArgumentException in both cases.
     */
    public void build() { windows.put(tag, this); }

    public void show() {
        if (shown) return;
        shown = true;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(width, height,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        p.gravity = Gravity.START | Gravity.TOP;
        p.x = (int) (x * (xType == Screen.width ? dm.widthPixels : dm.heightPixels));
        p.y = (int) (y * (yType == Screen.width ? dm.widthPixels : dm.heightPixels));
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(view, p);
    }
}
