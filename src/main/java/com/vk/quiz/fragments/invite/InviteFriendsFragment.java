/*
 * Runs the invite-friends screen. It first shows a spinner header, then loads the friend list from
 * QuizRepository and renders it through FriendsAdapter: the first entries stay in order and the
 * rest are sorted and split under first-letter section titles. Typing in the search view replaces
 * the list with debounced user-search results, and clearing the query reloads the friends.
 * searchSubscription holds whichever request is current; it is disposed before a new one starts
 * and in onDestroy. The send button posts the ids of checked users to streamQuiz.sendInvites and
 * closes the screen on success, and a local broadcast announcing a new question also closes it.
 */
package com.vk.quiz.fragments.invite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.WindowInsetsCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.my.tracker.MyTracker;
import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.api.QuizRepository;
import com.vk.quiz.api.SceneService;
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

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kit.KitFragment;
import models.UserModel;

public class InviteFriendsFragment extends KitFragment implements View.OnClickListener{
    RecyclerView friendsList;
    TextView titleView;
    ImageButton closeButton;

    FriendsAdapter adapter;
    /**
     * The same repository instance serves both the friend load and the user search.
     */
    QuizRepository friendsRepository = QuizRepository.getInstance();
    CleverSearchView searchView;
    /**
     * Holds the friend list load or search in progress. It is replaced on every new query and
     * released in onDestroy and on a new query.
     */
    io.reactivex.observers.DisposableObserver searchSubscription;
    /**
     * The last query passed to searchFriends, used to skip repeats. It is null until the first
     * query arrives.
     */
    String searchQuery;

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(newQuestionReceiver);

        if (searchSubscription != null) {
            searchSubscription.dispose();
        }
    }

    /**
     * Fills the list with a single header whose id is -1. FriendsAdapter reads that id as the
     * signal to show its spinner, which stays until loadFriends or a search replaces the adapter.
     */
    private void showLoadingHeader() {
        List<UserModel> users = new ArrayList<>();
        UserModel headerModel = new UserModel();
        headerModel.setHeader(true);
        headerModel.setId(-1);
        users.add(0, headerModel);

        populateList(users);
    }

    private void loadFriends() {
        // Stored in searchSubscription so that a new query or onDestroy can dispose it before its
        // result arrives.
        searchSubscription = friendsRepository.loadFriendList().subscribeWith(new io.reactivex.observers.DisposableObserver() {
            // The list from onNext(Object) is held here until onComplete() runs. If onNext(Object)
            // never delivered a list, the screen is not repopulated.
            List<UserModel> pendingUsers;

            @Override
            public void onNext(Object userModels) {
                // Each onNext overwrites the previous list, so only the last list emitted is
                // shown.
                setUsers((List<UserModel>) userModels);
            }

            @Override
            public void onComplete() {
                if (pendingUsers != null) {
                    UserModel headerModel = new UserModel();
                    headerModel.setHeader(true);
                    // The new header is added without setId(-1), unlike the placeholder in
                    // showLoadingHeader.
                    pendingUsers.add(0, headerModel);

                    populateList(pendingUsers);
                }
            }

            public void setUsers(List<UserModel> users) {
                pendingUsers = users;
            }

            @Override
            public void onError(Throwable throwable) {
                // An empty list ends the spinner header, as a load with no friends would.
                setUsers(new ArrayList<UserModel>());
                // Reuses the normal completion path, so an error leaves only the header on screen.
                onComplete();
            }
        });
    }

    /**
     * Copies the first six entries, header included, as they are, then clears them out of items,
     * which changes the caller's list. For example, 9 entries give the header and five friends
     * unchanged, followed by the other three sorted by first name, each new first letter preceded
     * by a section title. Five or fewer entries are shown as given, with no titles. A new adapter
     * is set each time, so checked state lives only in the models that are passed in.
     */
    private void populateList(List<UserModel> items) {
        List<Object> mergedItems = new ArrayList<>();

        //If there are less than 6 items just add them to list.
        //If there are more than 5 items, then keep the first ones and group the rest by first letter
        if (items.size() > 5) {
            //Add the first 6 items of the list (including the header)
            for (int i = 0; i < Math.min(items.size(), 6); i++) {
                mergedItems.add(items.get(i));
            }

            //Remove those items from our source list
            List<UserModel> sourceList = items.subList(0, Math.min(items.size(), 6));
            sourceList.clear();

            //if there are still some, then we should put them in categories
            if (items.size() > 0) {
                Collator instance = Collator.getInstance(Locale.getDefault());
                instance.setStrength(Collator.PRIMARY);
                Collections.sort(items, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareByName((UserModel) lhs, (UserModel) rhs);
                    }
                    private int compareByName(UserModel left, UserModel right){
                        // String.compareTo orders by UTF-16 code values, so case and accents sort
                        // by code, not by dictionary order. First names must be non-null.
                        return left.getFirstName().compareTo(right.getFirstName());
                    }
                });

                // Starts with a dot so the first name opens a section unless it begins with a dot
                // itself. Alex, Anna and Boris, for example, yield "A", Alex, Anna, "B", Boris.
                String section = ".";
                for (int i = 0; i < items.size(); i++) {
                    UserModel model = items.get(i);

                    // Takes the first UTF-16 char as the section key. First names must be
                    // non-empty, because substring(0, 1) throws on an empty string.
                    String sectionValue = model.getFirstName().substring(0, 1);
                    if (section.equals(sectionValue)) {
                        mergedItems.add(model);
                    } else {
                        section = sectionValue;
                        mergedItems.add(section);
                        mergedItems.add(model);
                    }
                }
            }
        } else {
            mergedItems.addAll(items);
        }

        adapter = new FriendsAdapter(getActivity(), mergedItems, false);
        friendsList.setAdapter(adapter);
    }

    private void searchFriends(final String query) {
        //If we are already searching for the same query, do not do it once again
        if (searchQuery != null && searchQuery.equals(query)) {
            return;
        }

        searchQuery = query;
        // The previous request is disposed first so that its late result cannot overwrite the list
        // for the new query.
        if (searchSubscription != null) {
            searchSubscription.dispose();
            searchSubscription = null;
        }

        // A null or empty query means the search was cleared, so the full friend list is loaded
        // again instead.
        if (query == null || query.length() == 0) {
            loadFriends();
            return;
        }

        // debounce drops any result followed within 300 ms by another from the same stream. When
        // the stream completes, the last pending result is still delivered.
        searchSubscription = friendsRepository.searchUsers(query).debounce(300L, TimeUnit.MILLISECONDS).subscribeWith(new io.reactivex.observers.DisposableObserver() {
            List<UserModel> pendingUsers;

            @Override
            public void onNext(Object userModels) {
                setUsers((List<UserModel>) userModels);
            }

            @Override
            public void onComplete() {
                final Activity activity = getActivity();
                // Results that arrive after the fragment has left its activity are dropped.
                if (activity == null) {
                    return;
                }

                if (pendingUsers != null) {
                    UserModel headerModel = new UserModel();
                    headerModel.setHeader(true);
                    pendingUsers.add(0, headerModel);

                    // Posted to the UI thread because populateList replaces the RecyclerView's
                    // adapter.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            populateList(pendingUsers);
                        }
                    });
                }

                // Cleared so that onDestroy and the next query do not dispose an observer that has
                // already finished.
                searchSubscription = null;
            }

            public void setUsers(List<UserModel> users) {
                pendingUsers = users;
            }

            @Override
            public void onError(Throwable throwable) {
                // On error the current list stays as it is and only the subscription reference is
                // dropped.
                searchSubscription = null;
            }
        });
    }

    /**
     * Sends one request for all checked users. For example, users 12 and 34 checked give user_ids
     * "12,34," with a trailing comma and an invitesCount of 2. Nothing is sent when no user is
     * checked. On an error the request is only logged and the screen stays open.
     */
    private void sendInvites() {
        FriendsAdapter adapter = (FriendsAdapter) friendsList.getAdapter();
        if (adapter != null) {
            StringBuilder userIds = new StringBuilder();
            List<UserModel> users = adapter.getSelectedUsers();
            // Must be final because the anonymous listener below captures it.
            final int invitesCount;

            int selectedUsers = 0;
            for (UserModel user : users) {
                if (user.isChecked()) {
                    userIds.append(user.getId()).append(",");
                    selectedUsers++;
                }
            }

            if (selectedUsers == 0) {
                return;
            }

            invitesCount = selectedUsers;

            new ReactiveVkRequest<>("streamQuiz.sendInvites")
                    .addParameter("user_ids", userIds.toString())
                    .executeWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            // The coin action and the tracker event both carry the number of users
                            // invited, not the number of requests.
                            CoinActionTracker.getInstance().trackAction("invite_friends", invitesCount);
                            DebugLog.info("Invite complete", response.responseString);
                            super.onComplete(response);

                            Map<String, String> map = new HashMap<String, String>();
                            map.put("invites_count", String.valueOf(invitesCount));
                            MyTracker.trackInviteEvent(map);

                            finishScreen();
                        }

                        @Override
                        public void onError(VKError error) {
                            DebugLog.info("Invite error", error.toString());
                            super.onError(error);
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                finishScreen();
                break;

            case R.id.send_invites_button:
                sendInvites();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // ADJUST_NOTHING keeps the window from resizing or panning when the keyboard opens while
        // this screen is started. onStop switches it to ADJUST_PAN.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    public static void showInviteScreen() {
        SceneService.getInstance().addFragmentWithAnimation(new InviteFriendsFragment(), 1);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_invite_friends, null, false);
        int zPlayScore = (int) QuizUtils.getDefaultScale(getContext());
        final ViewGroup mainLayout = (ViewGroup) rootView.findViewById(R.id.main_layout);
        // Below Lollipop the main layout gets a plain white background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mainLayout.setBackgroundColor(0xFFFFFFFF);
        }

        // The bottom padding is the value from getDefaultScale, truncated to int.
        mainLayout.setPadding(0, 0, 0, zPlayScore);
        final View fakeToolbar = rootView.findViewById(R.id.fake_toolbar);
        friendsList = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        friendsList.addItemDecoration(new DividerDecoration());
        friendsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        friendsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int scrollOffset = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollOffset += dy;

                // Past 1dp of downward scroll the fake toolbar gets a bottom divider, which is
                // removed again near the top. The null checks stop the background from being reset
                // on every scroll event.
                if (scrollOffset > QuizUtils.dpToPxScaled(1f, recyclerView.getContext())) {
                    if (fakeToolbar.getBackground() == null) {
                        fakeToolbar.setBackgroundResource(R.drawable.bg_bottom_divider);
                    }
                } else if (fakeToolbar.getBackground() != null) {
                    fakeToolbar.setBackgroundDrawable(null);
                }
            }
        });

        titleView = (TextView) rootView.findViewById(R.id.title);
        closeButton = (ImageButton) rootView.findViewById(R.id.close);
        closeButton.setOnClickListener(this);

        TextView inviteFriendsButton = (TextView) rootView.findViewById(R.id.send_invites_button);
        inviteFriendsButton.setTypeface(Live.getTypeface(Live.FontType.TYPE_BOLD));
        inviteFriendsButton.setOnClickListener(this);
        searchView = (CleverSearchView) rootView.findViewById(R.id.clever_search_view);
        searchView.setCleverSearchViewListener(new CleverSearchView.SearchListener() {
            @Override
            public void onSearchModeChanged(boolean enabled) {
                // While search mode is on, the title and close button are hidden.
                int visibility = enabled ? View.GONE : View.VISIBLE;
                titleView.setVisibility(visibility);
                closeButton.setVisibility(visibility);
            }

            @Override
            public void onQueryChanged(String query) {
                searchFriends(query);
            }
        });

        // Forwards the insets to every descendant of mainLayout that has fitsSystemWindows set. It
        // returns them unconsumed, so those views apply the insets themselves.
        android.support.v4.view.ViewCompat.setOnApplyWindowInsetsListener(mainLayout, new android.support.v4.view.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, final WindowInsetsCompat insets) {
                DebugLog.info(getClass().getName(), "iuuasdasdcx main activity onApplyWindowInsets");
                ViewTreeWalker.create(new ViewTreeWalker.ViewVisitor() {
                    @Override
                    @SuppressLint({"NewApi"})
                    public void visit(View child) {
                        if ((child != null) && (child.getFitsSystemWindows())) {
                            DebugLog.info(getClass().getName(), "iuuasdasdcx OK view=" + child);
                            android.support.v4.view.ViewCompat.dispatchApplyWindowInsets(child, insets);
                        }
                    }
                }).visitAll(mainLayout);
                return insets;
            }
        });

        // The header goes in first so the spinner is visible while loadFriends runs.
        showLoadingHeader();
        loadFriends();

        // Registered here and removed in onDestroy. The filter matches only the
        // "com.vk.quiz.action" broadcast action.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(newQuestionReceiver, new IntentFilter("com.vk.quiz.action"));
        return rootView;
    }

    public BroadcastReceiver newQuestionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A missing extra leaves action null. The resulting exception from equals is
                // caught and printed, and the screen stays open.
                String action = intent.getStringExtra("action");

                if (action.equals("com.vk.quiz.action.questions.new")) {
                    finishScreen();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Hides the soft keyboard whenever another fragment covers this one.
        if (hidden) {
            searchView.hideKeyboard();
        }
    }

    @Override
    public String getScreenName() {
        return "FRIENDS_FRAGMENT";
    }

    @Override
    public boolean supportsBackPress() {
        return false;
    }
}
