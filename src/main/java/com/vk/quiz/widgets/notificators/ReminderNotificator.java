/*
 * Shows a reminder text from a string resource through the shared bottom-notificator queue, with
 * no extra step once it has slid in.
 */
package com.vk.quiz.widgets.notificators;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.vk.quiz.R;

public class ReminderNotificator extends BaseNotificator {

    private TextView textView;

    public ReminderNotificator(Context context) {
        super(context);
        view = LayoutInflater.from(context).inflate(R.layout.battle_reminder_notificator, null);
        textView = (TextView) view.findViewById(R.id.text);

    }

    @Override
    protected void onShown() {

    }

    public void showMessage(int resId) {
        textView.setText(resId);
        show();
    }
}
