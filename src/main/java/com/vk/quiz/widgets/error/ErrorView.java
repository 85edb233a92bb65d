/*
 * Shows a vertical, horizontally centred error panel, inflated from a layout, with a message and a
 * retry button in the app's medium and bold typefaces. showError sets the message and listener,
 * and the button appears only when a listener is given. A button click forwards to whichever
 * listener was stored last. The view keeps no presenter: setPresenter ignores its argument and
 * getPresenter returns null.
 */
package com.vk.quiz.widgets.error;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.quiz.Live;
import com.vk.quiz.R;

public class ErrorView extends LinearLayout implements ErrorContract.View2 {

    private final TextView retryButton;
    private final TextView messageText;

    private String message;
    private String buttonText;

    private ErrorContract.RetryListener retryListener;

    public ErrorView(Context context) {
        this(context, null);
    }

    public ErrorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ErrorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view adds the layout's children into this LinearLayout, so the lookups
        // below search its own subtree.
        View rootView = inflater.inflate(R.layout.live_error_new, this, true);
        retryButton = (TextView)rootView.findViewById(R.id.liveErrorButton);
        retryButton.setTypeface(Live.getTypeface(Live.FontType.TYPE_BOLD));
        messageText = (TextView)rootView.findViewById(R.id.liveErrorText);
        messageText.setTypeface(Live.getTypeface(Live.FontType.TYPE_MEDIUM));

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so a later showError replaces the target of
                // an earlier click handler.
                if (retryListener != null) {
                    retryListener.onRetry();
                }
            }
        });
    }

    public void showError(String message, String buttonText, ErrorContract.RetryListener listener) {
        this.message = message;
        this.buttonText = buttonText;
        retryListener = listener;
        messageText.setText(this.message);

        // Without a listener, buttonText is stored but never shown.
        if (retryListener == null) {
            retryButton.setVisibility(View.GONE);
        } else {
            retryButton.setVisibility(View.VISIBLE);
            retryButton.setText(this.buttonText);
        }
    }

    @Override
    public void setPresenter(ErrorContract.Presenter p) {

    }

    public ErrorContract.Presenter getPresenter() {
        return null;
    }
}
