/*
 * Runs the live stream viewing screen. It lays a video overlay from the shared session's video
 * view into a holder, adds a question fragment and a chat fragment as child fragments, and shows a
 * two-page pager (reply page, shop page) with a bottom bar, a side drawer and promo or bump cards
 * along the bottom. A SeePresenter created in createContentView drives the screen through the
 * SeeViewContract methods, and the lifecycle callbacks pass resume, pause and release on to it. A
 * plain onStop marks the screen stopped, stores a "need_close_see" flag and posts a return to the
 * main screen, while exitToMain leaves without that path. The stream id, holder geometry, error
 * flag and playback position survive recreation through the saved-state bundle.
 */
package com.vk.quiz.fragments.see;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.vk.quiz.MainActivity;
import com.vk.quiz.R;
import com.vk.quiz.config.AppConfig;
import com.vk.quiz.api.GiftManager;
import com.vk.quiz.api.SceneService;
import com.vk.quiz.fragments.questions.QuestionContract;
import com.vk.quiz.fragments.questions.QuestionFragment;
import com.vk.quiz.fragments.see.pages.EmptyPageFragment;
import com.vk.quiz.fragments.see.pages.chat.ChatContract;
import com.vk.quiz.fragments.see.pages.chat.ChatView;
import com.vk.quiz.fragments.see.pages.bump.BumpView;
import com.vk.quiz.fragments.see.pages.reply.ReplyFragment;
import com.vk.quiz.fragments.see.pages.shop.ShopPageFragment;
import com.vk.quiz.fragments.video.VideoContract;
import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.helpers.EventDispatcher;
import com.vk.quiz.helpers.PreferenceCache;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.player.VideoScale;
import com.vk.quiz.widgets.AlertDialogWrapper;
import com.vk.quiz.widgets.CleverBottomBar;
import com.vk.quiz.widgets.CleverViewPager;
import com.vk.quiz.widgets.CoinSpinner;
import com.vk.quiz.widgets.DetachableFrameLayout;
import com.vk.quiz.widgets.TooltipDismisser;
import com.vk.quiz.widgets.bump.SeeBumpViewSmall;
import com.vk.quiz.widgets.error.ErrorContract;
import com.vk.quiz.widgets.error.ErrorView;

import io.reactivex.Observable;

import java.util.ArrayList;

import models.PromoAction;
import models.QuizGameInfoModel;
import models.SpectatorsModel;
import models.StreamModel;
import models.TranslationEventModel;
import models.UserModel;
import models.viewstates.StateController;

public class SeeView extends kit.KitFragment implements
        QuestionFragment.BonusListener, SeeContract.SeeViewContract, EventDispatcher.EventListener,
        CleverBottomBar.MenuListener, CleverViewPager.PageChangeListener {

    /**
     * Shared session singleton. Its video view is used for overlays, playback, seeking and state
     * control, and its showQuizMain call takes the user back to the main screen.
     */
    SceneService appSession = SceneService.getInstance();
    AppConfig appConfig = AppConfig.getInstance();
    /**
     * Supplies the game info that showTranslation uses to filter promo actions by region.
     */
    GiftManager quizManager = GiftManager.QuizGameInfoFactory.getInstance();
    /**
     * Created in createContentView, replaced through setPresenter or attachPresenter, and released
     * and nulled in onDestroyView. Many callbacks check it for null because it is absent before
     * the view exists and after the view is destroyed.
     */
    private SeeContract.SeeContractPresenter presenter;

    private DrawerLayout drawerLayout;
    private RecyclerView drawerRecycler;
    private CoinSpinner coinSpinner;
    private SeeDrawerPresenter drawerController;
    private SeeFrameLayout seeTopLayout;
    private CleverViewPager pager;
    private FrameLayout fadeHolder;
    private String streamId;
    private FrameLayout mediaHolder;
    private FrameLayout questionHolder;
    private QuestionFragment questionsFragment;
    private com.vk.quiz.fragments.see.pages.chat.ChatView chatView;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Each key is used for
     * exactly one field.
     */
    private static final String EXTRA_STREAM_ID = "mStreamId";
    private static final String EXTRA_HOLDER_INIT_WIDTH = "mHolderInitWidth";
    private static final String EXTRA_HOLDER_INIT_HEIGHT = "mHolderInitHeight";
    private static final String EXTRA_HOLDER_INIT_X = "mHolderInitX";
    private static final String EXTRA_HOLDER_INIT_Y = "mHolderInitY";
    private static final String EXTRA_ERROR_STATE = "mErrorStare";
    private static final String EXTRA_POS = "mPos";
    /**
     * Holder geometry is only restored and saved here. claimVideoView treats a nonzero width and
     * height as permission to animate open.
     */
    private int holderInitWidth;
    private int holderInitHeight;
    private int holderInitX;
    private int holderInitY;
    /**
     * Playback position captured from the media controller in onStop and reapplied by
     * restorePosition. Zero means nothing to restore.
     */
    private long savedPosition;
    private boolean visible = true;
    /**
     * Carried across recreation under EXTRA_ERROR_STATE.
     */
    private boolean errorState = false;
    /**
     * attachMediaController hands this controller to the session player. onDestroyView detaches
     * its player, and onDetach drops the reference.
     */
    private LiveMediaController mediaController;
    /**
     * Disposed and cleared before claimVideoView adds a new overlay, and again on a plain stop.
     */
    private io.reactivex.disposables.Disposable videoDisposable;
    /**
     * Derived in claimVideoView from the restored holder size.
     */
    private boolean canAnimateOpen = false;
    /**
     * onDestroyView strips its listeners and cancels it, so no update reaches a destroyed view.
     * onDetach then drops it.
     */
    ValueAnimator animator;
    private io.reactivex.functions.Consumer translationConsumer;
    /**
     * Once true, isModal returns false and the back press is no longer consumed.
     */
    private boolean exitConfirmed = false;
    /**
     * Set only by the plain-stop path of onStop. After that, start, requestPresenterLoad and the
     * presenter part of onResume do nothing.
     */
    private boolean stopped;

    private FrameLayout videoView;

    /**
     * Set by exitToMain before navigating, so the onStop that follows skips its stop-and-return
     * path.
     */
    boolean exitRequested;

    @Override
    public void setPresenter(SeeContract.SeeContractPresenter presenter) {
        // Delegates to attachPresenter, which only stores the reference.
        attachPresenter(presenter);
    }

    ViewGroup pageContainer;
    BumpView promoView;
    SeeBumpViewSmall bumpView;

    /**
     * Registered in createContentView through LocalBroadcastManager for the "com.vk.quiz.action"
     * filter and unregistered in onDestroyView. It reads the "action" extra. Only the
     * purchase-life action refreshes the drawer, and only when the drawer controller exists.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            if (action.equals("com.vk.quiz.action.purchase.life")) {
                if (drawerController != null) {
                    drawerController.refresh();
                }
            }
        }
    };
    /**
     * Bound to the main looper in onCreate. It posts the deferred returns to the main screen and
     * the delayed retry in showError.
     */
    Handler handler;


    private DetachableFrameLayout videoHolder;
    /**
     * Set on a plain stop. A later showQuestions then adds a new question fragment without the
     * fade-in animation.
     */
    private boolean skipEnterAnimation;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Sizes the video holder to the current display metrics in pixels. After a rotation from
     * 1080x1920 to landscape, for example, the holder becomes 1920x1080. It is called from
     * onConfigurationChanged.
     */
    private void resizeHolder() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        videoHolder.getLayoutParams().width = width;
        videoHolder.getLayoutParams().height = height;
        videoHolder.setLayoutParams(videoHolder.getLayoutParams());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        // Arguments give the initial stream id under "stream_id".
        if (bundle != null) {
            streamId = bundle.getString("stream_id");
        }
        // Read after the arguments, so on recreation the saved stream id replaces the one from the
        // arguments.
        if (savedInstanceState != null) {
            streamId = savedInstanceState.getString(EXTRA_STREAM_ID);
            holderInitWidth = savedInstanceState.getInt(EXTRA_HOLDER_INIT_WIDTH);
            holderInitHeight = savedInstanceState.getInt(EXTRA_HOLDER_INIT_HEIGHT);
            holderInitX = savedInstanceState.getInt(EXTRA_HOLDER_INIT_X);
            holderInitY = savedInstanceState.getInt(EXTRA_HOLDER_INIT_Y);
            errorState = savedInstanceState.getBoolean(EXTRA_ERROR_STATE);
            savedPosition = savedInstanceState.getLong(EXTRA_POS);
        }
        // The presenter is still null at this point, so this only clears configChanging and logs.
        setNeedAnimation(false);
        // Needed before onResume and onStop, which post Runnables through it.
        handler = new Handler(Looper.getMainLooper());
    }

    public CleverBottomBar getBottomBar() {
        return bottomBar;
    }

    /**
     * Set up in createContentView with the pager and the adapter's icons and colors. The bump and
     * promo cards hide it and their removal shows it again.
     */
    private CleverBottomBar bottomBar;

    /**
     * Resets the main layout's bump first, even when this screen has no bump view. With animate
     * false the view is removed at once. With animate true the view fades to zero alpha and is
     * then removed, and the bottom bar and pager come back. Only the animated path restores the
     * bar and pager. The immediate path is the one showBump uses, and showBump replaces the view
     * anyway.
     */
    private void hideBump(boolean animate) {
        ((MainActivity) getActivity()).getMainLayout().resetBump();
        if (bumpView == null) {
            return;
        }
        if (!animate) {
            pageContainer.removeView(bumpView);
            bumpView = null;
        } else {
            // The field is cleared before the fade starts, so a showBump or onEvent that arrives
            // during the fade builds a new view while the old one is removed by the listener.
            final SeeBumpViewSmall fading = bumpView;
            bumpView = null;
            fading.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    pageContainer.removeView(fading);

                    super.onAnimationEnd(animation);
                }
            }).start();

            getBottomBar().show();
            pager.animate().alpha(1f).start();
        }
    }

    /**
     * Replaces any existing bump at once, then adds a new small bump view at the bottom of the
     * page container with the chat view's height. Its close button fades the bump out through
     * hideBump(true).
     */
    private void showBump() {
        if (bumpView!=null) {
            hideBump(false);
        }

        bumpView = new SeeBumpViewSmall(getContext());

        // The same height v sizes the layout params and the view's minimum height, so the card
        // covers exactly the chat area.
        int v = QuizUtils.getChatViewHeight(getActivity());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, v);
        lp.gravity = Gravity.BOTTOM;

        pageContainer.addView(bumpView, lp);

        bumpView.setCloseButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBump(true);
            }
        });

        bumpView.setMinHeight(v);
    }

    /**
     * Defaults to true. showLocationPromo writes false, so the handshake promo appears only until
     * the location step has run once.
     */
    private boolean shouldShowBumpPromo() {
        return PreferenceCache.getInstance().getBoolean("stream_bump_promo", true);
    }

    /**
     * With immediate true the promo is removed at once. Otherwise it fades to zero alpha and is
     * removed by the animation listener. In both cases, and even when no promo exists, the bottom
     * bar is shown and the pager faded back in.
     */
    private void hidePromo(boolean immediate) {
        if (promoView != null) {
            if (immediate) {
                pageContainer.removeView(promoView);
                promoView = null;
            } else {
                promoView.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        pageContainer.removeView(promoView);
                        promoView = null;

                        super.onAnimationEnd(animation);
                    }
                }).start();
            }
        }

        getBottomBar().show();
        pager.animate().alpha(1f).start();
    }

    /**
     * Runs at the end of createContentView and after a granted permission. While the preference is
     * still true it hides the bottom bar, fades the pager and places the handshake card. Continue
     * leads to the location card. Close only hides the card and leaves the preference true, so the
     * card returns at the next view creation. Once the preference is false, the call goes straight
     * to showLocationPromo.
     */
    private void showPromo() {
        if (!shouldShowBumpPromo()) {
            showLocationPromo();
            return;
        }

        getBottomBar().hide();
        pager.animate().alpha(0f).start();

        // Removes a previous card before the field is overwritten, so only one promo card stays in
        // the container.
        if (promoView != null) {
            pageContainer.removeView(promoView);
        }
        // Twelve dp in pixels, used as left, right and bottom padding. Top padding is zero.
        int margin = QuizUtils.dpToPx(12);

        promoView = new BumpView(getContext());
        promoView.setContent(R.raw.shake_hand, getString(R.string.clever_to_bump),
                getString(R.string.clever_to_bump_desc),
                getString(R.string.continue_text));
        promoView.setPadding(margin, 0, margin, margin);

        promoView.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePromo(true);
                showLocationPromo();
            }
        });
        promoView.setCloseButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePromo(true);
            }
        });
        // Same height as the chat view and pinned to the bottom, so the card takes the chat's
        // place.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                QuizUtils.getChatViewHeight(getActivity()), Gravity.BOTTOM);

        pageContainer.addView(promoView, lp);
    }

    /**
     * Checks only the coarse permission but requests both fine and coarse. The location card
     * appears only when that permission is missing and the promo preference is still true.
     */
    private void showLocationPromo() {
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowBumpPromo()) {
                getBottomBar().hide();
                pager.animate().alpha(0f).start();

                if (promoView != null) {
                    pageContainer.removeView(promoView);
                }
                int margin = QuizUtils.dpToPx(12);

                promoView = new BumpView(getContext());
                promoView.setContent(R.raw.locate, getString(R.string.allow_access_location),
                        getString(R.string.location_bump_promo_desc),
                        getString(R.string.allow_permission));
                promoView.setPadding(margin, 0, margin, margin);

                promoView.setButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The result comes back in onRequestPermissionsResult under
                        // REQUEST_PERMISSIONS. The card fades out at once without waiting for the
                        // answer.
                        requestPermissions(new String[]
                                { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_PERMISSIONS);
                        hidePromo(false);
                    }
                });
                promoView.setCloseButtonClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hidePromo(false);
                    }
                });
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        QuizUtils.getChatViewHeight(getActivity()), Gravity.BOTTOM);

                pageContainer.addView(promoView, lp);
            }
        } else {
            // Permission already granted, so any visible promo fades out instead.
            hidePromo(false);
        }

        // Written on every call, whichever branch ran. Later showPromo calls therefore skip the
        // handshake card. Example: first run, the user taps continue, the location card shows and
        // the flag becomes false.
        PreferenceCache.getInstance().putBoolean("stream_bump_promo", false);
    }

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSIONS = 104;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[]
            permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS) {
            // Only the first result is checked, which is fine location by the request's order.
            // When it is granted, showPromo runs again with the preference now false, reaches the
            // granted branch and fades out any card.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showPromo();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Replays refresh and start requests that came in through requestPresenterLoad or start(),
        // refresh first.
        if (refreshRequested) {
            presenter.onRefresh();
        }
        if (startRequested) {
            QuizUtils.noop("SeeView onViewCreated. SeePresenter.Start.");

            presenter.onDestroy();
        }

        // The screen locks itself to portrait every time its view is created.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Full height gives MATCH_PARENT. Otherwise the height is the chat view height, which is the
     * state createContentView starts in and the state the keyboard-hidden callback returns to.
     */
    private void setPagerFullHeight(boolean full) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pager.getLayoutParams();

        if (full) {
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            lp.height = QuizUtils.getChatViewHeight(getActivity());
        }

        pager.setLayoutParams(lp);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Clears the flag that setNeedAnimation also resets.
        configChanging = false;
        resizeHolder();

        if (seeTopLayout != null) {
            // Measuring is paused and the old height recorded. Any earlier pending listener is
            // removed first, so only one listener waits for the new layout.
            seeTopLayout.setPauseMeasure(true);
            final int oldHeight = seeTopLayout.getHeight();

            if (layoutListener != null) {
                seeTopLayout.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(layoutListener);
                layoutListener = null;
            }

            // resume measuring once the layout height has actually changed
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (seeTopLayout == null) {
                        return;
                    }
                    // For example, with an old height of 1920 a pass that still measures 1920
                    // keeps waiting. The first pass with a different height unregisters the
                    // listener and resumes measuring.
                    if (seeTopLayout.getHeight() == oldHeight) {
                        return;
                    }
                    seeTopLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    seeTopLayout.setPauseMeasure(false);
                }
            };
        }

        seeTopLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Records that attachMediaController was called before a controller existed.
     */
    private boolean attachPending;

    /**
     * Hands the controller to the session player. It returns quietly when the video view or its
     * player does not exist yet, so the call can be repeated later, as startVideoPlay does.
     */
    private void attachMediaController() {
        if (mediaController != null) {
            DebugLog.info(getClass().getName(), "nnnad attachMediaController");

            if (appSession.getVideoView() == null
                    || appSession.getVideoView().getPlayer() == null) {
                return;
            }

            DebugLog.info(getClass().getName(), "nnnad attachMediaController DO ADD");
            appSession.getVideoView().getPlayer()
                    .setMediaController(mediaController);
        } else {
            attachPending = true;
        }
    }

    /**
     * Does nothing without a presenter or a live activity. It makes the holder visible and then
     * reuses a question fragment found by tag, as after recreation, or adds a new one. The bonus
     * listener is set in both branches, so onGetBonuses reaches this view either way.
     */
    @Override
    public void showQuestions() {
        if (presenter == null) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        if (getActivity().isDestroyed()) {
            return;
        }

        questionHolder.setVisibility(View.VISIBLE);

        FragmentManager fm = getChildFragmentManager();
        DebugLog.info(getClass().getName(), "question add");

        if (fm.findFragmentByTag(QuestionFragment.viewName) != null) {
            questionsFragment = (QuestionFragment) fm
                    .findFragmentByTag(QuestionFragment.viewName);
            questionsFragment.setBonusListener(SeeView.this);
        } else {
            FragmentTransaction ft = fm.beginTransaction();

            // Fades the fragment in unless a plain stop has happened before.
            if (skipEnterAnimation == false) {
                ft.setCustomAnimations(R.anim.enter_alpha_see, R.anim.none,
                        R.anim.none, R.anim.none);
            }

            questionsFragment = new QuestionFragment();
            questionsFragment.setSessionId(streamId, false);

            ft.add(R.id.seeViewQuestionHolder, questionsFragment, QuestionFragment.viewName);

            // Allowed after the state has been saved. If such a transaction is lost, the tag
            // lookup finds nothing on the next call and a fresh fragment is added.
            ft.commitAllowingStateLoss();

            // The commit is asynchronous, so the listener is set on the instance before the
            // fragment is attached.
            questionsFragment.setBonusListener(SeeView.this);
        }
    }


    @Override
    public ChatContract.Presenter getChatPresenter() {
        return chatView == null ? null : chatView.getPresenter();
    }

    @Override
    public QuestionContract.Presenter getQuestionCallbacks() {
        return questionsFragment == null ? null : questionsFragment.getPresenter();
    }

    public void setNeedAnimation(boolean b) {
        // Clears configChanging and, when a presenter exists, reports chat mode off to it.
        this.configChanging = false;
        if (presenter != null) {
            presenter.onChatModeChanged(false);
        }
        DebugLog.info(getClass().getName(), "lllehhep setNeedAnimation need=" + b + " mStreamId=" + streamId);
    }

    @Override
    public void hideErrorView() {
        DebugLog.info(getClass().getName(), "cccttta cleanUI");
        errorView.setVisibility(View.GONE);
    }

    @Override
    public void showStream(StreamModel model) {
        DebugLog.info(getClass().getName(), "miasdfs setStreamModel");
        streamId = model.getId();
    }

    @Override
    public void showSpectators(SpectatorsModel model) {
        // Spectator counts go only to the drawer.
        if (drawerController != null) {
            drawerController.updateSpectators(model);
        }
    }

    private boolean configChanging;

    @Override
    public Observable<Object> claimVideoView() {
        DebugLog.info(getClass().getName(), "bbibccc seeView getVideoView");
        if (appSession.getVideoView() == null) {
            return Observable.error(new Exception());
        }
        // Both saved dimensions must be nonzero. On a first launch, with nothing restored, both
        // are 0 and this is false.
        canAnimateOpen = (holderInitWidth != 0 && holderInitHeight != 0);
        DebugLog.info(getClass().getName(), "lllehhe mCanAnimateOpen= " + canAnimateOpen);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        // The holder's on-screen x in loc[0] and y in loc[1] tell the video view where to place
        // the overlay.
        int[] loc = QuizUtils.getViewRectOnScreen(videoHolder, getContext());
        int x = loc[0];
        int y = loc[1];
        final VideoContract.VideoView videoPlayer;

        if (videoDisposable != null) {
            videoDisposable.dispose();
            videoDisposable = null;
        }

        DebugLog.info(getClass().getName(), "nnbasdww getVideoView");
        videoPlayer = appSession.getVideoView();

        if (videoPlayer != null) {
            return videoPlayer.addOverlay(videoHolder, lp, x, y, streamId)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .map(new io.reactivex.functions.Function<Object, Object>() {
                        @Override
                        public Object apply(final Object data) {
                            DebugLog.info(getClass().getName(), "nnbasdww seeView do MAP getVideoView");
                            videoView = appSession.getVideoView().getContainer();

                            // Clears any translation left on the container, so the overlay
                            // position comes only from the coordinates passed above.
                            videoView.setTranslationX(0);
                            videoView.setTranslationY(0);
                            DebugLog.info(getClass().getName(), "bbibccc seeView do MAP 2 getVideoView");
                            return data;
                        }
                    })
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());

        } else {
            QuizUtils.noop("Error scene getVideo");
        }

        return null;
    }

    @Override
    public void stopVideo() {
        // Does nothing without a video view. The controller is released before the video view is
        // touched.
        if (appSession == null || appSession.getVideoView() == null) {
            return;
        }

        if (mediaController != null) {
            mediaController.releasePlayer();
        }
        DebugLog.info(getClass().getName(), "vvuyyaysdss releaseVideoView stopVideo");
        // The controller's player is released first, then the video view restarts its playback
        // and is told the video has ended.
        appSession.getVideoView().restartPlayback();
        appSession.getVideoView().onVideoEnded();
    }

    @Override
    public boolean isModal() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
            return true;
        }
        if (bumpView != null) {
            hideBump(true);
            return true;
        }

        if (exitConfirmed) {
            return false;
        }
        confirmExit();
        return true;
    }

    AlertDialogWrapper exitDialog;

    /**
     * With a question fragment, the dialog's message depends on whether the game is active. The
     * exit button sets exitConfirmed and leaves, and cancel does nothing. Without a question
     * fragment the screen leaves at once without asking.
     */
    private void confirmExit() {
        if (this.questionsFragment != null) {
            exitDialog
                    = new AlertDialogWrapper.DialogBuilder(getContext())
                    .setMessage(this.questionsFragment.isGameActive()
                            ? R.string.exit_stream_confirm_new
                            : R.string.exit_stream_confirm_no_money
                    )
                    .setIcon(R.drawable.ic_emoji_warn_72)
                    .setNegativeButton(R.string.cancel, null)
                    .setTitle(R.string.exit_stream_confirm_title_new)
                    .setNeutralButton(R.string.exit_button, new AlertDialogWrapper.ButtonCallback() {
                        @Override
                        public void onResult(int which) {
                            exitConfirmed = true;
                            finishScreen();
                        }
                    })
                    .create();
            exitDialog.show();
        } else {
            exitConfirmed = true;
            finishScreen();
        }
    }

    /**
     * Leaving the game goes back to the main screen, as the game's end does (exitToMain).
     */
    @Override
    public void finishScreen() {
        exitToMain();
    }

    private void restorePosition() {
        DebugLog.info(getClass().getName(), "pasdasd doSavedSeek mPos=" + savedPosition);
        // Seeks only when a nonzero position was saved and a video view exists, so a fresh start
        // plays from the stream's own position.
        if (savedPosition != 0 && appSession.getVideoView() != null) {
            DebugLog.info(getClass().getName(), "pasdasd doSavedSeek DOO mPos=" + savedPosition);
            appSession.getVideoView().seekTo(savedPosition);
        }
    }

    /**
     * A promo not marked for Moscow is always shown. A Moscow-only promo is shown only to a user
     * the game info marks as a Moscow user.
     */
    private boolean canShowPromo(QuizGameInfoModel quizGameInfo, PromoAction promoAction) {
        if (!promoAction.isForMoscow()) {
            return true;
        }
        return promoAction.isForMoscow() && quizGameInfo.isMoscowUser();
    }

    @Override
    public void showTranslation(TranslationEventModel data) {
        if (data.getType() == TranslationEventModel.QUESTION_GAME_STOP) {
            // game stopped
            stopVideo();
            QuizUtils.noop("TranslationEventModel.QUESTION_GAME_STOP");

            exitToMain();
        } else if (data.getType() == TranslationEventModel.QUESTION_FRIEND_ANSWER || data.getType() == TranslationEventModel.QUESTION_ANSWER_RIGHT) {
            // nothing to do for these events
        } else if (data.getType() == TranslationEventModel.QUESTION_PROMO) {
            QuizGameInfoModel gameInfo = quizManager.getGameInfo();
            // When game info has not been loaded yet, the promo is shown without the region check.
            if (gameInfo == null
                    || canShowPromo(gameInfo, data.getPromoAction())) {
                if (chatView != null) {
                    chatView.showPromo(data.getPromoAction());
                }
            }
        } else if (data.getType() == TranslationEventModel.QUESTION) {
            if (chatView != null) {
                chatView.hidePromo();
            }
            if (drawerLayout != null) {
                drawerLayout.closeDrawers();
            }
        }
    }

    @Override
    public void setStateController(SeeViewStateController controller) {
        // Forwards the controller to the session's video view, and does nothing when there is no
        // session or video view.
        if (appSession == null) {
            return;
        }
        VideoContract.VideoView videoPlayer = appSession.getVideoView();

        if (videoPlayer == null) {
            return;
        }
        videoPlayer.setStateController(controller);
    }

    @Override
    public Observable<Object> startVideoPlay() {
        DebugLog.info(getClass().getName(), "lllehhe startVideoPlay");
        return appSession.getVideoView().requestAction(streamId, VideoScale.FIT_ONE_DIMEN)
                .map(new io.reactivex.functions.Function<Object, Object>() {
                    @Override
                    public Object apply(final Object val) {
                        DebugLog.info(getClass().getName(), "lllehhe startVideoPlay onCompleted");

                        // The media controller is attached before seeking to the saved position
                        // and resizing the video, so playback starts with controls already bound.
                        appSession.getVideoView().updateAudioFocus(false, true);
                        attachMediaController();
                        restorePosition();

                        appSession.getVideoView().resizeVideo();

                        return val;
                    }
                });
    }

    /**
     * Set by requestPresenterLoad and start and never cleared, so onViewCreated replays them at
     * every view creation.
     */
    private boolean refreshRequested;
    private boolean startRequested;

    /**
     * Ignored after a plain stop. The request is recorded. If a presenter exists it is passed on
     * at once through the presenter's onDestroy, and otherwise onViewCreated replays it.
     */
    public void start() {
        if (stopped) {
            return;
        }
        startRequested = true;

        if (presenter != null) {
            QuizUtils.noop("SeeView start(). SeePresenter.Start.");

            presenter.onDestroy();
        }
    }

    /**
     * Same pattern as start(), using refreshRequested. Nothing happens once onStop has marked the
     * screen stopped.
     */
    public void requestPresenterLoad() {
        if (stopped) {
            return;
        }
        refreshRequested = true;

        if (presenter != null) {
            presenter.onRefresh();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listener id 1 is registered here and removed with the same id in onPause, so bump events
        // arrive only while the screen is resumed.
        EventDispatcher.getInstance().addListener(this, 1);

        // A flag left by a plain stop sends the user back to the main screen instead of resuming.
        // The flag is not cleared here.
        if (PreferenceCache.getInstance().getBoolean("need_close_see", false)) {
            // Posted so the navigation runs after this resume callback has returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    QuizUtils.noop("Show quiz main on resume");
                    appSession.showQuizMain(false);
                }
            });
            return;
        }
        DebugLog.error("See", "on resume");

        ((MainActivity) getActivity()).setStatusBarVisible(true);
        if (stopped) {
            return;
        }

        if (!isAdded()) {
            return;
        }
        DebugLog.info(getClass().getName(), "lllehhem SeeView onResume");

        // The presenter is rebound to this view and resumed only when the screen is not stopped
        // and is still added.
        if (presenter != null) {
            presenter.bindListener(this);
            presenter.onResume();
        }

        ((MainActivity) getActivity()).setBackgroundAnimating(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Also dismisses the exit dialog, so it does not stay up over a paused screen.
        EventDispatcher.getInstance().removeListener(this, 1);
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        DebugLog.info(getClass().getName(), "vvoooa seeView onSaveInstanceState");
        if (presenter != null) {
            StateController.save(outState, presenter.getStateController());
        }
        outState.putString(EXTRA_STREAM_ID, streamId);
        outState.putInt(EXTRA_HOLDER_INIT_WIDTH, holderInitWidth);
        outState.putInt(EXTRA_HOLDER_INIT_HEIGHT, holderInitHeight);
        outState.putInt(EXTRA_HOLDER_INIT_X, holderInitX);
        outState.putInt(EXTRA_HOLDER_INIT_Y, holderInitY);
        outState.putBoolean(EXTRA_ERROR_STATE, errorState);
        outState.putLong(EXTRA_POS, savedPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();

        DebugLog.info(getClass().getName(), "lllehhem SeeView onStop");

        ((MainActivity) getActivity()).setStatusBarVisible(false);

        // Only a plain stop, not an exit begun through exitToMain, takes this path. The screen
        // marks itself stopped, leaves a "need_close_see" flag for the next onResume, and returns
        // to the main screen. After this, start() and requestPresenterLoad do nothing.
        if (!exitRequested) {
            QuizUtils.noop("SeeView.onStop()");
            stopped = true; // stopping screen

            PreferenceCache.getInstance().putBoolean("need_close_see", true);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    QuizUtils.noop("Show quiz main on stop");
                    appSession.showQuizMain(false);
                }
            });

            DebugLog.info(getClass().getName(), "lllehhem SeeView onStop");
            // A progress of zero is not stored, so a position saved earlier is kept.
            if (mediaController != null && mediaController.getProgress() != 0) {
                savedPosition = mediaController.getProgress();
                DebugLog.info(getClass().getName(), "lllehhe mMediaController pos=" + savedPosition);
            }

            // Clears configChanging and reports chat mode off to the presenter before the
            // presenter is paused.
            setNeedAnimation(false);

            if (videoDisposable != null) {
                videoDisposable.dispose();
                videoDisposable = null;
            }

            if (presenter != null) {
                presenter.onPause();
            }

            // The question fragment re-added after this stop will skip its fade-in.
            skipEnterAnimation = true;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.release();
            presenter = null;
        }
        if (animator != null) {
            animator.removeAllUpdateListeners();
            animator.removeAllListeners();
            animator.cancel();
        }
        if (seeTopLayout != null) {
            seeTopLayout.clearListeners();
        }
        if (mediaController != null) {
            mediaController.setPlayer(null);
        }
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(actionReceiver);

        DebugLog.info(getClass().getName(), "lllehhem SeeView onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DebugLog.info(getClass().getName(), "lllehhem SeeView onDestroy");
        // The drawer controller, built in createContentView, is released with the fragment rather
        // than with its view.
        if (drawerController != null) {
            drawerController.release();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (seeTopLayout != null) {
            seeTopLayout.clearListeners();
            seeTopLayout.cleanup();
        }

        seeTopLayout = null;
        mediaController = null;
        animator = null;
        presenter = null;
    }

    public void attachPresenter(SeeContract.SeeContractPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showProgress() {
        coinSpinner.start();
    }


    @Override
    public void hideProgress() {
        coinSpinner.stop();
    }

    @Override
    public void showFriends() {

    }

    /**
     * Non-null while a retry is pending.
     */
    Runnable hideErrorTask;

    @Override
    public void showError(String msg, String action, final ErrorContract.RetryListener listener) {
        // Calls made while a retry is pending are ignored, so at most one retry is scheduled at a
        // time.
        if (hideErrorTask != null) return;

        // retry automatically after a delay instead of showing the error
        hideErrorTask = new Runnable() {
            @Override
            public void run() {
                listener.onRetry();
                hideErrorTask = null;
            }
        };

        // Runs after 3000 ms. Two errors within three seconds produce one retry, and clearing the
        // task afterwards lets the next error schedule another.
        handler.postDelayed(hideErrorTask, 3000);
    }

    @Override
    public void hideError() {
        errorView.setVisibility(View.GONE);
    }

    private ErrorView errorView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    @Override
    public void exitToMain() {
        exitRequested = true;
        appSession.showQuizMain(false);
    }

    @Override
    public void onAdapterChanged() {

    }

    @Override
    public void onDraggingChanged(boolean dragging) {
    }

    @Override
    public void onPageScrolled(int pos, float prcOffset, int pixOffset) {
        if (questionsFragment != null) {
            if (pos == 0) {
                questionsFragment.setCrossfade(prcOffset);
            }
        }
    }

    /**
     * Called after every pager update. The chatView check makes it act only once per view, and a
     * fragment already present under the tag, as after recreation, is reused instead of added
     * again.
     */
    public void attachChat() {
        if (presenter == null ||
                getActivity() == null
                || getActivity().isDestroyed()
                || chatView != null) {
            return;
        }
        FragmentManager fm = getChildFragmentManager();

        if (fm.findFragmentByTag(ChatView.TAG) != null) {
            chatView = (ChatView) fm.findFragmentByTag(ChatView.TAG);
        } else {
            FragmentTransaction ft = fm.beginTransaction();

            chatView = new ChatView();
            chatView.setChatInfo(streamId, false);

            ft.add(R.id.seeViewChatHolder, chatView, ChatView.TAG);

            ft.commitAllowingStateLoss();
        }


    }

    @Override
    public void onMenuClick() {
        if (drawerLayout != null) {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    @Override
    public void onEvent(int event, Object... values) {
        /*
         * values[0] - users
         * values[2] - reset
         */
        ArrayList users = (ArrayList) values[0];

        if (users.size() == 0) {
            return;
        }

        if (bumpView == null || (Boolean) values[2]) {
            showBump();
        }

        bumpView.setUsers(values);

        getBottomBar().hide();
        pager.animate().alpha(0f).start();
    }

    @Override
    public void onGetBonuses() {
        if (pager != null) {
            // Jumps with animation to page 1, the shop page.
            pager.setCurrentItem(1, true);
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View layout = inflater.inflate(R.layout.see_view, null, false);
        bottomBar = (CleverBottomBar) layout.findViewById(R.id.pager_indicator);
        bottomBar.setListener(this);

        pager = (CleverViewPager) layout.findViewById(R.id.seeViewPager);
        pager.setOnCleverPagerListener(this);

        // Three is more than the two pages, so neither page is destroyed while off screen.
        pager.setOffscreenPageLimit(3);
        drawerLayout = (DrawerLayout) layout.findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(null, Gravity.START);

        int drawerOffset = QuizUtils.dpToPx(52);

        final int navBarColor = ContextCompat
                .getColor(getContext(), R.color.navigation_bar_color);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View view, float v) {
                // The slide fraction v runs from 0 to 1. With 52 dp at three pixels per dp, half
                // open moves the top layout 78 px.
                seeTopLayout.setTranslationX(drawerOffset * v);

                // setNavigationBarColor exists only from Lollipop onward, so older devices keep
                // their color.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The ratio is 1 - v. Closed, with v at 0, gives the bottom bar's current
                    // color, and fully open gives navBarColor.
                    int blend = android.support.v4.graphics.ColorUtils.blendARGB(
                            navBarColor,
                            getBottomBar().getCurrentNavigationBarColor(),
                            1 - v);

                    getActivity().getWindow().setNavigationBarColor(blend);
                }
            }

            @Override
            public void onDrawerClosed(@NonNull View view) {
                // The drawer controller is reset every time the drawer closes.
                drawerController.reset();
            }

            @Override
            public void onDrawerOpened(@NonNull View view) {

            }

            @Override
            public void onDrawerStateChanged(int i) {

            }
        });

        SeePagerAdapter adapter = new SeePagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);

        // The pager starts at chat height. Only the keyboard makes it full height.
        setPagerFullHeight(false);

        pager.setBackgroundResource(R.drawable.see_view_pages_background);

        // Icons and colors are given per tab in the same order as the adapter's pages.
        bottomBar.setup(pager, adapter.getIcons(), adapter.getColors());
        // Opens on page 0, the reply page, without animation.
        pager.setCurrentItem(0, false);

        drawerRecycler = (RecyclerView) layout.findViewById(R.id.drawer_recycler);
        fadeHolder = (FrameLayout) layout.findViewById(R.id.seeViewFadeHolder);
        drawerController = new SeeDrawerPresenter(getContext(), drawerRecycler, new SeeDrawerPresenter.SeeDrawerCallbacks() {
            @Override
            public void onCommentModeChanged(int mode) {
                if (chatView != null) {
                    chatView.setChatMode(mode);
                }
            }

            @Override
            public void onChatModeChanged(boolean value) {
                if (replyPage != null) {
                    replyPage.setDescriptionMode(value);
                }

                // Tab index 1 switches between the chat icon and the disabled-comments icon, the
                // same icon the startup check of chat_mode_disable sets.
                int icon = !value ? R.drawable.ic_chat_white_28dp : R.drawable.ic_disable_comments;

                bottomBar.setTabIcon(1, icon);
            }

            @Override
            public void onQualityChanged() {
                VideoContract.VideoView videoPlayer = appSession.getVideoView();
                if (videoPlayer != null) {
                    // A quality change restarts playback on the current video view.
                    videoPlayer.restartPlayback();
                }
            }

            @Override
            public void onInviteClicked() {
                if (drawerLayout != null) {
                    drawerLayout.closeDrawers();
                }
                if (questionsFragment != null) {
                    questionsFragment.inviteFriends();
                }
            }

            @Override
            public void onUserClicked(final UserModel data) {
                if (drawerLayout != null) {
                    drawerLayout.closeDrawers();
                }
                if (pager != null) {
                    // Jumps to the reply page, opens the keyboard and inserts a mention of the
                    // clicked user.
                    pager.setFastCurrentItem(0);
                }
                if (replyPage != null) {
                    replyPage.showKeyboard();
                    replyPage.insertMention(data);
                }
            }
        });

        mediaHolder = (FrameLayout) layout.findViewById(R.id.seeViewMediaControllerHolder);
        seeTopLayout = (SeeFrameLayout) layout.findViewById(R.id.seeViewTop);
        videoHolder = (DetachableFrameLayout) layout.findViewById(R.id.seeViewVideoHolder);
        questionHolder = (FrameLayout) layout.findViewById(R.id.seeViewQuestionHolder);

        coinSpinner = (CoinSpinner) layout.findViewById(R.id.coin_spinner);

        errorView = (ErrorView) layout.findViewById(R.id.seeViewError);
        pageContainer = (ViewGroup) layout.findViewById(R.id.seePage0);

        seeTopLayout.addListener(new SeeFrameLayout.SwipeListener() {
            @Override
            public void onKeyboardShown(int keyboardHeight) {
                if (tooltipDismisser != null) {
                    tooltipDismisser.dismissWithAnimation();
                }

                DebugLog.info(getClass().getName(), "ooosl onKeyboardShown");

                // While the keyboard is shown, swiping is locked and the pager fills the height.
                // onKeyboardHidden undoes both.
                pager.lockSwipe();

                setPagerFullHeight(true);

                if (presenter == null) {
                    return;
                }
                // The height is saved per orientation, and any other orientation value saves
                // nothing.
                if (getActivity().getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE) {
                    presenter.saveLandscapeKeyboardHeight(keyboardHeight);
                } else if (getActivity().getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT) {
                    presenter.saveKeyboardHeight(keyboardHeight);
                }
                if (replyPage != null) {
                    replyPage.onKeyboardShown2();
                }
                if (questionsFragment != null) {
                    questionsFragment.shiftContentAboveChat();
                }
            }

            @Override
            public void onKeyboardHidden() {
                // The status bar is shown again and the pager goes back to chat height with
                // swiping unlocked.
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).setStatusBarVisible(true);
                }
                DebugLog.info(getClass().getName(), "ooosl onKeyboardHidden");

                setPagerFullHeight(false);
                pager.unlockSwipe();

                if (replyPage != null) {
                    replyPage.onKeyboardHidden2();
                }
                if (questionsFragment != null) {
                    questionsFragment.resetLayout();
                }
            }
        });

        translationConsumer = new io.reactivex.functions.Consumer<TranslationEventModel>() {
            @Override
            public void accept(final TranslationEventModel data) {
                if (data != null) {
                    data.getType();
                }
            }
        };

        DebugLog.info(getClass().getName(), "lllehhe onCreateView new SeePresenter");
        // Each view creation builds a new presenter with the current stream id. It replaces any
        // presenter set earlier.
        presenter = new SeePresenter(SeeView.this, getContext(), streamId);

        presenter.registerActionReceiver();
        seeTopLayout.setPresenter(presenter);

        seeTopLayout.setSeeView(this);

        // Matched by the unregister call in onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(actionReceiver, new IntentFilter("com.vk.quiz.action"));

        // Applies the saved disabled-chat preference to the tab icon at startup.
        if (PreferenceCache.getInstance().getBoolean("chat_mode_disable", false)) {
            bottomBar.setTabIcon(1, R.drawable.ic_disable_comments);
        }

        // Runs last, because the promo needs the page container, pager and bottom bar assigned
        // above.
        showPromo();
        return layout;
    }

    @Override
    public String getScreenName() {
        return "SEE_VIEW";
    }

    TooltipDismisser tooltipDismisser;
    ReplyFragment replyPage;

    /**
     * Two pages: reply at 0 and shop at 1. saveState returns null and restoreState ignores its
     * input, so the adapter keeps no state of its own across recreation.
     */
    private class SeePagerAdapter extends FragmentPagerAdapter {
        public SeePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public int[] getIcons() {
            return new int[] {R.drawable.ic_chat_white_28dp, R.drawable.ic_lock_white_28dp };
        }

        public int[] getColors() {
            return new int[] { 0xFF9933FF, 0xFF3360FF };
        }

        /**
         * Adds the chat once the pager has committed its page transactions.
         */
        @Override
        public void finishUpdate(@NonNull ViewGroup container) {
            super.finishUpdate(container);

            attachChat();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {}

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // FragmentPagerAdapter calls getItem only when the FragmentManager holds no
                    // fragment for the position. After recreation, instantiateItem assigns
                    // replyPage from the existing fragment.
                    replyPage = new ReplyFragment();
                    replyPage.showDraft(streamId);
                    replyPage.setStateListener(new ReplyFragment.StateListener() {
                        @Override
                        public void onStateOpened() {
                            // Opening the reply state raises the questions above the chat and
                            // restores the chat height. Closing reverses both.
                            if (questionsFragment != null) {
                                questionsFragment.shiftContentAboveChat();
                            }
                            if (chatView != null) {
                                chatView.restoreChatHeight();
                            }
                        }

                        @Override
                        public void onStateClosed() {
                            if (questionsFragment != null) {
                                questionsFragment.resetLayout();
                            }

                            if (chatView != null) {
                                chatView.resetChatHeight();
                            }
                        }
                    });
                    // With chat disabled by preference, the new reply page starts in description
                    // mode.
                    boolean disable = PreferenceCache.getInstance().getBoolean("chat_mode_disable", false);

                    if (disable) {
                        replyPage.setDescriptionMode(true);
                    }
                    return replyPage;
                case 1:
                    return new ShopPageFragment();
                default:
                    return new EmptyPageFragment();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (position == 0) {
                replyPage = (ReplyFragment) item;
            }
            return item;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // ViewPager calls this repeatedly, so the preference always holds the current page
            // index: 0 for reply, 1 for shop.
            PreferenceCache.getInstance().putInt("see_comment_visible", position);

            if (position == 1) {
                // если зашли в шоп, то туториал можно смйти
                if (tooltipDismisser != null) {
                    tooltipDismisser.dismissWithAnimation();
                }
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            // Null observers are dropped instead of being passed to super.
            if (observer != null) {
                super.unregisterDataSetObserver(observer);
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
