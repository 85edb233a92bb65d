/*
 * Runs a comment-entry bar: an edit field and a send button that slide as text appears or
 * disappears, a mentions list that opens when the text ends with "@", and bottom padding sized to
 * the soft keyboard while it is up. Keyboard callbacks from the FrameLayoutKeyboardNotifer reach
 * onKeyboardShown and onKeyboardHidden, which add or remove that padding and flip the open/closed
 * state reported to a StateListener. Text goes out through the ReplyContract presenter, which
 * onViewCreated creates if none was injected, and the presenter follows the fragment's resume,
 * pause, save and destroy calls. A HideKeyBoardEvent on the event bus is handled as a back press.
 */
package com.vk.quiz.fragments.see.pages.reply;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.api.EventBus;
import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.helpers.HtmlSanitizer;
import com.vk.quiz.helpers.KeyboardUtils;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.widgets.CleverTextView;
import com.vk.quiz.widgets.FrameLayoutKeyboardNotifer;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kit.KitFragment;
import models.UserModel;
import models.events.HideKeyBoardEvent;
import models.viewstates.StateController;

public class ReplyFragment extends KitFragment implements ReplyContract.ReplyView, FrameLayoutKeyboardNotifer.KeyboardListener {
    public static String VIEW_NAME = "REPLY_VIEW";
	EventBus eventBus = EventBus.getInstance();
	/**
	 * Set only by showDraft, and read only when onViewCreated builds its own presenter, so a value
	 * set after that point never reaches the presenter.
	 */
	private String targetId;
	private ReplyContract.ReplyPresenter presenter;
	/**
	 * isSendAnimating and sendTargetX describe the send button's current slide; restoreCommentBar
	 * reads both so that a slide back to 0 is not restarted.
	 */
	private boolean isSendAnimating;
	private int sendTargetX;
	/**
	 * Kept so the next margin animation can cancel this one before it starts.
	 */
	private ValueAnimator editMarginAnimator;
	/**
	 * Each transition is reported once, because setStateOpened and setStateClosed return early
	 * when stateOpen already has the requested value.
	 */
	public interface StateListener {
		public void onStateOpened();
		public void onStateClosed();
	}

	public void setStateListener(StateListener listener) {
		this.stateListener  = listener;
	}
	private StateListener stateListener;
	/**
	 * Mentions are hidden first. Blank text is ignored, and only a non-empty result of stripHtml
	 * reaches the presenter. The field is cleared only when presenter.sendComment returns true, so
	 * a refused send leaves the text in place.
	 */
	private void sendComment() {
		updateMentions(false);
		if(commentEdit.getText().toString().trim().length() > 0) {
			String comment = HtmlSanitizer.stripHtml(commentEdit.getText().toString().trim());
			DebugLog.info(getClass().getName(), "miioabb comment=" + comment);
			if(presenter != null && comment.length() > 0) {
				if(presenter.sendComment(comment, false)) {
					commentEdit.setText("");
				}
			} else {
				getActivity();
			}
		}
	}

	/**
	 * Holds the latest posted text-change update; it is removed before a new one is posted, so a
	 * burst of edits runs only the newest update.
	 */
	private Runnable pendingRunnable;

	/**
	 * Starts from the current rightMargin rather than a fixed value, so a call made mid-animation
	 * continues from where the cancelled one stopped. Each frame writes the margin back through
	 * setLayoutParams so the field is laid out again.
	 */
	private void animateEditRightMargin(int newPosition) {
		commentEdit.clearAnimation();
		if(editMarginAnimator != null) {
			editMarginAnimator.cancel();
		}
		ValueAnimator animator = ValueAnimator.ofInt(((FrameLayout.LayoutParams)commentEdit.getLayoutParams()).rightMargin, newPosition);
		editMarginAnimator = animator;
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams)commentEdit.getLayoutParams());
				params.rightMargin = (int) valueAnimator.getAnimatedValue();
				commentEdit.setLayoutParams(params);
			}
		});
		animator.setInterpolator(new DecelerateInterpolator(2f));
		animator.setDuration(300);
		animator.start();
	}

	private void animateSendButton(int newTranslationX) {
		sendButton.animate().cancel();
		// The target is recorded before the animation starts, so restoreCommentBar sees the newest
		// target even while isSendAnimating is still true.
		sendTargetX = newTranslationX;
		sendButton.animate().translationX(newTranslationX).setInterpolator(new DecelerateInterpolator(2f)).setDuration(300).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				isSendAnimating = true;
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				isSendAnimating = false;
			}

			@Override
			public void onAnimationCancel(Animator animator) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}
		}).start();
	}


	/**
	 * Full bar: edit right margin 62dp, send button back at its layout position. This is skipped
	 * while the send button is already moving back, so a running restore is never restarted.
	 * shrinkCommentBar has no such check.
	 */
	private void restoreCommentBar() {
		if(isSendAnimating && sendTargetX == 0) return;
		// Restored bar: 62dp margin with the button at 0. Shrunk bar: 12dp margin with the button
		// pushed 52dp right, so the field widens by 50dp as the button slides away.
		animateEditRightMargin(QuizUtils.dpToPxScaled(62, getContext()));
		animateSendButton(0);
	}

	private void shrinkCommentBar() {
		animateEditRightMargin(QuizUtils.dpToPxScaled(12, getContext()));
		animateSendButton(QuizUtils.dpToPxScaled(52, getContext()));
	}

	/**
	 * The MentionsView is built lazily on the first call, even a call that hides it. It is added
	 * at the bottom of keyboardLayout with a 46dp bottom margin and starts INVISIBLE, so
	 * keyboardLayout must already exist. Every call then hands visibility to setMentionsVisible.
	 */
	private void updateMentions(boolean visible) {
		if(mentionsView == null) {
			mentionsView = new MentionsView(getContext());
			mentionsView.setListener(new MentionsView.MentionListener() {
				@Override
				public void onUserSelected(UserModel user) {
					insertMention(user);
				}
			});

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.BOTTOM
			);

			lp.setMargins(0, 0, 0, QuizUtils.dpToPx(46));

			keyboardLayout.addView(mentionsView, lp);
			mentionsView.setVisibility(View.INVISIBLE);
		}

		mentionsView.setMentionsVisible(visible, commentEdit);
	}

	public void insertMention(UserModel user) {
		Editable editable = commentEdit.getText();
		if(editable != null && editable.length() > 0) {
			commentEdit.setText(editable.subSequence(0, editable.length() - 1));
		}
		commentEdit.append(Html.fromHtml(String.format(Locale.US, "<font color=\"#2FDEBB\">@id%d (%s)</font>, ", user.getId(), TextUtils.htmlEncode(String.valueOf(user.getNickname())))));
		commentEdit.setSelection(commentEdit.getText().length());
	}

	public void showKeyboard() {
		KeyboardUtils.showKeyboard(commentEdit);
	}

	private ImageButton showCommentBarButton;
	private ImageButton sendButton;
	private EditText commentEdit;
	private FrameLayoutKeyboardNotifer keyboardLayout;
	private View bubbleView;
	private CleverTextView hideDescView;
	private MentionsView mentionsView;
	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout replyView = (FrameLayout)inflater.inflate(R.layout.reply, null, false);
		hideDescView = (CleverTextView)replyView.findViewById(R.id.comment_hide_desc);
		keyboardLayout = (FrameLayoutKeyboardNotifer)replyView.findViewById(R.id.replyTopView);
		keyboardLayout.setOnKeyboardListener(this);

		commentEdit = (EditText) replyView.findViewById(R.id.replyViewCommentEdit);
		commentEdit.setTypeface(Live.getTypeface(Live.FontType.TYPE_MEDIUM));
		commentEdit.setPrivateImeOptions("nm");
		commentEdit.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);


		sendButton = (ImageButton) replyView.findViewById(R.id.send);

		showCommentBarButton = (ImageButton) replyView.findViewById(R.id.show_commentbar_button);

		bubbleView = replyView.findViewById(R.id.replyViewBubble);

		// Clears stickersDisplayed for the new view, but only when a context is attached.
		hideStickers(0);

		// Only one hide-keyboard handle is kept, so one left from an earlier view is disposed
		// before the field is replaced.
		if(hideKeyboardDisposable != null) {
			hideKeyboardDisposable.dispose();
		}

		// The boolean from handleBackPressed is ignored here; only its side effects on the
		// keyboard and the bar matter.
		hideKeyboardDisposable = eventBus.subscribe(HideKeyBoardEvent.class, new Consumer<HideKeyBoardEvent>() {
			@Override
			public void accept(HideKeyBoardEvent hideKeyBoardEvent) {
				handleBackPressed();
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendComment();
			}
		});
		commentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
				// Only the IME send action is consumed; any other action returns false so the
				// editor's default handling runs.
				if (i == EditorInfo.IME_ACTION_SEND) {
					sendComment();
					hideKeyboard();
					return true;
				}
				return false;
			}
		});

		showCommentBarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showKeyboard();
				hideCommentBarButton();
			}
		});

		// Applies a mode that setDescriptionMode may have stored before the views existed.
		if(descriptionMode) {
			keyboardLayout.setVisibility(View.GONE);
			hideDescView.setVisibility(View.VISIBLE);
		} else {
			keyboardLayout.setVisibility(View.VISIBLE);
			hideDescView.setVisibility(View.GONE);
		}

		return replyView;
	}

    @Override
    public String getScreenName() {
        return VIEW_NAME;
    }

    private boolean descriptionMode = false;
	/**
	 * Before the view exists, only the flag is stored and createContentView applies it.
	 * Afterwards, the incoming view is made visible first, the two views cross-fade from explicit
	 * start alphas over 200ms, and the outgoing view is set to GONE when the fade ends.
	 */
	public void setDescriptionMode(final boolean descr) {
		descriptionMode = descr;
		if(keyboardLayout == null) return;

		if(!descr) {
			keyboardLayout.setVisibility(View.VISIBLE);
		} else {
			hideDescView.setVisibility(View.VISIBLE);
		}

		List<Animator> list = new ArrayList<>();

		if(descr) {
			list.add(ObjectAnimator.ofFloat(keyboardLayout, View.ALPHA, 1f, 0f));
			list.add(ObjectAnimator.ofFloat(hideDescView, View.ALPHA, 0f, 1f));
		} else {
			list.add(ObjectAnimator.ofFloat(keyboardLayout, View.ALPHA, 0f, 1f));
			list.add(ObjectAnimator.ofFloat(hideDescView, View.ALPHA, 1f, 0f));
		}

		AnimatorSet set = new AnimatorSet();
		set.playTogether(list);
		set.setDuration(200);

		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				if(descr) {
					keyboardLayout.setVisibility(View.GONE);
				} else {
					if(hideDescView != null) {
						hideDescView.setVisibility(View.GONE);
					}
				}
			}
		});

		set.start();
	}

	/**
	 * Shrinks to zero in 100ms, then restores scale 1 while hiding the button, so it appears at
	 * full size the next time it is made visible.
	 */
	private void hideCommentBarButton() {
		showCommentBarButton.animate().scaleX(0).scaleY(0).setDuration(100).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {

			}

			@Override
			public void onAnimationEnd(Animator animator) {
				showCommentBarButton.setScaleY(1);
				showCommentBarButton.setScaleX(1);
				showCommentBarButton.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animator) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}
		}).start();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Ignored without a context or when already open. The bubble is shown only when a
	 * StateListener is set.
	 */
	void setStateOpened() {
		if (getContext() == null) {
			return;
		}
		if (stateOpen) {
			return;
		}
		stateOpen = true;

		if (stateListener != null) {
            stateListener.onStateOpened();
			bubbleView.setVisibility(View.VISIBLE);
        }
	}

	void setStateClosed() {
		DebugLog.info(getClass().getName(), "opasddd setStateClosed mStateOpen=" + stateOpen);
		if (!stateOpen) {
			return;
		}
		if (getContext() == null) {
			return;
		}
		stateOpen = false;
		DebugLog.info(getClass().getName(), "opasddd setStateClosed DO");
		if (stateListener != null) {
			stateListener.onStateClosed();
		}
	}


	/**
	 * The text is stored as the target id that is later passed to ReplyPresenterImpl.
	 */
	@Override
	public void showDraft(String text) {
		this.targetId = text;
	}

	private Disposable hideKeyboardDisposable;

	private Disposable secondDisposable;
	private Disposable thirdDisposable;
	private Disposable fourthDisposable;

	private boolean stickersDisplayed = false;

	private boolean stateOpen = false;

	/**
	 * Set and cleared by onKeyboardShown2 and onKeyboardHidden2; handleBackPressed reads it.
	 */
	private boolean keyboardVisible = false;

	@Override
	public void setPresenter(ReplyContract.ReplyPresenter presenter) {
		DebugLog.info(getClass().getName(), "");
		this.presenter = presenter;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onStart() {
		super.onStart();
		DebugLog.info(getClass().getName(), "");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
		DebugLog.info(getClass().getName(), "");


		/** Update mentions and the comment bar on text change*/
		commentEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override
			public void onTextChanged(final CharSequence charSequence, int i, int i1, int i2) {
				// Only the trimmed length picks the branch; the posted work reads the raw text.
				int length = String.valueOf(charSequence).trim().length();

				// Remove pending callback
				if(pendingRunnable != null) {
					Live.removeCallbacks(pendingRunnable);
				}

				// At exactly 100 trimmed characters, mentions are hidden at once, nothing is
				// posted, and the bar stays as it is.
				if(length == 100) { // hide
					updateMentions(false);
				} else if(length > 0) {
					// Posting defers the update until after the edit is applied. Mentions open
					// only when the raw text ends with "@", so "hi @" opens them and "hi @ " does
					// not.
					Live.post(pendingRunnable = new Runnable() {
						@Override
						public void run() {
							updateMentions(String.valueOf(charSequence).endsWith("@"));
							restoreCommentBar();
						}
					});
				} else if(length == 0) {
					Live.post(pendingRunnable = new Runnable() {
						@Override
						public void run() {
							updateMentions(false);
							shrinkCommentBar();
						}
					});
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {}
		});

		commentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				onCommentFocusChanged(hasFocus);
			}
		});

		// A presenter injected through setPresenter is kept; otherwise one is built from targetId
		// and the saved state.
		if (presenter == null) {
			presenter = new ReplyPresenterImpl(this, targetId, savedInstanceState);
		}


		// Puts the fragment in the keyboard-hidden state. On a fresh fragment stateOpen is still
		// false, so no close is reported.
		onKeyboardHidden2();

		// Called after the text and focus listeners are attached, so presenter-driven changes to
		// the field reach them.
		presenter.onStart();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// On Lollipop and later, the holder is padded again with the keyboard height for the new
		// orientation; earlier versions only set stickersDisplayed again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (mStickersHolderVisible) {
				showStickersHolder();
			}
		} else if (stickersDisplayed) {
			showStickers(0);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (presenter != null) {
			presenter.onResume();
		}
		// If the layout still reports the keyboard as shown, focus goes back to the field.
		if (keyboardLayout.isKeyboardShown()) {
			commentEdit.requestFocus();
			commentEdit.setFocusable(true);
		}
		DebugLog.info(getClass().getName(), "");
	}

	@Override
	public void onPause() {
		super.onPause();
		if (presenter != null) {
			presenter.onPause();
		}
		hideKeyboard();
		if(commentEdit != null) {
			// Making the field unfocusable drops its focus, and making it focusable again lets the
			// user tap back into it.
			commentEdit.setFocusableInTouchMode(false);
			commentEdit.setFocusable(false);
			commentEdit.setFocusableInTouchMode(true);
			commentEdit.setFocusable(true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		DebugLog.info(getClass().getName(), "");
		if (presenter != null)
		{
			// Presenter state is written before super.onSaveInstanceState.
			StateController.save(outState, presenter.getStateController());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		DebugLog.info(getClass().getName(), "");
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onStop() {
		super.onStop();
		DebugLog.info(getClass().getName(), "");
	}

	@Override
	public void onDestroyView() {
		DebugLog.info(getClass().getName(), "");
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// The presenter and every bus disposable are released and their fields set to null, so no
		// event reaches a destroyed fragment.
		if (presenter != null) {
			presenter.onDestroy();
			presenter = null;
		}
		if (fourthDisposable != null) {
			fourthDisposable.dispose();
			fourthDisposable = null;
		}
		if (hideKeyboardDisposable != null) {
			hideKeyboardDisposable.dispose();
			hideKeyboardDisposable = null;
		}
		if (thirdDisposable != null) {
			thirdDisposable.dispose();
			thirdDisposable = null;
		}
		if (secondDisposable != null) {
			secondDisposable.dispose();
			secondDisposable = null;
		}

		super.onDestroy();
		DebugLog.info(getClass().getName(), "");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		DebugLog.info(getClass().getName(), "");
	}
	/**
	 * Returns true only when back was consumed. On Lollipop and later it acts only while the
	 * holder is shown: it clears the stickers flag, else hides a visible keyboard, else shows the
	 * comment bar and returns false. Earlier versions hide stickers, close the state and show the
	 * bar when stickers are displayed; otherwise they hide the keyboard and return false.
	 */
	public boolean handleBackPressed() {
		if (getContext() == null) {
			return false;
		}

		if(getActivity() == null) return false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (mStickersHolderVisible) {
				if (stickersDisplayed) {
					stickersDisplayed = false;
					return true;
				}

				if (keyboardVisible) {
					stickersDisplayed = false;
					hideKeyboard();
					return true;
				}

				showCommentBar();
			}
		} else {
			if (stickersDisplayed) {
				hideStickers(350);
				setStateClosed();
				showCommentBar();
				return true;
			} else {
				hideKeyboard();
			}
		}
		return false;
	}
	/**
	 * Calls onKeyboardHidden directly instead of waiting for the layout callback, so the padding
	 * and state change at once. A later callback repeats harmlessly because setStateClosed returns
	 * when already closed.
	 */
	public void hideKeyboard() {
		KeyboardUtils.hideKeyboard(commentEdit);
		onKeyboardHidden();
	}
	public void onStickersChanged() {
	}
	/**
	 * Clears the stickers flag before opening, so a keyboard that is shown always reports the open
	 * state.
	 */
	public void onKeyboardShown2() {
		keyboardVisible = true;
		DebugLog.info(getClass().getName(), "opasddd keyboardShown mStickersDisplayed=" + stickersDisplayed);
		hideStickers(0);
		setStateOpened();
	}

	private void showCommentBar() {
		bubbleView.setVisibility(View.GONE);
		showCommentBarButton.setVisibility(View.VISIBLE);
	}

	/**
	 * The state is closed only when stickers are not displayed.
	 */
	public void onKeyboardHidden2() {
		keyboardVisible = false;
		DebugLog.info(getClass().getName(), "opasddd keyboardHidden mStickersDisplayed=" + stickersDisplayed);
		if (!stickersDisplayed) {
			setStateClosed();
		}
	}
	private void showStickers(int delay) {
		onStickersChanged();
		if (getContext() == null) {
			return;
		}
		stickersDisplayed = true;
	}
	private void hideStickers(int delay) {
		if (getContext() == null) {
			return;
		}
		stickersDisplayed = false;
	}
	/**
	 * True while keyboardLayout has bottom padding for the keyboard.
	 */
	private boolean mStickersHolderVisible;

	/**
	 * Returns without changes before keyboardLayout exists or has layout params. The comment bar
	 * is shown only when a StateListener is set.
	 */
	private void hideStickersHolder() {
		DebugLog.info(getClass().getName(), "opasddd hideStickersHolder");
		if (keyboardLayout == null) {
			return;
		}
		if (keyboardLayout.getLayoutParams() == null) {
			return;
		}
		keyboardLayout.setPadding(0, 0, 0, 0);

		mStickersHolderVisible = false;
		setStateClosed();
		onCommentFocusChanged(false);

		if (stateListener != null) {
			showCommentBar();
		}
	}

	private void showStickersHolder() {
		DebugLog.info(getClass().getName(), "opasddd showStickersHolder");

		// The padding keeps the bar above the keyboard by the height from getStickersHeight.
		keyboardLayout.setPadding(0, 0, 0, getStickersHeight());

		mStickersHolderVisible = true;
		setStateOpened();
		onCommentFocusChanged(true);
	}

	/**
	 * Landscape uses presenter.getKeyboardHeight and portrait uses presenter.loadKeyboardHeight.
	 * Any other orientation, or a stored 0, falls back to a fresh KeyboardUtils measurement. The
	 * presenter must not be null while an activity is attached.
	 */
	private int getStickersHeight() {
		if(getActivity() == null) return 0;

		Configuration configuration = getActivity().getResources().getConfiguration();
		int orientation = configuration.orientation;
		int keyboardHeight = 0;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			keyboardHeight = presenter.getKeyboardHeight();
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			keyboardHeight = presenter.loadKeyboardHeight();
		}

		if (keyboardHeight == 0) {
			keyboardHeight = KeyboardUtils.getKeyboardHeight(orientation);
		}
		return keyboardHeight;
	}
	/**
	 * Records the measured keyboard height for the current orientation before padding, so
	 * getStickersHeight reads a fresh value. It then focuses the field and reopens mentions if the
	 * text still ends with "@".
	 */
	@Override
	public void onKeyboardShown() {
		if(getActivity() == null) return;

		Configuration configuration = getActivity().getResources().getConfiguration();
		int orientation = configuration.orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			presenter.setKeyboardHeight(KeyboardUtils.getKeyboardHeight(orientation));
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			presenter.saveKeyboardHeight(KeyboardUtils.getKeyboardHeight(orientation));
		}

		showStickersHolder();

		focusCommentEdit();
		if(String.valueOf(commentEdit.getText()).endsWith("@")) {
			updateMentions(true);
		}
	}

	@Override
	public int getScreenOrientation() {
		// With no activity it returns 1, the value of Configuration.ORIENTATION_PORTRAIT.
		if(getActivity() == null) return 1;
		return getActivity().getResources().getConfiguration().orientation;
	}

	@Override
	public void onKeyboardHidden() {
		hideStickersHolder();
        updateMentions(false);
	}

	/**
	 * Posted so that focus is requested after the current layout pass. The show button is hidden
	 * because the bar is now in use.
	 */
	private void focusCommentEdit() {
		Live.post(new Runnable() {
			@Override
			public void run() {
				commentEdit.setFocusable(true);
				commentEdit.requestFocus();
				if(showCommentBarButton.getVisibility() == View.VISIBLE) {
					showCommentBarButton.setVisibility(View.GONE);
				}
			}
		});
	}

	private void onCommentFocusChanged(boolean focused) {

	}

	public boolean canHideKeyboard() {
		return false;
	}
}
