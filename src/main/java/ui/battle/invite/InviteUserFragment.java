/*
 * Screen for choosing a battle opponent. It shows the user's battle friends in a grid and, as text
 * is typed in the search box, replaces them with search results. A single field, searchRequest,
 * holds whichever request is running: search() disposes it before starting another, and onDestroy
 * disposes whatever is left. Friend lists are shown ranked and search results unranked, and the
 * grid's span sizes and divider drawing follow that flag. Picking a user, a negative-id entry or
 * the random-player option calls GameLoaderFragment's show.
 */
package ui.battle.invite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.WindowInsetsCompat;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vk.quiz.R;
import com.vk.quiz.api.QuizRepository;
import com.vk.quiz.api.SceneService;
import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.helpers.KeyboardUtils;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.helpers.ViewTreeWalker;

import kit.KitFragment;
import ui.battle.gameloader.GameLoaderFragment;
import ui.battle.history.BattleHistoryFragment;

import java.util.List;
import java.util.concurrent.TimeUnit;

import models.UserModel;

public class InviteUserFragment extends KitFragment implements View.OnClickListener, BattleInviteAdapter.InviteListener {

    /**
     * Shared repository that supplies both the friend list and user search results.
     */
    QuizRepository userRepository = QuizRepository.getInstance();
    BattleInviteAdapter adapter;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    /**
     * Set by loadUsers and by search(); search() disposes the old request before replacing it, so
     * results from an outdated query never reach the list.
     */
    io.reactivex.observers.DisposableObserver searchRequest;
    ImageButton closeButton;
    /**
     * Last text passed to search(). It is null until the first search and "" after the box is
     * cleared.
     */
    private String searchQuery;
    AppCompatEditText searchEditText;

    /**
     * Adds a new instance through SceneService's animated fragment transition.
     */
    public static void open() {
        SceneService.getInstance().addFragmentWithAnimation(new InviteUserFragment(), 1);
    }

    private void configureSpanSize(final GridLayoutManager layoutManager, final boolean rankOnTop) {
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int pos) {
                // On the 3-column grid with rankOnTop false, positions 0–5 fill two rows of three,
                // and position 6 and every later one takes a full row. With rankOnTop true, every
                // item takes one column.
                return pos > 5 && !rankOnTop ? 3 : 1;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // searchRequest holds the friend list load or the request started in search(). A search
        // clears it when it completes or fails.
        if (this.searchRequest != null) searchRequest.dispose();
    }

    private void loadUsers() {
        progressBar.setVisibility(View.VISIBLE);
        // Shows the spinner, then keeps the last list received and displays it ranked on
        // completion.
        searchRequest = userRepository.loadBattleFriends().subscribeWith(new io.reactivex.observers.DisposableObserver() {
            List<UserModel> users;

            // Each list received replaces the previous one, and onComplete() below shows the last
            // one kept.
            @Override
            public void onNext(Object o) {
                List<UserModel> list = (List<UserModel>) o;
                storeUsers(list);
            }

            @Override
            public void onComplete() {
                // The spinner hides whatever the outcome, but the grid is replaced only if at
                // least one list arrived.
                progressBar.setVisibility(View.GONE);
                if (users != null) {
                    showUsers(users, true);
                    configureSpanSize((GridLayoutManager) recyclerView.getLayoutManager(), false);
                }
            }

            @Override
            public void onError(Throwable e) {
                // On failure the previous adapter and list stay on screen.
                progressBar.setVisibility(View.GONE);
            }

            public void storeUsers(List<UserModel> result) {
                users = result;
            }
        });
    }

    /**
     * Builds a fresh adapter on each call, with this fragment as its listener, and the rank flag
     * decides whether the ranked layout and dividers apply.
     */
    private void showUsers(List<UserModel> users, boolean rank) {
        this.adapter = new BattleInviteAdapter(getActivity(), users, rank);
        this.adapter.setListener(this);
        recyclerView.setAdapter(this.adapter);
        // The list starts fully transparent before QuizUtils.animateAlpha runs on it.
        recyclerView.setAlpha(0f);
        QuizUtils.animateAlpha(true, recyclerView);
    }

    private void search(String query) {

        // Repeated text is ignored. For example, the keyboard's search action arriving after
        // afterTextChanged has already searched the same string starts no second request.
        if (searchQuery != null && searchQuery.equals(query)) {
            return;
        }
        searchQuery = query;

        // Cancels the running friend load or search so that its late results cannot replace the
        // new ones.
        if (searchRequest != null) {
            searchRequest.dispose();
            searchRequest = null;
        }

        // An empty query goes back to the ranked friend list rather than searching.
        if (query == null || query.length() == 0) {
            loadUsers();
            return;
        }
        // debounce holds each emitted list for 300 ms and drops it if another list follows within
        // that time; only the last list kept is shown on completion.
        searchRequest = userRepository.searchUsers(query).debounce(300L, TimeUnit.MILLISECONDS).subscribeWith(new io.reactivex.observers.DisposableObserver() {
            List<UserModel> users;

            @Override
            public void onNext(Object o) {
                List<UserModel> list = (List<UserModel>) o;
                storeUsers(list);
            }

            @Override
            public void onComplete() {

                // The fragment may already be detached when results arrive; in that case nothing
                // is shown.
                Activity activity = getActivity();
                if (activity == null) return;


                if (users != null) {
                    // View changes are posted to the UI thread because debounce delivers on
                    // RxJava's computation scheduler.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showUsers(users, false);
                            // Search results are unranked, so rankOnTop true gives every item a
                            // single column, three per row.
                            configureSpanSize((GridLayoutManager) recyclerView.getLayoutManager(), true);
                        }
                    });

                }
                searchRequest = null;
            }

            @Override
            public void onError(Throwable e) {
                // A failed search only clears the handle, and the current list stays.
                searchRequest = null;
            }

            public void storeUsers(List<UserModel> result) {
                users = result;
            }
        });
    }

    private void openGame(UserModel model, boolean random) {
        // Only the user and the random flag vary here; the other three arguments are always null,
        // -1 and null.
        GameLoaderFragment.Companion.show(null, -1l, model, random, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                finishScreen();
                break;
            case R.id.history:
                BattleHistoryFragment.Companion.newInstance(false);
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hides the keyboard when another screen covers this one, since the fragment is hidden
        // rather than destroyed.
        if (hidden) {
            KeyboardUtils.hideKeyboard(searchEditText);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // While visible, the window neither resizes nor pans for the keyboard. onStop switches it
        // to ADJUST_PAN, not back to whatever mode was set before.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onRandomPlayerClicked() {
        openGame(null, true);
    }

    @Override
    public void onUserSelected(UserModel user) {
        KeyboardUtils.hideKeyboard(searchEditText);
        // An entry with a negative id behaves like the random-player option.
        if (user.getId() < 0) {
            openGame(null, true);
        } else {
            openGame(user, false);
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, and the view is returned for the base class to attach.
        View rootView = inflater.inflate(R.layout.invite_user_game_fragment, null, false);
        // The default scale value becomes the layout's bottom padding in pixels.
        int margin = (int) QuizUtils.getDefaultScale(getContext());
        final ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.main_layout);

        layout.setPadding(0, 0, 0, margin);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        // Three columns, with the ranked span rule applied at once to match the friend list that
        // loadUsers shows first.
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        configureSpanSize(layoutManager, false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            // ARGB colour: white at alpha 0x15, that is 21 of 255.
            private final Drawable divider = new ColorDrawable(Color.parseColor("#15ffffff"));

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                // Dividers are drawn only when there is an adapter and it is in ranking mode.
                if (parent.getAdapter() == null) return;
                if (!((BattleInviteAdapter) parent.getAdapter()).isUseRanking()) return;

                int left = 0;
                final int right = parent.getWidth();

                final int childCount = parent.getChildCount();
                // dividers start after the first six ranked items
                int i0 = Math.max(0, 6 - ((GridLayoutManager) parent.getLayoutManager()).findFirstVisibleItemPosition());
                // Child i is treated as position firstVisible + i. If the first visible position
                // is 2, i0 is 4, so child 4 (position 6) gets the first divider; once position 6
                // or later is first, i0 is 0.
                for (int i = i0; i < childCount; i++) {
                    final View child = parent.getChildAt(i);
                    final int top = child.getTop();
                    // Each divider is a 1 dp line along the child's top edge, spanning the full
                    // width of the list.
                    final int bottom = child.getTop() + QuizUtils.dpToPx(1.0F);

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }

        });

        closeButton = (ImageButton) rootView.findViewById(R.id.close);
        closeButton.setOnClickListener(this);
        searchEditText = (AppCompatEditText) rootView.findViewById(R.id.edit_text);
        final ImageButton clearButton = (ImageButton) rootView.findViewById(R.id.clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, which calls search("") and so reloads
                // the friend list.
                searchEditText.getText().clear();
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is shown only while the box holds text.
                clearButton.setVisibility(s == null || s.length() == 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit searches; search() ignores unchanged text and cancels the previous
                // request.
                search(s.toString());
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the IME search action is consumed; for any other action the method returns
                // false, so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(v.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });
        // Walks every view under the layout and dispatches the insets to each one that has
        // fitsSystemWindows set. The insets are returned unconsumed.
        android.support.v4.view.ViewCompat.setOnApplyWindowInsetsListener(layout, new android.support.v4.view.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                DebugLog.info(getClass().getName(), "iuuasdasdcx main activity onApplyWindowInsets");
                ViewTreeWalker.create(new ViewTreeWalker.ViewVisitor() {
                    @SuppressLint("NewApi")
                    @Override
                    public void visit(View view) {
                        if (view != null && view.getFitsSystemWindows()) {
                            DebugLog.info(getClass().getName(), "iuuasdasdcx OK view=" + view);
                            android.support.v4.view.ViewCompat.dispatchApplyWindowInsets(view, insets);
                        }
                    }
                }).visitAll(layout);
                return insets;
            }
        });

        // Must run after recyclerView and progressBar are assigned above, because loadUsers and
        // its callbacks use both of them.
        loadUsers();
        rootView.findViewById(R.id.history).setOnClickListener(this);
        return rootView;
    }

    @Override
    public String getScreenName() {
        return "INVITE_USER_IN_GAME_FRAGMENT";
    }
}
