/*
 * Walks a view tree depth-first, passing every descendant of the given group to one visitor, each
 * parent before its children; the root itself is not visited.
 */
package com.vk.quiz.helpers;

import android.view.View;
import android.view.ViewGroup;

public class ViewTreeWalker {
    private final ViewVisitor listener;

    private ViewTreeWalker(final ViewVisitor listener) {
        this.listener = listener;
    }

    public static ViewTreeWalker create(ViewVisitor listener) {
        return new ViewTreeWalker(listener);
    }

    public void visitAll(ViewGroup viewGroup) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewGroup.getChildAt(i);
            // The visitor runs before the walk descends, so changes it makes to that view's
            // children are what the walk then sees.
            listener.visit(view);
            if (view instanceof ViewGroup) {
                visitAll((ViewGroup) view);
            }
        }
    }

    public interface ViewVisitor {
        void visit(View view);
    }
}
