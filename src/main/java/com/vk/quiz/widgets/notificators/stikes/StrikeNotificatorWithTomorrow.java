package com.vk.quiz.widgets.notificators.stikes;

import android.content.Context;
import android.view.View;

import com.vk.quiz.Live;

import models.DailyRewardModel;

/**
 * The strike banner used when today's reward has no icon: today's title and text, then tomorrow's
 * reward with tomorrow's icon.
 */
public class StrikeNotificatorWithTomorrow extends StrikeNotificator {

    public StrikeNotificatorWithTomorrow(Context context) {
        super(context);
    }

    public void show(DailyRewardModel today, DailyRewardModel tomorrow, View.OnClickListener listener) {
        showIcon(tomorrow);
        addText(today.getTitle(), Live.FontType.TYPE_BOLD, 16);
        addText(today.getDescription(), Live.FontType.TYPE_REGULAR, 14);
        addText(tomorrow.getTitle(), Live.FontType.TYPE_MEDIUM, 14);
        view.setOnClickListener(listener);
        show();
    }
}
