/*
 * Inflates the banner view in the constructor and fills it on each show(reward, listener) call,
 * then hands off to the inherited show(). The icon and each text become visible only when their
 * value is non-empty. Neither helper hides a view, so a view made visible once stays visible on a
 * later call even if that reward lacks it. Subclasses reuse showIcon and showText with other
 * rewards.
 */
package com.vk.quiz.widgets.notificators.stikes;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.vk.quiz.R;
import com.vk.quiz.widgets.CleverImage;
import com.vk.quiz.widgets.notificators.BaseNotificator;

import models.DailyRewardModel;

/**
 * Bottom banner for today's daily-strike reward: its icon (when the reward has one), its title and
 * its full text. A tap goes to the listener given to show.
 */
public class StrikeNotificator extends BaseNotificator {

    protected final CleverImage iconView;
    protected final TextView titleView;
    protected final TextView textView;

    public StrikeNotificator(Context context) {
        super(context);
        // The view is inflated with no parent and stored in the inherited view field.
        view = LayoutInflater.from(context).inflate(R.layout.strike_notificator, null);
        iconView = (CleverImage) view.findViewById(R.id.icon);
        titleView = (TextView) view.findViewById(R.id.title);
        textView = (TextView) view.findViewById(R.id.text);
    }

    public void show(DailyRewardModel reward, View.OnClickListener listener) {
        showIcon(reward);
        showText(titleView, reward.getTitle());
        showText(textView, reward.getDescription());
        // This listener replaces any listener set by an earlier show call.
        view.setOnClickListener(listener);
        show();
    }

    protected void showIcon(DailyRewardModel reward) {
        // A null or empty URL leaves the icon as it already was.
        if (!TextUtils.isEmpty(reward.getIconURL())) {
            iconView.loadImage(reward.getIconURL());
            iconView.setVisibility(View.VISIBLE);
        }
    }

    // Empty texts stay hidden.
    protected void showText(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) return;
        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onShown() {
    }
}
