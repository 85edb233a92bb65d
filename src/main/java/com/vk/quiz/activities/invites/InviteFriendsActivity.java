/*
 * Shows the user's friends as a selectable list and sends invites to the checked ones through the
 * streamQuiz.sendInvites request. onCreate wires the views, shows a list holding only a header
 * row, then starts loadFriends; typing in the search view swaps that load for a debounced user
 * search, and either result is rebuilt into adapter items by showFriends. searchSubscription holds
 * whichever load or search is running, so each new one disposes the previous and onDestroy
 * disposes the last. A local broadcast announcing new questions closes the screen.
 */
package com.vk.quiz.activities.invites;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.my.tracker.MyTracker;
import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.api.QuizRepository;
import com.vk.quiz.fragments.invite.FriendsAdapter;
import com.vk.quiz.helpers.CoinActionTracker;
import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.helpers.ReactiveVkRequest;
import com.vk.quiz.helpers.ViewTreeWalker;
import com.vk.quiz.widgets.CleverSearchView;
import com.vk.quiz.widgets.DividerDecoration;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import models.UserModel;

public class InviteFriendsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Shared repository singleton that supplies both the friend list and the user search.
     */
    QuizRepository dataSource = QuizRepository.getInstance();
    RecyclerView recyclerView;
    FriendsAdapter adapter;
    TextView title;
    ImageButton closeButton;
    /**
     * The friend load or search in flight; search disposes and replaces it, and the search
     * observer clears it when it completes or fails.
     */
    DisposableObserver searchSubscription;
    boolean inGame;

    /**
     * Finishes the screen when the broadcast's action extra equals
     * "com.vk.quiz.action.questions.new"; a broadcast without that extra throws a
     * NullPointerException in equals, which is caught and printed.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            try {
                action = intent.getStringExtra("action");
                if (action.equals("com.vk.quiz.action.questions.new")) {
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);
        // Read from the in_game extra, false when the extra is absent.
        inGame = getIntent().getBooleanExtra("in_game", false);
        ViewGroup rootLayout = findViewById(R.id.main_layout);
        // Below Lollipop the root layout gets an opaque white background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundColor(0xFFFFFFFF);
        }
        View toolbar = findViewById(R.id.fake_toolbar);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.addItemDecoration(new DividerDecoration());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Running total of vertical scroll since the listener was added, which serves as the
            // list's offset from the top.
            private int scrolledDistance = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrolledDistance += dy;
                // Past about 1 dp of scroll the toolbar gets a bottom divider, and it loses the
                // divider once back near the top; the null checks keep the background from being
                // set again on every scroll event.
                if (scrolledDistance > QuizUtils.dpToPxScaled(1.0F, recyclerView.getContext())) {
                    if (toolbar.getBackground() == null) {
                        toolbar.setBackgroundResource(R.drawable.bg_bottom_divider);
                    }
                } else {
                    if (toolbar.getBackground() != null) {
                        toolbar.setBackgroundDrawable(null);
                    }
                }
            }
        });
        title = findViewById(R.id.title);
        closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(this);
        TextView sendInvitesButton = findViewById(R.id.send_invites_button);
        sendInvitesButton.setTypeface(Live.getTypeface(Live.FontType.TYPE_BOLD));
        sendInvitesButton.setOnClickListener(this);
        ((CleverSearchView) findViewById(R.id.clever_search_view)).setCleverSearchViewListener(new CleverSearchView.SearchListener() {
            @Override
            public void onSearchModeChanged(boolean searchMode) {
                // Entering search mode hides the title and close button, and leaving it shows them
                // again.
                int visibility = searchMode ? View.GONE : View.VISIBLE;
                title.setVisibility(visibility);
                closeButton.setVisibility(visibility);
            }

            @Override
            public void onQueryChanged(String query) {
                // Each query change goes to search, which cancels the previous request before
                // starting a new one.
                search(query);
            }
        });
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, final WindowInsetsCompat insets) {
                DebugLog.info(getClass().getName(), "iuuasdasdcx main activity onApplyWindowInsets");
                // Pass the insets on to every view in the tree that fits system windows
                ViewTreeWalker.create(new ViewTreeWalker.ViewVisitor() {
                    @SuppressLint("NewApi")
                    @Override
                    public void visit(View view) {
                        if (view != null && view.getFitsSystemWindows()) {
                            DebugLog.info(getClass().getName(), "iuuasdasdcx OK view=" + view);
                            ViewCompat.dispatchApplyWindowInsets(view, insets);
                        }
                    }
                }).visitAll(rootLayout);
                // The insets are returned unconsumed after the walker has dispatched them.
                return insets;
            }
        });
        // The header-only list is on screen at once, and loadFriends replaces it when its list
        // completes.
        showHeaderOnly();
        loadFriends();
        LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, new IntentFilter("com.vk.quiz.action"));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onCreate and cancels any pending friend load or
        // search.
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (searchSubscription != null) {
            searchSubscription.dispose();
        }
    }

    private void showHeaderOnly() {
        List<UserModel> users = new ArrayList<>();
        final UserModel headerModel = new UserModel();
        headerModel.setHeader(true);
        headerModel.setId(-1);
        users.add(0, headerModel);
        showFriends(users);
    }

    private void loadFriends() {
        // Only the last list emitted before completion is shown; if the source completes without
        // emitting, users stays null and the header-only list remains.
        searchSubscription = dataSource.loadFriendList().subscribeWith(new DisposableObserver() {
            // The list stored by onNext(Object) is shown in onComplete() with a header inserted at
            // index 0.
            List<UserModel> users;

            @Override
            public void onNext(Object o) {
                setUsers((List<UserModel>) o);
            }

            @Override
            public void onComplete() {
                if (users != null) {
                    final UserModel headerModel = new UserModel();
                    headerModel.setHeader(true);
                    users.add(0, headerModel);
                    showFriends(users);
                }
            }

            public void setUsers(List<UserModel> users) {
                this.users = users;
            }

            @Override
            public void onError(Throwable e) {
                // An empty list ends the spinner header, as a load with no friends would.
                setUsers(new ArrayList<UserModel>());
                onComplete();
            }
        });
    }

    private void showFriends(List<UserModel> userModels) {
        List<Object> items = new ArrayList<>();
        // Lists of up to five entries, header included, are shown unchanged. Longer ones keep
        // their first six entries in the given order, then sort the rest by first name under
        // one-letter section strings. For example, a header plus eight users gives the header and
        // users one to five first, and the remaining Boris, Anna and Alex become "A", Alex, Anna,
        // "B", Boris.
        if (userModels.size() > 5) {
            for (int i = 0; i < Math.min(userModels.size(), 6); i ++) {
                items.add(userModels.get(i));
            }
            // Clearing the subList removes those six entries from the caller's list itself, so
            // only the rest is sorted and split into sections.
            userModels.subList(0, Math.min(userModels.size(), 6)).clear();
            if (userModels.size() > 0) {
                java.text.Collator collator = java.text.Collator.getInstance(Locale.getDefault());
                collator.setStrength(java.text.Collator.PRIMARY);
                Collections.sort(userModels, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        return compareByName((UserModel) o1, (UserModel) o2);
                    }

                    public int compareByName(UserModel o1, UserModel o2) {
                        // String.compareTo orders names by character values.
                        return o1.getFirstName().compareTo(o2.getFirstName());
                    }
                });
                // Starts as "." so the first sorted user opens a section unless the name begins
                // with a dot; an empty first name makes substring(0, 1) throw.
                String prevFirstChar = ".";
                for (int i = 0; i < userModels.size(); i++) {
                    UserModel userModel = userModels.get(i);
                    String firstChar = userModel.getFirstName().substring(0, 1);
                    if (prevFirstChar.equals(firstChar)) {
                        items.add(userModel);
                    } else {
                        items.add(firstChar);
                        items.add(userModel);
                        prevFirstChar = firstChar;
                    }
                }
            }
        } else {
            items.addAll(userModels);
        }
        // A new adapter replaces the old one on each call.
        adapter = new FriendsAdapter(this, items, false);
        recyclerView.setAdapter(adapter);
    }

    private void search(String query) {
        if (searchSubscription != null) {
            searchSubscription.dispose();
            searchSubscription = null;
        }
        // A null or empty query reloads the full friend list.
        if (query == null || query.length() == 0) {
            loadFriends();
        } else {
            // The 300 ms debounce drops a result that is followed by another within that time.
            // RxJava times debounce on its computation scheduler by default, so onComplete posts
            // the list to the UI thread.
            searchSubscription = dataSource.searchUsers(query).debounce(300, TimeUnit.MILLISECONDS).subscribeWith(new DisposableObserver() {

                List<UserModel> users;

                @Override
                public void onNext(Object o) {
                    setUsers((List<UserModel>) o);
                }

                @Override
                public void onComplete() {
                    if (users != null) {
                        final UserModel headerModel = new UserModel();
                        headerModel.setHeader(true);
                        users.add(0, headerModel);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showFriends(users);
                            }
                        });
                    }
                    searchSubscription = null;
                }

                @Override
                public void onError(Throwable e) {
                    searchSubscription = null;
                }

                public void setUsers(List<UserModel> users) {
                    this.users = users;
                }
            });
        }
    }

    private void closeScreen() {
        finish();
    }

    private void sendInvites() {
        FriendsAdapter adapter = (FriendsAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            StringBuilder stringBuilder = new StringBuilder();
            int count = 0;
            boolean intentToInvite = false;
            // Only users that are both returned by getSelectedUsers and checked are sent, and the
            // ids are joined with a trailing comma; for example, ids 12 and 34 give "12,34,".
            for (UserModel userModel : adapter.getSelectedUsers()) {
                if (userModel.isChecked()) {
                    stringBuilder.append(userModel.getId());
                    stringBuilder.append(",");
                    count++;
                    intentToInvite = true;
                }
            }
            // With nothing checked no request is made and the screen stays open.
            if (intentToInvite == false) {
                return;
            }
            // The count is copied into a final local so the anonymous listener can read it.
            final int finalCount = count;
            new ReactiveVkRequest<>("streamQuiz.sendInvites").addParameter("user_ids", stringBuilder.toString()).executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    // On success the coin tracker and the analytics event get the invite count,
                    // the caller receives RESULT_OK, a toast confirms and the screen closes.
                    CoinActionTracker.getInstance().trackAction("invite_friends", finalCount);
                    setResult(RESULT_OK);
                    Toast.makeText(Live.appContext, Live.appContext.getString(R.string.invites_sent), Toast.LENGTH_SHORT).show();
                    DebugLog.info("Invite complete", response.responseString);
                    closeScreen();
                    super.onComplete(response);
                    Map<String, String> yametricaProps = new HashMap<>();
                    yametricaProps.put("invites_count", String.valueOf(finalCount));
                    MyTracker.trackInviteEvent(yametricaProps);
                }

                @Override
                public void onError(VKError error) {
                    // Errors are only logged, and the screen stays open.
                    DebugLog.info("Invite error", error.toString());
                    super.onError(error);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Send runs sendInvites; close finishes without setting a result.
        switch (v.getId()) {
            case R.id.send_invites_button:
                sendInvites();
                break;
            case R.id.close:
                finish();
                break;
        }
    }
}
