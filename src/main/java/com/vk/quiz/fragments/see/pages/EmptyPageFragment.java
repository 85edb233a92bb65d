/*
 * Supplies a page whose content is the static see_view_empty_page layout, inflated with no parent;
 * it reports false from shouldAddToBackStack and the screen name SeeEmptyPage.
 */
package com.vk.quiz.fragments.see.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.quiz.R;

import kit.KitFragment;

public class EmptyPageFragment extends KitFragment {
    public boolean shouldAddToBackStack() {
        return false;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.see_view_empty_page, null);
    }

    @Override
    public String getScreenName() {
        return "SeeEmptyPage";
    }
}
