/*
 * Holds static constants that copy resource values from the generated R class, sorted into
 * top-level ids, a ViewIds group and a Styleable group. Code can name a view as Ids.ViewIds.title
 * instead of R.id.title and get the same value.
 */
package com.vk.quiz;

/**
 * Short names for resource ids: plain aliases of R.
 */
public final class Ids {
    /**
     * Three of these ids (bottom_layout, main_layout, progress_bar) also appear in ViewIds with
     * the same R.id value, so either path names the same view.
     */
    public static final int bottom_layout = R.id.bottom_layout;
    public static final int continue_button = R.id.continue_button;
    public static final int main_layout = R.id.main_layout;
    public static final int progress_bar = R.id.progress_bar;
    public static final int recycler_view = R.id.recycler_view;

    /**
     * Each field equals its R.id namesake. If an id is renamed in a layout, the matching line here
     * stops compiling and has to be changed too.
     */
    public static final class ViewIds {
        public static final int another_opponent_button = R.id.another_opponent_button;
        public static final int avatar = R.id.avatar;
        public static final int bonus_game_prize = R.id.bonus_game_prize;
        public static final int bonus_image = R.id.bonus_image;
        public static final int bonus_layout = R.id.bonus_layout;
        public static final int bonus_text = R.id.bonus_text;
        public static final int bonus_title = R.id.bonus_title;
        public static final int bottom_layout = R.id.bottom_layout;
        public static final int cashback = R.id.cashback;
        public static final int clevers_amount = R.id.clevers_amount;
        public static final int clevers_amount_title = R.id.clevers_amount_title;
        public static final int close = R.id.close;
        public static final int cup_view = R.id.cup_view;
        public static final int description = R.id.description;
        public static final int emojis_layout = R.id.emojis_layout;
        public static final int feuerwork = R.id.feuerwork;
        public static final int main_layout = R.id.main_layout;
        public static final int me = R.id.me;
        public static final int opponent = R.id.opponent;
        public static final int progress_bar = R.id.progress_bar;
        public static final int rainbow = R.id.rainbow;
        public static final int repeat_button = R.id.repeat_button;
        public static final int start_button = R.id.start_button;
        public static final int subtitle = R.id.subtitle;
        public static final int timer_text = R.id.timer_text;
        public static final int title = R.id.title;
        public static final int topic_image = R.id.topic_image;
        public static final int users_layout = R.id.users_layout;
        public static final int view_pager = R.id.view_pager;
    }

    /**
     * These fields hold the same array objects as R.styleable, not copies, so an element written
     * through either name is seen through both.
     */
    public static final class Styleable {
        public static final int[] CleverButton = R.styleable.CleverButton;
        public static final int[] CleverTextView = R.styleable.CleverTextView;
        public static final int[] FlowLayout = R.styleable.FlowLayout;
        public static final int[] FlowLayout_Layout = R.styleable.FlowLayout_Layout;
        public static final int[] PaddingDrawableLinearLayout = R.styleable.PaddingDrawableLinearLayout;
    }
}
