/*
 * Robolectric tests for ExerciseBodyLayout, built with or without the exercise_width_mode
 * attribute. They check that media reach the inner MagicFlowView, where MagicTextView places media
 * rows, how often completion fires, and how the width mode sizes the text view. They reuse
 * MagicTextViewTest's element builders, EXACT_300 spec and draw helper, and count completions as
 * log lines under the MagicFlowView tag.
 */
package zdd.support.exercise.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static zdd.support.exercise.view.MagicTextViewTest.EXACT_300;
import static zdd.support.exercise.view.MagicTextViewTest.draw;
import static zdd.support.exercise.view.MagicTextViewTest.element;
import static zdd.support.exercise.view.MagicTextViewTest.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import zdd.support.exercise.R;
import zdd.support.exercise.model.Element;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExerciseBodyLayoutTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ExerciseBodyLayout layout(String widthMode) {
        // The mode is passed as an attribute string; widthModeChoosesTheLayout shows that "0"
        // shrinks the text view to its content.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.exercise_width_mode, widthMode).build();
        return new ExerciseBodyLayout(activity, attrs);
    }

    private static List<Element> list(Element... elements) {
        return new ArrayList<>(Arrays.asList(elements));
    }

    private static int completions() {
        // Each completion shows up as one log line under this tag, so the count grows across the
        // whole test.
        return ShadowLog.getLogsForTag("MagicFlowView").size();
    }

    @Test
    public void reportsMediaToTheFlowView() {
        ExerciseBodyLayout layout = layout("-1");
        layout.setText(list(element("text", "中文"), media("image", 30, 30), media("video", 30, 30),
                media("audio", 30, 30), media("blank", 30, 30), media("choice", 30, 30)));
        draw(layout, EXACT_300);
        // Five media are reported: image, video, audio, blank and choice; the text element is not
        // counted.
        assertEquals("onCompleted: 5", ShadowLog.getLogsForTag("MagicFlowView").get(0).msg);
        // getMagicFlowView returns the child with id view_magic_flow.
        assertSame(layout.findViewById(R.id.view_magic_flow), layout.getMagicFlowView());
    }

    @Test
    public void placesMediaInRows() {
        ExerciseBodyLayout layout = layout("-1");
        MagicTextView text = layout.findViewById(R.id.view_magic);
        final List<LinkedHashMap<Element, Rect>> reported = new ArrayList<>();
        // The listener receives a map from each placed media element to its rect, in placement
        // order.
        text.setCompletedListener(reported::add);
        Element video = media("video", 100, 40);
        Element audio = media("audio", 200, 30);
        Element image = media("image", 600, 200);
        Element choice = media("choice", 50, 50);
        layout.setText(list(element("text", "中文"), video, audio, image, media("blank", 0, 50), choice));
        draw(layout, EXACT_300);

        // Rows: text and video (53 px high); audio does not fit beside them (32); the image is
        // scaled to the 300 px line (102); choice no longer fits beside it (52). The zero-width
        // blank is neither placed nor reported. A rect spans its row less the line spacing.
        assertEquals(1, reported.size());
        assertArrayEquals(new Object[]{video, audio, image, choice}, reported.get(0).keySet().toArray());
        // The two 40 px CJK characters end at x 80, where the video starts; its row runs 0..53, so
        // the rect is 1..52.
        assertEquals(new Rect(80, 1, 180, 52), reported.get(0).get(video));
        // The audio row starts at 53 and is 30 + 2 = 32 high, giving 54..84.
        assertEquals(new Rect(0, 54, 200, 84), reported.get(0).get(audio));
        // The 600x200 image is scaled by 300/600 to 300x100 in the row 85..187.
        assertEquals(new Rect(0, 86, 300, 186), reported.get(0).get(image));
        // The scaled height is written back into the element.
        assertEquals(100, image.height);
        // The choice row starts at 187 and is 50 + 2 high, giving 188..238.
        assertEquals(new Rect(0, 188, 50, 238), reported.get(0).get(choice));
    }

    @Test
    public void firesOncePerReset() {
        ExerciseBodyLayout layout = layout("-1");
        layout.setText(list(media("image", 30, 30)));
        Bitmap bitmap = draw(layout, EXACT_300);
        // Drawing again without a reset does not fire again, so the count stays at 1.
        layout.draw(new Canvas(bitmap));
        assertEquals(1, completions());
        // requestLayoutOL resets, so the next measure, layout and draw fire a second time.
        layout.requestLayoutOL();
        draw(layout, EXACT_300);
        assertEquals(2, completions());
        // After invalidateOL a redraw alone, with no new measure, fires again.
        layout.invalidateOL();
        layout.draw(new Canvas(bitmap));
        assertEquals(3, completions());
        // setText with a new list also resets.
        layout.setText(list(media("image", 30, 30)));
        draw(layout, EXACT_300);
        assertEquals(4, completions());
    }

    @Test
    public void widthModeChoosesTheLayout() {
        ExerciseBodyLayout match = new ExerciseBodyLayout(activity);
        match.setText(list(element("text", "中")));
        draw(match, EXACT_300);
        // Built without the attribute, the text view spans the full 300 px.
        assertEquals(300, match.findViewById(R.id.view_magic).getWidth());

        ExerciseBodyLayout wrap = layout("0");
        wrap.setText(list(element("text", "中")));
        draw(wrap, EXACT_300);
        // Mode "0" shrinks the text view to its one 40 px character.
        assertEquals(40, wrap.findViewById(R.id.view_magic).getWidth());
    }
}
