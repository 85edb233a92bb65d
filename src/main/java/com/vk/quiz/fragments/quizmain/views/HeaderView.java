/*
 * Top bar of the quiz main screen with a camera button, a daily-streak progress view and an
 * overflow menu. update() shows the camera button or the streak progress, depending on the model's
 * "no_stream" custom var. The overflow menu offers help, sharing and logout, where logout removes
 * the shortcuts, logs the user out and then starts the scene service.
 */
package com.vk.quiz.fragments.quizmain.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import com.vk.quiz.R;
import com.vk.quiz.fragments.camera.CameraFragment;
import com.vk.quiz.fragments.quizmain.QuizItem;
import com.vk.quiz.helpers.EventDispatcher;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.api.QuizRepository;
import com.vk.quiz.api.SceneService;
import com.vk.quiz.widgets.StrikeProgressView;

import models.QuizGameInfoModel;
import models.UserModel;

/**
 * Reads the model from setData, then shows or hides its buttons in update().
 */
public class HeaderView extends BaseItemView implements View.OnClickListener, EventDispatcher.EventListener {
    /**
     * Singletons fetched once at construction and used by the logout menu item.
     */
    QuizRepository userManager = QuizRepository.getInstance();
    SceneService gameManager = SceneService.getInstance();

    private ImageButton overflowButton;
    private ImageButton cameraButton;
    private QuizGameInfoModel gameInfo;
    private StrikeProgressView strikeProgress;

    public HeaderView(Context context, LayoutInflater inflater) {
        super(context);

        inflater.inflate(R.layout.quiz_main_header, this, true);

        cameraButton = (ImageButton) findViewById(R.id.camera);
        cameraButton.setOnClickListener(this);

        // Taps on the streak view are passed to the adapter listener as "open_strike_progress".
        strikeProgress = (StrikeProgressView) findViewById(R.id.strike_progress_view);
        strikeProgress.setOnClickListener(this);

        overflowButton = (ImageButton) findViewById(R.id.overflow);
        overflowButton.setOnClickListener(this);
    }

    @Override
    public void setData(QuizItem item) {
        // Only the first payload element is used.
        gameInfo = ((QuizGameInfoModel) item.getData()[0]);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void update() {
        if (gameInfo != null) {
            // Casting the custom var to int unboxes it, so "no_stream" must be present. A value of
            // 1 shows the camera and hides the streak progress; any other value does the reverse.
            if ((int) gameInfo.getCustomVar("no_stream") == 1) {
                strikeProgress.setVisibility(GONE);

                cameraButton.setVisibility(VISIBLE);
            } else {
                strikeProgress.setVisibility(VISIBLE);

                cameraButton.setVisibility(GONE);

                // The current day is pushed only while the streak view is visible.
                strikeProgress.setCurrentDay(gameInfo.getDailyRewardCurrentDay());
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks are routed by view id; only the camera, overflow and streak views are given this
        // listener in the constructor.
        switch (view.getId()) {
            case R.id.camera:
                CameraFragment.show();
                break;
            case R.id.overflow:
                showOverflowMenu();
                break;
            case R.id.help:
                logEvent("open_faq", 0);
                QuizUtils.openHelpPage(getContext());
                break;
            case R.id.strike_progress_view:
                // Sends the view type with the action so the adapter can find the row.
                if (listener != null) {
                    listener.onItemAction(getViewType(), "open_strike_progress", null);
                }
                break;
        }
    }

    private void showOverflowMenu() {
        PopupMenu popupMenu = new PopupMenu(getContext(), overflowButton);
        popupMenu.inflate(R.menu.quiz_main_overflow);

        // The logout title gets the current user's short name appended in brackets.
        UserModel user = QuizRepository.getInstance().getCurrentUser();

        MenuItem item = popupMenu.getMenu().findItem(R.id.logout);
        item.setTitle(getContext().getString(R.string.live_logout) + " (" + UserModel.CREATOR.combineNameShort(user) + ")");

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Context context = getContext();

                // Returns false when there is no context, so no menu action runs.
                if (context == null) {
                    return false;
                }

                switch (item.getItemId()) {
                    case R.id.help:
                        logEvent("open_faq", 0);
                        QuizUtils.openHelpPage(context);
                        break;
                    case R.id.share_with_friends:
                        // Sends plain share text through a chooser-less ACTION_SEND; when no app
                        // can take it, the exception is printed and the share is still logged.
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_TEXT, getContext().getString(R.string.share_text));
                            intent.setType("text/plain");

                            getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }

                        logEvent("share", 0);
                        break;
                    case R.id.logout:
                        // Shortcuts are removed before logout, and start() runs last so the scene
                        // service begins after the user is logged out.
                        QuizUtils.removeShortcuts(getContext());

                        userManager.logout();
                        gameManager.start();
                        break;
                }

                // True marks every other handled item as consumed.
                return true;
            }
        });

        popupMenu.show();
    }

    /**
     * Empty; this view is never registered with the dispatcher in the code shown.
     */
    @Override
    public void onEvent(int event, Object... args) {
    }
}
