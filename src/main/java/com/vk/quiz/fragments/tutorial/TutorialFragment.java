/*
 * Shows the portrait-locked login screen, hands clicks on the login button to the presenter, and
 * routes VK login results back to it. Activity results are not processed when they arrive:
 * onActivityResult stores them and onResume runs them through VKSdk.onActivityResult. The VK
 * callback passes a token or error to the presenter when the fragment is resumed. Otherwise it
 * raises mDoAuthoriseOK or mDoAuthoriseError, which the next onResume replays. onDestroyView
 * detaches and clears the presenter, so later results find a null presenter and are not delivered.
 */
package com.vk.quiz.fragments.tutorial;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.quiz.Live;
import com.vk.quiz.MainActivity;
import com.vk.quiz.R;
import com.vk.quiz.api.SceneService;
import com.vk.quiz.fragments.tutorial.TutorialContract.TutorialPresenter;
import com.vk.quiz.fragments.tutorial.TutorialContract.TutorialView;
import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.helpers.LinkTouchMethod;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.widgets.CleverImage;
import com.vk.quiz.widgets.CoinSpinner;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import io.reactivex.disposables.Disposable;
import kit.KitFragment;

import java.util.Locale;

public class TutorialFragment extends KitFragment implements TutorialView {

    public static String FRAGMENT_TAG = "FRAGMENT_TUTORIAL";

    private CoinSpinner coinSpinner;
    private TextView loginButton;

    private TextView mainText;
    private TextView secondaryText;


    private int retryCount = 0;


    /**
     * Prize amounts whose images are prefetched; each is inserted into the image address as a
     * plain decimal, so 50000 becomes 50000.png.
     */
    private static final int[] PRIZE_AMOUNTS = new int[]{
            50000, 100000, 200000, 30000, 300000, 500000, 400000, 1000000, 60000
    };

    private TutorialPresenter presenter;

    /**
     * Disposed and cleared in onDestroyView when non-null.
     */
    private Disposable pendingSubscription;

    @Override
    public void setPresenter(TutorialPresenter o) {
        // Called from the TutorialLoginPresenter constructor, so the field already holds the
        // presenter before onViewCreated assigns the same instance.
        this.attachPresenter(o);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        DebugLog.info(getClass().getName(), "mewaadp ");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks portrait; onResume applies the lock again and onDestroyView releases it to
        // unspecified.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    // Preloads the prize images.
    private void prefetchPrizeImages() {
        for (int prize : PRIZE_AMOUNTS) {
            // Locale.US keeps the number in ASCII digits whatever the device locale, so every
            // device builds the same address.
            String url = String.format(Locale.US, "https://vk.com/images/stream_quiz/prizes/%d.png", prize);
            CleverImage.prefetch(url);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Constructing the presenter also stores it in this field through setPresenter.
        presenter = new TutorialLoginPresenter(TutorialFragment.this, getActivity());
        // The presenter's onDestroy calls setLoading(false), which stops the spinner and shows the
        // login button; setLoading dereferences coinSpinner and loginButton, so they must already
        // be bound.
        presenter.onDestroy();

        SceneService.getInstance().applyTransparentBars();
    }

    @Override
    public void onResume() {

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        DebugLog.info(getClass().getName(), "mewaadp onResume mHaveActivityResult=" + mHaveActivityResult + " mDoAuthoriseError=" + mDoAuthoriseError + " mDoAuthoriseOK=" + mDoAuthoriseOK);
        DebugLog.info(getClass().getName(), "mewaadp onResume mRequestCode=" + mRequestCode + " mResultCode=" + mResultCode + " mResultData=" + mResultData);

        // Set before the deferred results below are handled, because the false-result branch of
        // handleActivityResult reads it.
        mRunning = true;

        super.onResume();

        if (presenter != null) {
            presenter.onResume();
        }

        // Deferred work is replayed in a fixed order: first the stored activity result, whose
        // callback may itself raise mDoAuthoriseOK or mDoAuthoriseError, then those flags, which
        // are checked afterwards in the same pass. Each flag is cleared once handled, so one raise
        // is delivered once.
        if (mDoAuthoriseError || mDoAuthoriseOK|| mHaveActivityResult) {
            if( mHaveActivityResult){
                handleActivityResult();
                mHaveActivityResult = false;
            }
            if( mDoAuthoriseError ){
                // The view is reset even when there is no presenter, so the login button comes
                // back.
                resetState();
                if (presenter != null) {
                    presenter.onLoginError(mError);
                }

                mDoAuthoriseError = false;
            }
            if( mDoAuthoriseOK){
                if (presenter != null) {
                    presenter.onLoginSuccess(mToken);
                }

                mDoAuthoriseOK = false;
            }
        }


    }

    @Override
    public void onPause() {
        DebugLog.info(getClass().getName(), "mewaadp");

        mRunning = false;

        super.onPause();
        if (presenter != null) {
            presenter.onPause();
        }
    }

    private void bindLoginButton(View root) {
        loginButton = (TextView) root.findViewById(R.id.bt_login_with_vk);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // loginWithVk shows loading before it starts VK login.
                presenter.loginWithVk(getActivity());
            }
        });
    }


    @Override
    public void resetState() {

        DebugLog.info(getClass().getName(), "mewaadp resetState getView()="+getView());

        // Returns early once the view is gone, because setLoading touches views bound in
        // createContentView.
        if (getView() == null) {
            return;
        }
        setLoading(false);
    }

    /**
     * True between onResume and onPause; handleActivityResult reads it when the SDK does not
     * handle the result.
     */
    private boolean mRunning = false;

    /**
     * Feeds the stored request code, result code and data to VKSdk.onActivityResult, with a
     * callback that delivers the outcome now or defers it through the flags.
     */
    private void handleActivityResult() {
        DebugLog.info(getClass().getName(), "mewaadp handleActivityResult");

        VKCallback<VKAccessToken> callback = new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                handleToken(res);
            }

            public void handleToken(VKAccessToken token) {

                DebugLog.info(getClass().getName(), "mewaadp fragment onResult mRunning="+mRunning+" TutorialView.this.isResumed()="+TutorialFragment.this.isResumed()+" mPresenter="+presenter);

                // The token is kept so that a deferred success can pass it on from onResume.
                mToken = token;

                // If the fragment is not resumed, success is deferred through mDoAuthoriseOK and
                // delivered on the next onResume.
                if( isResumed()) {
                    if (presenter != null) {
                        // This fragment is attached again as the view, so the presenter has a view
                        // set before loadUsers uses it.
                        presenter.attachView(TutorialFragment.this);
                        presenter.onLoginSuccess(mToken);
                        QuizUtils.addInviteShortcut(getContext());

                    }
                } else {
                    mDoAuthoriseOK = true;
                }
            }

            @Override
            public void onError(VKError error) {

                DebugLog.info(getClass().getName(), "mewaadp fragment onError mRunning="+mRunning+" getView()="+getView()+" mPresenter="+presenter+" TutorialView.this.isResumed()="+TutorialFragment.this.isResumed());

                mError = error;

                // The view is reset whatever the resume state; resetState itself does nothing when
                // there is no view.
                resetState();
                if( isResumed()) {
                    if (presenter != null) {
                        presenter.onLoginError(mError);
                    }
                } else {
                    mDoAuthoriseError = true;
                }

            }
        };

        boolean result = VKSdk.onActivityResult(mRequestCode, mResultCode, mResultData, callback);
        DebugLog.info(getClass().getName(), "mewaadp VKSdk.onActivityResult result=" + result);

        // A false result means the SDK did not handle the request. onResume sets mRunning before
        // calling here, so from that path the immediate branch runs and onLoginError gets null;
        // the presenter uses only the fact of the error, not the argument.
        if (!result) {
            if (mRunning) {
                if (presenter != null) {
                    presenter.onLoginError(null);
                }
            } else {
                mDoAuthoriseError = true;
            }
        }
    }

    /**
     * Snapshot of the last onActivityResult arguments, consumed by handleActivityResult during
     * onResume.
     */
    private int mRequestCode;
    private int mResultCode;
    private Intent mResultData;

    /**
     * Outcomes raised while the fragment was not resumed; onResume handles each one and clears it.
     */
    private boolean mDoAuthoriseError = false;
    private boolean mDoAuthoriseOK = false;
    private boolean mHaveActivityResult = false;

    private VKError mError;
    private VKAccessToken mToken;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.info(getClass().getName(), "mewaadp onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);

        // The result is stored and handled in onResume.
        mHaveActivityResult = true;
        mRequestCode = requestCode;
        mResultCode = resultCode;
        mResultData = data;

        super.onActivityResult(requestCode, resultCode, data);

    }

    public void attachPresenter(TutorialPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void setLoading(boolean show) {
        DebugLog.info(getClass().getName(), "loading="+show);
        // true starts the spinner and removes the button from layout (GONE); false stops the
        // spinner and shows the button again. Both views must be bound, so call this only between
        // createContentView and onDestroyView, which nulls loginButton.
        if (show) {
            coinSpinner.start();
        } else {
            coinSpinner.stop();
        }
        loginButton.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onStart() {

        super.onStart();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Releases the portrait lock taken in onCreate and onResume.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        if (pendingSubscription != null) {
            pendingSubscription.dispose();
            pendingSubscription = null;
        }
        if (presenter != null) {
            // detachView disposes the friends load and clears the presenter's view; nulling the
            // field makes later VK callbacks and replays skip the presenter.
            presenter.detachView();
            presenter = null;
        }
        loginButton = null;

        secondaryText = null;

        presenter = null;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The prefetch runs again each time the content view is created.
        prefetchPrizeImages();
        View root = inflater.inflate(R.layout.activity_tutorial, null, false);
        coinSpinner = (CoinSpinner) root.findViewById(R.id.coin_spinner);
        mainText = (TextView) root.findViewById(R.id.main_text);
        mainText.setTypeface(Live.getTypeface(Live.FontType.TYPE_BOLD));

        TextView policyText = (TextView) root.findViewById(R.id.policy_text);
        policyText.setMovementMethod(new LinkTouchMethod(getContext()));
        policyText.setTypeface(Live.getTypeface(Live.FontType.TYPE_REGULAR));
        // Must run before the next line, which uses the loginButton field this call assigns.
        bindLoginButton(root);
        loginButton.setTypeface(Live.getTypeface(Live.FontType.TYPE_BOLD));

        ((MainActivity)getActivity()).startBackgroundAnimation();

        return root;
    }

    @Override
    public String getScreenName() {
        // The fragment tag also serves as the screen name.
        return FRAGMENT_TAG;
    }

    @Override
    public boolean isModal() {
        return false;
    }

}
