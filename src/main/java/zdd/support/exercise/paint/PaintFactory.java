/*
 * Hands out cached MagicPaint objects, one per combination of style codes, and applies each
 * element's size and colour to the cached paint on every lookup. One instance is created on first
 * use. Its constructor sets the static typeface once: from the asset named by TYPE_FACE_NAME when
 * that is non-empty, or else the default serif face. TYPE_FACE_NAME must therefore be set before
 * the first getInstance call. Because paints are shared, a caller must use a returned paint before
 * asking for another element's paint.
 */
package zdd.support.exercise.paint;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import zdd.support.application.ApplicationLib;
import zdd.support.exercise.model.Element;
import zdd.support.utils.StringUtils;

public class PaintFactory {
    public static String TYPE_FACE_NAME = "";
    private static PaintFactory self;
    /**
     * Keyed by the sorted codes joined together, such as "13" for styles [3, 1], or "0" when there
     * are none.
     */
    private HashMap<String, MagicPaint> paints = new HashMap<>();
    private static Typeface sTypeface;
    private Paint underDotPaint;

    private PaintFactory() {
        if (sTypeface == null) {
            Typeface typeface = null;
            if (!StringUtils.isEmpty(TYPE_FACE_NAME)){
                typeface = Typeface.createFromAsset(ApplicationLib.get().getContext().getAssets(), TYPE_FACE_NAME);
            }
            sTypeface = typeface != null ? typeface : Typeface.create(Typeface.SERIF, Typeface.NORMAL);
        }
    }

    public static PaintFactory getInstance() {
        if (null == self) {
            synchronized (PaintFactory.class) {
                if (self == null) {
                    self = new PaintFactory();
                }
            }
        }
        return self;
    }

    public MagicPaint getPaint(Element element) {
        StringBuilder style = new StringBuilder();
        // nextLine elements lose their styles, so they always get the plain "0" paint.
        if ("nextLine".equals(element.type)){
            element.style = new ArrayList<>();
        }
        // The sort below reorders the element's own list in place.
        List<Integer> styles = element.style;
        if (styles != null && styles.size() >= 1) {
            //排序防止计算样式时重复
            Collections.sort(styles);
            for (Integer i : styles) {
                style.append(i);
            }
        } else {
            style.append(0);
        }
        MagicPaint magicPaint = paints.get(style.toString());
        if (magicPaint == null) {
            magicPaint = createPaint(styles);
            paints.put(style.toString(), magicPaint);
        }
        // A size of 0 leaves whatever text size the shared paint last had.
        if (element.size != 0) {
            if (magicPaint.getTextSize() != element.size) {
                magicPaint.setTextSize(element.size);
            }
        }
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse. The field
        // defaults to black.
        int color = Color.parseColor(element.color);
        if (magicPaint.getColor() != color) {
            magicPaint.setColor(color);
        }
        return magicPaint;
    }

    private MagicPaint createPaint(List<Integer> styles) {
        MagicPaint paint = new MagicPaint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setTypeface(sTypeface);
        if (styles == null) {
            return paint;
        }
        for (Integer style : styles) {
            // A null code counts as 0. Like any code outside 1 to 5, it adds no effect; codes 6 to
            // 8 are read by layout, not here.
            style = style == null ? 0 : style;
            switch (style) {
                case 1:
                    paint.setFakeBoldText(true);
                    break;
                case 2:
                    paint.setTextSkewX(-0.5f);
                    break;
                case 3:
                    paint.setUnderlineText(true);
                    break;
                case 4:
                    paint.setStrikeThruText(true);
                    break;
                case 5:
                    paint.underDot = true;
                default:
                    break;
            }
        }
        return paint;
    }

    /**
     * One black fill paint, built on first use and shared, for the dots under underDot text.
     */
    public Paint getUnDotPaint(){
        if (underDotPaint == null){
            underDotPaint = new Paint();
            underDotPaint.setStyle(Paint.Style.FILL);
            underDotPaint.setColor(Color.BLACK);
        }
        return underDotPaint;
    }

}
