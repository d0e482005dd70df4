/*
 * Robolectric tests of PaintFactory with native graphics: one checks that the typeface name
 * switches the font the paints measure with, the other that style codes on a text Element map to
 * paint effects. The factory and its typeface live in static fields, so each test resets both by
 * reflection before getInstance and tearDown restores the empty name.
 */
package zdd.support.exercise.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.Arrays;

import zdd.support.exercise.model.Element;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintFactoryTest {

    /** Drops the process-wide factory and its typeface, so the next getInstance reads the name. */
    private static PaintFactory fresh(String typeFaceName) throws Exception {
        PaintFactory.TYPE_FACE_NAME = typeFaceName;
        // Both static fields are cleared so that getInstance builds a new factory instead of
        // returning the one from an earlier test.
        for (String name : new String[]{"self", "sTypeface"}) {
            Field field = PaintFactory.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        return PaintFactory.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        // Restores the empty name so later tests see the default face.
        fresh("");
    }

    private static Element text(Integer... style) {
        Element element = new Element();
        element.type = "text";
        element.size = 40;
        element.style.addAll(Arrays.asList(style));
        return element;
    }

    @Test
    public void loadsTheNamedTypefaceFromAssets() throws Exception {
        Paint mono = fresh("mono.ttf").getPaint(text());
        // In a monospaced face four narrow i and four wide W measure the same, within 0.01 px.
        assertEquals(mono.measureText("iiii"), mono.measureText("WWWW"), 0.01);

        Paint serif = fresh("").getPaint(text());
        // With the empty name the two widths differ by more than 1 px.
        assertNotEquals(serif.measureText("iiii"), serif.measureText("WWWW"), 1);
    }

    @Test
    public void styleCodesPickTheEffects() throws Exception {
        PaintFactory factory = fresh("");
        // Codes 3 and 1 together give both fake bold and underline on one paint.
        MagicPaint boldUnderline = factory.getPaint(text(3, 1));
        assertTrue(boldUnderline.isFakeBoldText() && boldUnderline.isUnderlineText());
        // The same paint object comes back for the codes in either order, so lookup does not
        // depend on their order.
        assertSame(boldUnderline, factory.getPaint(text(1, 3)));
        // Code 2 skews by -0.5, code 4 strikes through and code 5 sets MagicPaint's underDot flag.
        assertEquals(-0.5f, factory.getPaint(text(2)).getTextSkewX(), 0);
        assertTrue(factory.getPaint(text(4)).isStrikeThruText());
        assertTrue(factory.getPaint(text(5)).underDot);
    }
}
