/*
 * Converts API JSON and the video long-poll feed into the app's model objects: streams, users,
 * groups, shop gifts and rules, promos, onboarding cards, QR events, location points, daily
 * rewards and battle data. Most methods are static one-shot factories. They read optional keys and
 * leave model defaults where a key is absent, and each list parser hands its elements one by one
 * to the matching single-item parser. parseShopPage combines parseGift and parseRule with promo
 * data from KeyValueStore into two adapter lists, where viewType 1 is an item, 2 a header and 3 a
 * spacer. parseLongPoll relies on three static caches that it fills lazily and only while they are
 * null, so once a value is cached it is kept for the life of the class.
 */
package com.vk.quiz.api;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.fragments.see.pages.chat.elements.CommentChat;
import com.vk.quiz.helpers.KeyValueStore;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.httpClient.VKHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import models.CameraQREventModel;
import models.CoinActionResponseModel;
import models.CoinGiftModel;
import models.CoinRuleModel;
import models.DailyRewardDataModel;
import models.DailyRewardModel;
import models.GreetingModel;
import models.LocationPoint;
import models.PromoAction;
import models.SpectatorsModel;
import models.StreamModel;
import models.TranslationEventModel;
import models.UserModel;
import models.VideoLongPollModel;
import models.battle.BattleAnswerModel;
import models.battle.BattleGameModel;
import models.battle.BattleGameStatusModel;
import models.battle.BattleQuestionModel;
import models.battle.BattleStateModel;
import models.onboarding.OnboardAction;
import models.onboarding.OnboardModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponseParser {
    /**
     * Signed-in user, read from KeyValueStore key "me" by parseLongPoll while still null. It is
     * used only as a non-null gate before scanning comment text for mentions.
     */
    static UserModel currentUser;
    /**
     * Friend ids from KeyValueStore key "friends", loaded lazily by parseLongPoll. A nonzero value
     * stored under a user id marks that user's events as special; a user id that is absent reads
     * as 0.
     */
    static SparseIntArray friendIds;
    /**
     * Default SharedPreferences, created on the first parseLongPoll call made while this is null.
     */
    static SharedPreferences preferences;

    /**
     * Keys are applied in a fixed order, so a later key overwrites an earlier one that targets the
     * same field. Returns null if any typed getter throws JSONException, for example "id" holding
     * a non-numeric string, so callers must handle null.
     */
    public static StreamModel parseStream(JSONObject jsonObject) {
        try {
            StreamModel index = new StreamModel();
            // When both keys are present "video_id" wins: {"id":1,"video_id":9} gives videoId 9.
            // Likewise "name" overrides "title".
            if (jsonObject.has("id"))
                index.setVideoId(jsonObject.getInt("id"));
            if (jsonObject.has("video_id"))
                index.setVideoId(jsonObject.getInt("video_id"));
            if (jsonObject.has("title"))
                index.setTitle(jsonObject.getString("title"));
            if (jsonObject.has("name"))
                index.setTitle(jsonObject.getString("name"));
            if (jsonObject.has("owner_id"))
                index.setUserId(jsonObject.getInt("owner_id"));
            if (jsonObject.has("duration"))
                index.setDuration(jsonObject.getInt("duration"));
            if (jsonObject.has("date"))
                index.setDate(jsonObject.getInt("date"));
            if (jsonObject.has("views"))
                index.setViews(jsonObject.getInt("views"));
            if (jsonObject.has("comments"))
                index.setComments(jsonObject.getInt("comments"));
            // The photo keys fill three sizes. The first_frame_320 and first_frame_800 keys, read
            // further down, replace the medium and big photos whenever they are present.
            if (jsonObject.has("photo_130"))
                index.setPhotoSmall(jsonObject.getString("photo_130"));
            if (jsonObject.has("photo_320"))
                index.setPhotoMedium(jsonObject.getString("photo_320"));
            if (jsonObject.has("photo_800"))
                index.setPhotoBig(jsonObject.getString("photo_800"));
            if (jsonObject.has("first_frame_320"))
                index.setPhotoMedium(jsonObject.getString("first_frame_320"));
            if (jsonObject.has("first_frame_800"))
                index.setPhotoBig(jsonObject.getString("first_frame_800"));
            // "files" holds playback URLs. When both "live" and "hls" exist, the HLS field ends up
            // with the "hls" value.
            if (jsonObject.has("files")) {
                if (jsonObject.getJSONObject("files").has("live"))
                    index.setVideoUrlLiveHLS(jsonObject.getJSONObject("files").getString("live"));
                if (jsonObject.getJSONObject("files").has("hls"))
                    index.setVideoUrlLiveHLS(jsonObject.getJSONObject("files").getString("hls"));
                if (jsonObject.getJSONObject("files").has("rtmp"))
                    index.setVideoUrlLiveRTMP(jsonObject.getJSONObject("files").getString("rtmp"));
                if (jsonObject.getJSONObject("files").has("mp4_360"))
                    index.setVideoUrlLiveMP360(jsonObject.getJSONObject("files").getString("mp4_360"));
                if (jsonObject.getJSONObject("files").has("mp4_480"))
                    index.setVideoUrlLiveMP480(jsonObject.getJSONObject("files").getString("mp4_480"));
                if (jsonObject.getJSONObject("files").has("mp4_720"))
                    index.setVideoUrlLiveMP720(jsonObject.getJSONObject("files").getString("mp4_720"));
            }
            if (jsonObject.has("access_key"))
                index.setAccessKey(jsonObject.getString("access_key"));
            if (jsonObject.has("post_id"))
                index.setPostId(jsonObject.getInt("post_id"));
            // Nested "stream" object carrying the publishing URL and key. Either part may be
            // missing independently.
            if (jsonObject.has("stream")) {
                if (jsonObject.getJSONObject("stream").has("url"))
                    index.setStreamUrl(jsonObject.getJSONObject("stream").getString("url"));
                if (jsonObject.getJSONObject("stream").has("key"))
                    index.setStreamKey(jsonObject.getJSONObject("stream").getString("key"));
            }
            if (jsonObject.has("thumb_upload_url"))
                index.setThumbUploadUrl(jsonObject.getString("thumb_upload_url"));
            // Numeric flags: only the value 1 means true, and any other integer stores false.
            if (jsonObject.has("live"))
                index.setLive(jsonObject.getInt("live") == 1);
            if (jsonObject.has("likes")) {
                if (jsonObject.getJSONObject("likes").has("count"))
                    index.setLikes(jsonObject.getJSONObject("likes").getInt("count"));
                if (jsonObject.getJSONObject("likes").has("user_likes"))
                    index.setUserLikes(jsonObject.getJSONObject("likes").getInt("user_likes"));
            }
            if (jsonObject.has("comments"))
                index.setComments(jsonObject.getInt("comments"));
            if (jsonObject.has("can_comment"))
                index.setCanComment(jsonObject.getInt("can_comment") == 1);
            if (jsonObject.has("can_repost"))
                index.setCanRepost(jsonObject.getInt("can_repost") == 1);
            if (jsonObject.has("can_edit"))
                index.setCanEdit(jsonObject.getInt("can_edit") == 1);

            if (jsonObject.has("converted"))
                index.setConverted(jsonObject.getInt("converted") == 1);

            if (jsonObject.has("comments"))
                index.setComments(jsonObject.getInt("comments"));
            if (jsonObject.has("spectators"))
                index.setSpectators(jsonObject.getInt("spectators"));
            if (jsonObject.has("duration"))
                index.setDuration(jsonObject.getInt("duration"));
            // The availability flag separates a real zero balance from a response with no balance
            // at all.
            if (jsonObject.has("balance")) {
                index.setBalance(jsonObject.getInt("balance"));
                index.setBalanceAvailable(true);
            } else index.setBalanceAvailable(false);
            // The status name is upper-cased and looked up in the enum, so "finished" is looked up
            // as "FINISHED". A name the enum lacks makes valueOf throw, and the catch then stores
            // UNKNOWN. A missing key also gives UNKNOWN.
            if (jsonObject.has("live_status")) {
                try {
                    StreamModel.Status status =
                            StreamModel.Status.valueOf(jsonObject.getString("live_status").toUpperCase());
                    index.setStatus(status);
                } catch (Exception e) {
                    e.printStackTrace();
                    index.setStatus(StreamModel.Status.UNKNOWN);
                }
            } else index.setStatus(StreamModel.Status.UNKNOWN);
            if (jsonObject.has("balance"))
                index.setBalance(jsonObject.getInt("balance"));
            // Derived from the status, so this must run after the status is set. A stream counts
            // as really live only when its status is in G_LIVE.
            index.setRealLive(StreamModel.G_LIVE.contains(index.getStatus()));
            // Runs last because it needs the final videoId and userId, which later keys could have
            // overwritten.
            index.setId(StreamModel.combineId(index.getVideoId(), index.getUserId()));
            return index;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rule-list section header: viewType 2 with the title in listTitle. Header rows are inserted
     * directly by parseShopPage.
     */
    private static Object makeRuleHeader(String title) {
        CoinRuleModel coinRuleModel = new CoinRuleModel();
        coinRuleModel.setViewType(2);
        coinRuleModel.setListTitle(title);
        coinRuleModel.setShow(true);
        return coinRuleModel;
    }

    /**
     * Gift-list section header: viewType 2, with the title held in the name field.
     */
    private static Object makeGiftHeader(String title) {
        CoinGiftModel coinRuleModel = new CoinGiftModel();
        coinRuleModel.setViewType(2);
        coinRuleModel.setName(title);
        return coinRuleModel;
    }

    /**
     * Empty gift-list row of viewType 3 that carries no data. parseShopPage always places one at
     * the top of the gift list.
     */
    private static Object makeGiftSpacer() {
        CoinGiftModel coinRuleModel = new CoinGiftModel();
        coinRuleModel.setViewType(3);
        return coinRuleModel;
    }

    /**
     * Returns (gifts, rules) as display-ready lists. Both "gifts" and "rules" arrays are expected
     * in root, because optJSONArray yields null when a key is absent and the loops read its
     * length. Promo data comes from the "promos" map in KeyValueStore: "promoted_action" selects
     * one rule to pin, and "gift_set" lists gift ids to pull above the popular section.
     */
    public static Pair<List<Object>, List<Object>> parseShopPage(JSONObject root) throws JSONException {
        HashMap<String, Object> promos = (HashMap<String, Object>) KeyValueStore.getInstance().get("promos");
        PromoAction rulePromo = null, magicPromo = null;
        if (promos != null) {
            rulePromo = (PromoAction) promos.get("promoted_action");
            magicPromo = (PromoAction) promos.get("gift_set");
        }
        List<Object> gifts = new ArrayList<>();
        gifts.add(makeGiftHeader(Live.appContext.getString(R.string.popular)));
        JSONArray giftsArray = root.optJSONArray("gifts");
        int magicCount = 0;
        // Promo gifts are inserted at index 0, so they end up above the "popular" header in
        // reverse arrival order. Example: A(promo), B, C(promo) gives [C, A, Popular, B].
        for (int i = 0; i < giftsArray.length(); i++) {
            CoinGiftModel give = parseGift(giftsArray.getJSONObject(i));
            if (magicPromo != null && magicPromo.getGiftIds().contains(give.getId())) {
                magicCount++;
                gifts.add(0, give);
            } else gifts.add(give);
        }
        // Continuing that example, the promo header and then the spacer are pushed to the front,
        // giving [spacer, promo header, C, A, Popular, B]. The promo header is added only if at
        // least one gift matched.
        if (magicCount > 0) gifts.add(0, makeGiftHeader(magicPromo.getTitle()));
        gifts.add(0, makeGiftSpacer());
        List<Object> rules = new ArrayList<>();
        JSONArray rulesArray = root.optJSONArray("rules");
        rules.add(makeRuleHeader(Live.appContext.getString(R.string.popular)));
        // A rule whose id equals the promo's actionID is pinned first with position 0, even if its
        // show flag is false, and then its header is pushed above it. Other rules are kept only
        // when show is true. Example: R1(show), R2(promo), R3(hidden) gives [promo header, R2,
        // Popular, R1].
        for (int i = 0; i < rulesArray.length(); i++) {
            CoinRuleModel coinRuleModel = parseRule(rulesArray.getJSONObject(i));
            if (rulePromo != null && rulePromo.getActionID() == coinRuleModel.getId()) {
                coinRuleModel.setPosition(0);
                coinRuleModel.setPromoAction(rulePromo);
                rules.add(0, coinRuleModel);
                rules.add(0, makeRuleHeader(rulePromo.getTitle()));
            } else if (coinRuleModel.isShow()) rules.add(coinRuleModel);
        }
        return new Pair<>(gifts, rules);
    }

    /**
     * Uses opt getters, so it never throws; missing keys give 0 or an empty string. The image URL
     * is built from the client base URL and the gift id, so id 7 gives
     * "<base>images/stream_quiz/gifts/7.png". Locale.US keeps the digits ASCII.
     */
    public static CoinGiftModel parseGift(JSONObject jsonObject) {
        CoinGiftModel coinGiftModel = new CoinGiftModel();
        int id = jsonObject.optInt("id");
        coinGiftModel.setId(id);
        coinGiftModel.setImage(String.format(Locale.US, "%simages/stream_quiz/gifts/%d.png", VKHttpClient.getVKUrl(), id));
        coinGiftModel.setPrice(jsonObject.optInt("cost"));
        coinGiftModel.setName(jsonObject.optString("name"));
        coinGiftModel.setDescription(jsonObject.optString("description"));
        coinGiftModel.setType(jsonObject.optString("type"));
        coinGiftModel.setConfirmText(jsonObject.optString("gift_text"));
        coinGiftModel.setFullDescription(jsonObject.optString("full_text"));
        coinGiftModel.setViewType(1);
        return coinGiftModel;
    }

    /**
     * Returns null, not an empty list, for a null or empty array. Every gift it returns is marked
     * as an anytime gift.
     */
    public static List<CoinGiftModel> parseAnytimeGifts(JSONArray anytimeGifts) throws JSONException {
        if (anytimeGifts == null || anytimeGifts.length() == 0) return null;
        List<CoinGiftModel> coinGiftModels = new ArrayList<>();
        for (int i = 0; i < anytimeGifts.length(); i++) {
            CoinGiftModel coinGiftModel = parseGift(anytimeGifts.getJSONObject(i));
            coinGiftModel.setAnytime(true);
            coinGiftModels.add(coinGiftModel);
        }
        return coinGiftModels;
    }

    /**
     * Same contract as parseAnytimeGifts: null for a null or empty array, otherwise one parsed
     * gift per element in array order.
     */
    public static List<CoinGiftModel> parseGifts(JSONArray gifts) throws JSONException {
        if (gifts == null || gifts.length() == 0) return null;
        List<CoinGiftModel> coinGiftModels = new ArrayList<>();
        for (int i = 0; i < gifts.length(); i++) coinGiftModels.add(parseGift(gifts.getJSONObject(i)));
        return coinGiftModels;
    }

    /**
     * Absent keys give id 0 and empty text.
     */
    public static GreetingModel parseGreeting(JSONObject jsonObject) {
        GreetingModel model = new GreetingModel();
        model.setId(jsonObject.optInt("id"));
        model.setText(jsonObject.optString("text"));
        return model;
    }

    /**
     * Entries carrying a "deactivated" key are dropped, so the result can be shorter than the
     * input. It throws JSONException if an element is not an object.
     */
    public static ArrayList<UserModel> parseUsers(JSONArray usersArray) throws JSONException {
        ArrayList<UserModel> users = new ArrayList<>();
        for (int i = 0; i < usersArray.length(); i++) {
            JSONObject userObject = usersArray.getJSONObject(i);
            if (!userObject.has("deactivated")) {
                UserModel user = parseUser(userObject);
                users.add(user);
            }
        }
        return users;
    }

    /**
     * Always returns a model. If a typed getter fails, an "Auth error" custom event is logged with
     * the exception message, and the fields set before the failing key are kept.
     */
    public static UserModel parseUser(JSONObject userObject) {
        UserModel user = new UserModel();
        user.setGroup(false);
        try {
            if (userObject.has("id")) {
                user.setId(userObject.optInt("id"));
            }
            if (userObject.has("first_name")) {
                user.setFirstName(userObject.getString("first_name"));
            }
            if (userObject.has("first_name_gen")) {
                user.setFirstNameGen(userObject.getString("first_name_gen"));
            }
            if (userObject.has("last_name")) {
                user.setLastName(userObject.getString("last_name"));
            }
            if (userObject.has("bdate")) {
                user.setBdate(userObject.getString("bdate"));
            }
            if (userObject.has("nickname")) {
                user.setNickname(userObject.getString("nickname"));
            }
            if (userObject.has("screen_name")) {
                user.setScreenName(userObject.getString("screen_name"));
            }
            if (userObject.has("photo_200")) {
                user.setPhotoBig(userObject.getString("photo_200"));
            }
            // The fallbacks read values already set: with only "photo_200" = p, the big, medium
            // and small photos all become p. This is why photo_200 must be handled before these
            // lines.
            if (userObject.has("photo_100")) {
                user.setPhotoMedium(userObject.getString("photo_100"));
            } else user.setPhotoMedium(user.getPhotoBig());
            if (userObject.has("photo_50")) {
                user.setPhotoSmall(userObject.getString("photo_50"));
            } else user.setPhotoSmall(user.getPhotoMedium());
            // The explicit medium, big and max keys are applied after the fallbacks and override
            // them. "photo_max" takes precedence over "photo_big" for the big photo.
            if (userObject.has("photo_medium")) {
                user.setPhotoMedium(userObject.getString("photo_medium"));
            }
            if (userObject.has("photo_big")) {
                user.setPhotoBig(userObject.getString("photo_big"));
            }
            if (userObject.has("photo_max")) {
                user.setPhotoBig(userObject.getString("photo_max"));
            }
            if (userObject.has("video_live_level")) {
                user.setVideoLiveLevel(userObject.getInt("video_live_level"));
            }
            if (userObject.has("deactivated")) {
                user.setDeactivated(true);
            }
            // Only the value 1 marks the user as a friend; any other value stores false.
            if (userObject.has("is_friend")) {
                user.setFriend(userObject.optInt("is_friend") == 1);
            }
        } catch (Exception e) {
            Answers.getInstance().logCustom(new CustomEvent("Auth error")
                    .putCustomAttribute("parsing error", String.valueOf(514048)
                            + e.getMessage()));
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Reuses UserModel with the group flag set. The id is stored negated, so group 42 becomes -42,
     * and a missing id leaves the default. The last name is forced to an empty string.
     */
    public static UserModel parseGroup(JSONObject groupObject) {
        UserModel group = new UserModel();
        group.setGroup(true);
        if (groupObject.has("id")) {
            group.setId(groupObject.optInt("id") * -1);
        }
        if (groupObject.has("members_count")) {
            group.setMembersCount(groupObject.optInt("members_count"));
        }
        if (groupObject.has("name")) {
            String name = groupObject.optString("name");
            group.setFirstName(name);
        }
        group.setLastName("");
        if (groupObject.has("photo_100")) {
            group.setPhotoSmall(groupObject.optString("photo_100"));
        }
        // When "photo_200" exists it overrides "photo_100" for the small photo and also fills the
        // medium and big photos. Without it, only the small photo can come from "photo_100".
        if (groupObject.has("photo_200")) {
            group.setPhotoSmall(groupObject.optString("photo_200"));
        }
        if (groupObject.has("photo_200")) {
            group.setPhotoMedium(groupObject.optString("photo_200"));
        }
        if (groupObject.has("photo_200")) {
            group.setPhotoBig(groupObject.optString("photo_200"));
        }
        // Membership is recorded in the friendship flag, and only the value 1 means member.
        if (groupObject.has("is_member")) {
            group.setFriendship(groupObject.optInt("is_member") == 1);
        }
        if (groupObject.has("video_live_count")) {
            group.setStreamsCount(groupObject.optInt("video_live_count"));
        }
        if (groupObject.has("deactivated")) {
            group.setDeactivated(true);
        }
        return group;
    }

    /**
     * Returns null when "url" is absent.
     */
    public static String parseUrl(JSONObject response) throws JSONException {
        String url = null;
        if (response.has("url")) url = response.getString("url");
        return url;
    }

    /**
     * Null for a null or empty array; otherwise greetings in array order.
     */
    public static List<GreetingModel> parseGreetings(JSONArray greetings) throws JSONException {
        if (greetings == null || greetings.length() == 0)
            return null;

        List<GreetingModel> items = new ArrayList<>();
        for (int i = 0; i < greetings.length(); i++) {
            items.add(parseGreeting(greetings.getJSONObject(i)));
        }
        return items;
    }

    /**
     * Does nothing if either argument is null. The remaining fields use opt getters, so missing
     * keys leave 0, false or an empty string.
     */
    public static void fillQuestion(TranslationEventModel model, JSONObject question) {
        if (question == null || model == null) return;
        model.setQuestionId(question.optInt("id")); // id вопроса
        model.setQuestionText(question.optString("text")); //текст вопроса
        model.setQuestionEndTime(question.optLong("stop_time")); // время конца ответа на вопрос
        model.setCorrectAnswerId(question.optInt("right_answer_id")); //номер правильного ответа
        model.setLastQuestion(question.optBoolean("is_last")); // является ли этот вопрос последним
        model.setFirstQuestion(question.optBoolean("is_first")); // является ли этот вопрос первым
        model.setPresentId(question.optInt("number")); // номер подарка
        model.setNoLives(question.optBoolean("no_lives"));
        JSONArray answers = question.optJSONArray("answers");
        if (answers != null) {
            int n = answers.length();
            // Non-object entries are skipped, but i still passes the array position, so the slots
            // keep gaps. Example: [obj, null, obj] calls setAnswer with positions 0 and 2 only.
            for (int i = 0; i < n; ++i) {
                JSONObject jsonObject = answers.optJSONObject(i);
                if (jsonObject == null) {  //если данных нет - пропускаем эту итерацию
                    continue;
                }
                int answerId = jsonObject.optInt("id"); // id ответа
                String answerText = jsonObject.optString("text"); //текст ответа
                int usersAnswered = jsonObject.optInt("users_answered");
                model.setAnswer(answerText, answerId, usersAnswered, i);
            }
        }
    }

    /**
     * Returns null only when the string is not valid JSON. A JSONException after that point
     * returns the model with the events collected before the failure. Events are handled in order,
     * and handling stops after the first event that ends a question step: game stop, question,
     * right answer or winners. Later events in the same response are ignored.
     */
    public static VideoLongPollModel parseLongPoll(String longPollResult, String doNotName, int userPassMax, int followerMax) {
        if (currentUser == null) {
            currentUser = (UserModel) KeyValueStore.getInstance().get("me");
        }
        if (preferences == null) preferences = PreferenceManager.getDefaultSharedPreferences(Live.appContext);
        VideoLongPollModel longPollModel = null;
        try {
            JSONObject longPoll = new JSONObject(longPollResult);
            longPollModel = new VideoLongPollModel();
            // The mere presence of "failed" sets the flag, whatever its value.
            if (longPoll.has("failed")) {
                longPollModel.setFailed(true);
            }
            if (longPoll.has("ts")) {
                // org.json returns numbers through getString as text, so "ts" may arrive either as
                // a number or as a numeric string.
                longPollModel.setTs(Integer.parseInt(longPoll.getString("ts")));
            }
            if (longPoll.has("events")) {
                JSONArray events = longPoll.getJSONArray("events");
                boolean questionNotParsed = true;
                int commentCount = 0;
                for (int i = 0; i < events.length(); i++) {
                    // Checked at the top of each iteration, so the event that cleared the flag is
                    // still fully processed and queued.
                    if (!questionNotParsed) break;
                    String eventString = events.getString(i);
                    // Each event is itself a JSON string. Every "<!>0" occurrence is removed
                    // before it is parsed as an object.
                    eventString = eventString.replace("<!>0", "");
                    JSONObject jsonObject = new JSONObject(eventString);
                    TranslationEventModel eventModel = new TranslationEventModel();
                    if (jsonObject.has("type")) {
                        String type = jsonObject.optString("type");
                        if (type != null) {
                            // Only the event types listed below set this flag. Any other type
                            // falls through the switch and is never added to the result.
                            boolean sendFlag = false;
                            switch (type) {
                                case ("sq_friend_answer"):
                                    eventModel.parseQRFriend(jsonObject);
                                    eventModel.setType(TranslationEventModel.QUESTION_FRIEND_ANSWER);
                                    sendFlag = true;
                                    break;
                                case ("video_comment_new"):
                                    // beyond the second comment the event is still queued, but left unparsed
                                    sendFlag = true;
                                    commentCount++;
                                    // Example: the third comment in one response has commentCount
                                    // 3 and leaves the switch here. It is queued with neither
                                    // comment fields nor the COMMENT type set.
                                    if (commentCount > 2) break;
                                    if (jsonObject.has("comment")) {
                                        JSONObject commentObject = jsonObject.optJSONObject("comment");
                                        // optJSONObject returns null for a missing or non-object
                                        // value, so this check also excludes null.
                                        if (commentObject instanceof JSONObject) {
                                            if (commentObject.has("id"))
                                                eventModel.setCommentId(commentObject.optInt("id"));
                                            if (commentObject.has("from_id"))
                                                eventModel.setUserId(commentObject.optInt("from_id"));
                                            if (commentObject.has("text"))
                                                eventModel.setCommentText(commentObject.optString("text"));
                                            if (commentObject.has("date"))
                                                eventModel.setCommentDate(commentObject.optInt("date"));
                                        }
                                    }
                                    eventModel.setType(TranslationEventModel.COMMENT);
                                    break;
                                // Both type names map to game stop and end processing of this
                                // response.
                                case ("sq_ed_game"):
                                case ("sq_end_game"):
                                    eventModel.setType(TranslationEventModel.QUESTION_GAME_STOP);
                                    sendFlag = true;
                                    questionNotParsed = false;
                                    break;
                                case ("sq_question"):
                                case ("sq_question_answers_right"):
                                    eventModel.setType(type.equals("sq_question") ? TranslationEventModel.QUESTION : TranslationEventModel.QUESTION_ANSWER_RIGHT);
                                    // getJSONObject throws if "question" is missing. The outer
                                    // catch then returns the events already queued.
                                    JSONObject question = jsonObject.getJSONObject("question");
                                    fillQuestion(eventModel, question);
                                    sendFlag = true;
                                    questionNotParsed = false;
                                    break;
                                case ("sq_game_winners"):
                                    QuizUtils.noop("Winners: " + eventModel.toString());
                                    eventModel.setType(TranslationEventModel.QUESTION_WINNERS);
                                    // The winners event reuses fields: "prize" goes into
                                    // questionEndTime and "winners_num" into viewCount. Each
                                    // winner keeps only id, name (as the first name) and photo_url
                                    // (as the big photo).
                                    eventModel.setQuestionEndTime(jsonObject.optLong("prize"));
                                    eventModel.setViewCount(jsonObject.optInt("winners_num"));
                                    JSONArray users = jsonObject.optJSONArray("users");
                                    ArrayList<UserModel> usersArrayList = new ArrayList<>();
                                    for (int j = 0; j < users.length(); j++) {
                                        JSONObject userJSON = users.optJSONObject(j);
                                        UserModel userModel = new UserModel();
                                        userModel.setId(userJSON.optInt("id"));
                                        userModel.setFirstName(userJSON.optString("name"));
                                        userModel.setPhotoBig(userJSON.optString("photo_url"));
                                        usersArrayList.add(userModel);
                                    }
                                    eventModel.setWinners(usersArrayList);
                                    questionNotParsed = false;
                                    sendFlag = true;
                                    break;
                                // Promo banners are queued, but they do not stop processing of
                                // later events.
                                case ("sq_in_game_banner"):
                                    eventModel.setType(TranslationEventModel.QUESTION_PROMO);
                                    eventModel.setPromoAction(parsePromoAction(jsonObject));
                                    sendFlag = true;
                                    break;
                            }
                            if (sendFlag) {
                                // Precedence groups this as (token present and the user is self)
                                // OR (user is in the friend map). Example: the map holds 5 mapped
                                // to 1, so an event from user 5 is special even when no token
                                // exists. Without a loaded map, special is always false.
                                if (jsonObject.has("user")) {
                                    UserModel userModel = parseUser(jsonObject.getJSONObject("user"));
                                    eventModel.setUserModel(userModel);
                                    if (friendIds == null) friendIds = (SparseIntArray) KeyValueStore.getInstance().get("friends");
                                    if (friendIds != null)
                                        eventModel.setSpecial(VKAccessToken.currentToken() != null && Integer.valueOf(VKAccessToken.currentToken().userId) == userModel.getId() || friendIds.get(userModel.getId()) != 0);
                                    else
                                        eventModel.setSpecial(false);
                                    // Mention detection runs only when comment text was parsed and
                                    // a current user is cached. Each match gives group 1, or group
                                    // 3 when group 1 is empty. The name is converted with
                                    // QuizUtils.parseIntSafe and compared with the signed-in id,
                                    // and the first hit stops the scan.
                                    String ownComment = eventModel.getCommentText();
                                    if (ownComment != null && currentUser != null) {
                                        Matcher matcher = CommentChat.userLinkPattern.matcher(ownComment);
                                        while (matcher.find()) {
                                            String username = TextUtils.isEmpty(matcher.group(1)) ? matcher.group(3) : matcher.group(1);
                                            if (TextUtils.isEmpty(username)) continue;
                                            int id = QuizUtils.parseIntSafe(username);
                                            if (VKAccessToken.currentToken() != null && Integer.valueOf(VKAccessToken.currentToken().userId) == id) {
                                                eventModel.setMention(true);
                                                break;
                                            }
                                        }
                                    }
                                }
                                // A top-level "user_id" wins over "from_id". Both overwrite any id
                                // taken earlier from the comment's own "from_id".
                                if (jsonObject.has("user_id")) {
                                    eventModel.setUserId(jsonObject.getInt("user_id"));
                                } else if (jsonObject.has("from_id")) {
                                    eventModel.setUserId(jsonObject.getInt("from_id"));
                                }
                                longPollModel.getTranslationEventModels().add(eventModel);
                            }
                        }
                    }
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return longPollModel;
    }

    /**
     * Never returns null. Unlike parseStream, an unrecognised status leaves the status unset
     * instead of storing UNKNOWN. The key "extra_lifes" supplies the lives count.
     */
    public static SpectatorsModel parseSpectators(JSONObject jsonObject) {
        SpectatorsModel model = new SpectatorsModel();
        try {
            if (jsonObject.has("status")) {
                try {
                    StreamModel.Status status = StreamModel.Status.valueOf(jsonObject.getString("status").toUpperCase());
                    model.setStatus(status);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            model.setLivesCount(jsonObject.optInt("extra_lifes"));
            model.setInGame(jsonObject.optInt("in_game"));
            model.setCoinsCount(jsonObject.optInt("coins"));
            if (jsonObject.has("spectators")) {
                JSONObject spectators = jsonObject.getJSONObject("spectators");
                if (spectators.has("count"))
                    model.setCount(spectators.getInt("count"));
            }
            // Online friend ids are stored twice: as an int array in response order and as a
            // SparseArray keyed by id for lookups. A duplicate id stays twice in the array but
            // only once in the map, and a non-numeric entry reads as 0.
            JSONArray friends = jsonObject.optJSONArray("friends_online");
            if (friends != null) {
                int[] friend = new int[friends.length()];
                SparseArray<Integer> sparseArray = new SparseArray<>();
                for (int i = 0; i < friends.length(); i++) {
                    int id = friends.optInt(i);
                    friend[i] = id;
                    sparseArray.append(id, id);
                }
                model.setOnlineFriends(friend);
                model.setOnlineFriendsSparse(sparseArray);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Uses opt getters only, so it never throws; missing keys give 0, false or an empty string.
     * The viewType is always 1, marking an item row.
     */
    public static CoinRuleModel parseRule(JSONObject ruleJSONObject) {
        CoinRuleModel ruleModel = new CoinRuleModel();
        ruleModel.setId(ruleJSONObject.optInt("id"));
        ruleModel.setType(ruleJSONObject.optString("type"));
        ruleModel.setNotificationText(ruleJSONObject.optString("notification_text"));
        ruleModel.setListTitle(ruleJSONObject.optString("list_title"));
        ruleModel.setListText(ruleJSONObject.optString("list_text"));
        ruleModel.setPosition(ruleJSONObject.optInt("position"));
        ruleModel.setReused(ruleJSONObject.optBoolean("reused"));
        ruleModel.setShow(ruleJSONObject.optBoolean("show"));
        ruleModel.setPrize(ruleJSONObject.optInt("prize"));
        // The bounds come from "value". A negative int means the full range, while 5 gives 5..5. A
        // two-element array [10,20] gives 10..20, with missing elements read as 0. Anything else,
        // including an absent key, a string, or a number org.json parses as Long or Double, gives
        // MIN_VALUE..MAX_VALUE.
        Object value = ruleJSONObject.opt("value");
        if (value instanceof Integer) {
            int val = (int) value;
            if (val < 0) {//Вся шкала
                ruleModel.setLowerBorder(Integer.MIN_VALUE);
                ruleModel.setUpperBorder(Integer.MAX_VALUE);
            } else {//Одно значение
                ruleModel.setUpperBorder(val);
                ruleModel.setLowerBorder(val);
            }
        } else if (value instanceof JSONArray) {//Диапазон
            JSONArray borderArray = (JSONArray) value;
            ruleModel.setLowerBorder(borderArray.optInt(0));
            ruleModel.setUpperBorder(borderArray.optInt(1));
        } else {//Значение не указано
            ruleModel.setLowerBorder(Integer.MIN_VALUE);
            ruleModel.setUpperBorder(Integer.MAX_VALUE);
        }
        ruleModel.setViewType(1);
        return ruleModel;
    }

    /**
     * Keeps array order and includes rules whose show flag is false. Filtering by that flag
     * happens only in parseShopPage.
     */
    public static List<CoinRuleModel> parseRules(JSONArray response) {
        List<CoinRuleModel> rules = new ArrayList<>();
        for (int i = 0; i < response.length(); i++) {
            rules.add(parseRule(response.optJSONObject(i)));
        }
        return rules;
    }

    /**
     * The prize is derived as the difference between balances: balance 150 and old_balance 100
     * give a prize of 50. A missing old_balance counts as 0, so the prize equals the balance.
     */
    public static CoinActionResponseModel parseCoinAction(JSONObject response) {
        CoinActionResponseModel actionResponseModel = new CoinActionResponseModel();
        int balance = response.optInt("balance");
        actionResponseModel.setBalance(balance);
        actionResponseModel.setPrize(balance - response.optInt("old_balance"));
        actionResponseModel.setNotificationText(response.optString("notification_text"));
        actionResponseModel.setSuccess(response.optBoolean("success"));
        // Defaults to true, so a response without "in_game" may be shown during a game.
        actionResponseModel.setCanBeShownDuringGame(response.optBoolean("in_game", true));
        return actionResponseModel;
    }

    /**
     * Builds a banner or promotion description. The icon path is appended to the client base URL;
     * a missing key gives an empty path, so the icon becomes the base URL itself.
     */
    public static PromoAction parsePromoAction(JSONObject response) throws JSONException {
        PromoAction model = new PromoAction();
        String iconUrl = response.optString("icon");
        if (iconUrl != null)
            model.setIcon(VKHttpClient.getVKUrl() + iconUrl);
        model.setTitle(response.optString("title"));
        model.setText(response.optString("text"));
        model.setButtonText(response.optString("button_text"));
        model.setButtonHighlight(response.optBoolean("button_highlight"));
        model.setForMoscow(response.optBoolean("is_moscow"));
        if (response.has("action_type")) {
            String opActionType = response.optString("action_type");
            model.setActionType(opActionType);
            if (opActionType != null) {
                if (response.has("action_data")) {
                    JSONObject actionData = response.optJSONObject("action_data");
                    // The action data is taken by action type: "url" reads action_data.url and
                    // "store" reads action_data.android. Any other type stores the action type but
                    // no data.
                    switch (opActionType) {
                        case "url":
                            model.setActionData(actionData.optString("url"));
                            break;
                        case "store":
                            model.setActionData(actionData.optString("android"));
                            break;
                    }
                }
            }
        }
        // Colors arrive as hex without '#'. Color.parseColor throws IllegalArgumentException on a
        // malformed value, and nothing here catches it.
        if (response.has("color"))
            model.setBackgroundColor(Color.parseColor("#" + response.optString("color")));
        if (response.has("text_color"))
            model.setTextColor(Color.parseColor("#" + response.optString("text_color")));
        model.setActionID(response.optInt("action_id"));
        // Gift ids are collected into a set, so duplicates collapse. parseShopPage checks gift
        // membership against this set.
        if (response.has("gifts_ids")) {
            JSONArray giftsIDs = response.optJSONArray("gifts_ids");
            HashSet<Integer> giftIDsSet = new HashSet<>();
            for (int i = 0; i < giftsIDs.length(); i++) giftIDsSet.add(giftsIDs.getInt(i));
            model.setGiftIds(giftIDsSet);
        }
        model.setDuration(response.optInt("time"));
        // isNull is true for both a missing key and a JSON null, so the prize is set only when a
        // reward value is really given.
        if (!response.isNull("coin_reward")) model.setPrize(response.optInt("coin_reward"));
        return model;
    }

    /**
     * Returns null for a null object. The image URL is a fixed template filled with the card id,
     * and the action is attached only when "action" is present and not null.
     */
    public static OnboardModel parseOnboard(JSONObject onboardObject) {
        if (onboardObject == null) return null;
        OnboardModel model = new OnboardModel();
        model.setId(onboardObject.optInt("id"));
        model.setImageUrl(String.format(Locale.US, "https://vk.com/images/stream_quiz/cards/%d.png", model.getId()));
        if (!onboardObject.isNull("action")) {
            JSONObject actionJSONObject = onboardObject.optJSONObject("action");
            OnboardAction onboardAction = new OnboardAction();
            onboardAction.setType(actionJSONObject.optString("type"));
            onboardAction.setUrl(actionJSONObject.optString("url"));
            if (!actionJSONObject.isNull("button_text"))
                onboardAction.setButtonText(actionJSONObject.optString("button_text"));
            if (!actionJSONObject.isNull("extra")) {
                JSONObject extra = actionJSONObject.optJSONObject("extra");
                if (extra != null) {
                    // Only String, Integer, Long and Boolean values are copied into the Bundle
                    // under their JSON keys. Doubles, nested objects and arrays are dropped.
                    Iterator<String> iterator = extra.keys();
                    if (iterator != null) {
                        Bundle args = new Bundle();
                        while (iterator.hasNext()) {
                            String next = iterator.next();
                            Object val = extra.opt(next);
                            if (val instanceof String)
                                args.putString(next, (String) val);
                            else if (val instanceof Integer)
                                args.putInt(next, (Integer) val);
                            else if (val instanceof Long)
                                args.putLong(next, (Long) val);
                            else if (val instanceof Boolean)
                                args.putBoolean(next, (Boolean) val);
                        }
                        onboardAction.setExtra(args);
                    }
                }
            }
            model.setAction(onboardAction);
        }
        return model;
    }

    /**
     * Null for a null array, but an empty list for an empty one. It throws JSONException if an
     * element is not an object.
     */
    public static List<OnboardModel> parseOnboardList(JSONArray onboardArray) throws JSONException {
        if (onboardArray == null) return null;
        List<OnboardModel> onboardModelList = new ArrayList<>();
        for (int i = 0; i < onboardArray.length(); i++)
            onboardModelList.add(parseOnboard(onboardArray.getJSONObject(i)));
        return onboardModelList;
    }

    /**
     * Missing "lat" or "lon" become NaN through optDouble. The image URL is a fixed template
     * filled with the event id.
     */
    public static CameraQREventModel parseQREvent(JSONObject qrObject) {
        if (qrObject == null) return null;
        CameraQREventModel model = new CameraQREventModel();
        model.setId(qrObject.optInt("id"));
        model.setName(qrObject.optString("name"));
        model.setDescription(qrObject.optString("description"));
        model.setLat(qrObject.optDouble("lat"));
        model.setLon(qrObject.optDouble("lon"));
        model.setVisibleDistance(qrObject.optInt("distance"));
        model.setImageURL(String.format(Locale.US, "https://vk.com/images/stream_quiz/events/%d.png", model.getId()));
        return model;
    }

    /**
     * Null for a null array; otherwise one event per element in order.
     */
    public static List<CameraQREventModel> parseQREvents(JSONArray qrArray) throws JSONException {
        if (qrArray == null) return null;
        List<CameraQREventModel> eventModels = new ArrayList<>();
        for (int i = 0; i < qrArray.length(); i++) eventModels.add(parseQREvent(qrArray.getJSONObject(i)));
        return eventModels;
    }

    /**
     * Returns null for null input. Missing coordinates become NaN, and "used" defaults to false.
     */
    public static LocationPoint parseLocationPoint(JSONObject pointJSON) {
        if (pointJSON == null) return null;
        LocationPoint point = new LocationPoint();
        point.setId(pointJSON.optInt("id"));
        point.setLat(pointJSON.optDouble("lat"));
        point.setLon(pointJSON.optDouble("lon"));
        point.setCode(pointJSON.optString("code"));
        point.setUsed(pointJSON.optBoolean("used"));
        return point;
    }

    /**
     * Null for a null array; otherwise one point per element in order.
     */
    public static List<LocationPoint> parseLocationPoints(JSONArray pointsJSON) throws JSONException {
        if (pointsJSON == null) return null;
        List<LocationPoint> points = new ArrayList<>();
        for (int i = 0; i < pointsJSON.length(); i++) points.add(parseLocationPoint(pointsJSON.getJSONObject(i)));
        return points;
    }

    /**
     * The key "lifes" supplies the lives count. Without a "reward" object only the day number is
     * filled, and each text field is set only when its key is present and not null.
     */
    public static DailyRewardModel parseDailyReward(JSONObject rewardObject) {
        DailyRewardModel model = new DailyRewardModel();
        if (!rewardObject.isNull("reward")) {
            JSONObject reward = rewardObject.optJSONObject("reward");
            model.setCoins(reward.optInt("coins"));
            model.setLives(reward.optInt("lifes"));
            if (!reward.isNull("icon_url")) model.setIconURL(reward.optString("icon_url"));
            if (!reward.isNull("icon_text")) model.setIconText(reward.optString("icon_text"));
            if (!reward.isNull("text")) model.setTitle(reward.optString("text"));
            if (!reward.isNull("full_text")) model.setDescription(reward.optString("full_text"));
        }
        model.setDayNumber(rewardObject.optInt("day_number"));
        return model;
    }

    /**
     * Rewards are keyed by their own day number rather than their array position, so a repeated
     * day number keeps the last entry. If "daily_rewards" is missing or null, no reward map is
     * set.
     */
    public static DailyRewardDataModel parseDailyRewards(JSONObject rewardsJSON) {
        DailyRewardDataModel rewards = new DailyRewardDataModel();
        rewards.setCurrentDayNumber(rewardsJSON.optInt("day_number"));
        if (!rewardsJSON.isNull("daily_rewards")) {
            JSONArray rewardsArray = rewardsJSON.optJSONArray("daily_rewards");
            SparseArrayCompat<DailyRewardModel> rewardsSparseArray = new SparseArrayCompat<>();
            for (int i = 0; i < rewardsArray.length(); i++) {
                DailyRewardModel reward = parseDailyReward(rewardsArray.optJSONObject(i));
                rewardsSparseArray.put(reward.getDayNumber(), reward);
            }
            rewards.setRewards(rewardsSparseArray);
        }
        return rewards;
    }

    /**
     * Scores are read as text and converted with Integer.valueOf, so both 3 and "3" work. A
     * non-numeric string throws NumberFormatException, which is not caught here. The nested game
     * and game_status objects are handed to their model constructors.
     */
    public static BattleStateModel parseBattleState(JSONObject stateJSON) {
        BattleStateModel stateModel = new BattleStateModel();
        stateModel.setState(stateJSON.optString("status"));
        if (!stateJSON.isNull("opponent_score"))
            stateModel.setOpponentScore(Integer.valueOf(stateJSON.optString("opponent_score")));
        if (!stateJSON.isNull("user_score"))
            stateModel.setMyScore(Integer.valueOf(stateJSON.optString("user_score")));
        if (!stateJSON.isNull("game"))
            stateModel.setBattleGameModel(new BattleGameModel(stateJSON.optJSONObject("game")));
        if (!stateJSON.isNull("game_status"))
            stateModel.setBattleGameStatusModel(new BattleGameStatusModel(stateJSON.optJSONObject("game_status")));
        return stateModel;
    }

    /**
     * An "answers" array is expected. Only each answer's text is kept, in array order, so an
     * answer's index in the list is its array position.
     */
    public static BattleQuestionModel parseBattleQuestion(JSONObject questionJSON) {
        BattleQuestionModel questionModel = new BattleQuestionModel();
        questionModel.setInd(questionJSON.optInt("ind"));
        questionModel.setText(questionJSON.optString("text"));
        questionModel.setLast(questionJSON.optBoolean("is_last"));
        JSONArray answersJSON = questionJSON.optJSONArray("answers");
        ArrayList<String> answers = new ArrayList<>();
        for (int i = 0; i < answersJSON.length(); i++)
            answers.add(answersJSON.optJSONObject(i).optString("text"));
        questionModel.setAnswers(answers);
        return questionModel;
    }

    /**
     * The three scores are set only when present and not null, so otherwise the model defaults
     * remain. The boolean flags default to false, and right_answer_id to 0.
     */
    public static BattleAnswerModel parseBattleAnswer(JSONObject answerJSON) {
        BattleAnswerModel answerModel = new BattleAnswerModel();
        if (!answerJSON.isNull("question_score"))
            answerModel.setQuestionScore(answerJSON.optInt("question_score"));
        if (!answerJSON.isNull("total_score"))
            answerModel.setTotalScore(answerJSON.optInt("total_score"));
        if (!answerJSON.isNull("opponent_score"))
            answerModel.setOpponentScore(answerJSON.optInt("opponent_score"));
        answerModel.setCorrect(answerJSON.optBoolean("is_correct"));
        answerModel.setOnTime(answerJSON.optBoolean("is_on_time"));
        answerModel.setLast(answerJSON.optBoolean("is_last"));
        answerModel.setRightAnswerIndex(answerJSON.optInt("right_answer_id"));
        if (!answerJSON.isNull("opponent_answer_id"))
            answerModel.setOpponentAnswerId(answerJSON.optInt("opponent_answer_id"));
        return answerModel;
    }
}
