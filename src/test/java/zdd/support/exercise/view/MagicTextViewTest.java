/*
 * Robolectric tests that render MagicTextView into bitmaps with native graphics and check its
 * measured size and where ink lands. Helpers build text and media Elements at size 40, then
 * measure with an unspecified height, lay out and draw into a fresh bitmap, after which ink and
 * shows scan the pixels for a horizontal span or a colour. Expected heights are sums of the 53 px
 * row plus the fixed extras the view adds: 3 px of dots, 10 px for nextLine and for a paragraph
 * gap. Layouts that must end are measured on a daemon thread with a time limit.
 */
package zdd.support.exercise.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import zdd.support.exercise.model.Element;

/**
 * Text at size 40 in the serif face: a row is 51 px of font plus 2 of line spacing, a CJK character
 * is 40 px wide. The display density is 1, so dp equal px.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MagicTextViewTest {
    /**
     * The unit of every expected height and pixel band below.
     */
    static final int ROW = 53;
    /**
     * Shared with ExerciseBodyLayoutTest; an EXACTLY spec forces the view to 300 px wide.
     */
    static final int EXACT_300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
    private Activity activity;
    /** What the last show drew. */
    private Bitmap bitmap;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    static Element element(String type, String value, int... style) {
        Element element = new Element();
        element.type = type;
        element.value = value;
        element.size = 40;
        // Style codes are appended in the order given.
        for (int code : style) {
            element.style.add(code);
        }
        return element;
    }

    static Element media(String type, int width, int height) {
        // Media carry no value here; width and height are what the view lays out, possibly scaled.
        Element element = element(type, null);
        element.width = width;
        element.height = height;
        return element;
    }

    /** Measures the view with an unspecified height, lays it out and draws it. */
    static Bitmap draw(View view, int widthSpec) {
        view.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // The height is at least 1 because createBitmap rejects a zero size, which a view with no
        // rows and no padding would measure to.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private MagicTextView show(int widthSpec, Element... elements) {
        MagicTextView view = new MagicTextView(activity);
        view.setText(new ArrayList<>(Arrays.asList(elements)));
        bitmap = draw(view, widthSpec);
        return view;
    }

    /** The left- and rightmost x drawn in rows [top, bottom), or null when nothing is. */
    static int[] ink(Bitmap bitmap, int top, int bottom) {
        int[] span = null;
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    // Any nonzero alpha counts as ink, so antialiased edges widen the span; the
                    // span stays null when every pixel is transparent.
                    span = span == null ? new int[]{x, x} : new int[]{Math.min(span[0], x), Math.max(span[1], x)};
                }
            }
        }
        return span;
    }

    /** Whether a pixel in the area is drawn in the colour, at any alpha. */
    static boolean shows(Bitmap bitmap, int colour, int left, int top, int right, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int pixel = bitmap.getPixel(x, y);
                // Only RGB is compared, so a faint antialiased pixel of the colour also matches.
                if (Color.alpha(pixel) != 0 && (pixel & 0xFFFFFF) == (colour & 0xFFFFFF)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Measures on a daemon thread, so that a layout that never ends fails instead of hanging. */
    private int heightInTime(int widthSpec, Element... elements) throws InterruptedException {
        MagicTextView view = new MagicTextView(activity);
        view.setText(new ArrayList<>(Arrays.asList(elements)));
        Thread thread = new Thread(() -> view.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)));
        thread.setDaemon(true);
        thread.start();
        // Waits up to 10 s; the daemon flag lets the test JVM exit even if the measure never
        // returns.
        thread.join(10000);
        assertFalse("the layout never ends", thread.isAlive());
        return view.getMeasuredHeight();
    }

    private void assertSpan(int left, int right, int[] span) {
        assertTrue(Arrays.toString(span) + " is not about " + left + ".." + right,
                span != null && Math.abs(span[0] - left) <= 6 && Math.abs(span[1] - right) <= 6);
    }

    @Test
    public void laysOutAndDrawsRichText() {
        Element red = element("text", "中文中文中文中文");
        red.color = "#FF0000";
        MagicTextView view = show(EXACT_300, red, element("text", "Hello world", 1),
                element("text", "中文\n", 5), element("nextLine", null), element("text", "The end"));

        // 7 CJK characters fill row 1; row 2 takes the last one and the bold words; the dotted
        // text does not fit beside them, so it fills row 3 (3 px of dots) and its \n closes it;
        // nextLine adds an empty 10 px row.
        assertEquals(300, view.getMeasuredWidth());
        // 53 * 3 + 3 + 10 + 53 = 225 px.
        assertEquals(ROW + ROW + ROW + 3 + 10 + ROW, view.getMeasuredHeight());
        // Red ink covers row 1 and only the first 40 px of row 2, where its eighth character
        // lands.
        assertTrue(shows(bitmap, Color.RED, 0, 0, 300, ROW));
        assertTrue(shows(bitmap, Color.RED, 0, ROW, 40, 2 * ROW));
        assertFalse(shows(bitmap, Color.RED, 40, ROW, 300, 2 * ROW));
        // The bold words after it on row 2 reach past x 200.
        assertTrue(ink(bitmap, ROW, 2 * ROW)[1] > 200);
    }

    @Test
    public void wrapsWordsWholeAndCjkAnywhere() throws InterruptedException {
        // "Hello world" is 223 px: "Hello wo" would fit in 150, but the word moves whole.
        show(MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY), element("text", "Hello world"));
        // Row 1 holds only "Hello", which ends before x 100.
        assertTrue(ink(bitmap, 0, ROW)[1] < 100);
        assertTrue(ink(bitmap, ROW, 2 * ROW)[1] > 90);

        // CJK text after other text on a line fills that line to its end.
        show(EXACT_300, element("text", "ab"), element("text", "中文中文中文中文"));
        // Two narrow letters, then CJK characters that reach past x 250.
        assertTrue(ink(bitmap, 0, ROW)[1] > 250);

        // A word longer than a whole line is cut at the line's end, also after a leading bracket.
        MagicTextView view = show(EXACT_300, element("text", "abcdefghijklmnopqrstuvwxyz"));
        // The 26 letters are wider than 300 px and take exactly two rows.
        assertEquals(2 * ROW, view.getMeasuredHeight());
        assertTrue(ink(bitmap, 0, ROW)[1] > 270);
        // The bracketed word must also be cut into two rows; the guarded measure fails rather than
        // hangs if the layout keeps moving it.
        assertEquals(2 * ROW, heightInTime(EXACT_300, element("text", "(abcdefghijklmnopqrstuvwxyz")));

        // A line narrower than one character still takes one character a row.
        assertEquals(3 * ROW, heightInTime(MeasureSpec.makeMeasureSpec(30, MeasureSpec.EXACTLY), element("text", "中ab")));
    }

    @Test
    public void breaksRowsAndBlocks() {
        // "\n" inside and at the end of a text start new rows; nextLine adds an empty row.
        MagicTextView view = show(EXACT_300, element("text", "中\n中\n"), element("text", "中"),
                element("nextLine", null), element("text", "中"));
        // Rows 中, 中, 中 and 中 with the 10 px nextLine row between the last two: 4 * 53 + 10 = 222.
        assertEquals(4 * ROW + 10, view.getMeasuredHeight());
        // The trailing \n closes row 2, so the next element's 中 starts row 3 at x 0.
        assertSpan(0, 40, ink(bitmap, 2 * ROW, 3 * ROW));

        // Style 6 indents the first row by the width of two characters.
        show(EXACT_300, element("text", "中文中文中文中文", 6));
        // The 80 px indent leaves room for five characters up to 280; the other three fill 0..120.
        assertSpan(80, 280, ink(bitmap, 0, ROW));
        assertSpan(0, 120, ink(bitmap, ROW, 2 * ROW));

        // Style 7 centres each chunk of a title on its own row.
        show(EXACT_300, element("text", "中文中文中文中文中文", 7));
        // Seven of ten characters fit (280 px), centred with 10 px each side; the last three, 120
        // px, sit at 90..210.
        assertSpan(10, 290, ink(bitmap, 0, ROW));
        assertSpan(90, 210, ink(bitmap, ROW, 2 * ROW));

        // Style 8 opens a paragraph 10 px below the rows before it.
        view = show(EXACT_300, element("text", "中"), element("text", "中", 8));
        // The styled element starts 10 px below row 1, and that band stays empty.
        assertEquals(2 * ROW + 10, view.getMeasuredHeight());
        assertNull(ink(bitmap, ROW, ROW + 10));
        assertSpan(0, 40, ink(bitmap, ROW + 10, 2 * ROW + 10));
    }

    @Test
    public void dotsEachCharacterButSpaces() {
        Element dotted = element("text", "中 中", 5);
        dotted.color = "#FF0000";
        MagicTextView view = show(EXACT_300, dotted);
        // One row plus the 3 px band for dots.
        assertEquals(ROW + 3, view.getMeasuredHeight());
        // The dots are black below each character; the space (40..50) gets none.
        assertTrue(shows(bitmap, Color.BLACK, 15, 50, 25, ROW + 3));
        // The space after the first character, about 40..50, gets no black.
        assertFalse(shows(bitmap, Color.BLACK, 41, 0, 50, ROW + 3));
        // A dot lies under the second character, which starts after the space.
        assertTrue(shows(bitmap, Color.BLACK, 65, 50, 75, ROW + 3));
    }

    @Test
    public void measuresContent() {
        // An empty list measures to its padding and draws nothing.
        MagicTextView view = new MagicTextView(activity);
        view.setPadding(5, 7, 5, 9);
        view.setText(new ArrayList<Element>());
        // Nothing is drawn in the 16 px padding height.
        assertNull(ink(draw(view, EXACT_300), 0, 16));
        // Vertical padding 7 + 9 = 16 px.
        assertEquals(16, view.getMeasuredHeight());

        // A width that is not EXACTLY shrinks to the widest row.
        view = show(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), element("text", "中\n中文"));
        // The rows are 40 and 80 px wide; the widest sets the width.
        assertEquals(80, view.getMeasuredWidth());

        // An UNSPECIFIED width wraps at the screen width, 320 px.
        view = show(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), element("text", "中文中文中文中文中文"));
        // The default Robolectric screen is 320 px wide; ten characters need 400 px, so they wrap
        // to two rows.
        assertEquals(320, view.getMeasuredWidth());
        assertEquals(2 * ROW, view.getMeasuredHeight());

        // Measured again at a narrower width, the text wraps at that width.
        view = show(EXACT_300, element("text", "Hello world"));
        // draw measures again at 150 px, narrower than the 223 px text, so it wraps to two rows.
        draw(view, MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY));
        assertEquals(2 * ROW, view.getMeasuredHeight());
    }

    @Test
    public void drawsTheLoadedFormulaImage() throws Exception {
        // A 6x4 all-green PNG in a temporary file serves as the formula image.
        File file = File.createTempFile("formula", ".png");
        Bitmap green = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(file)) {
            green.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Element formula = media("formula", 60, 40);
        formula.value = file.getPath();
        MagicTextView view = new MagicTextView(activity);
        final List<LinkedHashMap<Element, Rect>> reported = new ArrayList<>();
        view.setCompletedListener(reported::add);
        view.setText(new ArrayList<>(Arrays.asList(element("text", "中"), formula)));
        Bitmap bitmap = draw(view, EXACT_300);
        // Before the image loads, the formula's box at 40..100 shows no green.
        assertFalse(shows(bitmap, Color.GREEN, 40, 0, 100, ROW));

        // The finished load asks for a redraw of the formula's rect.
        for (long end = System.currentTimeMillis() + 5000; !view.isDirty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(view.isDirty());
        view.draw(new Canvas(bitmap));
        // The 6x4 bitmap fills the 60x40 box, so x 70 in mid row 1 is green.
        assertEquals(Color.GREEN, bitmap.getPixel(70, ROW / 2));
        assertEquals(1, reported.size());
        // The one completion carries an empty map: the formula is not among the reported media.
        assertTrue(reported.get(0).isEmpty());

        // Laid out again at 80 px, the formula moves to the second row and its bitmap with it.
        view.requestLayout();
        bitmap = draw(view, MeasureSpec.makeMeasureSpec(80, MeasureSpec.EXACTLY));
        // At 80 px, 中 takes 40 and the 60 px formula moves to row 2 at x 0..60, so x 30 is green.
        assertEquals(Color.GREEN, bitmap.getPixel(30, ROW + ROW / 2));
    }
}
