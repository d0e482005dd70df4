/*
 * Turns a list of Elements into wrapped lines and blocks, then paints them. onMeasure calls
 * measureContentHeight, which cuts text into per-line pieces with breakText and wordTruncate. It
 * groups lines into Blocks opened by the paragraph (8) and title (7) codes, and records maxWidth
 * and the content height. onDraw walks contentList with the same geometry. It draws text with
 * indents, centred titles and under-dots, draws formula bitmaps fetched by Glide, and records
 * rects for media elements. After the first draw following setText, requestLayout, invalidate or
 * setCompletedListener, those rects go once to the listener.
 */
package zdd.support.exercise.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zdd.support.exercise.model.Block;
import zdd.support.exercise.model.Element;
import zdd.support.exercise.model.Line;
import zdd.support.exercise.paint.MagicPaint;
import zdd.support.exercise.paint.PaintFactory;
import zdd.support.utils.ScreenUtils;
import zdd.support.utils.StringUtils;

public class MagicTextView extends View {
    /**
     * Widest laid-out line in px. Each layout recomputes it, and under EXACTLY it is set to the
     * spec width less padding. Titles are centred on it.
     */
    private int maxWidth = 0;
    /**
     * Content height from the last layout, without padding; onMeasure adds the padding.
     */
    private int mRealHeight = 0;
    private Bitmap mDefaultBitmap = null;
    /**
     * Layout runs once after setText or requestLayout. Later measure passes reuse mRealHeight and
     * contentList, unless their width is too narrow for the laid-out lines.
     */
    private boolean hasMeasured = false;
    /**
     * Set once the listener has been given the rects. Later draws skip the call until
     * requestLayout, invalidate or setCompletedListener clears it.
     */
    private boolean hasDraw = false;
    /**
     * The caller's own list from setText. Layout scales oversized media elements in place, and
     * getPaint sorts each style list.
     */
    private List<Element> elements = new ArrayList<>();
    /**
     * Blocks built by measureContentHeight and read by onDraw; when empty, nothing is drawn.
     */
    private ArrayList<Block> contentList = new ArrayList<>();
    /**
     * Added to each line's height. Media and formula rects leave half of it above and half below.
     */
    private int lineSpacing = ScreenUtils.dp2px(getContext(), 2);
    /**
     * Height of the blank line that a nextLine element inserts.
     */
    private int nextLineHeight = ScreenUtils.dp2px(getContext(), 10);
    /**
     * Counted in a paragraph block's height at layout and added as a gap at draw time, which keeps
     * the two passes aligned.
     */
    private int paragraphSpacing = ScreenUtils.dp2px(getContext(), 10);
    /**
     * Dot geometry for underDot text. Layout adds 2 * unDotRadius + unDotLineSpacing to such
     * lines.
     */
    private int unDotRadius = ScreenUtils.dp2px(getContext(), 1);
    private int unDotLineSpacing = ScreenUtils.dp2px(getContext(), 1);
    /**
     * Formula target rects and loaded bitmaps, keyed by Element.id. A rect is stored on the first
     * draw after a layout so a finished load can invalidate just that area.
     */
    private Map<String, Rect> mBitmapsRect = new HashMap<>();
    /**
     * Loaded formula bitmaps by Element.id. setText clears them but a relayout does not, so they
     * are redrawn into rects computed afresh.
     */
    private Map<String, Bitmap> mBitmaps = new HashMap<>();
    /**
     * Rects of image, video, audio, blank and choice elements, keyed by the Element object in
     * first-draw order. Redraws overwrite the values in place, and only setText clears the map.
     */
    private LinkedHashMap<Element, Rect> mMediaRects = new LinkedHashMap<>();
    private onCompletedListener mCompletedListener;

    public MagicTextView(Context context) {
        this(context, null);
    }

    public MagicTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MagicTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // EXACTLY and AT_MOST both wrap lines at the spec width; only UNSPECIFIED falls back to
        // the screen width.
        switch (widthMode) {
            case MeasureSpec.EXACTLY://保证子View度是准确的，对于精确模式，我们的View/ViewGroup ---》layout_width和layout_height这2个一般为明确的值，或写死，或match_parent(使用父窗体的大小);
                width = widthSize;
                break;
            case MeasureSpec.AT_MOST://对应布局文件中wrap_content 父类所能提供的最大的空间为某值，子类只需要小于这个值即可
                width = widthSize;
                break;
            case MeasureSpec.UNSPECIFIED://一般用来width或height不限制去做计算，有些自定义View做大面积的展示可能会使用，比如完全展开的ListView
                //宽度不受限制时使用屏幕宽度
                width = ScreenUtils.getScreenWidth(getContext());
                break;
        }

        // Lines are wrapped against the width of the first measure after a reset. Later passes
        // keep those lines unless the width no longer holds them.
        if (!hasMeasured || width < maxWidth + getPaddingLeft() + getPaddingRight()) {
            mRealHeight = measureContentHeight(width);
        }

        // A non-exact width shrinks to the widest line plus padding: spec 1080, padding 20 and 20,
        // and a widest line of 600 give 640. Under EXACTLY, maxWidth becomes the full content
        // width, and later passes compare against that value.
        if (widthMode != MeasureSpec.EXACTLY) {
            width = Math.min(width, maxWidth + getPaddingLeft() + getPaddingRight());
        } else {
            maxWidth = width - getPaddingLeft() - getPaddingRight();
        }


        // Only an EXACTLY height ignores the content; AT_MOST does not cap mRealHeight at the spec
        // size.
        switch (heightMode) {
            case MeasureSpec.EXACTLY://保证子View度是准确的，对于精确模式，我们的View/ViewGroup ---》layout_width和layout_height这2个一般为明确的值，或写死，或match_parent(使用父窗体的大小);
                height = heightSize;
                break;
            case MeasureSpec.AT_MOST://对应布局文件中wrap_content 父类所能提供的最大的空间为某值，子类只需要小于这个值即可
                height = mRealHeight;
                break;
            case MeasureSpec.UNSPECIFIED://一般用来width或height不限制去做计算，有些自定义View做大面积的展示可能会使用，比如完全展开的ListView
                height = mRealHeight;
                break;
        }

        // Padding is added in all three modes, EXACTLY included.
        height = height + getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before any layout there is nothing to draw, and the listener is not called.
        if (contentList.isEmpty()) {
            return;
        }

        // Top y of the current line. Lines stack by their heights, just as measureContentHeight
        // summed them.
        float drawHeight = getPaddingTop();
        for (Block block : contentList) {
            if (block.paragraph){
                drawHeight += paragraphSpacing;
            }
            for (Line line : block.lines) {
                // Only the first text element of an indented line is shifted.
                boolean retraction = line.retraction;
                float drawWidth = getPaddingLeft();
                for (Element element : line.elements) {
                    // Paints are shared per style set, so size and colour are applied again here
                    // for each element before it is drawn.
                    MagicPaint paint = PaintFactory.getInstance().getPaint(element);
                    Rect bitmapRect;
                    switch (element.type) {
                        case "text":
                            //开启亚像素文本定位
                            paint.setSubpixelText(true);
                            if (block.title){
                                // Centres on maxWidth: with maxWidth 600 and text 200 px wide, the
                                // text starts 200 px right of the left padding.
                                drawWidth += maxWidth / 2 - (paint.measureText(element.value) / 2);
                            }else if (retraction){
                                // Shifts by the same indent string width that layout reserved,
                                // then clears the flag so later pieces on the line are not moved.
                                drawWidth += paint.measureText("缩进");
                                retraction = false;
                            }
                            // Centres the font box in the line. A line height of 60 and an element
                            // height of 50 put the box bottom at drawHeight + 55, and the baseline
                            // is drawn descent above that.
                            float textY = drawHeight + (line.height + element.height) / 2;
                            canvas.drawText(element.value, drawWidth, textY - paint.descent(), paint);
                            if (paint.underDot){
                                Paint unDotPaint = PaintFactory.getInstance().getUnDotPaint();
                                float underDotX = drawWidth;
                                // Draws one dot per char, centred under it and below the baseline
                                // by the radius plus half the dot spacing. x advances by each
                                // char's own measured width.
                                for (int i = 0; i < element.value.length(); i++) {
                                    String substring = element.value.substring(i,i + 1);
                                    float charWidth = paint.measureText(substring);
                                    if (!StringUtils.isEmpty(substring)){
                                        canvas.drawCircle(underDotX + charWidth / 2 ,textY + unDotRadius + unDotLineSpacing / 2 ,unDotRadius ,unDotPaint);
                                    }
                                    underDotX +=charWidth;
                                }
                            }
                            break;
                        case "formula":
                            // After a relayout mBitmapsRect is empty, so the rect is recomputed
                            // from the new line geometry.
                            if (mBitmapsRect.containsKey(element.id)) {
                                bitmapRect = mBitmapsRect.get(element.id);
                            } else {
                                bitmapRect = newRect((int) drawWidth, (int) drawHeight + lineSpacing / 2, (int) drawWidth + element.width, (int) drawHeight + line.height - lineSpacing / 2);
                            }
                            // A loaded bitmap is scaled into the rect. Otherwise mDefaultBitmap,
                            // when set, is drawn there, the rect is kept for the load to
                            // invalidate, and a load is started.
                            if (mBitmaps.containsKey(element.id)) {
                                canvas.drawBitmap(mBitmaps.get(element.id), null, bitmapRect, paint);
                            } else {
                                if (mDefaultBitmap != null) {
                                    canvas.drawBitmap(mDefaultBitmap, null, bitmapRect, paint);
                                }
                                mBitmapsRect.put(element.id, bitmapRect);
                                loadBitmap(element);
                            }
                            break;
                        case "image":
                        case "video":
                        case "audio":
                        case "blank":
                        case "choice":
                            // These types are not painted here. Only their rect is recorded, with
                            // the same geometry as a formula's.
                            mMediaRects.put(element, newRect((int) drawWidth, (int) drawHeight + lineSpacing / 2, (int) drawWidth + element.width, (int) drawHeight + line.height - lineSpacing / 2));
                            break;
                    }
                    // Every element, drawn or not, advances x by its laid-out width.
                    drawWidth += element.width;
                }
                drawHeight += line.height;
            }
        }
        // Runs after the whole walk, so the map holds every media rect of this draw; with no media
        // elements it is empty.
        if (mCompletedListener != null && !hasDraw) {
            mCompletedListener.onCompleted(mMediaRects);
            hasDraw = true;
        }
    }

    private Rect newRect(int left, int top, int right, int bottom) {
        return new Rect(left, top, right, bottom);
    }

    private void loadBitmap(final Element element) {
        // The target asks Glide for the element's laid-out size. When the bitmap arrives it is
        // cached by id, and only its stored rect is invalidated, through the Rect overload rather
        // than the override below that clears hasDraw.
        Glide.with(getContext()).load(element.value).asBitmap().into(new SimpleTarget<Bitmap>(element.width,element.height) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                if (resource != null) {
                    mBitmaps.put(element.id, resource);
                    Rect rect = mBitmapsRect.get(element.id);
                    if (rect != null) {
                        invalidate(rect);
                    }
                }
            }
        });
    }

    /**
     * Rebuilds contentList for the given outer width and returns the content height. That height
     * is the sum of all block heights, which include paragraph spacing and blank nextLine lines.
     * It also sets maxWidth to the widest block and hasMeasured to true.
     */
    private int measureContentHeight(int width) {
        // Null or empty input returns 0 without touching contentList and leaves hasMeasured false,
        // so every measure tries again.
        maxWidth = 0;
        if (elements == null || elements.size() < 1) {
            return 0;
        }
        // drawHeight sums finished blocks only. drawWidth is the x already used on the open line,
        // indent included.
        float drawHeight = 0;
        float drawWidth = 0;
        //如果有预留边距则计算去除边距
        width = width - (getPaddingLeft() + getPaddingRight());
        // Rebuilt from scratch each time, because onDraw reads contentList. Formula rects are
        // taken again on the next draw.
        contentList.clear();
        mBitmapsRect.clear();
        //文章块
        Block block = new Block();
        //行信息
        Line line = new Line();
        // Style codes are handled first, since they may close the open line and block. The type
        // then places the content.
        for (Element element : elements) {
            MagicPaint paint = PaintFactory.getInstance().getPaint(element);
            // Code 8 closes the open line and block and opens a paragraph block whose height
            // starts with paragraphSpacing. element.style must not be null here.
            if (element.style.contains(8)){
                if (line.elements.size() > 0) {
                    block.lines.add(line);
                    block.height += line.height;
                    if (line.width > block.width) {
                        block.width = line.width;
                    }
                    line = new Line();
                    drawWidth = 0;
                }
                if (block.lines.size() > 0) {
                    contentList.add(block);
                    drawHeight += block.height;
                    if (block.width > maxWidth) {
                        maxWidth = block.width;
                    }
                    block = new Block();
                }
                block.paragraph = true;
                block.height += paragraphSpacing;
            }
            // Code 7 closes the line and block the same way but adds no spacing. The title flag
            // stays on the block until a later 7 or 8 element replaces it. Because of the else, an
            // element carrying both 7 and 6 is not indented.
            if (element.style.contains(7)){
                if (line.elements.size() > 0) {
                    block.lines.add(line);
                    block.height += line.height;
                    if (line.width > block.width) {
                        block.width = line.width;
                    }
                    line = new Line();
                    drawWidth = 0;
                }
                if (block.lines.size() > 0) {
                    contentList.add(block);
                    drawHeight += block.height;
                    if (block.width > maxWidth) {
                        maxWidth = block.width;
                    }
                    block = new Block();
                }
                block.title = true;
            }else if (element.style.contains(6)){//缩进
                // An indent applies only at a line start: x moves by the indent string's width,
                // measured with this element's paint.
                if (drawWidth == 0){
                    drawWidth += paint.measureText("缩进");
                    block.retraction = true;
                    line.retraction = true;
                }
            }
            switch (element.type) {
                case "text":
                    //总文本根据\n将文本分成N段
                    String[] lineStrings = element.value.split("\n");
                    //文本末尾是否需要换行
                    boolean lastNextLine = StringUtils.nextLine(element.value.charAt(element.value.length() - 1));
                    // split drops trailing empty strings, so "ab\ncd\n" gives only [ab, cd], and
                    // the final break then depends on lastNextLine. The value must be non-empty,
                    // because its last char is read.
                    for (int i = 0; i < lineStrings.length; i++) {
                        int curPos = 0;//当前未处理的字符下标
                        String lineString = lineStrings[i];
                        String tempText = lineString;//未处理的字符
                        // curPos indexes lineString for wordTruncate, while tempText is the
                        // unplaced tail; both advance by the same cut.
                        for (; curPos < lineString.length(); ) {
                            // Counts how many chars of the tail fit in the width left on this
                            // line.
                            int limitLength = paint.breakText(tempText, true, (width - drawWidth), null);
                            // A line start takes at least one char, even one wider than the line.
                            if (limitLength == 0 && drawWidth == 0) {
                                limitLength = 1;
                            }
                            Element newElement = new Element();
                            // Taken when the tail does not fit, and always in a title block, so
                            // each title piece ends its line.
                            if (limitLength < tempText.length() || block.title) {//文本整行无法显示
                                /**
                                 * 处理英文单词自动断行
                                 */
                                if (limitLength > 0){
                                    // A result of 0 cuts at limitLength, one above 1 cuts at that
                                    // value, and 1 adds nothing and moves the word to a fresh
                                    // line. At a line start the result is never 1, so each pass
                                    // makes progress.
                                    int truncate = wordTruncate(lineString, curPos, limitLength, drawWidth == 0);
                                    if (truncate < 1){
                                        newElement.value = tempText.substring(0, limitLength);
                                        tempText = tempText.substring(limitLength);
                                        curPos += limitLength;
                                    }else if (truncate > 1){
                                        newElement.value = tempText.substring(0, truncate);
                                        tempText = tempText.substring(truncate);
                                        curPos += truncate;
                                    }
                                    if (truncate != 1){
                                        // Piece widths are truncated to int, and line.width
                                        // follows the float x.
                                        int w = (int) paint.measureText(newElement.value);
                                        drawWidth += w;
                                        Paint.FontMetrics fm = paint.getFontMetrics();
                                        newElement.height = (int) (fm.bottom - fm.top);
                                        newElement.type = element.type;
                                        newElement.color = element.color;
                                        newElement.size = element.size;
                                        newElement.width = w;
                                        // The piece shares the source element's style list rather
                                        // than copying it.
                                        newElement.style = element.style;
                                        line.elements.add(newElement);
                                        line.width = (int) drawWidth;
                                        // A line is as tall as its tallest piece plus lineSpacing,
                                        // with extra room for dots when underDot is set.
                                        int elementLineHeight = newElement.height + lineSpacing ;
                                        if (paint.underDot){
                                            elementLineHeight +=  unDotLineSpacing + 2 * unDotRadius;
                                        }
                                        if (elementLineHeight > line.height) {
                                            line.height = elementLineHeight;
                                        }
                                    }
                                }
                                // The line is closed whether or not a piece was added.
                                block.lines.add(line);
                                block.height += line.height;
                                if (line.width > block.width) {
                                    block.width = line.width;
                                }
                                line = new Line();
                                drawWidth = 0;
                            } else {
                                // The whole tail fits, so it is added and the inner loop ends with
                                // the line still open for what follows.
                                float w = paint.measureText(tempText);
                                drawWidth += w;
                                newElement.width = (int) w;
                                Paint.FontMetrics fm = paint.getFontMetrics();
                                newElement.height = (int) (fm.bottom - fm.top);
                                newElement.style = element.style;
                                newElement.value = tempText;
                                newElement.type = element.type;
                                newElement.color = element.color;
                                newElement.size = element.size;
                                line.elements.add(newElement);
                                line.width = (int) drawWidth;
                                int elementLineHeight = newElement.height + lineSpacing;
                                if (paint.underDot){
                                    elementLineHeight +=  unDotLineSpacing + 2 * unDotRadius;
                                }
                                if (elementLineHeight > line.height) {
                                    line.height = elementLineHeight;
                                }
                                break;
                            }
                        }
                        //如果字符串包含\n所以要进行换行处理
                        if (i < lineStrings.length - 1 || (i == lineStrings.length - 1 && lastNextLine)) {
                            block.lines.add(line);
                            block.height += line.height;
                            if (line.width > block.width) {
                                block.width = line.width;
                            }
                            line = new Line();
                            drawWidth = 0;
                        }
                    }
                    break;
                case "nextLine":
                    // Closes any open line, then adds a blank line of nextLineHeight whose width
                    // equals the block's, so it never widens the block.
                    if (line.elements.size() > 0) {
                        block.lines.add(line);
                        block.height += line.height;
                        if (line.width > block.width) {
                            block.width = line.width;
                        }
                        line = new Line();
                    }
                    line.height = nextLineHeight;
                    line.width = block.width;
                    block.lines.add(line);
                    block.height += line.height;
                    line = new Line();
                    drawWidth = 0;
                    break;
                case "image":
                case "video":
                case "audio":
                case "blank":
                case "formula":
                case "choice":
                    // A media element with zero width or height is not placed, so it is neither
                    // drawn nor reported to the listener.
                    if (element.width == 0 || element.height == 0) {
                        break;
                    }
                    // When the element does not fit the rest of the line, one wider than the whole
                    // line is first scaled down with its ratio kept: 800 by 400 into 600 becomes
                    // 600 by 300. This changes the caller's element, so later layouts start from
                    // the scaled size.
                    if (width - drawWidth < element.width) {
                        if (width < element.width) {
                            element.height = (width * element.height) / element.width;
                            element.width = width;
                        }
                        // The open line is then closed, and the element starts the next one.
                        if (line.elements.size() > 0) {
                            block.lines.add(line);
                            block.height += line.height;
                            if (line.width > block.width) {
                                block.width = line.width;
                            }
                            line = new Line();
                            drawWidth = 0;
                        }
                    }
                    drawWidth += element.width;
                    line.width = (int) drawWidth;
                    int elementLineHeight = element.height + lineSpacing;
                    if (elementLineHeight > line.height) {
                        line.height = elementLineHeight;
                    }
                    // The element itself, not a copy, goes into the line, which is why the
                    // mMediaRects keys are the caller's objects.
                    line.elements.add(element);
                    break;
            }
        }

        //将剩余的元素添加上
        if (line.elements.size() > 0) {
            block.lines.add(line);
            block.height += line.height;
            if (line.width > block.width) {
                block.width = line.width;
            }
        }
        if (block.lines.size() > 0){
            contentList.add(block);
            drawHeight += block.height;
            if (block.width > maxWidth){
                maxWidth = block.width;
            }
        }

        hasMeasured = true;
        return (int) drawHeight;
    }

    /**
     * Chooses where to cut source[start, start + limit) so a word of letters is not split. Returns
     * 0 to cut at limit when the text ends there, the next char is not a letter, or a line-starting
     * word is too long to move. Returns i + 1 to cut after the last non-letter, and 1 otherwise.
     */
    private int wordTruncate(String source ,int start, int limit ,boolean begin){
        if (start < 0 || limit < 1){
            throw new IllegalArgumentException("start or limit illegal");
        }
        int end = (start + limit );
        // Nothing follows the cut, so no word can be split.
        if (end >= source.length()){
            return 0;
        }
        char c = source.charAt(end);
        if (!StringUtils.isLetter(c)){
            return 0;
        }
        String part = source.substring(start ,end);
        // Scans back from the last char kept. If isLetter accepts a to z but not the space, "hello
        // world" with start 0 and limit 9 finds the space at 5 and returns 6, so "hello " stays
        // and "world" moves on.
        for (int i = limit - 1; i >= 0; i--) {
            c =part.charAt(i);
            if (!StringUtils.isLetter(c)){
                return i > 0 || !begin ? i+1 : 0;
            }
        }
        return begin ? 0 : 1;
    }

    /**
     * Keeps the given list itself, and layout mutates its elements. Rects and formula bitmaps from
     * the last draw are dropped.
     */
    public void setText(List<Element> elements) {
        this.elements = elements;
        contentList.clear();
        mMediaRects.clear();
        mBitmaps.clear();
        requestLayout();
    }

    @Override
    public void requestLayout() {
        // Clearing hasMeasured makes the next onMeasure rebuild every line; clearing hasDraw makes
        // the next draw report rects again.
        hasDraw = false;
        hasMeasured = false;
        super.requestLayout();
    }

    @Override
    public void invalidate() {
        // Redraws without re-wrapping, but the listener is called again after that draw.
        hasDraw = false;
        super.invalidate();
    }

    public void setCompletedListener(onCompletedListener completedListener) {
        mCompletedListener = completedListener;
        // The new listener gets rects only when the next draw happens, since no redraw is
        // requested here.
        hasDraw = false;
    }

    /**
     * Receives mMediaRects itself, which later draws and setText go on changing.
     */
    public interface onCompletedListener {
        void onCompleted(LinkedHashMap<Element, Rect> maps);
    }
}
