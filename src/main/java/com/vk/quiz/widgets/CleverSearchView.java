/*
 * A horizontal search bar that switches between a collapsed state (spacer and search icon) and an
 * expanded state (back arrow, text field, and an icon that clears or closes). Whether searchInput
 * is VISIBLE is the only state flag, and isSearchVisible reads it to decide what the right-hand
 * icon does. Query text reaches the SearchListener in two ways. Each text change posts a
 * notification that replaces any one still pending, and the search or enter key reports the text
 * at once. openSearch and closeSearch report the mode change, and closeSearch also reports an
 * empty query.
 */
package com.vk.quiz.widgets;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.helpers.KeyboardUtils;
import com.vk.quiz.helpers.QuizUtils;

public class CleverSearchView extends LinearLayoutCompat {
    /**
     * May be null; every callback in this view checks it before calling.
     */
    private SearchListener listener;

    private CleverImageView firstIcon, secondIcon;
    private AppCompatEditText searchInput;
    private View spacerView;
    /**
     * Holds the most recently posted query notification so that the next text change can cancel it
     * before it runs; only the text watcher reads or writes it.
     */
    private Runnable pendingSearchRunnable;

    public CleverSearchView(final Context context) {
        super(context);
        init(context);
    }

    public CleverSearchView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CleverSearchView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setPadding(dpToPx(8), dpToPx(4), 0, 0);

        //first icon
        firstIcon = new CleverImageView(context);
        firstIcon.setImageColorResource(R.color.quiz_man_accent_color);
        firstIcon.setImageResource(R.drawable.back_arrow_24);
        // Hidden until openSearch shows it; tapping it closes search the same way as closeSearch.
        firstIcon.setVisibility(GONE);
        firstIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });
        addView(firstIcon, new LayoutParams(dpToPx(48), dpToPx(48)));

        //search text input
        searchInput = new AppCompatEditText(context);
        searchInput.setVisibility(GONE);
        searchInput.setTypeface(Live.getTypeface(Live.FontType.TYPE_MEDIUM));
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        searchInput.setSingleLine(true);
        searchInput.setBackgroundColor(Color.TRANSPARENT);
        searchInput.setPadding(0, 0, 0, 0);
        // OR-ing keeps the existing input-type bits and only adds the no-suggestions flag.
        searchInput.setInputType(searchInput.getInputType() | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        searchInput.setTextIsSelectable(false);
        // Returning false from onCreateActionMode stops the selection action mode (the copy/paste
        // toolbar) from starting on this field.
        searchInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A call without a KeyEvent is ignored; only the search key on release or enter on
                // press hide the keyboard and report the current text straight away, skipping the
                // posted path.
                if (event != null) {
                    if ((event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) ||
                            (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        KeyboardUtils.hideKeyboard(searchInput);
                        if (listener != null) {
                            listener.onQueryChanged(String.valueOf(searchInput.getText()));
                        }
                    }
                }
                // Returning false does not consume the action, so the TextView still runs its
                // default handling.
                return false;
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // If the previous notification has not run yet it is dropped, so several changes
                // made before it runs end in one listener call carrying the latest text.
                if (pendingSearchRunnable != null) {
                    Live.removeCallbacks(pendingSearchRunnable);
                }

                //replace the pending query notification with the latest text
                Live.post(pendingSearchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onQueryChanged(String.valueOf(s));
                        }
                    }
                });

                //dim the icon while the query is empty
                secondIcon.setAlpha(s == null || s.length() == 0 ? 0.6f : 1f);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchInput.setHint(R.string.search);
        // The input and the spacer both have weight 1, and one of them is GONE at all times, so
        // whichever is visible fills the space between the two 48dp icons.
        LayoutParams inputParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
        inputParams.setMargins(dpToPx(6), 0, 0, 0);
        addView(searchInput, inputParams);

        //spacer view
        spacerView = new View(context);
        addView(spacerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));

        //secondIcon
        secondIcon = new CleverImageView(context);
        secondIcon.setImageColorResource(R.color.quiz_man_accent_color);
        secondIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // In search mode the icon clears the text or closes search; outside search mode it
                // opens search.
                if (isSearchVisible()) {
                    onClearClicked();
                } else {
                    openSearch();
                }
            }
        });
        addView(secondIcon, new LayoutParams(dpToPx(48), dpToPx(48)));

        // The starting icon; openSearch swaps it for the back icon and closeSearch restores it.
        secondIcon.setImageResource(R.drawable.search_24);
    }

    private int dpToPx(float dp) {
        return QuizUtils.dpToPxScaled(dp, getContext());
    }

    public void setCleverSearchViewListener(SearchListener l) {
        this.listener = l;
    }

    public interface SearchListener {
        void onSearchModeChanged(boolean isOpened);

        void onQueryChanged(String query);
    }

    /**
     * Works in two steps. A tap with text clears it, which fires the text watcher and queues an
     * empty query. A further tap on the empty field closes search.
     */
    private void onClearClicked() {
        if (searchInput.getText().length() == 0) {
            closeSearch();
        } else {
            searchInput.setText("");
        }
    }

    /**
     * Text is left in the field here; openSearch empties it next time. The listener gets mode
     * false and then an empty query directly, without waiting for a posted notification.
     */
    public void closeSearch() {
        spacerView.setVisibility(VISIBLE);
        searchInput.setVisibility(GONE);
        searchInput.clearFocus();
        secondIcon.setAlpha(1f);
        secondIcon.setImageResource(R.drawable.search_24);
        KeyboardUtils.hideKeyboard(searchInput);
        firstIcon.setVisibility(GONE);
        if (listener != null) {
            listener.onSearchModeChanged(false);
            listener.onQueryChanged("");
        }
    }

    public void hideKeyboard() {
        KeyboardUtils.hideKeyboard(searchInput);
    }

    /**
     * The listener hears about the mode change before setText(""), and that setText also fires the
     * text watcher, which queues an empty-query notification.
     */
    public void openSearch() {
        spacerView.setVisibility(GONE);
        secondIcon.setImageResource(R.drawable.back_blue_24);
        searchInput.setVisibility(VISIBLE);
        firstIcon.setVisibility(VISIBLE);
        if (listener != null) {
            listener.onSearchModeChanged(true);
        }

        searchInput.setText("");
        // Focus and keyboard are deferred to the view's message queue so they run after the
        // visibility changes made in this call.
        searchInput.post(new Runnable() {
            @Override
            public void run() {
                searchInput.requestFocus();
                KeyboardUtils.showKeyboard(searchInput, false);
            }
        });
    }

    private boolean isSearchVisible() {
        return searchInput.getVisibility() == VISIBLE;
    }
}
