/*
 * Arranges child views left to right in rows, starting a new row when the next child's width plus
 * margins would pass the width inside the padding. onMeasure walks the children once to size each
 * one and add up row widths and heights. onLayout repeats the same wrapping rule on the laid-out
 * width, fills the lines, lineHeights and lineOffsets lists, and then places every child from
 * them. Container gravity shifts each row sideways and the whole block vertically, while a child's
 * own LayoutParams gravity can move it down inside its row. setGravity requests a new layout, so
 * both passes run again with the new alignment.
 */
package com.vk.quiz.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.vk.quiz.Ids;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class FlowLayout extends ViewGroup {

    /**
     * The default is top plus START on ICS and newer, or LEFT below it; setGravity fills in
     * missing parts of a new value the same way.
     */
    private int gravity = Gravity.TOP | (isRtlSupported() ? Gravity.START : Gravity.LEFT);

    /**
     * Scratch state for one layout pass: entry i of each list describes the same row (its
     * children, its tallest child height with margins, its starting x). onLayout clears and
     * rebuilds all three on every call, and nothing else reads them.
     */
    private final List<List<View>> lines = new ArrayList<List<View>>();
    private final List<Integer> lineHeights = new ArrayList<Integer>();
    private final List<Integer> lineOffsets = new ArrayList<Integer>();

    /**
     * Used for children added without params; these get MATCH_PARENT in both directions, so by
     * default each child fills a whole row and the next one wraps.
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return createLayoutParams();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return createLayoutParams(attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return createLayoutParams(p);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attribute index 0 of the styleable holds the container gravity; recycle runs in finally
        // even if reading throws.
        final TypedArray a = context.obtainStyledAttributes(attrs, Ids.Styleable.FlowLayout, defStyle, 0);
        try {
            final int index = a.getInt(0, -1);

            // Only a positive value is applied; the -1 default leaves the TOP plus START/LEFT
            // initial gravity in place.
            if (index > 0) {
                setGravity(index);
            }
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The parent call sets a provisional size, which the setMeasuredDimension at the end
        // replaces.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // widthSize is the room inside horizontal padding and is what rows wrap against;
        // heightSize still includes padding.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int width = 0;
        int height = getPaddingTop() + getPaddingBottom();

        int lineWidth = 0;
        int lineHeight = 0;

        final int childCount = getChildCount();

        for (int index = 0; index < childCount; index++) {
            final View child = getChildAt(index);
            final boolean lastChild = index == childCount - 1;

            // check visibility
            if (child.getVisibility() == GONE) {
                // A GONE last child would skip the closing step at the bottom of the loop, so the
                // open row is added to the totals here.
                if (lastChild) {
                    width = Math.max(width, lineWidth);
                    height += lineHeight;
                }

                continue;
            }

            // This measures the child against the parent spec with the used space; the explicit
            // measure below then sets the sizes that are actually read.
            measureChildWithMargins(child, widthMeasureSpec, lineWidth, heightMeasureSpec, height);

            final LayoutParams lp = (LayoutParams) child.getLayoutParams();

            // calculate width
            int childWidth;
            int childWidthMode;

            // MATCH_PARENT gets exactly the inner width minus margins, WRAP_CONTENT (any other
            // negative value) may take up to the inner width, and a fixed width is exact.
            if (lp.width == LayoutParams.MATCH_PARENT) {
                childWidth = widthSize - (lp.leftMargin + lp.rightMargin);
                childWidthMode = MeasureSpec.EXACTLY;
            } else if (lp.width < 0) {
                childWidth = widthSize;
                childWidthMode = MeasureSpec.AT_MOST;
            } else {
                childWidth = lp.width;
                childWidthMode = MeasureSpec.EXACTLY;
            }

            // calculate height
            int childHeight;
            int childHeightMode;

            // A fixed height is exact; otherwise the child is unbounded when the parent is
            // UNSPECIFIED, or capped at the parent's full spec height.
            if (lp.height >= 0) {
                childHeight = lp.height;
                childHeightMode = MeasureSpec.EXACTLY;
            } else if (heightMode == MeasureSpec.UNSPECIFIED) {
                childHeight = 0;
                childHeightMode = MeasureSpec.UNSPECIFIED;
            } else {
                childHeight = heightSize;
                childHeightMode = MeasureSpec.AT_MOST;
            }

            // child measure
            child.measure(
                    MeasureSpec.makeMeasureSpec(childWidth, childWidthMode),
                    MeasureSpec.makeMeasureSpec(childHeight, childHeightMode));

            // is new line check
            final int childWidthWithMargins = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;

            // With widthSize 300 and children 120, 120 and 100 wide, the first two make a 240 row
            // and 240 + 100 > 300 sends the third to a new row. A child wider than 300 on an empty
            // row closes a zero-height row first and then starts its own.
            if (lineWidth + childWidthWithMargins > widthSize) {
                width = Math.max(width, lineWidth);
                height += lineHeight;

                lineWidth = childWidthWithMargins;
                lineHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            } else {
                lineWidth = lineWidth + childWidthWithMargins;
                lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            }

            // A row only counts toward the totals once it is closed, so the last visible child
            // closes the row it is in.
            if (lastChild) {
                width = Math.max(width, lineWidth);
                height += lineHeight;
            }
        }

        // width holds the widest row; padding is added back only here.
        width += getPaddingLeft() + getPaddingRight();

        // In EXACTLY mode the spec size is reported; AT_MOST and UNSPECIFIED both report the
        // content size from the loop.
        setMeasuredDimension(
                widthMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec) : width,
                heightMode == MeasureSpec.EXACTLY ? heightSize : height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        lines.clear();
        lineHeights.clear();
        lineOffsets.clear();

        // Rows break against the inner width of the laid-out view; parentHeight keeps padding and
        // is only used for vertical gravity.
        final int parentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final int parentHeight = getHeight();

        int lineHeight = 0;
        int lineWidth = 0;
        int height = getPaddingTop();

        List<View> line = new ArrayList<View>();

        // The mask drops the relative bit, so START lands on the LEFT case and END on the RIGHT
        // case whatever the layout direction.
        final int horizontalGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;

        final float alignFactor;

        // alignFactor is the share of each row's leftover width placed before the row: 0 for left,
        // 0.5 for centred, 1 for right.
        switch (horizontalGravity) {
            case Gravity.CENTER_HORIZONTAL: {
                alignFactor = 0.5f;
                break;
            }
            case Gravity.RIGHT: {
                alignFactor = 1;
                break;
            }
            default: {
                alignFactor = 0;
                break;
            }
        }

        // calculating children positions and grouping them into lines
        for (int index = 0; index < getChildCount(); index++) {
            final View child = getChildAt(index);

            if (child.getVisibility() == GONE) {
                continue;
            }

            final LayoutParams lp = (LayoutParams) child.getLayoutParams();

            final int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            final int childHeight = child.getMeasuredHeight() + lp.bottomMargin + lp.topMargin;

            // Same wrapping rule as onMeasure; if the first child alone is too wide, an empty
            // zero-height row is recorded before it.
            if (lineWidth + childWidth > parentWidth) {
                lineHeights.add(lineHeight);
                lines.add(line);

                // For parentWidth 300 and a row 240 wide, a centred row starts at paddingLeft + 30
                // and a right-aligned one at paddingLeft + 60.
                final int offset = getPaddingLeft() + (int) ((parentWidth - lineWidth) * alignFactor);
                lineOffsets.add(offset);

                height += lineHeight;

                line = new ArrayList<View>();

                lineWidth = 0;
                lineHeight = 0;
            }

            lineWidth = lineWidth + childWidth;
            lineHeight = Math.max(lineHeight, childHeight);

            line.add(child);
        }

        // adding last line
        lineHeights.add(lineHeight);
        lines.add(line);

        final int offset = getPaddingLeft() + (int) ((parentWidth - lineWidth) * alignFactor);
        lineOffsets.add(offset);

        height += lineHeight;

        final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

        final int parentOffset;

        // height started at paddingTop and added the row heights but not bottom padding. With
        // parentHeight 500 and height 200, CENTER_VERTICAL gives 150 and BOTTOM gives 300; content
        // taller than the view makes the offset negative.
        switch (verticalGravity) {
            case Gravity.CENTER_VERTICAL: {
                parentOffset = (parentHeight - height) / 2;
                break;
            }
            case Gravity.BOTTOM: {
                parentOffset = (parentHeight - height);
                break;
            }
            default: {
                parentOffset = 0;
                break;
            }
        }

        // layouting children in each line
        final int linesCount = lines.size();

        int x;
        // Rows stack down from the top padding; each row's x starts at its stored offset.
        int y = getPaddingTop();

        for (int index = 0; index < linesCount; index++) {

            lineHeight = lineHeights.get(index);
            line = lines.get(index);
            x = lineOffsets.get(index);

            final int lineChildrenCount = line.size();

            for (int childIndex = 0; childIndex < lineChildrenCount; childIndex++) {

                final View child = line.get(childIndex);

                // check visibility
                if (child.getVisibility() == GONE) {
                    continue;
                }

                final LayoutParams lp = (LayoutParams) child.getLayoutParams();

                // if height is match parent we need to remeasure it taking child needed height into account
                if (lp.height == LayoutParams.MATCH_PARENT) {
                    int childWidth;
                    int childWidthMode;

                    if (lp.width == LayoutParams.MATCH_PARENT) {
                        childWidth = parentWidth - (lp.leftMargin + lp.rightMargin);
                        childWidthMode = MeasureSpec.EXACTLY;
                    } else if (lp.width < 0) {
                        childWidth = parentWidth;
                        childWidthMode = MeasureSpec.AT_MOST;
                    } else {
                        childWidth = lp.width;
                        childWidthMode = MeasureSpec.EXACTLY;
                    }

                    child.measure(
                            MeasureSpec.makeMeasureSpec(childWidth, childWidthMode),
                            MeasureSpec.makeMeasureSpec(lineHeight - lp.topMargin - lp.bottomMargin, MeasureSpec.EXACTLY));
                }

                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();

                int childVerticalOffset = 0;

                // Gravity.isVertical is false for the -1 default, so such children stay at the row
                // top. The switch compares the whole value, so only plain BOTTOM, CENTER or
                // CENTER_VERTICAL move a child; for a row 100 high and a 40 high child without
                // margins that is 60 or 30.
                if (Gravity.isVertical(lp.gravity)) {
                    switch (lp.gravity) {
                        case Gravity.BOTTOM: {
                            childVerticalOffset = lineHeight - childHeight - lp.topMargin - lp.bottomMargin;
                            break;
                        }
                        case Gravity.CENTER:
                        case Gravity.CENTER_VERTICAL: {
                            childVerticalOffset = (lineHeight - childHeight - lp.topMargin - lp.bottomMargin) / 2;
                            break;
                        }
                    }
                }

                // The final position adds the left and top margins, the in-row offset and the
                // block-wide vertical offset.
                child.layout(
                        x + lp.leftMargin, y + lp.topMargin + childVerticalOffset + parentOffset,
                        x + childWidth + lp.leftMargin, y + childHeight + lp.topMargin + childVerticalOffset + parentOffset);

                // x moves on by the child's width plus both margins, the same width used for
                // wrapping.
                x = x + childWidth + lp.leftMargin + lp.rightMargin;
            }

            y += lineHeight;
        }
    }

    protected LayoutParams createLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    public LayoutParams createLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    protected LayoutParams createLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Only this class's LayoutParams pass, so ViewGroup converts any other params through
     * generateLayoutParams(p); that keeps the unchecked casts in onMeasure and onLayout valid.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return super.checkLayoutParams(p) && p instanceof LayoutParams;
    }

    /**
     * Margin params plus a per-child gravity, where -1 means no gravity was set.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        public int gravity = -1;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);

            final TypedArray a = c.obtainStyledAttributes(attrs, Ids.Styleable.FlowLayout_Layout);
            try {
                // Attribute index 0 of the child styleable holds the child gravity; -1 if it is
                // absent.
                this.gravity = a.getInt(0, -1);
            } finally {
                a.recycle();
            }
        }

        /**
         * Converting from other params goes through this constructor, so gravity stays -1.
         */
        public LayoutParams(ViewGroup.LayoutParams p) {
            super(p);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setGravity(int gravity)
    {
        // The raw value is compared before defaults are filled in. Missing horizontal bits become
        // START or LEFT, and missing vertical bits become TOP, so CENTER_HORIZONTAL alone becomes
        // CENTER_HORIZONTAL | TOP.
        if (this.gravity != gravity)
        {
            if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0)
                gravity |= isRtlSupported() ? Gravity.START : Gravity.LEFT;

            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0)
                gravity |= Gravity.TOP;

            this.gravity = gravity;
            // Gravity is read only in onLayout, so a new layout pass is needed for it to show.
            requestLayout();
        }
    }

    public int getGravity() {
        return gravity;
    }

    private static boolean isRtlSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
