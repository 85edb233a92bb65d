/*
 * Footer row showing the app name, version name and a build number taken from the package info. A
 * tap shows a coins notification with a shrug text and 0.
 */
package com.vk.quiz.fragments.quizmain.views;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.quiz.R;
import com.vk.quiz.fragments.quizmain.QuizItem;
import com.vk.quiz.widgets.notificators.CoinsNotificator;

/**
 * Its content is fixed at construction, so setData and update do nothing.
 */
public class VersionFooterView extends BaseItemView {

    public VersionFooterView(Context context, LayoutInflater inflater) {
        super(context);

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.quiz_main_footer, this);

        TextView appVersionText = (TextView) findViewById(R.id.version);
        PackageInfo packageInfo = null;
        try {
            // Reads this app's own package info with no flags, which is enough for the version
            // name and code.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // build number is the version code without its 510000 base
            int build = packageInfo.versionCode - 510000;

            // For example, version code 510042 with version name 3.1 shows "<app name> v3.1 (42)".
            appVersionText.setText(getContext().getString(R.string.app_name) + " v" + packageInfo.versionName + " (" + build + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The whole footer row is clickable.
        setOnClickListener(new OnClickListener() {
                               @Override
                               public void onClick(View view) {
                                   new CoinsNotificator(getContext()).showCoins("¯\\\\_(ツ)_/¯", 0);
                               }
                           }
        );
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void update() {
    }

    @Override
    public void setData(QuizItem item) {
    }

}
