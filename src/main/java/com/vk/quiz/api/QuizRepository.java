/*
 * Wraps the quiz API and the VK request helper in RxJava Observables, and on the way through
 * writes what each response carries into shared stores: the GiftManager given to the constructor,
 * the KeyValueStore singleton and the BackoffConfig singleton. Most loaders map the API stream,
 * drop deactivated accounts or tag users as friends, store the result, then pass the same objects
 * on. Subscribers can later read that data back through getCachedUser, getCurrentUser or the
 * stores. The battle methods build ReactiveVkRequest calls with their own JSON parsers, run them
 * on the io scheduler and deliver on the Android main thread. A single shared instance is created
 * lazily from the QuizApi and GiftManager factory singletons.
 */
package com.vk.quiz.api;

import android.support.v4.util.ArrayMap;

import com.vk.quiz.helpers.BackoffConfig;
import com.vk.quiz.helpers.KeyValueStore;
import com.vk.quiz.helpers.ReactiveVkRequest;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKResponse;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import models.CameraQREventModel;
import models.CoinActionResponseModel;
import models.CoinGiftModel;
import models.LocationPoint;
import models.QuizGameInfoModel;
import models.UserModel;
import models.battle.BattleGameStatusModel;
import models.battle.BattleHistoryHolder;
import models.battle.BattlePrizeModel;
import models.battle.BattleTopicModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizRepository {
    private QuizApi quizApi;
    /**
     * Store that every loader writes users, gifts, coin rules, greetings and custom strings into,
     * and the store getCachedUser and getCurrentUser read from.
     */
    private GiftManager cache;

    //Constructor
    public QuizRepository(QuizApi quizApi, GiftManager cache){
        this.quizApi = quizApi;
        this.cache = cache;
    }

    // Singleton instance.
    private static QuizRepository sInstance;
    /**
     * Repeats the null check under the class lock, so two callers that both pass the
     * unsynchronized check in getInstance do not both construct a repository.
     */
    private static synchronized void createInstance() {
        if (sInstance == null) {
            sInstance = new QuizRepository(QuizApi.getInstance(), GiftManager.QuizGameInfoFactory.getInstance());
        }
    }

    /**
     * The fast path skips locking once the instance exists; only the first calls fall through to
     * the synchronized createInstance.
     */
    public static QuizRepository getInstance() {
        if (sInstance == null)
            createInstance();
        return sInstance;
    }

    public void logout() {
        VKSdk.logout();
    }

    /**
     * Fetches users through quizApi.getCurrentUser, removes deactivated accounts and caches the
     * remaining ones. Both subscription and delivery are requested on the Android main thread.
     */
    public Observable<List<UserModel>> loadFriends () {
        return quizApi.getCurrentUser()
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(new Function<List<UserModel>,List<UserModel>>() {
                        @Override
                        public List<UserModel> apply(List<UserModel> users) {
                            // Deactivated users are gathered first and removed after the loop,
                            // because removing from the list inside the for-each would throw
                            // ConcurrentModificationException. The emitted list itself is changed
                            // in place and returned.
                            List<UserModel> deactivated = new ArrayList<>();
                            for (UserModel user : users) {
                                if (user.isDeactivated()) {
                                    deactivated.add(user);
                                }
                            }
                            users.removeAll(deactivated);
                            cache.putUsers(users);
                            return users;
                        }
                    });
    }


    /**
     * Loads the game start data off the main thread and, in the map step on the main thread,
     * spreads its parts over the shared stores before passing the same model on.
     */
    public Observable<QuizGameInfoModel> loadQuizInfo(final boolean is_tv){
        return quizApi.getStartData(is_tv)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<QuizGameInfoModel, QuizGameInfoModel>() {
                    @Override
                    public QuizGameInfoModel apply(QuizGameInfoModel quizInfo) {
                        // Five server-supplied custom variables are copied into the shared
                        // BackoffConfig before anything else is stored, so readers of
                        // BackoffConfig see the values from the latest start data.
                        BackoffConfig.getInstance().setMultiplier(quizInfo.getCustomVar("android_exo_fraction"));
                        BackoffConfig.getInstance().setDelay(quizInfo.getCustomVar("android_longpoll_timeout"));
                        BackoffConfig.getInstance().setMaxRetries(quizInfo.getCustomVar("minimal_payout_sum"));
                        BackoffConfig.getInstance().setAttemptCount(quizInfo.getCustomVar("android_vkpay_enabled"));
                        BackoffConfig.getInstance().setFailCount(quizInfo.getCustomVar("android_vkpay_only_enabled"));
                        // Every section is optional. A null section is skipped, which leaves
                        // whatever an earlier load stored under that key or cache instead of
                        // clearing it.
                        if (quizInfo.getCustomStringModels() != null) {
                            cache.putCustomStrings(quizInfo.getCustomStringModels());
                        }
                        if (quizInfo.getFriends() != null) {
                            KeyValueStore.getInstance().put("friends", quizInfo.getFriends());
                        }
                        if (quizInfo.getFriendsList() != null) {
                            KeyValueStore.getInstance().put("friends_list", quizInfo.getFriendsList());
                        }
                        if (quizInfo.getMe() != null) {
                            KeyValueStore.getInstance().put("me", quizInfo.getMe());
                        }
                        if (quizInfo.getPromoActionsHashMap() != null) {
                            KeyValueStore.getInstance().put("promos", quizInfo.getPromoActionsHashMap());
                        }
                        if (quizInfo.getCoinRuleModels() != null) {
                            cache.putCoinRules(quizInfo.getCoinRuleModels());
                        }
                        if (quizInfo.getCoinGiftModels() != null) {
                            cache.putCoinGifts(quizInfo.getCoinGiftModels());
                        }
                        // Regular coin gifts and anytime gifts both go through the same
                        // putCoinGifts call, regular ones first.
                        if (quizInfo.getAnytimeGiftModels() != null) {
                            cache.putCoinGifts(quizInfo.getAnytimeGiftModels());
                        }
                        if (quizInfo.getGreetingModels() != null) {
                            cache.putGreetings(quizInfo.getGreetingModels());
                        }
                        // The same user object was put in KeyValueStore above. Here it also goes
                        // into the user cache that getCachedUser and getCurrentUser read.
                        if (quizInfo.getMe() != null) {
                            cache.putUser(quizInfo.getMe());
                        }
                        // The whole model is stored last, after all its parts have been
                        // distributed.
                        KeyValueStore.getInstance().put("quiz_model", quizInfo);
                        return quizInfo;
                    }
                });
    }

    /**
     * Same filtering and caching as loadFriends, but every user is also flagged as a friend,
     * including deactivated ones that are removed afterwards.
     */
    public Observable<List<UserModel>> loadFriendList() {
        return quizApi.getFriends()
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<List<UserModel>, List<UserModel>>() {
                    @Override
                    public List<UserModel> apply(List<UserModel> userModels) {
                        List<UserModel> deactivated = new ArrayList<>();
                        for (UserModel user : userModels) {
                            if (user.isDeactivated()) {
                                deactivated.add(user);
                            }
                            user.setFriend(true);
                        }
                        userModels.removeAll(deactivated);
                        cache.putUsers(userModels);
                        return userModels;
                    }
                });
    };

    /**
     * Filters and flags users like loadFriendList, but the search results are not written to the
     * user cache.
     */
    public Observable<List<UserModel>> searchUsers (String query) {
        return quizApi.searchFriends(query).subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<List<UserModel>, List<UserModel>>() {
                    @Override
                    public List<UserModel> apply(List<UserModel> userModels) {
                        List<UserModel> deactivated = new ArrayList<>();
                        for (UserModel user : userModels) {
                            if (user.isDeactivated()) {
                                deactivated.add(user);
                            }
                            user.setFriend(true);
                        }
                        userModels.removeAll(deactivated);

                        return userModels;
                    }
                });
    };

    /**
     * Reads only the local cache. A null result is what getUserOrLoad treats as a cache miss.
     */
    public UserModel getCachedUser(int userId) {
        return cache.getUser(userId);
    }

    /**
     * Caches the fetched user as a side effect. No schedulers are set here, so the work runs
     * wherever the subscriber arranges it.
     */
    public Observable<UserModel> loadUser(int userId) {
        return quizApi.loadUser(userId).map(new Function<UserModel, UserModel>() {
            @Override
            public UserModel apply(UserModel user) {
                cacheUser(user, false);
                return user;
            }
        });
    }

    /**
     * The cache is checked once, when this method is called, not when the Observable is
     * subscribed. A hit emits that one user and completes without a network call. A miss returns
     * the loadUser stream.
     */
    public Observable<UserModel> getUserOrLoad(final int userId) {
        final UserModel cached = getCachedUser(userId);
        if (cached != null) {
            return Observable.create(new ObservableOnSubscribe<UserModel>() {
                @Override
                public void subscribe(ObservableEmitter<UserModel> ee) {
                    ee.onNext(cached);
                    ee.onComplete();
            }}
            );
        } else {
            return loadUser(userId);
        }
    }

    /**
     * Returns null when there is no access token. Otherwise the token's userId string is parsed as
     * an int and looked up in the cache, so the result is null until that user has been cached,
     * for example by loadQuizInfo.
     */
    public UserModel getCurrentUser() {
        if (VKAccessToken.currentToken() == null) {
            return null;
        }
        return cache.getUser(Integer.parseInt(VKAccessToken.currentToken().userId) );
    }

    /**
     * Reports the action id to the server and passes the response through unchanged. No schedulers
     * are set.
     */
    public Observable<CoinActionResponseModel> loadCoinAction(final int actionId) {
        return quizApi.trackAction(actionId)
                .map(new Function<CoinActionResponseModel, CoinActionResponseModel>() {
                    @Override
                    public CoinActionResponseModel apply(CoinActionResponseModel t) {
                        return t;
                    }
                });
      }


    public void cacheUsers(List<UserModel> users, boolean withPrefetch) {
        cache.putUsers(users);
    }

    /**
     * Wraps a single user in a one-element list, so single and batch caching share the same
     * putUsers path.
     */
    public void cacheUser(UserModel user, boolean withPrefetch) {
        List<UserModel> users = new ArrayList<UserModel>();
        users.add(user);
        cacheUsers(users, withPrefetch);
    }

    /**
     * Passes the API result through unchanged, without scheduler changes. loadLocations and
     * postAction below follow the same pattern.
     */
    public Observable<List<CameraQREventModel>> loadCameraQrEvents() {
        return quizApi.getQREvents()
                .map(new Function<List<CameraQREventModel>, List<CameraQREventModel>>() {
                    @Override
                    public List<CameraQREventModel> apply(List<CameraQREventModel> events) {
                        return events;
                    }
                });
    }

    public Observable<List<LocationPoint>> loadLocations(int eventId) {
        return quizApi.getQRLocationPoints(eventId)
                .map(new Function<List<LocationPoint>, List<LocationPoint>>() {
                    @Override
                    public List<LocationPoint> apply(List<LocationPoint> eventLocations) {
                        return eventLocations;
                    }
                });
    }

    public Observable<Object> postAction(String action) {
        return quizApi.trackStat(action)
                .map(new Function<Object, Object>() {
                    @Override
                    public Object apply(Object response) {
                        return response;
                    }
                });
    }

    /**
     * With onlySummary, yields only unseen games the user won plus a header row with coins earned
     * and wins. Without it, yields every finished game or game whose opponent has an invite. Rows
     * are ordered header first, then newest game first.
     */
    public Observable<ArrayList<BattleHistoryHolder>> loadBattleHistory(final boolean onlySummary) {
             Observable<ArrayList<BattleHistoryHolder>> result =  new ReactiveVkRequest<ArrayList<BattleHistoryHolder>>("execute.getBattlesHistory")
                .setParser(new ReactiveVkRequest.ResponseParser<ArrayList<BattleHistoryHolder>>() {
                    @Override
                    public ArrayList<BattleHistoryHolder> parse(VKResponse response) {

                        // Top-level response object holding three arrays: topics, profiles and
                        // history.
                        JSONObject jsonResponse = response.json.optJSONObject("response");
                        // Parse topics.
                        ArrayMap<Integer, BattleTopicModel> topics = new ArrayMap<>();
                        // Topics are indexed by id so that each history row can be linked to its
                        // topic further down.
                        JSONArray topicsArray = jsonResponse.optJSONArray("topics");
                        for(int i = 0; i < topicsArray.length(); i++) {
                            BattleTopicModel topic = new BattleTopicModel(topicsArray.optJSONObject(i));
                            topics.put(topic.getId(), topic);
                        }
                        // Parse profiles
                        ArrayMap<Integer, UserModel> profiles = new ArrayMap<>();
                        // Opponent profiles are keyed by user id; a history row whose opponent has
                        // no profile here is dropped in the loop below.
                        JSONArray profilesArray = jsonResponse.optJSONArray("profiles");
                        for(int i = 0; i < profilesArray.length(); i++) {
                            UserModel user = ApiResponseParser.parseUser( profilesArray.optJSONObject(i));
                            profiles.put(user.getId(), user);
                        }
                        // Parse history.
                        JSONArray historyArray = jsonResponse.optJSONArray("history");
                        ArrayList<BattleHistoryHolder> values = new ArrayList<>();
                        // The current user's id from the access token decides which games count as
                        // wins.
                        final int userId = Integer.parseInt(VKAccessToken.currentToken().userId);
                        ArrayMap<Integer, Integer> winsByTopics = new ArrayMap<>();
                        int earned = 0;
                        int numberOfWins = 0;
                        for( int i = 0; i < historyArray.length(); i++ ) {
                            BattleGameStatusModel model = new BattleGameStatusModel(historyArray.optJSONObject(i));
                            UserModel user = profiles.get(model.getOpponentId());
                            if (user == null) {
                                continue;
                            }
                            // In summary mode, games the user has already seen are left out.
                            if (onlySummary && model.getSeen() ) {
                                continue;
                            }
                            // We skip unfinished games for non summary history
                            if (!onlySummary &&( !model.getOpponentHasInvite() && !model.getFinished())) {
                                continue;
                            }
                            // Count user wins by topic
                            if (model.getWinnerId() == userId) {
                                // Each win adds twice the bet to earned. For example, wins with
                                // bets of 50 and 10 give earned = 100 + 20 = 120 and numberOfWins
                                // = 2.
                                numberOfWins += 1;
                                earned += 2*model.getBet();
                                // Increments the per-topic win count, starting at 1 when the topic
                                // has no entry yet.
                                winsByTopics.put(model.getTopicId(),  winsByTopics.get(Integer.valueOf(model.getTopicId())) == null ? 1 : winsByTopics.get(Integer.valueOf(model.getTopicId())) + 1 );
                            } else if (model.getWinnerId() == 0 && onlySummary) {
                                // In summary mode, games with winner id 0 are skipped. Games the
                                // opponent won still pass on to become rows.
                                continue;
                            }

                            BattleTopicModel topic = topics.get(model.getTopicId());
                            model.setBattleTopicModel(topic);
                            BattleHistoryHolder item = new BattleHistoryHolder();
                            item.setStatusModel(model);
                            item.setType(BattleHistoryHolder.TYPE_ITEM);
                            item.setPriority(3);
                            item.setOpponentObject(user);
                            // Rows are inserted at the front, but the final order is set by the
                            // two sorts below.
                            values.add(0,item);
                        }
                        // The header is added only in summary mode and only when at least one game
                        // row remains. Its priority of -1 puts it ahead of game rows, which have
                        // priority 3.
                        if (values.size() > 0 && onlySummary) {
                            BattleHistoryHolder summary = new BattleHistoryHolder();
                            summary.setType(BattleHistoryHolder.TYPE_HEADER_STARS);
                            summary.setEarned(earned);
                            summary.setPriority(-1);
                            summary.setWinsCount(numberOfWins);
                            values.add(summary);
                        }
                        // Orders by time, newest first. Rows without a status model, such as the
                        // summary row, are placed before rows that have one.
                        Collections.sort(values, new Comparator() {
                            // Sorts by descending status-model time. Rows without a status model,
                            // such as the header, sort before rows that have one.
                            @Override
                            public int compare(Object o1, Object o2) {
                                // Newest games first.
                                BattleHistoryHolder a = (BattleHistoryHolder)o1;
                                BattleHistoryHolder b = (BattleHistoryHolder)o2;
                                if( a.getStatusModel()!= null && b.getStatusModel() != null) {
                                    return Long.compare(b.getStatusModel().getTime(), a.getStatusModel().getTime());
                                }
                                if (a.getStatusModel() == null && b.getStatusModel() == null) {
                                    return 0;
                                }
                                return a.getStatusModel() == null ? -1 : 1;
                            }
                        });

                        // Collections.sort is stable, so sorting by priority keeps the time order
                        // among rows with equal priority. For example, header (-1), then games at
                        // times 300, 200, 100 (all priority 3).
                        Collections.sort(values, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                BattleHistoryHolder a = (BattleHistoryHolder)o1;
                                BattleHistoryHolder b = (BattleHistoryHolder)o2;
                                return  a.getPriority()-  b.getPriority();
                            }
                        });
                        return values;
                    }
                })
                .execute();
            // The parser runs as part of the request on the io scheduler; only the finished list
            // is delivered on the main thread.
            return result
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        }

    /**
     * Parses the response array into one prize model per element.
     */
    public Observable<ArrayList<BattlePrizeModel>> loadBattlePrizes(int opponentId) {
        ReactiveVkRequest<ArrayList<BattlePrizeModel>> result =  new ReactiveVkRequest<ArrayList<BattlePrizeModel>>("streamQuiz.anytimeGetBets")
                .setParser(new ReactiveVkRequest.ResponseParser<ArrayList<BattlePrizeModel>>() {
                    @Override
                    public ArrayList<BattlePrizeModel> parse(VKResponse response) {
                        ArrayList<BattlePrizeModel> result = new ArrayList<BattlePrizeModel>();
                        JSONArray content = response.json.optJSONArray("response");
                        for(int i = 0; i< content.length(); i++) {
                            result.add(new BattlePrizeModel(content.optJSONObject(i)));
                        }
                        return result;
                    }
                });
        // For an opponentId of zero or below, the parameter is omitted and the request is sent
        // without an opponent.
        if (opponentId > 0) {
            result.addParameter("opponent_id", opponentId);
        }
        return result.execute()
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Uses getJSONArray, which throws JSONException when "response" is missing or is not an array.
     * The parsed gifts are cached before being emitted, and no schedulers are set.
     */
    public Observable<List<CoinGiftModel>> loadAvailableGifts() {
        ReactiveVkRequest<List<CoinGiftModel>> req = new ReactiveVkRequest("streamQuiz.getAvailableGifts")
                .setParser(new ReactiveVkRequest.ResponseParser<List<CoinGiftModel>>() {
                    @Override
                    public List<CoinGiftModel> parse(VKResponse response) throws JSONException {
                        return ApiResponseParser.parseGifts(response.json.getJSONArray("response"));
                    }
                });
          return req.execute()
                  .map(new Function<List<CoinGiftModel>, List<CoinGiftModel>>() {
                      @Override
                      public List<CoinGiftModel> apply(List<CoinGiftModel> gifts) {
                          cache.putCoinGifts(gifts);
                          return gifts;
                      }
                  });
    }

    /**
     * Yields friends who are registered and not deactivated. As a side effect, it stores the
     * battle attempt limit and the per-friend attempt counts.
     */
    public Observable<List<UserModel>> loadBattleFriends() {
        ReactiveVkRequest<List<UserModel>> req = new ReactiveVkRequest("execute.getFriendsForBattle")
                .setParser(new ReactiveVkRequest.ResponseParser<List<UserModel>>() {
                    @Override
                    public List<UserModel> parse(VKResponse response) throws JSONException {
                        JSONObject res = response.json.getJSONObject("response");
                        JSONArray registeredIds = res.optJSONArray("registered");
                        HashSet<Integer> registered = new HashSet<>();
                        // Registered ids go into a set so each friend's membership check below is
                        // a constant-time lookup.
                        for(int i = 0; i < registeredIds.length(); i++) {
                            registered.add(registeredIds.optInt(i));
                        }
                        JSONArray friends = res.optJSONArray("friends");
                        List<UserModel> users = new ArrayList<UserModel>();
                        for(int i=0;i<friends.length();i++) {
                            JSONObject uobj = friends.getJSONObject(i);
                            // Deactivated entries are skipped before parsing, so they never become
                            // UserModel objects.
                            if (uobj.has("deactivated")) {
                                continue;
                            }
                            UserModel user = ApiResponseParser.parseUser(uobj);
                            if (registered.contains(user.getId())) {
                                users.add( user );
                            }
                        }
                        // The attempts block is optional. When it is absent or not an object, both
                        // KeyValueStore keys keep whatever earlier loads stored.
                        Object attempts = res.opt("attempts");
                        if (attempts instanceof JSONObject) {
                            JSONObject attemptsObj = (JSONObject)attempts;
                            int max = attemptsObj.optInt("attempts_limit");
                            KeyValueStore.getInstance().put("max_battle_attempts", max);
                            JSONArray attemptsArray = attemptsObj.optJSONArray("attempts");
                            HashMap<Integer, Integer> all = new HashMap<>();
                            for(int i = 0;i< attemptsArray.length();i++){
                                JSONObject attemptObj = attemptsArray.optJSONObject(i);
                                // Maps user_id to number. If a user id appears twice, the later
                                // entry overwrites the earlier one.
                                all.put(attemptObj.optInt("user_id"), attemptObj.optInt("number"));
                            }
                            KeyValueStore.getInstance().put("battle_attempts", all);
                        }
                        return users;
                    }
                });
        return req.execute()
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

}
