/*
 * A Paint that also says whether to draw dots under each character.
 */
package zdd.support.exercise.paint;

import android.graphics.Paint;

public class MagicPaint extends Paint {
    public boolean underDot = false;
}
