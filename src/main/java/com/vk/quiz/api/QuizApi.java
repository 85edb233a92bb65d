package com.vk.quiz.api;

import android.content.Context;
import android.location.Location;
import android.media.AudioManager;
import android.provider.Settings;
import android.support.v4.util.SparseArrayCompat;
import android.util.SparseIntArray;

import api.ApiClient;
import app.storage.SharedStore;

import com.vk.quiz.Live;
import com.vk.quiz.exoplayer2.ExoHelper;
import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.helpers.EventJsonFactory;
import com.vk.quiz.helpers.HashCalculator;
import com.vk.quiz.helpers.ReactiveVkRequest;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.helpers.ValueHolder;
import com.vk.quiz.helpers.location.LocationController;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import models.BattleLeaderboard;
import models.BattleScoreModel;
import models.CameraQREventModel;
import models.CoinActionResponseModel;
import models.CoinGiftModel;
import models.CustomStringModel;
import models.DailyRewardDataModel;
import models.DailyRewardModel;
import models.LocationPoint;
import models.PromoAction;
import models.QuizGameInfoModel;
import models.SpectatorsModel;
import models.StreamResponseHolder;
import models.UserModel;
import models.battle.BattleBonusGameModel;
import models.battle.BattleGameModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Api wrappers that use custom API Methods
 */
public class QuizApi {

    /**
     * Lazily created singleton. Every method builds a fresh ReactiveVkRequest and returns Observable from
     * execute(). No per-call state is kept here.
     */
    private static QuizApi instance = null;

    /**
     * Called only from getInstance after its unlocked null check. The synchronized lock and the
     * second null test mean two threads that both saw null still end up sharing one instance
     * instead of each building their own.
     */
    private static synchronized void createInstance() {
        if (instance == null)
            instance = new QuizApi();
    }

    /**
     * Returns the shared instance and creates it on first use. Once it exists, the fast path skips
     * createInstance and its lock.
     */
    public static QuizApi getInstance() {
        if (instance == null) createInstance();
        return instance;
    }

    /*
    Loads the current vk_user data
    */
    public Observable<List<UserModel>> getCurrentUser() {
        // users.get is sent without user_ids, so the reply describes the account the request is
        // made with. The requested fields are the profile fields that parseUser reads below.
        ReactiveVkRequest request = new ReactiveVkRequest("users.get").addParameter("fields", "friend_status,first_name,last_name,photo_50,photo_100,photo_200");

        request.setParser(new ReactiveVkRequest.ResponseParser<List<UserModel>>() {

            @Override
            public List<UserModel> parse(VKResponse response) throws JSONException {
                // Only the first element of the response array is read. An empty array makes
                // getJSONObject(0) throw JSONException, so the parse fails instead of yielding an
                // empty list.
                JSONObject vkResp = response.json.getJSONArray("response").getJSONObject(0);

                // The list always holds exactly one user, the single parsed profile, wrapped for
                // callers that work with lists.
                ArrayList<UserModel> result = new ArrayList<>();
                result.add(ApiResponseParser.parseUser(vkResp));
                return result;
            }
        });

        return request.execute();
    }

    /*
    Loads a vk_user by ID, or a group for a non-positive ID
     */
    public Observable<UserModel> loadUser(int id) {
        ReactiveVkRequest request;
        // Positive IDs are loaded as users. Zero or negative IDs take the group branch with the
        // sign flipped, so -42 sends group_ids=42 and 0 sends group_ids=0.
        if (id > 0) {

            // extended=1 is sent in both branches. This branch also asks for first_name_gen, which
            // getCurrentUser does not request.
            request = new ReactiveVkRequest("users.get")
                    .addParameter("user_ids", id)
                    .addParameter("extended", 1)
                    .addParameter("fields", "friend_status,first_name_gen,first_name,last_name,photo_50,photo_100,photo_200");


            request.setParser(new ReactiveVkRequest.ResponseParser<UserModel>() {

                @Override
                public UserModel parse(VKResponse response) throws JSONException {

                    // As in getCurrentUser, only element 0 is parsed, and an empty response array
                    // throws JSONException.
                    JSONObject vkResp = response.json.getJSONArray("response").getJSONObject(0);

                    return ApiResponseParser.parseUser(vkResp);
                }
            });
        } else {
            // The group branch still calls users.get but passes group_ids and asks only for name
            // and photo fields, since a group has no first or last name.
            request = new ReactiveVkRequest("users.get")
                    .addParameter("group_ids", -id)
                    .addParameter("extended", 1)
                    .addParameter("fields", "photo_50,photo_100,photo_200,name");


            request.setParser(new ReactiveVkRequest.ResponseParser<UserModel>() {

                @Override
                public UserModel parse(VKResponse response) throws JSONException {
                    JSONObject vkResp = response.json.getJSONArray("response").getJSONObject(0);
                    // parseGroup maps the group object into a UserModel, so callers get one type
                    // whether the ID was positive or not.
                    return ApiResponseParser.parseGroup(vkResp);
                }
            });
        }

        return request.execute();
    }

    /*
     Loads the stream data
     */
    public Observable<StreamResponseHolder> loadStream(String videoType, int videoID, int ownerID) {
        QuizUtils.noop("video.get");
        // Calls the server-side execute.loadStream procedure. videoType is sent under the key
        // "videos", and a fixed func_v value goes with it; getStartData, getFriends, searchFriends
        // and getQRLocationPoints each send their own func_v.
        ReactiveVkRequest request = new ReactiveVkRequest("execute.loadStream")
                .addParameter("videos", videoType)
                .addParameter("owner_id", ownerID)
                .addParameter("func_v", 5)
                .addParameter("extended", true);
        request.setParser(new ReactiveVkRequest.ResponseParser<StreamResponseHolder>() {
            @Override
            public StreamResponseHolder parse(VKResponse response) throws Exception {
                DebugLog.info(this.getClass().getName(), "dev_beta loadStream response" + response.json.toString());
                StreamResponseHolder result = new StreamResponseHolder();

                // getJSONObject throws JSONException when "response" is missing, so the whole
                // parse fails before any section is read.
                JSONObject streamData = response.json.getJSONObject("response");

                if (streamData != null) {
                    // opt never throws. The stream section is handled only when it is a JSON
                    // object; otherwise the result has no stream model but the other sections are
                    // still parsed.
                    Object field = streamData.opt("stream");
                    if (field instanceof JSONObject) {
                        JSONObject itemOuter = (JSONObject)field;
                        JSONArray items = itemOuter.optJSONArray("items");
                        // An empty items array is treated as an error. Throwing here aborts the
                        // whole parse, so registered friends, rewards and gifts are not returned
                        // either.
                        if(items.length() > 0)
                            result.setStreamModel(ApiResponseParser.parseStream(items.getJSONObject(0)));
                        else {
                            DebugLog.info(this.getClass().getName(), "loadStream error no items");
                            throw new Exception("loadStream error no items");
                        }

                        // group
                        try {
                            // A missing groups array makes getJSONArray throw JSONException, which
                            // is caught and ignored. Groups are applied before profiles and both
                            // use setUserModel, so when both arrays have entries the profile
                            // replaces the group.
                            if(itemOuter.getJSONArray("groups").length() > 0)
                                result.setUserModel(ApiResponseParser.parseGroup(itemOuter.getJSONArray("groups").getJSONObject(0)));
                        } catch (JSONException e){
                            //no groups - can skip
                        }
                        // player
                        try {

                            // Same catch-and-skip pattern as for groups: a missing profiles array
                            // leaves whatever groups set, or nothing.
                            if(itemOuter.getJSONArray("profiles").length() > 0)
                                result.setUserModel(ApiResponseParser.parseUser(itemOuter.getJSONArray("profiles").getJSONObject(0)));
                        } catch (JSONException e){
                            //no profiles - can skip
                        }
                    }


                    /*
                    *  registered friends
                    */
                    if(!streamData.isNull("registered_friends")) {
                        // registered_friends is used only when it is an array. Any other non-null
                        // type is silently skipped.
                        Object registeredFriends = streamData.opt("registered_friends");
                        if (registeredFriends instanceof JSONArray) {
                            JSONArray registeredFriendsJson = (JSONArray) registeredFriends;
                            // Friends are keyed by user ID. If the same ID appears twice, the
                            // later entry replaces the earlier one.
                            SparseArrayCompat<UserModel> regFriends = new SparseArrayCompat<>();

                            for (int i = 0; i < registeredFriendsJson.length(); i++) {
                                UserModel model = ApiResponseParser.parseUser(registeredFriendsJson.getJSONObject(i));
                                regFriends.put(model.getId(), model);
                            }

                            result.setRegisteredFriends(regFriends);
                        }
                    }

                    /*
                    * Daily rewards
                     */
                    if(!streamData.isNull("rewards")) {
                        // The rewards object has two parts: track_result, the reward already
                        // taken, and all_rewards, the full schedule.
                        JSONObject rws = streamData.optJSONObject("rewards");

                        DailyRewardModel dailyTaken = null;
                        // dailyTaken stays null unless track_result is a JSON object. In that case
                        // the check below skips setting rewards entirely.
                        Object trackResult = rws.opt("track_result");
                        if(trackResult instanceof JSONObject)
                            dailyTaken = ApiResponseParser.parseDailyReward((JSONObject) trackResult);

                        Object allRewards = rws.opt("all_rewards");
                        if(allRewards instanceof JSONObject) {
                            // parseDailyRewards runs whenever all_rewards is an object, even if
                            // dailyTaken is null and the data is then unused.
                            DailyRewardDataModel surpriseRs = ApiResponseParser.parseDailyRewards((JSONObject) allRewards);

                            if(dailyTaken != null) {
                                // Pairs the taken reward with the entry one day later in the
                                // schedule. For example, a taken reward with day number 3 is
                                // paired with getRewards().get(4).
                                result.setRewards(dailyTaken, surpriseRs.getRewards().get(dailyTaken.getDayNumber() + 1));
                            }


                        }
                    }

                    /*
                    *   live gifts
                     */

                    if(!streamData.isNull("gifts")) {
                        // The gifts array is parsed with the same parseGifts helper that
                        // getStartData uses for its gifts field.
                        JSONArray gifts = streamData.optJSONArray("gifts");
                        result.setGifts(ApiResponseParser.parseGifts(gifts));
                    }
                }

                return result;
            }
        });

        return request.execute();
    }


    public Observable<Object> createComment(int videoID, int ownerID, String text, boolean viaLongPoll) {
        // Posts the text through execute.createComment. No parser is set, so what the Observable
        // emits depends on ReactiveVkRequest's default handling.
        ReactiveVkRequest request = new ReactiveVkRequest("execute.createComment")
                .addParameter("video_id", videoID)
                .addParameter("owner_id", ownerID)
                .addParameter("message", text);

        // createComment is the only method in this class that sets shouldInterruptUI.
        request.shouldInterruptUI = true;

        return request.execute();
    }


    /**
     * Loads the VK long poll server for a video
     * @return the parsed long poll server response
     */
    public Observable<String> getLongPollServer(int videoID, int ownerID) throws InterruptedException {

        // Fails fast with InterruptedException when ValueHolder.value is zero or negative, which
        // the log message describes as the app being in the background. No request is built in
        // that case.
        if(ValueHolder.value <= 0) {
            DebugLog.error("dev_alpha", "getLongPollServer not possible, app is in background.");
            QuizUtils.noop("getLongPollServer not possible, app is in background.");
            throw new InterruptedException();
        }

        QuizUtils.noop("getLongPollServer");
        // The request is built only after the guard passes, and it carries just the video and
        // owner IDs.
        ReactiveVkRequest longPollRequest = new ReactiveVkRequest("video.getLongPollServer")
                .addParameter("video_id", videoID)
                .addParameter("owner_id", ownerID);


        longPollRequest.setParser(new ReactiveVkRequest.ResponseParser<String>() {

            @Override
            public String parse(VKResponse response) throws JSONException {
                DebugLog.error("dev_alpha", "getLongPollServer received");
                QuizUtils.noop("getLongPollServer received");
                // The emitted String is whatever parseUrl extracts from the response object. A
                // missing "response" key throws JSONException here.
                return ApiResponseParser.parseUrl(response.json.getJSONObject("response"));}
        });

        // The listener only logs each stage and then calls super, so the default listener
        // behaviour still runs after every log.
        longPollRequest.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                // A null response is logged as an empty string instead of being dereferenced.
                QuizUtils.noop("getLongPollServer complete. " + (response == null ? "" : response.json));
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                DebugLog.error("dev_alpha", "getLongPollServer attempt failed: " + attemptNumber + " total:" + totalAttempts);
                QuizUtils.noop("getLongPollServer attempt failed: " + attemptNumber + " total:" + totalAttempts);
                super.attemptFailed(request, attemptNumber, totalAttempts);
            }

            @Override
            public void onError(VKError error) {
                // A null error is logged as the word "null". Otherwise the message, reason and
                // code are joined with spaces.
                DebugLog.error("dev_alpha",
                        "getLongPollServer on error: " + (error == null ? "null" :
                                error.errorMessage + " "
                                        + error.errorReason + " "
                                        + error.errorCode));
                QuizUtils.noop("getLongPollServer on error: " + (error == null ? "null" :
                                error.errorMessage + " "
                                        + error.errorReason + " "
                                        + error.errorCode));
                super.onError(error);
            }
        });
        return longPollRequest.execute();
    }

    /*
    * Registers the device for push notifications via FCM
    */
    public Observable<Object> registerDevice(String token, String deviceID, String settings, String device_model) {
        // Registers the push token with the fixed provider value "fcm". settings and device_model
        // are passed through unchanged.
        ReactiveVkRequest request = new ReactiveVkRequest("account.registerDevice")
                .addParameter("token", token)
                .addParameter("device_model", device_model)
                .addParameter("device_id", deviceID)
                .addParameter("push_provider", "fcm")
                .addParameter("settings", settings);

        request.setParser(new ReactiveVkRequest.ResponseParser<Object>() {
            @Override
            public Object parse(VKResponse response) throws Exception {
                // The server is expected to answer with the integer 1. Any other value, for
                // example 0, is logged together with the token and device ID, and the parser
                // throws so no success value is produced.
                if(response.json.getInt("response")!=1)
                {
                    QuizUtils.noop(String.format("Error register device: %d %s %s", response.json.getInt("response"), token, deviceID));
                    throw new Exception("Error register");
                }


                QuizUtils.noop(String.format("Register device ok: %s %s", token, deviceID));
                // The bare new Object carries no data. It only signals that registration returned
                // 1.
                return new Object();
            }
        });

        return request.execute();
    }

    /*
    Loads game information
     */
    public Observable<QuizGameInfoModel> getStartData(final boolean needLeaderboard) {
        // Calls execute.getStartData with fixed build_ver and func_v values. need_leaderboard is
        // sent as 1 or 0, and device_id comes from ApiClient.fetchAdId.
        ReactiveVkRequest<QuizGameInfoModel> request = new ReactiveVkRequest<QuizGameInfoModel>("execute.getStartData")
                .addParameter("build_ver", 514048)
                .addParameter("need_leaderboard", needLeaderboard ? 1 : 0)
                .addParameter("func_v", 12)
                .addParameter("device_id", ApiClient.INSTANCE.fetchAdId());

        // With no last known location, none of the stats, lat or lon parameters is added.
        Location locPoint = LocationController.getCurrent().getLastLocation();

        if(locPoint != null) {
            EventJsonFactory.EventParams params = EventJsonFactory.newParams()
                    .put("lat", locPoint.getLatitude())
                    .put("lon", locPoint.getLongitude())
                    .put("accuracy", locPoint.getAccuracy())
                    .put("geo_source", "clever_app");

            // Location goes out twice: once as a geo_data event array built by EventJsonFactory
            // under "stats", and once as plain lat and lon parameters.
            request.addParameter("stats", EventJsonFactory.getInstance().buildEventArray("geo_data", params));
            request.addParameter("lat", locPoint.getLatitude());
            request.addParameter("lon", locPoint.getLongitude());
        }

        request.setParser(new ReactiveVkRequest.ResponseParser<QuizGameInfoModel>() {
            @Override
            public QuizGameInfoModel parse(VKResponse response) throws JSONException {
                // Only "response" is required; getJSONObject throws if it is missing. Every other
                // section is read with opt calls and skipped when absent or of the wrong type.
                JSONObject resp = response.json.getJSONObject("response");
                QuizGameInfoModel result = new QuizGameInfoModel();

                result.setTrainActivity(resp.optBoolean("train_mode", false));
                result.setCamera(resp.optBoolean("camera", false));

                Object gameInfoField = resp.opt("game_info");
                // newLeaderboard copies the request flag rather than a server field, so it is set
                // even when game_info is missing.
                result.setNewLeaderboard(needLeaderboard);

                // Without a game_info object, all the game, user and custom-variable fields keep
                // whatever defaults QuizGameInfoModel has.
                if(gameInfoField instanceof JSONObject) {
                    JSONObject gameInfoData = (JSONObject) gameInfoField;
                    result.setTutorialVideoURL(gameInfoData.optString("video_url"));
                    result.setNeedUpdate(gameInfoData.optBoolean("need_update"));
                    result.setMoscowUser(gameInfoData.optBoolean("is_moscow_user"));
                    result.setAnytimeEnabled(gameInfoData.optBoolean("is_anytime_enabled"));
                    JSONObject question = gameInfoData.optJSONObject("question");
                    if (question != null)
                        result.setCurrentQuestionID(question.optInt("id"));


                    JSONObject game = gameInfoData.optJSONObject("game");
                    if (game != null) {
                        // Explicit defaults apply when keys are missing: status becomes "planned",
                        // no_questions becomes true and is_closed becomes false. Other missing
                        // numbers become 0 through optInt or optLong.
                        result.setStatus(game.optString("status", "planned"));
                        result.setStartTime(game.optLong("start_time"));
                        result.setOwnerId(game.optInt("video_owner_id"));
                        result.setVideoId(game.optInt("video_id"));
                        result.setQuestionsCount(game.optInt("question_number"));
                        result.setPrize(game.optInt("prize"));
                        result.setGameID(game.optInt("game_id"));
                        result.setNoQuestions(game.optBoolean("no_questions", true));
                        result.setClosed(game.optBoolean("is_closed", false));
                    }

                    JSONObject user = gameInfoData.optJSONObject("user");
                    if (user != null) {
                        // Each user counter falls back to 0 when its key is absent.
                        result.setLivesCount(user.optInt("extra_lives"));
                        result.setBalance(user.optInt("balance"));
                        result.setInvites(user.optInt("invites_left"));
                        result.setCoinsCount(user.optInt("coins"));
                        result.setFriendsHelpCount(user.optInt("hints_amount"));
                    }

                    // in_game, lives_used, rating_percent and the two flags are read directly from
                    // game_info, not from its nested game or user objects.
                    result.setInGame(gameInfoData.optInt("in_game"));
                    result.setLivesUsed(gameInfoData.optInt("lives_used"));
                    result.setRating(gameInfoData.optInt("rating_percent"));
                    result.setCoinPromoEnabled(gameInfoData.optBoolean("is_coin_promo_enabled"));
                    result.setFriendsHelpUsed(gameInfoData.optBoolean("hint_enabled"));
                    // has() alone is not enough: a last_answer value that is not an object gives
                    // null from optJSONObject and is skipped.
                    if (gameInfoData.has("last_answer")) {
                        JSONObject lastAnswer = gameInfoData.optJSONObject("last_answer");
                        if (lastAnswer != null) {
                            result.setLastAnswerQuestionID(lastAnswer.optInt("question_id"));
                            result.setLastAnswerAnswerID(lastAnswer.optInt("answer_id"));
                        }
                    }

                    //custom_variables from api
                    if (gameInfoData.has("custom_variables")) {
                        JSONObject customVariables = gameInfoData.optJSONObject("custom_variables");
                        // Missing variables fall back to org.json defaults. android_exo_fraction
                        // becomes NaN through optDouble, and the long and int values become 0. The
                        // three no_* flags default to 0 explicitly.
                        result.setCustomVar("android_exo_fraction", customVariables.optDouble("android_exo_fraction"));
                        result.setCustomVar("android_longpoll_timeout", customVariables.optLong("android_longpoll_timeout"));
                        result.setCustomVar("minimal_payout_sum", customVariables.optInt("minimal_payout_sum"));
                        result.setCustomVar("android_vkpay_enabled", customVariables.optInt("android_vkpay_enabled"));
                        result.setCustomVar("android_vkpay_only_enabled", customVariables.optInt("android_vkpay_only_enabled"));
                        result.setCustomVar("no_stream", customVariables.optInt("no_stream", 0));
                        result.setCustomVar("no_coins", customVariables.optInt("no_coins", 0));
                        result.setCustomVar("no_money", customVariables.optInt("no_money", 0));
                    }
                }



                Object customTextField = resp.opt("custom_text");
                if(customTextField instanceof JSONObject) {
                    List<CustomStringModel> customStringModels = new ArrayList<>();
                    JSONObject customTextObj = (JSONObject)customTextField;
                    // Every key in custom_text becomes one CustomStringModel. optString turns a
                    // non-string value into its string form.
                    Iterator<String> customTextKeys = customTextObj.keys();
                    while(customTextKeys.hasNext()) {
                        String key = customTextKeys.next();
                        customStringModels.add(new CustomStringModel(key, customTextObj.optString(key)));
                    }
                    result.setCustomStringModels(customStringModels);
                }

                Object UserModel = resp.opt("me");
                if(UserModel instanceof JSONObject) {
                    JSONObject UserModelData = (JSONObject) UserModel;

                    result.setUserID(UserModelData.optInt("id"));
                    result.setFirstName(UserModelData.optString("first_name"));
                    result.setLastName(UserModelData.optString("last_name"));
                    result.setPhoto200(UserModelData.optString("photo_200"));
                    result.setPhoto400(UserModelData.optString("photo_400"));
                    // The "sex" value, defaulting to 0, is written to the static Live.sessionCount
                    // and then copied into the result. Other code reading sessionCount therefore
                    // sees it as soon as this parse runs.
                    Live.sessionCount = UserModelData.optInt("sex", 0);
                    result.setSex(Live.sessionCount);
                    // Besides the individual fields set above, the same "me" object is also parsed
                    // into a full UserModel.
                    result.setMe(ApiResponseParser.parseUser(UserModelData));
                }

                Object friendsField = resp.opt("friends");
                if(friendsField instanceof JSONObject) {
                    JSONArray friendsData = ((JSONObject) friendsField).optJSONArray("items");
                    // The SparseIntArray maps each ID to itself so membership can be checked by
                    // key, while the list keeps order and duplicates. For example, items [5,7,5]
                    // give a list of three entries and an array with two keys.
                    SparseIntArray friends = new SparseIntArray();
                    ArrayList<Integer> friendsList = new ArrayList<>();
                    for (int i = 0; i < friendsData.length(); i++) {
                        int friendIDData = friendsData.optInt(i);
                        friends.put(friendIDData, friendIDData);
                        friendsList.add(friendIDData);
                    }

                    result.setFriends(friends);
                    result.setFriendsList(friendsList);
                }

                Object actionsField = resp.opt("actions");
                if(actionsField instanceof JSONArray) {
                    // Each of the following sections is parsed only when it has the expected JSON
                    // type; a missing or mistyped field leaves the result unchanged.
                    result.setCoinRuleModels(ApiResponseParser.parseRules((JSONArray)actionsField));
                }

                Object giftsField = resp.opt("gifts");
                if(giftsField instanceof JSONArray) {
                    result.setCoinGiftModels(ApiResponseParser.parseGifts((JSONArray)giftsField));
                }

                Object anytimeGiftsField = resp.opt("anytime_gifts");
                if(anytimeGiftsField instanceof JSONArray) {
                    result.setAnytimeGiftModels(ApiResponseParser.parseAnytimeGifts((JSONArray)anytimeGiftsField));
                }

                Object greetingField = resp.opt("greetings");
                if(greetingField instanceof JSONArray) {
                    result.setGreetingModels(ApiResponseParser.parseGreetings((JSONArray)greetingField));
                }

                Object promoField = resp.opt("promo");
                if(promoField instanceof JSONObject) {
                    // Promo actions are keyed by their JSON key. A key whose value is not an
                    // object is passed to parsePromoAction as null.
                    HashMap<String, PromoAction> promoHash = new HashMap<>();
                    JSONObject promoObj = (JSONObject) promoField;
                    Iterator<String> promoKeys = promoObj.keys();
                    while(promoKeys.hasNext()) {
                        String key = promoKeys.next();
                        promoHash.put(key, ApiResponseParser.parsePromoAction(promoObj.optJSONObject(key)));
                    }
                    result.setPromoActionsHashMap(promoHash);
                }

                Object onboardingField = resp.opt("onboarding");
                if(onboardingField instanceof JSONArray) {
                    result.setOnboardModels(ApiResponseParser.parseOnboardList((JSONArray)onboardingField));
                }

                // server_time and daily_reward_day are read from the top level of the response and
                // default to 0.
                result.setServerTime(resp.optLong("server_time"));
                result.setDailyRewardCurrentDay(resp.optInt("daily_reward_day"));

                // Parsing also writes to SharedStore. Topics and profiles are cached as soon as the
                // response is parsed, before the result reaches any subscriber.
                Object topicsField = resp.opt("battle_topics");
                if(topicsField instanceof JSONArray) {
                    // The raw battle_topics array is handed to SharedStore as is; this parser does
                    // not read it.
                    SharedStore.Companion.getInstance().storeBattleTopics(topicsField);
                }

                Object battleInvites = resp.opt("battle_invites");
                if(battleInvites instanceof JSONObject) {
                    JSONObject battleInvitesData = (JSONObject)battleInvites;
                    JSONArray inbound = battleInvitesData.optJSONArray("inbound");
                    // Inbound invites are built with the flag true. If inbound is missing, the
                    // invites are left unset but the profiles below are still stored.
                    if(inbound != null)
                        result.setBattleInvites(BattleGameModel.Companion.buildListFromJSON(inbound, true));

                    // opt/optJSONArray return null for an absent key, so storeUsers can receive
                    // null here and below.
                    SharedStore.Companion.getInstance().storeUsers(battleInvitesData.optJSONArray("profiles"));
                }

                Object battleLeaderboards = resp.opt("battle_leaderboards");
                if(battleLeaderboards instanceof JSONObject) {
                    JSONObject battleLeaderboardData = (JSONObject)battleLeaderboards;
                    // The leaderboard profiles are passed through opt, so a value of any type
                    // reaches storeUsers, unlike the optJSONArray calls used for the other profile
                    // lists.
                    SharedStore.Companion.getInstance().storeUsers(battleLeaderboardData.opt("profiles"));
                    ArrayList<BattleLeaderboard> boards = new ArrayList<>();
                    JSONArray leaderboardData = battleLeaderboardData.optJSONArray("leaderboards");
                    // Each leaderboard contributes a title, the user's own score, and a list of
                    // scores parsed one by one by BattleScoreModel.parse.
                    for(int i = 0; i < leaderboardData.length(); i++) {
                        JSONObject leaderboardObj = leaderboardData.optJSONObject(i);
                        BattleLeaderboard leaderboard = new BattleLeaderboard();
                        leaderboard.setTitle(leaderboardObj.optString("title"));
                        leaderboard.setUserScore(leaderboardObj.optInt("user_score"));
                        JSONArray scores = leaderboardObj.optJSONArray("scores");
                        ArrayList<BattleScoreModel> scoreModels = new ArrayList<>();
                        for(int m = 0; m < scores.length(); m++) {
                            JSONObject scoreData = scores.optJSONObject(m);
                            BattleScoreModel score = new BattleScoreModel();
                            scoreModels.add(score.parse(scoreData));
                        }
                        leaderboard.setUsers(scoreModels);

                        boards.add(leaderboard);
                    }
                    result.setBattleLeaderboards(boards);
                }

                Object battle = resp.opt("battle");
                if(battle instanceof JSONObject) {
                    JSONObject battleData = (JSONObject)battle;
                    // post_shared defaults to true when the key is absent.
                    result.setBattlePostShared(battleData.optBoolean("post_shared", true));
                    BattleBonusGameModel bonusGameModel = new BattleBonusGameModel();
                    // optJSONObject gives null when bonus_game is missing, and parse receives that
                    // null. The model is attached to the result either way.
                    bonusGameModel.parse(battleData.optJSONObject("bonus_game"));
                    result.setBattleBonusGameModel(bonusGameModel);
                    SharedStore.Companion.getInstance().storeUsers(battleData.optJSONArray("profiles"));
                }

                // Top-level users are stored last, after the invite, leaderboard and battle
                // profile lists, in that order.
                SharedStore.Companion.getInstance().storeUsers(resp.opt("users"));

                QuizUtils.noop(String.format("Game info loaded: in_game=%d \n question_number=%d \n last_anser_qid=%d \n last_anser_aid=%d",
                        result.getInGame(), result.getCurrentQuestionID(),
                        result.getLastAnswerQuestionID(), result.getLastAnswerAnswerID()));


                return result;
            }
        });

        return request.execute();
    }


    /**
     * Pings the server per heartbeat, receiving spectator count
     * @return SpectatorsModel object
     */
    public Observable<SpectatorsModel> startHeartbeat(int videoID, int ownerID) throws InterruptedException {
        // Same guard as getLongPollServer: zero or negative ValueHolder.value throws
        // InterruptedException before any work is done.
        if(ValueHolder.value <= 0) {
            DebugLog.error("dev_alpha", "startHeartBeat not possible, app is in background.");
            QuizUtils.noop("startHeartBeat not possible, app is in background.");
            throw new InterruptedException();
        }


        // ExoHelper.flush runs only after the guard passes, so a rejected heartbeat never calls
        // it. The string it returns is sent as stats_exo.
        String stats_exo = ExoHelper.flush();

        ReactiveVkRequest<SpectatorsModel> hbReq = new ReactiveVkRequest<SpectatorsModel>("execute.liveHeartbeat")
                .addParameter("video_id", videoID)
                .addParameter("owner_id", ownerID)
                .addParameter("stats_exo", stats_exo);

        // Unlike getStartData, the heartbeat sends location only inside the geo_data stats event,
        // with no separate lat and lon parameters.
        Location locPoint = LocationController.getCurrent().getLastLocation();

        if(locPoint != null) {
            EventJsonFactory.EventParams params = EventJsonFactory.newParams()
                    .put("lat", locPoint.getLatitude())
                    .put("lon", locPoint.getLongitude())
                    .put("accuracy", locPoint.getAccuracy())
                    .put("geo_source", "clever_app");

            hbReq.addParameter("stats", EventJsonFactory.getInstance().buildEventArray("geo_data", params));
        }

        hbReq.setParser(new ReactiveVkRequest.ResponseParser<SpectatorsModel>() {
            @Override
            public SpectatorsModel parse(VKResponse response) throws JSONException {
                return ApiResponseParser.parseSpectators(response.json.getJSONObject("response"));
            }
        });

        // The current STREAM_MUSIC volume index is added when the audio service is available.
        // Otherwise the parameter is left out.
        AudioManager audioManager = (AudioManager)Live.appContext.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager != null) {
            hbReq.addParameter("audio_volume_level", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }

        hbReq.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                // For example, a second failed try out of three logs "Heartbeat attempt failed.
                // Attempt number=2. Total attempts=3".
                String log = String.format("Heartbeat attempt failed. Attempt number=%d. Total attempts=%d", attemptNumber, totalAttempts);
                DebugLog.info("Heartbeat", log);
                QuizUtils.noop(log);
                super.attemptFailed(request, attemptNumber, totalAttempts);
            }

            @Override
            public void onError(VKError error) {
                String log = "Unknown heartbeat error.";
                // Details come from error.apiError when it is present. Otherwise the generic
                // "Unknown heartbeat error." text is logged.
                if(error.apiError != null) {
                    log = String.format("Heartbeat error: %s. reason:%s. code:%d", error.apiError.errorMessage, error.apiError.errorReason, error.apiError.errorCode);
                }
                DebugLog.info("Heartbeat", log);
                QuizUtils.noop(log);
                super.onError(error);
            }
        });

        return hbReq.execute();
    }

    /**
     * Stops the live heartbeat for the spectator counter
     */
    public Observable<Object> stopHeartbeat(int videoID, int ownerID) {
        // Ends the heartbeat for the same video and owner pair. No parser or listener is set.
        ReactiveVkRequest<Object> hbReq = new ReactiveVkRequest<Object>("video.liveStopHeartbeat")
                .addParameter("video_id", videoID)
                .addParameter("owner_id", ownerID);

        return hbReq.execute();
    }

    public Observable<List<UserModel>> getFriends() {

        // execute.getFriends returns three parts: friend profiles under friends.items,
        // registered.friend_ids and all.friend_ids.
        ReactiveVkRequest<List<UserModel>> friendsReq = new ReactiveVkRequest<List<UserModel>>("execute.getFriends")
                .addParameter("func_v", 3);

        friendsReq.setParser(new ReactiveVkRequest.ResponseParser<List<UserModel>>() {
            @Override
            public List<UserModel> parse(VKResponse response) throws JSONException {
                JSONObject result = response.json.getJSONObject("response");

                List<UserModel> friends = ApiResponseParser.parseUsers(
                        result.getJSONObject("friends").getJSONArray("items"));

                JSONArray friendsToJoin = result.optJSONObject("registered").optJSONArray("friend_ids");
                JSONArray friendsAll = result.optJSONObject("all").optJSONArray("friend_ids");


                List<UserModel> models = new ArrayList<>();
                // Deactivated accounts are dropped. Every remaining user is linearly searched in
                // both ID arrays, so the cost grows with friends times IDs.
                for (UserModel u : friends) {
                    if (u.isDeactivated()) continue;

                    boolean isFriend = false;
                    for (int i = 0; i < friendsAll.length(); i++) {
                        // The int ID is widened to long to compare with optLong. An entry that is
                        // not a number reads as 0.
                        if (u.getId() == friendsAll.optLong(i)) {
                            isFriend = true;
                            break;
                        }
                    }

                    boolean inGame = false;
                    for (int i = 0; i < friendsToJoin.length(); i++) {
                        if (u.getId() == friendsToJoin.optLong(i)) {
                            inGame = true;
                            break;
                        }
                    }

                    // A user in all.friend_ids but not in registered.friend_ids gets invited=true
                    // and inGame=false. A user found in registered gets inGame=true and
                    // invited=false. A user in neither gets both false.
                    u.setInvited(isFriend && !inGame);
                    u.setInGame(inGame);
                    models.add(u);
                }
                return models;
            }
        });

        return friendsReq.execute();
    }

    public Observable<List<UserModel>> searchFriends(String query) {

        ReactiveVkRequest<List<UserModel>> friendsReq = new ReactiveVkRequest<List<UserModel>>("execute.searchFriends")
                .addParameter("q", query)
                .addParameter("func_v", 2);

        friendsReq.setParser(new ReactiveVkRequest.ResponseParser<List<UserModel>>() {
            @Override
            public List<UserModel> parse(VKResponse response) throws JSONException {
                JSONObject result = response.json.getJSONObject("response");

                List<UserModel> friends = ApiResponseParser.parseUsers(
                        result.getJSONObject("friends").getJSONArray("items"));

                // Search results are checked only against registered IDs. setInvited is never
                // called here, so invited keeps whatever parseUsers set.
                JSONArray friendsToJoin = result.optJSONObject("registered").optJSONArray("friend_ids");


                List<UserModel> models = new ArrayList<>();
                for (UserModel u : friends) {
                    if (u.isDeactivated()) continue;

                    boolean inGame = false;
                    for (int i = 0; i < friendsToJoin.length(); i++) {
                        if (u.getId() == friendsToJoin.optLong(i)) {
                            inGame = true;
                            break;
                        }
                    }

                    u.setInGame(inGame);
                    models.add(u);
                }
                return models;
            }
        });

        return friendsReq.execute();
    }

    public Observable<CoinActionResponseModel> trackAction(int actionId) {
        // The parser uses optJSONObject, so a missing "response" reaches parseCoinAction as null
        // instead of throwing.
        ReactiveVkRequest<CoinActionResponseModel> request = new ReactiveVkRequest<CoinActionResponseModel>("streamQuiz.trackAction");

        request.setParser(new ReactiveVkRequest.ResponseParser<CoinActionResponseModel>() {
            @Override
            public CoinActionResponseModel parse(VKResponse response) {
                return ApiResponseParser.parseCoinAction(response.json.optJSONObject("response"));
            }
        });

        request.addParameter("action_id", actionId);

        // The hash parameter is added only when both ANDROID_ID and a current access token exist.
        // Otherwise the request is sent with action_id alone.
        String localAndroidID = Settings.Secure.getString(Live.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if(localAndroidID != null) {
            VKAccessToken accessToken = VKAccessToken.currentToken();
            if (accessToken != null) {

                try {
                    // Integer.parseInt throws NumberFormatException for a non-numeric userId. That
                    // and any hashing error are caught and printed, and the request still goes out
                    // without a hash.
                    request.addParameter("hash",
                            new HashCalculator().computeHash(String.valueOf(actionId), null, localAndroidID, Integer.parseInt(accessToken.userId), Live.appContext));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return request.execute();
    }

    public Observable<Object> purchaseGift(CoinGiftModel gift) {
        ReactiveVkRequest<Object> request = new ReactiveVkRequest<Object>("streamQuiz.purchaseGift");

        // Negative gift IDs are sent as 1; zero and positive IDs are sent unchanged. For example,
        // -5 becomes 1 and 7 stays 7.
        request.addParameter("gift_id", gift.getId()<0 ? 1 : gift.getId());
        // The listener only logs the failed attempt number before delegating. No parser is set, so
        // the emitted value depends on ReactiveVkRequest's default handling.
        request.setRequestListener(new VKRequest.VKRequestListener() {

            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);

            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                DebugLog.error("Purchase attemptNumber", "er:" + attemptNumber);
                super.attemptFailed(request, attemptNumber, totalAttempts);
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
            }

        });

        return request.execute();
    }

    public Observable<List<CameraQREventModel>> getQREvents() {
        ReactiveVkRequest<List<CameraQREventModel>> getQREvents = new ReactiveVkRequest<List<CameraQREventModel>>("execute.getQREvents")
                .addParameter("allow_photo", 1);

        getQREvents.setParser(new ReactiveVkRequest.ResponseParser<List<CameraQREventModel>>() {
            @Override
            public List<CameraQREventModel> parse(VKResponse response) throws JSONException {

                // optJSONArray yields null when "response" is absent or not an array, and that
                // null goes straight to parseQREvents.
                return ApiResponseParser.parseQREvents(response.json.optJSONArray("response"));
            }
        });

        Location lastLocation = LocationController.getCurrent().getLastLocation();
        if(lastLocation != null) {
            // Coordinates are attached with addExtraParameter rather than addParameter, and only
            // when a last location exists.
            getQREvents.addExtraParameter("lat", lastLocation.getLatitude());
            getQREvents.addExtraParameter("lon", lastLocation.getLongitude());
        }

        return getQREvents.execute();
    }

    public Observable<List<LocationPoint>> getQRLocationPoints(int id) {
        ReactiveVkRequest<List<LocationPoint>> getQRLocations = new ReactiveVkRequest<List<LocationPoint>>("execute.getQRLocationPoints");

        getQRLocations.setParser(new ReactiveVkRequest.ResponseParser<List<LocationPoint>>() {
            @Override
            public List<LocationPoint> parse(VKResponse response) throws JSONException {
                // Same null-passing pattern as getQREvents: a missing response array reaches
                // parseLocationPoints as null.
                return ApiResponseParser.parseLocationPoints(response.json.optJSONArray("response"));
            }
        });

        // Both the point ID and func_v are attached with addExtraParameter, unlike the func_v
        // values other methods pass through addParameter.
        getQRLocations.addExtraParameter("id", id);
        getQRLocations.addExtraParameter("func_v", 2);

        return getQRLocations.execute();
    }
/*
Tracks the gamer state
 */
    public Observable<Object> trackStat(String state) {
        // Sends the state string to streamQuiz.trackStat with no parser. The listener only logs
        // failed attempt numbers and delegates everything to super.
        ReactiveVkRequest<Object> request = new ReactiveVkRequest<Object>("streamQuiz.trackStat");

        request.addParameter("state", state);
        request.setRequestListener(new VKRequest.VKRequestListener() {

            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);

            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                DebugLog.error("streamQuiz.trackStat", "er:" + attemptNumber);
                super.attemptFailed(request, attemptNumber, totalAttempts);
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
            }

        });

        return request.execute();
    }
}
