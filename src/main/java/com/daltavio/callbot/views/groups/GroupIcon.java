/*
 * Builds the coloured icons for groups. A shape PNG is loaded from the app assets, with a larger
 * variant on denser screens. A filled circle is painted in the chosen colour, and the shape's
 * opaque pixels are cut out of that circle, so the icon shows as see-through holes in a coloured
 * disc. ICONS holds asset base names and COLORS holds colour ints for Paint, and IconFragment
 * pairs one entry from each. Asset and resource access goes through the activity returned by
 * MainActivity.getInstance().
 */
package com.daltavio.callbot.views.groups;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import com.daltavio.callbot.MainActivity;
import com.daltavio.callbot.util.DebugUtil;

import java.io.InputStream;

public class GroupIcon{

    /**
     * Cell side length that IconFragment passes through ScreenUtil.dotsToPixels to size each
     * square grid cell.
     */
    public static int SIZE = 50;

    /**
     * Thirty colour ints handed straight to Paint.setColor; the array length is the number of
     * cells in the colour step of the picker.
     */
    public static int COLORS[] = {        
            -53931, -32872, -19775, -6648947, -3333308,
            -39376, -29595, -21875, -5012364, -3452890,
            -13312, -7833, -3918, -3424370, -3300346,
            -11740828, -6760029, -4333373, -5390416, -12999605,
            -13325604, -9454372, -6633252, -5457473, -14188379,
            -16745729, -9981697, -6176026, -7103322, -16751924};

    /**
     * Thirty asset base names; each becomes a path through getIconPath, and the array length is
     * the number of cells in the icon step.
     */
    public static String ICONS[] = {
            "default_group",
            "business_people",
            "doctor",
            "children_group",
            "baby",
            "baseball",
            "basketball",
            "football",
            "soccer",
            "tennis",
            "paw",
            "biking",
            "golf",
            "running",
            "hiking",
            "state",
            "teacher",
            "megaphone",
            "dance",
            "book",
            "school",
            "house",
            "church",
            "building",
            "coffee",
            "exclamation",
            "family",
            "smiley",
            "outdoor",
            "storm"};     
    
    public static String getDefaultIcon() {
        // Same name as ICONS[0].
        return "default_group";
    }
    
    public static String getIconPath(String icon) {
        Activity activity = MainActivity.getInstance();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        String density = "";
        if (metrics.density > 1.4) {
            density = "@2x";
        }
        return "group_icons/" + icon + density + ".png";
    }

    public static Bitmap getIconBitmap(String icon, int color) {
        Bitmap bitmap = null;

        Activity activity = MainActivity.getInstance();
        
        // Any failure lands in the catch and the caller gets null. This includes a missing asset,
        // and a stream BitmapFactory cannot decode, which makes it return null so that getWidth
        // then throws.
        try {
            InputStream input = activity.getAssets().open(getIconPath(icon));
            Bitmap iconShape = BitmapFactory.decodeStream(input);
            input.close();
            
            // Output matches the shape's size and uses ARGB_8888 so it has an alpha channel for
            // the cut-out.
            bitmap = Bitmap.createBitmap(iconShape.getWidth(), iconShape.getHeight(),
                    Bitmap.Config.ARGB_8888);
            
            Canvas canvas = new Canvas(bitmap);
            Rect rect = new Rect(0, 0, iconShape.getWidth(), iconShape.getHeight());
            RectF rectF = new RectF(rect);
    
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(color);
            // The oval fills the whole bitmap bounds, so it is a circle only when the shape image
            // is square.
            canvas.drawOval(rectF, paint);
    
            // Cut the icon shape out of the colored circle
            paint.setFilterBitmap(true);
            // DST_OUT keeps the painted circle only where the icon is transparent. Wherever the
            // icon is opaque, the circle's pixels are cleared.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(iconShape, rect, rect, paint);
            
        } catch (Exception e) {
            DebugUtil.logError(e);
            // Any partially drawn bitmap is discarded so callers never receive half an icon.
            bitmap = null;
        }
        
        return bitmap;
    }

}
