/*
 * Pairs an integer type with a varargs payload to describe one row of the main list, and maps each
 * type number to the row view that shows it. The adapter returns getType() as the RecyclerView
 * view type and passes that same number back into createView, so the row's type and the view
 * chosen for it are one value.
 */
package com.vk.quiz.fragments.quizmain;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.vk.quiz.fragments.quizmain.views.BattleView;
import com.vk.quiz.fragments.quizmain.views.BrandedView;
import com.vk.quiz.fragments.quizmain.views.BumpView;
import com.vk.quiz.fragments.quizmain.views.CoinsView;
import com.vk.quiz.fragments.quizmain.views.CommunityView;
import com.vk.quiz.fragments.quizmain.views.CountersView;
import com.vk.quiz.fragments.quizmain.views.GameInfoView;
import com.vk.quiz.fragments.quizmain.views.HeaderView;
import com.vk.quiz.fragments.quizmain.views.LeaderboardFooterView;
import com.vk.quiz.fragments.quizmain.views.LeaderboardHeaderView;
import com.vk.quiz.fragments.quizmain.views.LeaderboardItemView;
import com.vk.quiz.fragments.quizmain.views.MainButtonsView;
import com.vk.quiz.fragments.quizmain.views.MyDataView;
import com.vk.quiz.fragments.quizmain.views.OnboardingBannerView;
import com.vk.quiz.fragments.quizmain.views.OnboardingPagerView;
import com.vk.quiz.fragments.quizmain.views.TrainModeView;
import com.vk.quiz.fragments.quizmain.views.VersionFooterView;

public class QuizItem {
    /**
     * Builds a new row view for a type number. Numbers 1 to 12 and 14 to 18 each map to one view
     * class, and any other value, including 13, returns null. Case 10 is the only one built
     * without the inflater.
     */
    public static View createView(Context context, LayoutInflater inflater, int viewType) {
        switch (viewType) {
            case 1:
                return new HeaderView(context, inflater);
            case 2:
                return new GameInfoView(context, inflater);
            case 3:
                return new MyDataView(context, inflater);
            case 4:
                return new CommunityView(context, inflater);
            case 5:
                return new LeaderboardHeaderView(context, inflater);
            case 6:
                return new LeaderboardItemView(context, inflater);
            case 7:
                return new LeaderboardFooterView(context, inflater);
            case 8:
                return new VersionFooterView(context, inflater);
            case 9:
                return new CoinsView(context, inflater);
            case 10:
                return new TrainModeView(context);
            case 11:
                return new OnboardingPagerView(context, inflater);
            case 12:
                return new BrandedView(context, inflater);
            case 14:
                return new BumpView(context, inflater);
            case 15:
                return new OnboardingBannerView(context, inflater);
            case 16:
                return new CountersView(context, inflater);
            case 17:
                return new MainButtonsView(context, inflater);
            case 18:
                return new BattleView(context, inflater);
            default:
                return null;
        }
    }

    private int type;

    public int getType() {
        return type;
    }

    public Object[] getData() {
        return data;
    }

    /**
     * With varargs, calling this with no arguments stores an empty array, and passing a single
     * Object[] stores that array itself rather than wrapping it.
     */
    public void setData(Object... data) {
        this.data = data;
    }

    private Object[] data;

    /**
     * Passes an explicit empty array, so getData returns an empty array rather than null for items
     * built this way.
     */
    public QuizItem(int type) {
        this(type, new Object[0]);
    }

    /**
     * The payload array is assigned as given, so a caller that keeps a reference to it can still
     * change what getData returns.
     */
    public QuizItem(int type, Object... data) {
        this.type = type;
        this.data = data;
    }
}
