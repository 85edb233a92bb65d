/*
 * Builds and refreshes the side drawer list for the stream screen. Cached friends from
 * KeyValueStore are merged with the online ids of a SpectatorsModel into SeeViewDrawerItem rows, a
 * settings section follows, and the rows go to SeeViewDrawerAdapter. The adapter reports row
 * events back through SeeDrawerListener. Setting toggles become preference values passed to
 * SeeDrawerCallbacks, greetings go out as VK API requests, and coin gift exchanges open a
 * GiftPurchaser dialog. The constructor runs loadFriends before setupList because setupList's
 * first updateSpectators call returns early without friends and registeredFriends.
 */
package com.vk.quiz.fragments.see;

import android.content.Context;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.widget.Toast;

import com.vk.quiz.R;
import com.vk.quiz.api.GiftManager;
import com.vk.quiz.helpers.GiftPurchaser;
import com.vk.quiz.helpers.KeyValueStore;
import com.vk.quiz.helpers.PreferenceCache;
import com.vk.quiz.helpers.ReactiveVkRequest;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;

import models.CoinGiftModel;
import models.QuizGameInfoModel;
import models.SeeViewDrawerItem;
import models.SpectatorsModel;
import models.UserModel;

public class SeeDrawerPresenter implements SeeViewDrawerAdapter.SeeDrawerListener {
    Context context;
    /**
     * Caps the number of offline friend rows. It starts at 5, grows by 10 on each loadMore and
     * returns to 5 on reset, so after two loadMore calls up to 25 offline rows appear.
     */
    int friendsLimit = 5;
    /**
     * Friends keyed by user id, read from the key-value store; updateSpectators builds nothing
     * while it is null.
     */
    SparseArrayCompat<UserModel> registeredFriends;
    /**
     * Friends in the order of the stored id list, restricted to ids present in registeredFriends;
     * stays null when either stored entry is missing.
     */
    ArrayList<UserModel> friends;
    RecyclerView recyclerView;
    /**
     * Last model passed to updateSpectators. It is reused by refresh, loadMore, reset and
     * setCoinsCount to rebuild the list.
     */
    SpectatorsModel spectators;
    GiftManager quizManager = GiftManager.QuizGameInfoFactory.getInstance();
    QuizGameInfoModel gameInfo;
    SeeViewDrawerAdapter adapter;

    SeeViewDrawerItem topHeader;
    SeeViewDrawerItem onlineHeader;
    SeeViewDrawerItem settingsHeader;
    SeeViewDrawerItem commentsSetting;
    SeeViewDrawerItem lowQualitySetting;
    SeeViewDrawerItem chatDisableSetting;
    /**
     * Holds an Object[3] payload; the adapter reads slot 0 as a CoinGiftModel and slot 1 as the
     * coin count.
     */
    SeeViewDrawerItem coinsItem;
    private SeeDrawerCallbacks callbacks;

    GiftPurchaser coinGiftSender;

    public SeeDrawerPresenter(Context context, RecyclerView recyclerView, SeeDrawerCallbacks callbacks) {
        this.recyclerView = recyclerView;
        this.callbacks = callbacks;
        this.context = context;
        this.gameInfo = quizManager.getGameInfo();
        loadFriends();
        setupList();
        this.coinGiftSender = new GiftPurchaser(context);
    }

    private void loadFriends() {
        registeredFriends = (SparseArrayCompat<UserModel>) KeyValueStore.getInstance().get("registered_friends_objects");
        // Without the registered map, friends also stays null and the drawer list is never
        // rebuilt.
        if (registeredFriends == null) return;

        ArrayList<Integer> friendUserIds = (ArrayList<Integer>) KeyValueStore.getInstance().get("friends_list");

        if (friendUserIds != null) {
            friends = new ArrayList<>();
            // Keeps the order of "friends_list", taking only ids for which registeredFriends.get
            // returns non-null.
            for (int i = 0; i < friendUserIds.size(); i++) {
                int id = friendUserIds.get(i);

                UserModel friend = registeredFriends.get(id);

                if (friend != null)
                    friends.add(friend);

                // Stops early once friends reaches the count returned by registeredFriends.size().
                if (friends.size() == registeredFriends.size()) {
                    break;
                }
            }
        }
    }

    /**
     * Re-reads game info before rebuilding with the last spectators; the coin count is applied
     * only when game info is present.
     */
    public void refresh() {
        gameInfo = quizManager.getGameInfo();
        updateSpectators(spectators);
        if (gameInfo != null) setCoinsCount(gameInfo.getCoinsCount());
    }

    /**
     * Dispatches a decoded setting value by preference key. The two boolean keys are written
     * synchronously to PreferenceCache before their callback, while chat_mode is only passed on to
     * onCommentModeChanged. An unknown key, or null callbacks, does nothing, not even the write.
     */
    private void applyChatSetting(String pref, Object value) {
        if (callbacks == null) return;
        switch (pref) {
            case "low_video_quality":
                boolean isLowQ = (boolean) value;
                PreferenceCache.getInstance().putBooleanSync("low_video_quality", isLowQ);
                callbacks.onQualityChanged();
                break;
            case "chat_mode": {
                callbacks.onCommentModeChanged((int) value);
            }
            break;
            case "chat_mode_disable": {
                boolean mode = (boolean) value;
                PreferenceCache.getInstance().putBooleanSync("chat_mode_disable", mode);
                callbacks.onChatModeChanged(mode);
            }
            break;
        }
    }

    public void release() {
        if (coinGiftSender != null) {
            coinGiftSender.release();
        }
    }

    /**
     * Setting rows carry Object[]{title, preference key, value class, two values}. Index 0 of the
     * value array is the unchecked value and index 1 the checked one, as read by onSettingChanged
     * and by the adapter's binding.
     */
    private void createItems() {
        topHeader = new SeeViewDrawerItem(SeeViewDrawerItem.TYPE_HEADER, null);
        onlineHeader = new SeeViewDrawerItem(SeeViewDrawerItem.TYPE_TEXT_HEADER, context.getString(R.string.friends_online));
        settingsHeader = new SeeViewDrawerItem(SeeViewDrawerItem.TYPE_TEXT_HEADER, context.getString(R.string.settings));
        commentsSetting = new SeeViewDrawerItem(SeeViewDrawerItem.TYPE_SETTING, new Object[]{context.getString(R.string.only_friends_comments), "chat_mode",
                Integer.class, new int[]{1, 2}});
        lowQualitySetting = new SeeViewDrawerItem(SeeViewDrawerItem.TYPE_SETTING, new Object[]{context.getString(R.string.low_video_quality), "low_video_quality",
                Boolean.class, new boolean[]{false, true}});
        chatDisableSetting = new SeeViewDrawerItem(SeeViewDrawerItem.TYPE_SETTING, new Object[]{context.getString(R.string.comment_display), "chat_mode_disable",
                Boolean.class, new boolean[]{false, true}});
        coinsItem = new SeeViewDrawerItem(SeeViewDrawerItem.TYPE_CLEVERS, new Object[3]);
    }

    /**
     * The adapter starts with the image header and the friends header. The first updateSpectators
     * call, with an empty model, replaces them with the full layout when friends were loaded.
     */
    private void setupList() {
        ArrayList<SeeViewDrawerItem> data = new ArrayList<>();

        createItems();

        data.add(topHeader);
        data.add(onlineHeader);
        adapter = new SeeViewDrawerAdapter(context, data, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        updateSpectators(new SpectatorsModel());
    }

    public void loadMore() {
        friendsLimit += 10;
        updateSpectators(spectators);
    }

    /**
     * Rebuilds every row in the adapter's own list, cleared in place. The order is friends header,
     * invite row, online friends, up to friendsLimit offline friends, an optional footer, a
     * divider and the settings section. Returns early and keeps the old rows when the model or
     * either friend collection is null.
     */
    public void updateSpectators(SpectatorsModel spectators) {
        if (spectators == null || friends == null || registeredFriends == null) {
            return;
        }
        this.spectators = spectators;
        updateCoinsItem(spectators.getCoinsCount());
        SparseArray<Integer> onlineFriends = spectators.getOnlineFriendsSparse();
        ArrayList<SeeViewDrawerItem> data = adapter.getItems();
        data.clear();

        data.add(onlineHeader);
        data.add(new SeeViewDrawerItem(SeeViewDrawerItem.TYPE_INVITE_FRIENDS, null));

        // Counts the online rows actually added; ids missing from registeredFriends are skipped.
        int instant = 0;
        // Becomes the index of the first offline row and is passed to the adapter as
        // friendsStartIndex, so rows before it draw as online. Example: the header and invite row
        // give 2, and three online rows make it 5.
        int previousSize = data.size();

        if (onlineFriends != null) {
            for (int i = 0; i < onlineFriends.size(); i++) {
                Integer userId = onlineFriends.valueAt(i);
                UserModel userModel = registeredFriends.get(userId);

                if (userModel != null) {
                    data.add(new SeeViewDrawerItem(SeeViewDrawerItem.TYPE_USER_ITEM, userModel));
                    instant++;
                }
            }
        }

        previousSize += instant;

        int count = 0;

        // Online friends are skipped without counting against friendsLimit, so the limit covers
        // offline rows only.
        for (int i = 0; i < friends.size() && count != friendsLimit; i++) {
            UserModel friend = friends.get(i);

            boolean exists = onlineFriends != null && onlineFriends.get(friend.getId()) != null;

            if (exists) {
                continue;
            }

            data.add(new SeeViewDrawerItem(SeeViewDrawerItem.TYPE_USER_ITEM, friend));
            count++;
        }

        // Counts listed friends who are online, so friends.size() minus this is the number of
        // offline friends available.
        int onlineInList = 0;
        for (UserModel friend : friends) {
            if (onlineFriends != null && onlineFriends.get(friend.getId()) != null) onlineInList++;
        }

        // data.size() - previousSize is the number of offline rows added. Example: 12 friends, 3
        // online, limit 5 gives 5 < 9, so the footer is shown.
        if (data.size() - previousSize < friends.size() - onlineInList) {
            data.add(new SeeViewDrawerItem(SeeViewDrawerItem.TYPE_USER_ITEM_FOOTER, null));
        }

        data.add(new SeeViewDrawerItem(SeeViewDrawerItem.TYPE_DIVIDER, null));

        data.add(settingsHeader);
        data.add(chatDisableSetting);
        data.add(commentsSetting);
        data.add(lowQualitySetting);

        adapter.updateItems(previousSize, data);
    }

    public void reset() {
        friendsLimit = 5;
        updateSpectators(spectators);
    }

    /**
     * Writes into the array the item already holds, so the next bind of that row shows the new
     * count; no adapter notification is sent here.
     */
    private void updateCoinsItem(int coinsCount) {
        if (coinsItem == null) return;
        Object[] obj = (Object[]) coinsItem.getObj();
        obj[1] = coinsCount;
        coinsItem.setObj(obj);
    }

    /**
     * Rebuilds the list first and then stores the count, so this argument replaces the count that
     * updateSpectators took from the spectators model.
     */
    public void setCoinsCount(int coinsCount) {
        updateSpectators(spectators);
        updateCoinsItem(coinsCount);
    }

    /**
     * Sends the greeting request for the user's id. Success shows a toast; on error, only the one
     * code checked below shows a message, and every other error, or a null error, stays silent.
     */
    private void sendGreeting(final UserModel user) {
        new ReactiveVkRequest<>("streamQuiz.sendGreeting")
                .addParameter("greeting_id", 1)
                .addParameter("friend_id", user.getId())
                .executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                        Toast.makeText(context, R.string.greeting_sent, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(VKError error) {
                        /**
                         * 8 == Уже отправлено)
                         */
                        if (error != null && error.apiError != null && error.apiError.errorCode == 8) {
                            Toast.makeText(context, R.string.greeting_already_sent, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }

    @Override
    public void onHelloClicked(SeeViewDrawerItem item) {
        sendGreeting((UserModel) item.getObj());
    }

    @Override
    public void onFooterClicked() {
        loadMore();
    }

    /**
     * Decodes a setting row's Object[] into a value: newState true picks index 1 of the value
     * array, false picks index 0. Example: switching the comments setting on gives 2, switching it
     * off gives 1. A value class other than Boolean or Integer leaves the value null.
     */
    @Override
    public void onSettingChanged(Object obj, boolean newState) {
        Object[] arr = (Object[]) obj;

        String pref = (String) arr[1];
        Object value = null;

        if (arr[2] == Boolean.class) {
            value = newState ? ((boolean[]) arr[3])[1] : ((boolean[]) arr[3])[0];
        } else if (arr[2] == Integer.class) {
            value = newState ? ((int[]) arr[3])[1] : ((int[]) arr[3])[0];
        }

        applyChatSetting(pref, value);
    }

    /**
     * Opens the purchase dialog for the coin model taken from the coins row.
     */
    @Override
    public void onCoinGiftExchange(CoinGiftModel coin) {
        if (coinGiftSender != null) {
            coinGiftSender.showPurchaseDialog(coin);
        }
    }

    @Override
    public void onInviteClicked() {
        if (callbacks != null) callbacks.onInviteClicked();
    }

    @Override
    public void onUserClicked(UserModel user) {
        if (callbacks != null) callbacks.onUserClicked(user);
    }

    /**
     * Implemented by the screen that owns the drawer; each method is called only when a callbacks
     * object was given.
     */
    public interface SeeDrawerCallbacks {
        void onQualityChanged();
        void onCommentModeChanged(int newMode);
        void onChatModeChanged(boolean mode);
        void onInviteClicked();
        void onUserClicked(UserModel user);
    }
}
