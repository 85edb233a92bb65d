// Stand-in for the game's API server: the in-memory state (seeded from data.json) and the API methods
// answered by QuizServer. Replies are computed from the request and that state.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class Api {
    /** An API error: {"error": {"error_code", "error_msg", ...extra}}. */
    static class ApiError extends RuntimeException {
        final int code;
        final JSONObject extra;

        ApiError(int code, String message) {
            this(code, message, null);
        }

        ApiError(int code, String message, JSONObject extra) {
            super(message);
            this.code = code;
            this.extra = extra;
        }
    }

    /** One request: its parameters and the signed-in user. */
    static class Request {
        final Map<String, String> params;
        final JSONObject user;
        final int userId;

        Request(Map<String, String> params, JSONObject user) {
            this.params = params;
            this.user = user;
            this.userId = user == null ? 0 : user.optInt("id");
        }

        String param(String key, String defaultValue) {
            String value = params.get(key);
            return value == null ? defaultValue : value;
        }

        long longParam(String key, long defaultValue) {
            try {
                return Long.parseLong(param(key, "").trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        int intParam(String key, int defaultValue) {
            return (int) longParam(key, defaultValue);
        }

        double doubleParam(String key) {
            try {
                return Double.parseDouble(param(key, ""));
            } catch (NumberFormatException e) {
                return Double.NaN;
            }
        }

        boolean flag(String key) {
            String value = param(key, "0");
            return value.equals("1") || value.equalsIgnoreCase("true");
        }

        long required(String key) {
            long value = longParam(key, Long.MIN_VALUE);
            if (value == Long.MIN_VALUE) {
                throw new ApiError(100,
                        "One of the parameters specified was missing or invalid: " + key + " is undefined");
            }
            return value;
        }
    }

    interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** Stands for the server's address in the links of the state and replies; QuizServer writes the address in. */
    static final String BASE = "{base}";

    static final int NO_COINS = 9;
    static final int ALREADY = 8;

    final Map<String, Handler> methods = new HashMap<>();
    JSONObject data;
    JSONObject game;
    JSONObject battle;
    final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<Long, JSONObject> games = new LinkedHashMap<>();
    /** Live game: user id -> {in_game, answers{question id: answer index}, life_used, hint_used}. */
    final Map<Integer, JSONObject> players = new HashMap<>();
    /** Live game long-poll events; an event's ts is its index. */
    final List<String> events = new ArrayList<>();
    /** Uploaded photo key -> {owner_id, kind, size}. */
    final Map<String, JSONObject> uploads = new HashMap<>();
    /** planned | started | finished */
    String status;
    long startTime;
    int questionIndex;
    int lastId = 1000;
    boolean revealed;
    boolean winnersShown;
    boolean captchaNext;
    String captchaSid;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "stubserver-auto");
        thread.setDaemon(true);
        return thread;
    });
    private ScheduledFuture<?> autoSteps;

    Api() {
        reset();
        register();
    }

    // ---------------------------------------------------------------- state

    synchronized void reset() {
        try (InputStream in = Api.class.getResourceAsStream("/stubserver/data.json")) {
            if (in == null) {
                throw new IllegalStateException("stubserver/data.json not on the class path");
            }
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        users.clear();
        tokens.clear();
        games.clear();
        players.clear();
        events.clear();
        uploads.clear();
        for (JSONObject user : objects(data.optJSONArray("users"))) {
            users.put(user.optInt("id"), user);
            tokens.put(user.optString("token"), user.optInt("id"));
        }
        game = data.optJSONObject("game");
        battle = data.optJSONObject("battle");
        long now = now();
        for (JSONObject battleGame : objects(battle.optJSONArray("games"))) {
            put(battleGame, "time", now - battleGame.optLong("time_ago"));
            if (!battleGame.has("qs")) {
                put(battleGame, "qs", pickQuestions(battleGame.optInt("topic_id")));
            }
            games.put(battleGame.optLong("id"), battleGame);
        }
        status = "planned";
        startTime = now + game.optLong("start_in");
        questionIndex = -1;
        revealed = false;
        winnersShown = false;
        captchaNext = false;
        if (autoSteps != null) {
            autoSteps.cancel(false);
        }
        notifyAll();
    }

    JSONObject userByToken(String token) {
        Integer id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    int defaultUser() {
        return data.optInt("me");
    }

    void shutdown() {
        timer.shutdownNow();
    }

    // ---------------------------------------------------------------- json helpers

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A JSON object of the keys and values given in turn. */
    static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            put(object, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    static JSONObject put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    static JSONArray jsonArray(Collection<?> values) {
        JSONArray array = new JSONArray();
        for (Object value : values) {
            array.put(value);
        }
        return array;
    }

    static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> objects = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                objects.add(array.optJSONObject(i));
            }
        }
        return objects;
    }

    static List<Integer> ints(JSONArray array) {
        List<Integer> ints = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                ints.add(array.optInt(i));
            }
        }
        return ints;
    }

    static JSONObject copy(JSONObject object) {
        try {
            return new JSONObject(object.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The array under key, added to object if it has none. */
    static JSONArray arrayIn(JSONObject object, String key) {
        JSONArray array = object.optJSONArray(key);
        if (array == null) {
            array = new JSONArray();
            put(object, key, array);
        }
        return array;
    }

    /** The object under key, added to object if it has none. */
    static JSONObject objectIn(JSONObject object, String key) {
        JSONObject child = object.optJSONObject(key);
        if (child == null) {
            child = new JSONObject();
            put(object, key, child);
        }
        return child;
    }

    static void add(JSONObject object, String key, int amount) {
        put(object, key, object.optInt(key) + amount);
    }

    JSONObject user(int id) {
        JSONObject user = users.get(id);
        if (user == null) {
            throw new ApiError(113, "Invalid user id");
        }
        return user;
    }

    /** A user as the client's parseUser reads it; is_friend relative to viewer. */
    JSONObject userJson(JSONObject user, int viewer) {
        int id = user.optInt("id");
        String image = BASE + "img/u" + id;
        boolean friend = friends(viewer).contains(id);
        return json("id", id, "first_name", user.optString("first_name"), "last_name", user.optString("last_name"),
                "first_name_gen", user.optString("first_name_gen"), "sex", user.optInt("sex"),
                "screen_name", "id" + id, "photo_50", image + "_50.png", "photo_100", image + "_100.png",
                "photo_200", image + "_200.png", "photo_400", image + "_400.png",
                "is_friend", friend ? 1 : 0, "friend_status", friend ? 3 : 0);
    }

    JSONArray usersJson(Collection<Integer> ids, int viewer) {
        JSONArray array = new JSONArray();
        for (int id : ids) {
            if (users.containsKey(id)) {
                array.put(userJson(users.get(id), viewer));
            }
        }
        return array;
    }

    List<Integer> friends(int userId) {
        JSONObject user = users.get(userId);
        return user == null ? new ArrayList<>() : ints(user.optJSONArray("friends"));
    }

    List<Integer> registeredFriends(int userId) {
        List<Integer> registered = new ArrayList<>();
        for (int friend : friends(userId)) {
            if (users.containsKey(friend) && users.get(friend).optBoolean("registered")) {
                registered.add(friend);
            }
        }
        return registered;
    }

    JSONObject gift(int id) {
        for (String list : new String[]{"gifts", "anytime_gifts"}) {
            for (JSONObject gift : objects(data.optJSONArray(list))) {
                if (gift.optInt("id") == id) {
                    return gift;
                }
            }
        }
        return null;
    }

    void pay(JSONObject user, int cost) {
        if (user.optInt("coins") < cost) {
            throw new ApiError(NO_COINS, "Not enough coins: " + user.optInt("coins") + " < " + cost);
        }
        add(user, "coins", -cost);
    }

    // ---------------------------------------------------------------- live game

    JSONObject question(int index) {
        return objects(game.optJSONArray("questions")).get(index);
    }

    int questionCount() {
        return game.optJSONArray("questions").length();
    }

    JSONObject player(int userId) {
        JSONObject player = players.get(userId);
        if (player == null) {
            // In the game only while the game has started and the first question is still open (or to come).
            boolean inGame = "started".equals(status) && (questionIndex < 0 || (questionIndex == 0 && !revealed));
            player = json("in_game", inGame ? 1 : 0, "answers", new JSONObject(), "life_used", false,
                    "hint_used", false);
            players.put(userId, player);
        }
        return player;
    }

    String liveStatus() {
        if ("started".equals(status)) {
            return "started";
        }
        return "finished".equals(status) ? "finished" : "upcoming";
    }

    String streamId() {
        return game.optInt("owner_id") + "_" + game.optInt("video_id");
    }

    /** The question as fillQuestion reads it; withRight adds the right answer and the counts. */
    JSONObject questionJson(int index, boolean withRight) {
        JSONObject question = question(index);
        int[] counts = new int[3];
        JSONArray seededCounts = question.optJSONArray("counts");
        for (int k = 0; k < 3; k++) {
            counts[k] = seededCounts == null ? 0 : seededCounts.optInt(k);
        }
        for (JSONObject player : players.values()) {
            int answer = player.optJSONObject("answers").optInt(question.optString("id"), -1);
            if (answer >= 0 && answer < 3) {
                counts[answer]++;
            }
        }
        JSONArray answers = new JSONArray();
        JSONArray texts = question.optJSONArray("answers");
        for (int k = 0; k < texts.length(); k++) {
            answers.put(json("id", k, "text", texts.optString(k), "users_answered", withRight ? counts[k] : 0));
        }
        boolean last = index == questionCount() - 1;
        return json("id", question.optInt("id"), "text", question.optString("text"),
                "stop_time", question.optLong("stop_time"),
                "right_answer_id", withRight ? question.optInt("right") : -1, "is_first", index == 0,
                "is_last", last, "number", index + 1, "no_lives", last, "answers", answers);
    }

    void event(JSONObject event) {
        events.add(event.toString());
        notifyAll();
    }

    synchronized void startGame(int autoSeconds) {
        status = "started";
        startTime = now();
        questionIndex = -1;
        revealed = false;
        winnersShown = false;
        players.clear();
        events.clear();
        for (JSONObject question : objects(game.optJSONArray("questions"))) {
            question.remove("stop_time");
        }
        if (autoSteps != null) {
            autoSteps.cancel(false);
        }
        if (autoSeconds > 0) {
            ScheduledFuture<?>[] steps = new ScheduledFuture<?>[1];
            autoSteps = timer.scheduleAtFixedRate(() -> autoStep(steps[0]), autoSeconds, autoSeconds,
                    TimeUnit.SECONDS);
            steps[0] = autoSteps;
        }
        notifyAll();
    }

    /** One step of a game that runs by itself (control startGame?auto=seconds); the steps end with the game. */
    private synchronized void autoStep(ScheduledFuture<?> steps) {
        nextStep();
        if (!"started".equals(status) && steps != null) {
            steps.cancel(false);
        }
    }

    /** Advances the live game one step: next question, its right answer, then winners and the end. */
    synchronized String nextStep() {
        if (!"started".equals(status)) {
            return status;
        }
        if (questionIndex >= 0 && !revealed) {
            // Reveal the right answer, drop the wrong ones.
            JSONObject question = question(questionIndex);
            for (JSONObject player : players.values()) {
                int answer = player.optJSONObject("answers").optInt(question.optString("id"), -1);
                if (answer != question.optInt("right")) {
                    put(player, "in_game", 0);
                }
            }
            revealed = true;
            event(json("type", "sq_question_answers_right", "question", questionJson(questionIndex, true)));
            return "revealed";
        }
        if (questionIndex + 1 < questionCount()) {
            questionIndex++;
            revealed = false;
            put(question(questionIndex), "stop_time", now() + game.optInt("question_seconds", 10));
            event(json("type", "sq_question", "question", questionJson(questionIndex, false)));
            return "question";
        }
        if (winnersShown) {
            // The host ends the game a step after the winners.
            event(json("type", "sq_end_game"));
            status = "finished";
            return status;
        }
        finishGame();
        return "winners";
    }

    synchronized void finishGame() {
        if (!"started".equals(status)) {
            return;
        }
        List<Integer> winners = new ArrayList<>();
        for (Map.Entry<Integer, JSONObject> player : players.entrySet()) {
            if (player.getValue().optInt("in_game") == 1 && questionIndex >= 0) {
                winners.add(player.getKey());
            }
        }
        int winnersCount = winners.size() + game.optInt("extra_winners");
        long prize = winnersCount == 0 ? 0 : game.optLong("prize") / winnersCount;
        JSONArray winnersJson = new JSONArray();
        for (int id : winners) {
            JSONObject user = users.get(id);
            add(user, "balance", (int) prize);
            add(user, "wins", 1);
            winnersJson.put(json("id", id, "name", user.optString("first_name") + " " + user.optString("last_name"),
                    "photo_url", BASE + "img/u" + id + "_200.png"));
        }
        event(json("type", "sq_game_winners", "prize", prize, "winners_num", winnersCount, "users", winnersJson));
        winnersShown = true;
    }

    synchronized String comment(int from, String text) {
        JSONObject user = user(from);
        int id = ++lastId;
        event(json("type", "video_comment_new", "comment", json("id", id, "from_id", from, "text", text, "date", now()),
                "user", userJson(user, from)));
        add(game, "comments", 1);
        return String.valueOf(id);
    }

    /** Records a user's answer for the open question (a friend's answer is also sent as an event). */
    synchronized void answer(int userId, int answerId, boolean announce) {
        if (!"started".equals(status) || questionIndex < 0 || revealed) {
            throw new ApiError(100, "No open question");
        }
        JSONObject question = question(questionIndex);
        if (now() > question.optLong("stop_time") + 2) {
            throw new ApiError(100, "Time is up");
        }
        put(player(userId).optJSONObject("answers"), question.optString("id"), answerId);
        if (announce) {
            friendAnswerEvent(userId, answerId);
        }
    }

    void friendAnswerEvent(int userId, int answerId) {
        JSONObject user = user(userId);
        event(json("type", "sq_friend_answer", "user_id", userId, "game_id", game.optInt("game_id"),
                "answer_id", answerId, "photo_url", BASE + "img/u" + userId + "_100.png", "is_live_enabled", true,
                "user", userJson(user, userId)));
    }

    /** The long-poll reply for ts: the next event, or none after waiting up to waitSeconds. */
    synchronized JSONObject poll(int ts, int waitSeconds) throws InterruptedException {
        if (ts > events.size() || ts < 0) {
            return json("failed", 1, "ts", String.valueOf(events.size()));
        }
        long until = System.currentTimeMillis() + Math.max(0, Math.min(waitSeconds, 10)) * 1000L;
        while (ts >= events.size() && System.currentTimeMillis() < until) {
            wait(Math.max(1, until - System.currentTimeMillis()));
        }
        if (ts < events.size()) {
            return json("ts", String.valueOf(ts + 1), "events", new JSONArray().put(events.get(ts)));
        }
        return json("ts", String.valueOf(ts), "events", new JSONArray());
    }

    JSONObject streamJson() {
        long views = game.optLong("spectators") + players.size();
        String image = BASE + "img/stream";
        return json("id", game.optInt("video_id"), "owner_id", game.optInt("owner_id"),
                "title", game.optString("title"), "duration", 0, "date", startTime, "views", views,
                "comments", game.optInt("comments"), "photo_130", image + "_130.png",
                "photo_320", image + "_320.png", "photo_800", image + "_800.png",
                "files", json("hls", game.optString("hls")), "access_key", "ak" + game.optInt("video_id"),
                "live", "started".equals(status) ? 1 : 0, "likes", json("count", 0, "user_likes", 0),
                "can_comment", 1, "can_repost", 1, "can_edit", 0, "converted", 1, "spectators", views,
                "live_status", liveStatus());
    }

    JSONObject groupJson() {
        JSONObject group = data.optJSONObject("group");
        String image = BASE + "img/g" + group.optInt("id");
        return json("id", group.optInt("id"), "name", group.optString("name"),
                "members_count", group.optInt("members_count"), "is_member", group.optInt("is_member"),
                "video_live_count", group.optInt("video_live_count"), "photo_100", image + "_100.png",
                "photo_200", image + "_200.png");
    }

    // ---------------------------------------------------------------- daily rewards, coin rules

    JSONObject reward(int day) {
        for (JSONObject reward : objects(data.optJSONArray("daily_rewards"))) {
            if (reward.optInt("day_number") == day) {
                return reward;
            }
        }
        return null;
    }

    static String today() {
        return LocalDate.now().toString();
    }

    /** Counts today's visit once: moves to the next reward day and pays its reward. */
    JSONObject trackDaily(JSONObject user) {
        if (!today().equals(user.optString("reward_date"))) {
            boolean yesterday = LocalDate.now().minusDays(1).toString().equals(user.optString("reward_date"));
            int day = yesterday ? user.optInt("reward_day") % 7 + 1 : 1;
            put(user, "reward_day", day);
            put(user, "reward_date", today());
            JSONObject reward = reward(day).optJSONObject("reward");
            add(user, "coins", reward.optInt("coins"));
            add(user, "lives", reward.optInt("lifes"));
        }
        return reward(user.optInt("reward_day"));
    }

    JSONObject trackAction(JSONObject user, int ruleId) {
        JSONObject rule = null;
        for (JSONObject candidate : objects(data.optJSONArray("rules"))) {
            if (candidate.optInt("id") == ruleId) {
                rule = candidate;
            }
        }
        if (rule == null) {
            throw new ApiError(100, "Unknown action_id");
        }
        int oldBalance = user.optInt("coins");
        JSONArray tracked = arrayIn(user, "tracked_rules");
        boolean success = (rule.optBoolean("reused") || !ints(tracked).contains(ruleId))
                && earned(user.optInt("id"), rule.optString("type"));
        if (success) {
            add(user, "coins", rule.optInt("prize"));
            tracked.put(ruleId);
        }
        return json("balance", user.optInt("coins"), "old_balance", oldBalance,
                "notification_text", rule.optString("notification_text"), "success", success, "in_game", true);
    }

    /**
     * The live game's state bears out the rule: win_game for a winner of this game, a right-answer reward for a
     * right answer.
     */
    boolean earned(int userId, String type) {
        JSONObject player = players.get(userId);
        if (type.equals("win_game")) {
            return winnersShown && player != null && player.optInt("in_game") == 1;
        }
        if (!type.equals("answered_question_correct")) {
            return true;
        }
        JSONObject question = questionIndex < 0 ? null : question(questionIndex);
        return player != null && question != null && revealed
                && player.optJSONObject("answers").optInt(question.optString("id"), -1) == question.optInt("right");
    }

    // ---------------------------------------------------------------- battles

    /** Indexes of battle questions on the topic (any question when the topic has none), questions_count of them. */
    JSONArray pickQuestions(int topic) {
        List<Integer> onTopic = new ArrayList<>();
        List<JSONObject> questions = objects(battle.optJSONArray("questions"));
        for (int i = 0; i < questions.size(); i++) {
            if (questions.get(i).optInt("topic_id") == topic) {
                onTopic.add(i);
            }
        }
        if (onTopic.isEmpty()) {
            for (int i = 0; i < questions.size(); i++) {
                onTopic.add(i);
            }
        }
        JSONArray picked = new JSONArray();
        for (int i = 0; i < battle.optInt("questions_count", 3); i++) {
            picked.put(onTopic.get(i % onTopic.size()));
        }
        return picked;
    }

    JSONObject battleQuestion(JSONObject battleGame, int index) {
        return objects(battle.optJSONArray("questions")).get(battleGame.optJSONArray("qs").optInt(index));
    }

    JSONObject topic(int id) {
        for (JSONObject topic : objects(battle.optJSONArray("topics"))) {
            if (topic.optInt("id") == id) {
                return topic;
            }
        }
        return null;
    }

    int opponentOf(JSONObject battleGame, int userId) {
        return battleGame.optInt("from_id") == userId ? battleGame.optInt("to_id") : battleGame.optInt("from_id");
    }

    boolean playsIn(JSONObject battleGame, int userId) {
        return battleGame.optInt("from_id") == userId || battleGame.optInt("to_id") == userId;
    }

    JSONArray answersOf(JSONObject battleGame, int userId) {
        return arrayIn(objectIn(battleGame, "answers"), String.valueOf(userId));
    }

    int score(JSONObject battleGame, int userId) {
        JSONArray answers = answersOf(battleGame, userId);
        int score = 0;
        for (int i = 0; i < answers.length(); i++) {
            if (answers.optInt(i) == battleQuestion(battleGame, i).optInt("right")) {
                score++;
            }
        }
        return score;
    }

    int battleLength(JSONObject battleGame) {
        return battleGame.optJSONArray("qs").length();
    }

    /** The battle game with that id, which the request's user must play in. */
    JSONObject ownGame(Request request, long id) {
        JSONObject battleGame = games.get(id);
        if (battleGame == null || !playsIn(battleGame, request.userId)) {
            throw new ApiError(8, "Game not found");
        }
        return battleGame;
    }

    void checkPhantom(int userId, long except) {
        for (JSONObject battleGame : games.values()) {
            if (battleGame.optBoolean("phantom") && !battleGame.optBoolean("finished")
                    && playsIn(battleGame, userId) && battleGame.optLong("id") != except) {
                throw new ApiError(2214, "Another battle is still running");
            }
        }
    }

    JSONObject newGame(int from, int to, int topic, int bet, String type, boolean realtime, boolean accepted) {
        if (topic == 0) {
            JSONArray topics = battle.optJSONArray("topics");
            topic = objects(topics).get((int) (now() % topics.length())).optInt("id");
        }
        long id = ++lastId + 7000;
        JSONObject battleGame = json("id", id, "from_id", from, "to_id", to, "topic_id", topic, "bet", bet,
                "time", now(), "type", type, "is_realtime", realtime, "finished", false, "accepted", accepted,
                "opponent_has_invitation", !accepted, "reminded", false, "qs", pickQuestions(topic));
        JSONObject bonus = bonusGame(user(from));
        // A random battle is the super game while the player plays for it: allowed, a prize chosen, the limit not
        // reached.
        if (type.equals("random") && bonus.optBoolean("game_allowed") && bonus.optInt("selected_gift_id") > 0
                && !bonus.optBoolean("limit_reached")) {
            put(battleGame, "is_bonus", true);
        }
        games.put(id, battleGame);
        return battleGame;
    }

    int randomOpponent(int userId) {
        for (JSONObject user : users.values()) {
            if (user.optBoolean("bot") && user.optInt("id") != userId) {
                return user.optInt("id");
            }
        }
        throw new ApiError(9, "No opponent");
    }

    /** A bot opponent answers question index: right unless (index + id) % 3 == 0. */
    void botAnswer(JSONObject battleGame, int bot) {
        JSONArray answers = answersOf(battleGame, bot);
        if (answers.length() >= battleLength(battleGame)) {
            return;
        }
        int index = answers.length();
        int right = battleQuestion(battleGame, index).optInt("right");
        answers.put((index + bot) % 3 == 0 ? (right + 1) % 3 : right);
        put(battleGame, "emoji_" + bot, index % 2 == 0 ? 1 : 2);
    }

    /** Ends the battle once both have answered every question or one has left: the winner takes both bets. */
    void settle(JSONObject battleGame) {
        if (battleGame.optBoolean("finished")) {
            return;
        }
        int from = battleGame.optInt("from_id");
        int to = battleGame.optInt("to_id");
        boolean left = battleGame.optInt("left_by") != 0;
        int length = battleLength(battleGame);
        if (!left && (answersOf(battleGame, from).length() < length || answersOf(battleGame, to).length() < length)) {
            return;
        }
        int fromScore = score(battleGame, from);
        int toScore = score(battleGame, to);
        int bet = battleGame.optInt("bet");
        int winner;
        if (left) {
            winner = opponentOf(battleGame, battleGame.optInt("left_by"));
        } else if (fromScore > toScore) {
            winner = from;
        } else {
            winner = toScore > fromScore ? to : 0;
        }
        put(battleGame, "finished", true);
        put(battleGame, "winner_id", winner);
        put(battleGame, "opponent_has_invitation", false);
        if (winner != 0) {
            add(user(winner), "coins", 2 * bet);
            add(user(winner), "wins", 1);
        } else {
            add(user(from), "coins", bet);
            add(user(to), "coins", bet);
        }
        if (battleGame.optBoolean("is_bonus") && winner == from
                && bonusGame(user(from)).optJSONArray("current_wins").length() == 0) {
            // The last super-game win: the chosen prize.
            arrayIn(user(from), "owned_gifts").put(bonusGame(user(from)).optInt("selected_gift_id"));
        }
    }

    JSONObject gameModel(JSONObject battleGame) {
        return json("id", battleGame.optLong("id"), "from_id", battleGame.optInt("from_id"),
                "to_id", battleGame.optInt("to_id"), "topic_id", battleGame.optInt("topic_id"),
                "bet", battleGame.optInt("bet"), "time", battleGame.optLong("time"),
                "type", battleGame.optString("type"), "is_realtime", battleGame.optBoolean("is_realtime"),
                "reminded", battleGame.optBoolean("reminded"), "finished", battleGame.optBoolean("finished"),
                "opponent_has_invitation", battleGame.optBoolean("opponent_has_invitation"));
    }

    JSONObject statusModel(JSONObject battleGame, int userId) {
        int answered = answersOf(battleGame, userId).length();
        boolean finished = battleGame.optBoolean("finished");
        int topicId = battleGame.optInt("topic_id");
        return json("id", battleGame.optLong("id"),
                "current_question_ind", Math.min(answered, battleLength(battleGame) - 1),
                "last_answered_ind", answered - 1, "opponent_id", opponentOf(battleGame, userId),
                "winner_id", finished ? (Object) battleGame.optInt("winner_id") : null,
                "time", battleGame.optLong("time"), "questions_count", battleLength(battleGame),
                "is_realtime", battleGame.optBoolean("is_realtime"), "finished", finished,
                "left", battleGame.optInt("left_by") != 0, "bet", battleGame.optInt("bet"), "topic_id", topicId,
                "seen", ints(battleGame.optJSONArray("seen_by")).contains(userId), "topic", topic(topicId),
                "from_user", userJson(user(battleGame.optInt("from_id")), userId),
                "opponent_has_invitation", battleGame.optBoolean("opponent_has_invitation"),
                "is_bonus", battleGame.optBoolean("is_bonus"));
    }

    List<JSONObject> gamesOf(int userId) {
        List<JSONObject> own = new ArrayList<>();
        for (JSONObject battleGame : games.values()) {
            if (playsIn(battleGame, userId)) {
                own.add(battleGame);
            }
        }
        return own;
    }

    JSONObject bonusGame(JSONObject user) {
        JSONObject bonus = copy(battle.optJSONObject("bonus_game"));
        int userId = user.optInt("id");
        if (user.has("selected_gift_id")) {
            put(bonus, "selected_gift_id", user.optInt("selected_gift_id"));
        }
        List<Integer> wins = new ArrayList<>();
        for (JSONObject battleGame : gamesOf(userId)) {
            if (battleGame.optBoolean("is_bonus") && battleGame.optBoolean("finished")
                    && battleGame.optInt("winner_id") == userId) {
                wins.add(opponentOf(battleGame, userId));
            }
        }
        // Super-game wins since the last prize: every bonus_game_amount-th win gives it, and the count starts again.
        int sincePrize = wins.size() % bonus.optInt("bonus_game_amount", 7);
        put(bonus, "current_wins", jsonArray(wins.subList(wins.size() - sincePrize, wins.size())));
        return bonus;
    }

    /** The invitations to userId that are still open. */
    JSONArray inbound(int userId) {
        JSONArray invitations = new JSONArray();
        for (JSONObject battleGame : games.values()) {
            if (battleGame.optInt("to_id") == userId && !battleGame.optBoolean("accepted")
                    && !battleGame.optBoolean("finished")) {
                invitations.put(gameModel(battleGame));
            }
        }
        return invitations;
    }

    JSONArray profilesOf(List<JSONObject> battleGames, int viewer) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (JSONObject battleGame : battleGames) {
            ids.add(battleGame.optInt("from_id"));
            ids.add(battleGame.optInt("to_id"));
        }
        return usersJson(ids, viewer);
    }

    // ---------------------------------------------------------------- friends, ratings

    /** The friends (those whose name holds query, if given), the registered ones and those also invited. */
    JSONObject friendsReply(Request request, String query) {
        List<Integer> items = new ArrayList<>();
        for (int friend : friends(request.userId)) {
            JSONObject user = users.get(friend);
            if (user == null) {
                continue;
            }
            String name = user.optString("first_name") + " " + user.optString("last_name");
            if (query == null || name.toLowerCase().contains(query.toLowerCase())) {
                items.add(friend);
            }
        }
        List<Integer> registered = registeredFriends(request.userId);
        registered.retainAll(items);
        Set<Integer> all = new LinkedHashSet<>(registered);
        for (int invited : ints(request.user.optJSONArray("invited"))) {
            if (items.contains(invited)) {
                all.add(invited);
            }
        }
        return json("friends", json("count", items.size(), "items", usersJson(items, request.userId)),
                "registered", json("friend_ids", jsonArray(registered)), "all", json("friend_ids", jsonArray(all)));
    }

    /** Registered users with at least min of field, the most first. */
    List<JSONObject> ranked(String field, int min) {
        List<JSONObject> ranked = new ArrayList<>();
        for (JSONObject user : users.values()) {
            if (user.optBoolean("registered") && user.optInt(field) >= min) {
                ranked.add(user);
            }
        }
        ranked.sort((first, second) -> second.optInt(field) - first.optInt(field));
        return ranked;
    }

    JSONArray rating(String field, int min) {
        JSONArray rating = new JSONArray();
        for (JSONObject user : ranked(field, min)) {
            rating.put(json("name", user.optString("first_name") + " " + user.optString("last_name"),
                    "photo_url", BASE + "img/u" + user.optInt("id") + "_200.png", "value", user.optInt(field)));
        }
        return rating;
    }

    /** The top percent of the money rating (as execute.getRating ranks it) the user is in; 0 when not in it. */
    int ratingPercent(int userId) {
        List<JSONObject> ranked = ranked("balance", data.optJSONObject("rating").optInt("money_min"));
        for (int place = 1; place <= ranked.size(); place++) {
            if (ranked.get(place - 1).optInt("id") == userId) {
                return (place * 100 + ranked.size() - 1) / ranked.size();
            }
        }
        return 0;
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double latDelta = Math.toRadians(lat2 - lat1);
        double lonDelta = Math.toRadians(lon2 - lon1);
        double haversine = Math.sin(latDelta / 2) * Math.sin(latDelta / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(lonDelta / 2) * Math.sin(lonDelta / 2);
        return 6371 * 2 * Math.asin(Math.sqrt(haversine));
    }

    /** Other users within radiusKm of the request's user, whose place the request's lat and lon update. */
    List<Integer> usersNear(Request request, double radiusKm) {
        JSONObject me = request.user;
        double lat = request.doubleParam("lat");
        double lon = request.doubleParam("lon");
        if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
            put(me, "lat", lat);
            put(me, "lon", lon);
        }
        List<Integer> near = new ArrayList<>();
        for (JSONObject user : users.values()) {
            if (user.optInt("id") != request.userId && user.has("lat") && me.has("lat")
                    && distanceKm(me.optDouble("lat"), me.optDouble("lon"), user.optDouble("lat"),
                            user.optDouble("lon")) <= radiusKm) {
                near.add(user.optInt("id"));
            }
        }
        return near;
    }

    JSONObject uploadServer(Request request, String kind) {
        return json("upload_url", BASE + "upload/" + kind + "?uid=" + request.userId,
                "album_id", kind.equals("wall") ? -7 : -3, "user_id", request.userId);
    }

    /** Stores an uploaded photo; the reply is what photos.save*Photo takes. */
    synchronized JSONObject upload(int userId, String kind, int size) {
        String key = "p" + (++lastId);
        uploads.put(key, json("owner_id", userId, "kind", kind, "size", size));
        return json("server", 1, "photo", key, "hash", Integer.toHexString((key + userId).hashCode()));
    }

    JSONArray savePhoto(Request request, String kind) {
        String key = request.param("photo", "");
        JSONObject upload = uploads.get(key);
        String hash = upload == null ? null : Integer.toHexString((key + upload.optInt("owner_id")).hashCode());
        if (upload == null || !upload.optString("kind").equals(kind) || !request.param("hash", "").equals(hash)) {
            throw new ApiError(100, "Invalid photo or hash");
        }
        int id = Integer.parseInt(key.substring(1));
        put(upload, "id", id);
        String image = BASE + "img/photo" + id;
        return new JSONArray().put(json("id", id, "album_id", kind.equals("wall") ? -7 : -3,
                "owner_id", upload.optInt("owner_id"), "access_key", "k" + id, "photo_75", image + "_75.png",
                "photo_130", image + "_130.png", "photo_604", image + "_604.png", "text", "", "date", now()));
    }

    /** The QR point with that id or code. */
    JSONObject point(int id, String code) {
        for (JSONObject event : objects(data.optJSONArray("qr_events"))) {
            for (JSONObject point : objects(event.optJSONArray("points"))) {
                if (point.optInt("id") == id || point.optString("code").equalsIgnoreCase(code)) {
                    return point;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- methods

    void on(String name, Handler handler) {
        methods.put(name, handler);
    }

    synchronized Object call(String method, Request request) throws Exception {
        Handler handler = methods.get(method);
        if (handler == null) {
            throw new ApiError(3, "Unknown method passed");
        }
        return handler.handle(request);
    }

    private void register() {
        registerAccount();
        registerLiveGame();
        registerCoins();
        registerFriends();
        registerCamera();
        registerBattles();
        registerBattlePlay();
    }

    /** Users, account, apps, stats. */
    private void registerAccount() {
        on("users.get", request -> {
            // users.get here answers with the group when group_ids is present. VK's users.get
            // takes no group_ids parameter; groups come from groups.getById.
            if (request.params.containsKey("group_ids")) {
                return new JSONArray().put(groupJson());
            }
            JSONArray users = new JSONArray();
            for (String id : request.param("user_ids", String.valueOf(request.userId)).split(",")) {
                if (id.trim().isEmpty()) {
                    continue;
                }
                users.put(userJson(user(Integer.parseInt(id.trim())), request.userId));
            }
            return users;
        });
        on("account.registerDevice", request -> {
            put(request.user, "device", json("token", request.param("token", ""),
                    "device_id", request.param("device_id", ""), "model", request.param("device_model", ""),
                    "provider", request.param("push_provider", "")));
            return 1;
        });
        on("apps.get", request -> {
            for (JSONObject app : objects(data.optJSONArray("apps"))) {
                if (app.optLong("id") == request.required("app_id")) {
                    return json("count", 1, "items", new JSONArray().put(app));
                }
            }
            throw new ApiError(100, "Unknown app_id");
        });
        on("streamQuiz.trackStat", request -> {
            arrayIn(request.user, "stats").put(request.param("state", ""));
            return 1;
        });
        on("streamQuiz.trackAction", request -> trackAction(request.user, (int) request.required("action_id")));
    }

    /** Start data, stream, heartbeat, live game. */
    private void registerLiveGame() {
        on("execute.getStartData", this::startData);
        on("execute.loadStream", request -> {
            boolean match = request.param("videos", "").equals(streamId());
            JSONObject today = trackDaily(request.user);
            JSONObject next = reward(request.user.optInt("reward_day") % 7 + 1);
            JSONArray registered = usersJson(registeredFriends(request.userId), request.userId);
            JSONObject stream = json("count", match ? 1 : 0,
                    "items", match ? new JSONArray().put(streamJson()) : new JSONArray(),
                    "groups", new JSONArray().put(groupJson()), "profiles", new JSONArray());
            JSONObject allRewards = json("day_number", request.user.optInt("reward_day"),
                    "daily_rewards", data.optJSONArray("daily_rewards"), "next", next);
            return json("stream", stream, "registered_friends", registered, "gifts", data.optJSONArray("gifts"),
                    "rewards", json("track_result", today, "all_rewards", allRewards));
        });
        on("execute.liveHeartbeat", request -> {
            put(request.user, "heartbeat", now());
            JSONObject player = "started".equals(status) ? player(request.userId) : players.get(request.userId);
            List<Integer> online = new ArrayList<>();
            for (int friend : friends(request.userId)) {
                if (now() - users.get(friend).optLong("heartbeat", 0) < 30) {
                    online.add(friend);
                }
            }
            return json("status", liveStatus(), "extra_lifes", request.user.optInt("lives"),
                    "in_game", player == null ? 0 : player.optInt("in_game"), "coins", request.user.optInt("coins"),
                    "spectators", json("count", game.optLong("spectators") + players.size()),
                    "friends_online", jsonArray(online));
        });
        on("video.liveStopHeartbeat", request -> {
            request.user.remove("heartbeat");
            return 1;
        });
        on("video.getLongPollServer", request -> {
            if (request.longParam("video_id", 0) != game.optInt("video_id")
                    || request.longParam("owner_id", game.optInt("owner_id")) != game.optInt("owner_id")) {
                throw new ApiError(100, "Unknown video");
            }
            return json("url", BASE + "lp/" + streamId() + "?act=a_check&key=" + request.user.optString("token")
                    + "&ts=" + events.size() + "&wait=25");
        });
        on("execute.getLastQuestion", request -> {
            if (questionIndex >= 0 && "started".equals(status)) {
                return questionJson(questionIndex, revealed);
            }
            return 0;
        });
        on("execute.createComment", request -> {
            String text = request.param("message", "").trim();
            if (text.isEmpty()) {
                throw new ApiError(100, "message is empty");
            }
            return Integer.parseInt(comment(request.userId, text));
        });
        on("streamQuiz.sendAnswer", request -> {
            int answerId = (int) request.required("answer_id");
            if (questionIndex < 0 || request.longParam("question_id", -1) != question(questionIndex).optInt("id")) {
                throw new ApiError(100, "Question is closed");
            }
            answer(request.userId, answerId, false);
            if (request.flag("coins_answer")) {
                put(player(request.userId), "coins_answer", true);
            }
            return 1;
        });
        on("execute.useLife", request -> {
            JSONObject player = player(request.userId);
            if (player.optBoolean("life_used")) {
                throw new ApiError(ALREADY, "A life was already used in this game");
            }
            if (!"started".equals(status) || questionIndex == questionCount() - 1) {
                throw new ApiError(100, "No lives on this question");
            }
            if (request.user.optInt("lives") <= 0) {
                if (!request.flag("buy")) {
                    throw new ApiError(NO_COINS, "No lives");
                }
                pay(request.user, gift(1).optInt("cost"));
            } else {
                add(request.user, "lives", -1);
            }
            put(player, "life_used", true);
            put(player, "in_game", 1);
            return json("extra_lives", request.user.optInt("lives"), "coins", request.user.optInt("coins"));
        });
        on("execute.useFriendsHelp", request -> {
            JSONObject player = player(request.userId);
            if (request.user.optInt("hints") <= 0) {
                if (!request.flag("buy")) {
                    throw new ApiError(NO_COINS, "No friends help left");
                }
                pay(request.user, gift(50).optInt("cost"));
            } else {
                add(request.user, "hints", -1);
            }
            put(player, "hint_used", true);
            int answered = 0;
            if (questionIndex >= 0) {
                String questionId = question(questionIndex).optString("id");
                for (int friend : friends(request.userId)) {
                    JSONObject friendPlayer = players.get(friend);
                    if (friendPlayer != null && friendPlayer.optJSONObject("answers").has(questionId)) {
                        friendAnswerEvent(friend, friendPlayer.optJSONObject("answers").optInt(questionId));
                        answered++;
                    }
                }
            }
            return json("friends_answered", answered, "hints_amount", request.user.optInt("hints"),
                    "coins", request.user.optInt("coins"));
        });
        on("streamQuiz.sendGreeting", request -> {
            int friend = (int) request.required("friend_id");
            user(friend);
            JSONArray sent = arrayIn(request.user, "greeted_" + game.optInt("game_id"));
            if (ints(sent).contains(friend)) {
                throw new ApiError(ALREADY, "Greeting already sent");
            }
            sent.put(friend);
            return 1;
        });
    }

    /** execute.getStartData: the next game, the player's state, and what the main screen shows. */
    private JSONObject startData(Request request) {
        JSONObject me = request.user;
        JSONObject player = players.get(request.userId);
        JSONObject nextGame = json("status", status, "start_time", startTime,
                "video_owner_id", game.optInt("owner_id"), "video_id", game.optInt("video_id"),
                "question_number", questionCount(), "prize", game.optLong("prize"), "game_id", game.optInt("game_id"),
                "no_questions", questionIndex < 0, "is_closed", game.optBoolean("is_closed"));
        JSONObject userCounters = json("extra_lives", me.optInt("lives"), "balance", me.optInt("balance"),
                "invites_left", me.optInt("invites_left"), "coins", me.optInt("coins"),
                "hints_amount", me.optInt("hints"));
        int inGame;
        if (player != null) {
            inGame = player.optInt("in_game");
        } else {
            inGame = "started".equals(status) ? player(request.userId).optInt("in_game") : 0;
        }
        JSONObject info = json("video_url", game.optString("hls"), "need_update", game.optBoolean("need_update"),
                "is_moscow_user", false, "is_anytime_enabled", true, "game", nextGame, "user", userCounters,
                "in_game", inGame, "lives_used", player != null && player.optBoolean("life_used") ? 1 : 0,
                "rating_percent", ratingPercent(request.userId), "is_coin_promo_enabled", true,
                "hint_enabled", player != null && player.optBoolean("hint_used"),
                "custom_variables", game.optJSONObject("custom_variables"));
        if (questionIndex >= 0) {
            JSONObject question = question(questionIndex);
            String questionId = question.optString("id");
            put(info, "question", json("id", question.optInt("id")));
            if (player != null && player.optJSONObject("answers").has(questionId)) {
                put(info, "last_answer", json("question_id", question.optInt("id"),
                        "answer_id", player.optJSONObject("answers").optInt(questionId)));
            }
        }
        List<JSONObject> invitations = new ArrayList<>();
        for (JSONObject battleGame : games.values()) {
            if (battleGame.optInt("to_id") == request.userId && !battleGame.optBoolean("accepted")
                    && !battleGame.optBoolean("finished")) {
                invitations.add(battleGame);
            }
        }
        List<Integer> board = new ArrayList<>(registeredFriends(request.userId));
        board.add(request.userId);
        board.sort((first, second) -> users.get(second).optInt("wins") - users.get(first).optInt("wins"));
        JSONArray scores = new JSONArray();
        for (int id : board) {
            scores.put(json("user_id", id, "score", users.get(id).optInt("wins")));
        }
        JSONObject leaderboard = json("title", "Friends", "user_score", me.optInt("wins"), "scores", scores);
        JSONObject battleState = json("post_shared", me.optBoolean("post_shared", battle.optBoolean("post_shared")),
                "bonus_game", bonusGame(me), "profiles", profilesOf(gamesOf(request.userId), request.userId));
        return json("train_mode", true, "camera", true, "game_info", info,
                "custom_text", game.optJSONObject("custom_text"),
                "me", userJson(me, request.userId), "friends", json("items", jsonArray(friends(request.userId))),
                "actions", data.optJSONArray("rules"), "gifts", data.optJSONArray("gifts"),
                "anytime_gifts", data.optJSONArray("anytime_gifts"), "greetings", data.optJSONArray("greetings"),
                "promo", data.optJSONObject("promo"), "onboarding", data.optJSONArray("onboarding"),
                "server_time", now(), "daily_reward_day", Math.max(1, me.optInt("reward_day")),
                "battle_topics", battle.optJSONArray("topics"),
                "battle_invites", json("inbound", inbound(request.userId),
                        "profiles", profilesOf(invitations, request.userId)),
                "battle_leaderboards", json("profiles", usersJson(board, request.userId),
                        "leaderboards", new JSONArray().put(leaderboard)),
                "battle", battleState, "users", usersJson(friends(request.userId), request.userId));
    }

    /** Coins and gifts, daily rewards, rating. */
    private void registerCoins() {
        on("streamQuiz.purchaseGift", request -> {
            JSONObject gift = gift(request.intParam("gift_id", 0));
            if (gift == null) {
                throw new ApiError(100, "Unknown gift_id");
            }
            pay(request.user, gift.optInt("cost"));
            if (gift.optInt("id") == 1) {
                add(request.user, "lives", 1);
            } else if (gift.optInt("id") == 50) {
                add(request.user, "hints", 1);
            } else {
                arrayIn(request.user, "owned_gifts").put(gift.optInt("id"));
            }
            return 1;
        });
        on("execute.getGifts", request -> json("gifts", data.optJSONArray("gifts"), "rules", data.optJSONArray("rules"),
                "balance", request.user.optInt("coins")));
        on("streamQuiz.getAvailableGifts", request -> data.optJSONArray("gifts"));
        on("streamQuiz.getDailyRewardsData", request -> json(
                "day_number", Math.max(1, request.user.optInt("reward_day")),
                "tracked_today", today().equals(request.user.optString("reward_date")),
                "daily_rewards", data.optJSONArray("daily_rewards")));
        on("execute.getRating", request -> {
            JSONObject limits = data.optJSONObject("rating");
            return json("money_rating", rating("balance", limits.optInt("money_min")),
                    "game_rating", rating("wins", limits.optInt("game_min")));
        });
    }

    /** Friends, invitations to the app, players nearby. */
    private void registerFriends() {
        on("execute.getFriends", request -> friendsReply(request, null));
        on("execute.searchFriends", request -> friendsReply(request, request.param("q", "")));
        // friends.add here makes the two users friends at once, adding each to the other's list,
        // and answers 2. VK's friends.add only sends a request (answer 1) unless the other user
        // had already asked, and the friendship starts when that request is approved.
        on("friends.add", request -> {
            int friend = (int) request.required("user_id");
            JSONObject user = user(friend);
            if (friend == request.userId) {
                throw new ApiError(174, "Cannot add user himself as friend");
            }
            if (friends(request.userId).contains(friend)) {
                return 4;
            }
            arrayIn(request.user, "friends").put(friend);
            arrayIn(user, "friends").put(request.userId);
            return 2;
        });
        on("streamQuiz.sendInvites", request -> {
            int sent = 0;
            JSONArray invited = arrayIn(request.user, "invited");
            for (String id : request.param("user_ids", "").split(",")) {
                if (id.trim().isEmpty()) {
                    continue;
                }
                int friend = Integer.parseInt(id.trim());
                if (!friends(request.userId).contains(friend) || ints(invited).contains(friend)) {
                    continue;
                }
                if (request.user.optInt("invites_left") <= 0) {
                    break;
                }
                invited.put(friend);
                add(request.user, "invites_left", -1);
                sent++;
            }
            if (sent == 0) {
                throw new ApiError(100, "Nobody to invite");
            }
            return sent;
        });
        on("execute.getFriendsAvatars", request -> {
            JSONArray avatars = new JSONArray();
            for (int friend : registeredFriends(request.userId)) {
                avatars.put(BASE + "img/u" + friend + "_100.png");
            }
            return avatars;
        });
        on("execute.getFriendsAvatarsBig", request -> {
            JSONArray avatars = new JSONArray();
            for (JSONObject user : users.values()) {
                if (user.optBoolean("registered") && user.optInt("id") != request.userId) {
                    avatars.put(BASE + "img/u" + user.optInt("id") + "_200.png");
                }
            }
            return avatars;
        });
        on("execute.getNearbyUsers", request -> json("profiles", usersJson(usersNear(request, 1.0), request.userId)));
        on("execute.bump", request -> {
            put(request.user, "bump_at", now());
            List<Integer> found = new ArrayList<>();
            for (int id : usersNear(request, 0.5)) {
                JSONObject user = users.get(id);
                if (user.optBoolean("bumping") || now() - user.optLong("bump_at", 0) < 60) {
                    found.add(id);
                }
            }
            JSONArray seen = arrayIn(request.user, "bumped");
            int bonus = 0;
            for (int id : found) {
                if (!ints(seen).contains(id)) {
                    seen.put(id);
                    bonus += 5;
                }
            }
            add(request.user, "coins", bonus);
            return json("users", usersJson(found, request.userId), "bonus", bonus);
        });
    }

    /** Train questions, QR fest, camera photos, wall posts. */
    private void registerCamera() {
        on("execute.getTrainQuestions", request -> data.optJSONObject("train"));
        on("execute.getQREvents", request -> {
            JSONArray near = new JSONArray();
            double lat = request.doubleParam("lat");
            double lon = request.doubleParam("lon");
            for (JSONObject event : objects(data.optJSONArray("qr_events"))) {
                if (Double.isNaN(lat)
                        || distanceKm(lat, lon, event.optDouble("lat"), event.optDouble("lon")) * 1000
                                <= event.optInt("distance")) {
                    near.put(json("id", event.optInt("id"), "name", event.optString("name"),
                            "description", event.optString("description"), "lat", event.optDouble("lat"),
                            "lon", event.optDouble("lon"), "distance", event.optInt("distance")));
                }
            }
            return near;
        });
        on("execute.getQRLocationPoints", request -> {
            for (JSONObject event : objects(data.optJSONArray("qr_events"))) {
                if (event.optInt("id") != request.required("id")) {
                    continue;
                }
                JSONArray points = new JSONArray();
                for (JSONObject point : objects(event.optJSONArray("points"))) {
                    boolean used = ints(request.user.optJSONArray("used_points")).contains(point.optInt("id"));
                    points.put(json("id", point.optInt("id"), "lat", point.optDouble("lat"),
                            "lon", point.optDouble("lon"), "code", point.optString("code"), "used", used));
                }
                return points;
            }
            throw new ApiError(100, "Unknown event id");
        });
        on("streamQuiz.selectFestQuestion", request -> {
            JSONObject point = point(-1, request.param("code", ""));
            if (point == null) {
                throw new ApiError(100, "Unknown code");
            }
            if (ints(request.user.optJSONArray("used_points")).contains(point.optInt("id"))) {
                throw new ApiError(ALREADY, "Code already used");
            }
            arrayIn(request.user, "used_points").put(point.optInt("id"));
            put(request.user, "fest_point", point.optInt("id"));
            JSONObject question = copy(point.optJSONObject("question"));
            question.remove("right_answer_id");
            return question;
        });
        on("streamQuiz.checkFestAnswer", request -> {
            JSONObject point = point(request.user.optInt("fest_point", -1), null);
            if (point == null) {
                throw new ApiError(100, "No fest question selected");
            }
            request.user.remove("fest_point");
            int right = point.optJSONObject("question").optInt("right_answer_id");
            boolean correct = request.required("answer_id") == right;
            int reward = correct ? point.optInt("reward") : 0;
            add(request.user, "coins", reward);
            return json("is_correct", correct, "reward", reward);
        });
        on("photos.getMessagesUploadServer", request -> uploadServer(request, "messages"));
        on("photos.saveMessagesPhoto", request -> savePhoto(request, "messages"));
        on("photos.getWallUploadServer", request -> uploadServer(request, "wall"));
        on("photos.saveWallPhoto", request -> savePhoto(request, "wall"));
        on("streamQuiz.checkCameraPhoto", request -> {
            JSONObject photo = null;
            for (JSONObject upload : uploads.values()) {
                if (upload.optLong("id") == request.required("photo_id")
                        && upload.optInt("owner_id") == request.longParam("owner_id", request.userId)) {
                    photo = upload;
                }
            }
            if (photo == null) {
                throw new ApiError(100, "Unknown photo");
            }
            add(photo, "checks", 1);
            if (photo.optInt("checks") < 2) {
                return json("is_processed", false, "is_correct", false, "text", "");
            }
            JSONObject photoCheck = data.optJSONObject("photo_check");
            if (!photo.optBoolean("rewarded")) {
                put(photo, "rewarded", true);
                add(request.user, "coins", photoCheck.optInt("reward"));
            }
            return json("is_processed", true, "is_correct", true, "text", photoCheck.optString("text"));
        });
        on("wall.post", request -> {
            JSONArray wall = arrayIn(request.user, "wall");
            String attachments = request.param("attachments", "");
            if (attachments.startsWith("photo")) {
                boolean known = false;
                for (JSONObject upload : uploads.values()) {
                    if (attachments.equals("photo" + upload.optInt("owner_id") + "_" + upload.optInt("id"))) {
                        known = true;
                    }
                }
                if (!known) {
                    throw new ApiError(100, "Unknown attachment");
                }
            }
            int id = ++lastId;
            wall.put(json("id", id, "text", request.param("message", ""), "attachments", attachments, "date", now()));
            return json("post_id", id);
        });
    }

    /** Battle history, invitations, bets and the friends to play with. */
    private void registerBattles() {
        on("execute.getBattlesHistory", request -> {
            List<JSONObject> own = gamesOf(request.userId);
            JSONArray history = new JSONArray();
            for (JSONObject battleGame : own) {
                if (!battleGame.optBoolean("phantom")) {
                    history.put(statusModel(battleGame, request.userId));
                }
            }
            return json("topics", battle.optJSONArray("topics"), "profiles", profilesOf(own, request.userId),
                    "history", history);
        });
        on("execute.getBattleInvitations", request -> {
            List<JSONObject> own = gamesOf(request.userId);
            JSONArray history = new JSONArray();
            for (JSONObject battleGame : own) {
                history.put(gameModel(battleGame));
            }
            return json("profiles", profilesOf(own, request.userId), "topics", battle.optJSONArray("topics"),
                    "history", history, "invites", json("inbound", inbound(request.userId)));
        });
        on("execute.getIncomingBattle", request -> {
            JSONObject battleGame = ownGame(request, request.required("game_id"));
            if (battleGame.optInt("to_id") != request.userId || battleGame.optBoolean("finished")) {
                throw new ApiError(8, "The battle is over");
            }
            return statusModel(battleGame, request.userId);
        });
        on("execute.checkForMissedBattles", request -> {
            int missed = 0;
            for (JSONObject battleGame : gamesOf(request.userId)) {
                if (battleGame.optBoolean("finished")
                        && !ints(battleGame.optJSONArray("seen_by")).contains(request.userId)) {
                    missed++;
                }
            }
            return missed;
        });
        on("streamQuiz.anytimeMarkSeen", request -> {
            int marked = 0;
            for (String id : request.param("game_ids", "").split(",")) {
                JSONObject battleGame = id.trim().isEmpty() ? null : games.get(Long.parseLong(id.trim()));
                if (battleGame != null && playsIn(battleGame, request.userId)
                        && !ints(battleGame.optJSONArray("seen_by")).contains(request.userId)) {
                    arrayIn(battleGame, "seen_by").put(request.userId);
                    marked++;
                }
            }
            return marked;
        });
        on("streamQuiz.anytimeGetBets", request -> {
            int opponent = request.intParam("opponent_id", 0);
            int limit = request.user.optInt("coins");
            if (opponent > 0 && users.containsKey(opponent)) {
                limit = Math.min(limit, users.get(opponent).optInt("coins"));
            }
            JSONArray bets = new JSONArray();
            for (JSONObject bet : objects(battle.optJSONArray("bets"))) {
                if (bet.optInt("bet") <= limit) {
                    bets.put(bet);
                }
            }
            return bets;
        });
        on("execute.getFriendsForBattle", request -> {
            JSONArray attempts = new JSONArray();
            for (int friend : registeredFriends(request.userId)) {
                int played = 0;
                for (JSONObject battleGame : gamesOf(request.userId)) {
                    if (opponentOf(battleGame, request.userId) == friend
                            && now() - battleGame.optLong("time") < 86400) {
                        played++;
                    }
                }
                attempts.put(json("user_id", friend, "number", played));
            }
            return json("registered", jsonArray(registeredFriends(request.userId)),
                    "friends", usersJson(friends(request.userId), request.userId),
                    "attempts", json("attempts_limit", battle.optInt("attempts_limit"), "attempts", attempts));
        });
        on("streamQuiz.anytimeSendInvitation", request -> {
            checkPhantom(request.userId, -1);
            int bet = request.intParam("bet", 0);
            int friend = request.intParam("friend_id", 0);
            int topic = request.intParam("topic_id", 0);
            if (friend > 0) {
                JSONObject friendUser = user(friend);
                if (!friendUser.optBoolean("registered")) {
                    throw new ApiError(9, "The friend does not play");
                }
                for (JSONObject battleGame : games.values()) {
                    if (battleGame.optInt("from_id") == request.userId && battleGame.optInt("to_id") == friend
                            && !battleGame.optBoolean("finished") && !battleGame.optBoolean("accepted")) {
                        throw new ApiError(2212, "Friend already invited");
                    }
                }
            }
            pay(request.user, bet);
            JSONObject battleGame;
            if (friend > 0) {
                battleGame = newGame(request.userId, friend, topic, bet, "friend", true, false);
            } else {
                battleGame = newGame(request.userId, randomOpponent(request.userId), topic, bet, "random", true, true);
                put(battleGame, "bot", true);
            }
            return gameModel(battleGame);
        });
        on("streamQuiz.anytimeCancelInvitation", request -> {
            JSONObject battleGame = games.get(request.required("game_id"));
            if (battleGame == null || !playsIn(battleGame, request.userId) || battleGame.optBoolean("accepted")
                    || battleGame.optBoolean("finished")) {
                return 0;
            }
            put(battleGame, "finished", true);
            put(battleGame, "cancelled", true);
            put(battleGame, "opponent_has_invitation", false);
            put(battleGame, "winner_id", 0);
            add(user(battleGame.optInt("from_id")), "coins", battleGame.optInt("bet"));
            return 1;
        });
        on("streamQuiz.anytimeSendGameReminder", request -> {
            JSONObject battleGame = ownGame(request, request.required("game_id"));
            if (battleGame.optInt("from_id") != request.userId || battleGame.optBoolean("finished")
                    || battleGame.optBoolean("reminded")) {
                return 0;
            }
            put(battleGame, "reminded", true);
            return 1;
        });
        on("streamQuiz.anytimeSelectGift", request -> {
            JSONObject gift = gift((int) request.required("gift_id"));
            if (gift == null || !"anytime".equals(gift.optString("type"))) {
                return 0;
            }
            put(request.user, "selected_gift_id", gift.optInt("id"));
            return 1;
        });
        on("streamQuiz.anytimeSharePost", request -> {
            if (request.user.optBoolean("post_shared")) {
                return 0;
            }
            put(request.user, "post_shared", true);
            return 1;
        });
    }

    /** A battle's play: the random opponent, start, questions and answers, emojis, the finish. */
    private void registerBattlePlay() {
        on("execute.pollRandomGame", request -> {
            checkPhantom(request.userId, -1);
            add(request.user, "random_polls", 1);
            if (request.user.optInt("random_polls") < 2) {
                return 0;
            }
            request.user.remove("random_polls");
            JSONObject battleGame = newGame(request.userId, randomOpponent(request.userId), 0, 0, "random", true, true);
            put(battleGame, "bot", true);
            return (int) battleGame.optLong("id");
        });
        on("streamQuiz.anytimeStartGame", request -> {
            JSONObject battleGame = ownGame(request, request.required("game_id"));
            if (battleGame.optBoolean("finished")) {
                throw new ApiError(8, "The battle is over");
            }
            checkPhantom(request.userId, battleGame.optLong("id"));
            if (battleGame.optInt("to_id") == request.userId && !battleGame.optBoolean("accepted")) {
                pay(request.user, battleGame.optInt("bet"));
                put(battleGame, "accepted", true);
                put(battleGame, "opponent_has_invitation", false);
            } else if (!battleGame.optBoolean("accepted")) {
                if (request.flag("is_realtime")) {
                    add(battleGame, "waits", 1);
                    if (battleGame.optInt("waits") >= battle.optInt("opponent_wait_polls", 5)) {
                        throw new ApiError(2204, "The opponent is not online, play without waiting");
                    }
                    throw new ApiError(2203, "The opponent has not joined yet");
                }
                put(battleGame, "is_realtime", false);
            }
            put(request.user, "battle", battleGame.optLong("id"));
            return statusModel(battleGame, request.userId);
        });
        on("execute.stopFantomBattle", request -> {
            int stopped = 0;
            for (JSONObject battleGame : gamesOf(request.userId)) {
                if (battleGame.optBoolean("phantom") && !battleGame.optBoolean("finished")) {
                    put(battleGame, "finished", true);
                    put(battleGame, "winner_id", 0);
                    stopped++;
                }
            }
            return stopped;
        });
        on("execute.getBattleGameState", request -> {
            JSONObject battleGame = games.get(request.user.optLong("battle", -1));
            JSONObject state = json("status", "none", "user_score", 0, "opponent_score", 0);
            JSONObject opponent = null;
            if (battleGame != null) {
                int opponentId = opponentOf(battleGame, request.userId);
                String gameStatus;
                if (battleGame.optBoolean("finished")) {
                    gameStatus = "finished";
                } else {
                    gameStatus = battleGame.optBoolean("accepted") ? "playing" : "waiting";
                }
                state = json("status", gameStatus, "user_score", score(battleGame, request.userId),
                        "opponent_score", score(battleGame, opponentId), "game", gameModel(battleGame),
                        "game_status", statusModel(battleGame, request.userId));
                opponent = userJson(user(opponentId), request.userId);
            }
            return json("emojis", battle.optJSONArray("emojis"), "state", state,
                    "topics", battle.optJSONArray("topics"), "opponent", opponent);
        });
        on("streamQuiz.anytimeGetNextQuestion", request -> {
            JSONObject battleGame = ownGame(request, request.required("game_id"));
            int index = answersOf(battleGame, request.userId).length();
            if (battleGame.optBoolean("finished") || index >= battleLength(battleGame)) {
                throw new ApiError(8, "No more questions");
            }
            put(objectIn(battleGame, "asked_at"), String.valueOf(request.userId), System.currentTimeMillis());
            JSONObject question = battleQuestion(battleGame, index);
            JSONArray texts = question.optJSONArray("answers");
            JSONArray answers = new JSONArray();
            for (int k = 0; k < texts.length(); k++) {
                answers.put(json("id", k, "text", texts.optString(k)));
            }
            return json("ind", index, "text", question.optString("text"),
                    "is_last", index == battleLength(battleGame) - 1, "answers", answers);
        });
        on("streamQuiz.anytimeSendAnswer", request -> {
            JSONObject battleGame = ownGame(request, request.required("game_id"));
            JSONArray answers = answersOf(battleGame, request.userId);
            if (battleGame.optBoolean("finished") || request.required("question_ind") != answers.length()) {
                return 0;
            }
            answers.put((int) request.required("answer_id"));
            String userKey = String.valueOf(request.userId);
            long askedAt = objectIn(battleGame, "asked_at").optLong(userKey);
            arrayIn(objectIn(battleGame, "on_time"), userKey).put(System.currentTimeMillis() - askedAt <= 15000);
            if (battleGame.optBoolean("bot")) {
                botAnswer(battleGame, opponentOf(battleGame, request.userId));
            }
            put(request.user, "battle", battleGame.optLong("id"));
            return 1;
        });
        on("streamQuiz.anytimeCheckAnswer", request -> {
            JSONObject battleGame = games.get(request.user.optLong("battle", -1));
            if (battleGame == null || answersOf(battleGame, request.userId).length() == 0) {
                throw new ApiError(8, "No answer to check");
            }
            JSONArray answers = answersOf(battleGame, request.userId);
            int index = answers.length() - 1;
            int opponent = opponentOf(battleGame, request.userId);
            int right = battleQuestion(battleGame, index).optInt("right");
            JSONArray opponentAnswers = answersOf(battleGame, opponent);
            boolean correct = answers.optInt(index) == right;
            Object opponentAnswer = opponentAnswers.length() > index ? (Object) opponentAnswers.optInt(index) : null;
            boolean onTime = objectIn(battleGame, "on_time").optJSONArray(String.valueOf(request.userId))
                    .optBoolean(index, true);
            return json("question_score", correct ? 1 : 0, "total_score", score(battleGame, request.userId),
                    "opponent_score", score(battleGame, opponent), "is_correct", correct, "is_on_time", onTime,
                    "is_last", index == battleLength(battleGame) - 1, "right_answer_id", right,
                    "opponent_answer_id", opponentAnswer);
        });
        on("execute.finishGame", request -> {
            JSONObject battleGame = ownGame(request, request.required("game_id"));
            boolean early = !battleGame.optBoolean("finished")
                    && answersOf(battleGame, request.userId).length() < battleLength(battleGame);
            if (early) {
                put(battleGame, "left_by", request.userId);
            }
            settle(battleGame);
            int opponent = opponentOf(battleGame, request.userId);
            int bet = battleGame.optInt("bet");
            int winner = battleGame.optInt("winner_id");
            boolean finished = battleGame.optBoolean("finished");
            JSONObject finish = json("type", finished ? "finished" : "unfinished",
                    "user_score", score(battleGame, request.userId), "opponent_score", score(battleGame, opponent),
                    "coins_returned", finished && winner == 0 ? bet : 0,
                    "coins", finished && winner == request.userId ? 2 * bet : 0, "winner_id", finished ? winner : 0,
                    "is_early", battleGame.optInt("left_by") != 0, "game_id", battleGame.optLong("id"));
            return json("finish", finish, "state", bonusGame(request.user));
        });
        on("streamQuiz.anytimeSendEmoji", request -> {
            JSONObject battleGame = ownGame(request, request.required("game_id"));
            put(battleGame, "emoji_" + request.userId, (int) request.required("emoji_id"));
            return 1;
        });
        on("streamQuiz.anytimeCheckEmoji", request -> {
            JSONObject battleGame = games.get(request.user.optLong("battle", -1));
            if (battleGame == null) {
                return json("opponent_emoji_id", 0);
            }
            String key = "emoji_" + opponentOf(battleGame, request.userId);
            int emoji = battleGame.optInt(key);
            battleGame.remove(key);
            return json("opponent_emoji_id", emoji);
        });
    }

    // ---------------------------------------------------------------- control (for runs and tests)

    JSONObject playersJson() {
        JSONObject json = new JSONObject();
        for (Map.Entry<Integer, JSONObject> player : players.entrySet()) {
            put(json, String.valueOf(player.getKey()), player.getValue());
        }
        return json;
    }

    /** POST/GET /control/<action>: drives the state as other users or the game's host would. */
    synchronized Object control(String action, Request request) {
        int me = request.intParam("me", defaultUser());
        switch (action) {
            case "startGame":
                startGame(request.intParam("auto", 0));
                return json("status", status, "start_time", startTime);
            case "nextQuestion":
                return json("step", nextStep(), "question", questionIndex, "ts", events.size());
            case "gameFlags":
                put(game, "is_closed", request.flag("closed"));
                put(game, "need_update", request.flag("need_update"));
                return json("is_closed", request.flag("closed"), "need_update", request.flag("need_update"));
            case "endGame":
                // Steps on up to the winners.
                while ("started".equals(status) && !nextStep().equals("winners")) {
                    // nextStep() moves the game on.
                }
                return json("status", status);
            case "planGame":
                status = "planned";
                startTime = now() + request.longParam("start_in", game.optLong("start_in"));
                return json("status", status, "start_time", startTime);
            case "banner": {
                JSONObject banner = copy(data.optJSONObject("in_game_banner"));
                put(banner, "type", "sq_in_game_banner");
                event(banner);
                return json("ts", events.size());
            }
            case "comment": {
                int from = request.intParam("user_id", friends(me).get(0));
                return json("comment_id", comment(from, request.param("text", "Hello from a friend!")));
            }
            case "friendAnswer": {
                int friend = request.intParam("user_id", registeredFriends(me).get(0));
                int right = questionIndex >= 0 ? question(questionIndex).optInt("right") : 0;
                int answerId = request.intParam("answer_id", right);
                answer(friend, answerId, true);
                return json("user_id", friend, "answer_id", answerId);
            }
            case "battleOpponent":
                return battleOpponent(request, me);
            case "invite": {
                int from = request.intParam("from_id", registeredFriends(me).get(0));
                pay(user(from), request.intParam("bet", 0));
                return gameModel(newGame(from, me, request.intParam("topic_id", 0), request.intParam("bet", 0),
                        "friend", false, false));
            }
            case "phantom": {
                JSONObject battleGame = newGame(me, randomOpponent(me), 0, 0, "random", true, true);
                put(battleGame, "phantom", true);
                return gameModel(battleGame);
            }
            case "captcha":
                captchaNext = true;
                return json("captcha", true);
            case "reset":
                reset();
                return json("reset", true);
            case "state":
                return json("status", status, "question", questionIndex, "revealed", revealed, "events", events.size(),
                        "users", jsonArray(users.values()), "games", jsonArray(games.values()),
                        "players", playersJson());
            default:
                throw new ApiError(3, "Unknown control action: " + action);
        }
    }

    /** control battleOpponent: the opponent of me's battle (or game_id) joins, answers or sends an emoji. */
    private JSONObject battleOpponent(Request request, int me) {
        long current = me == 0 ? -1 : users.get(me).optLong("battle", -1);
        JSONObject battleGame = games.get(request.longParam("game_id", current));
        if (battleGame == null) {
            throw new ApiError(8, "Game not found");
        }
        int opponent = request.intParam("user_id", opponentOf(battleGame, me));
        String action = request.param("action", "join");
        if (action.equals("join") || action.equals("accept")) {
            if (!battleGame.optBoolean("accepted")) {
                pay(user(opponent), battleGame.optInt("bet"));
                put(battleGame, "accepted", true);
                put(battleGame, "opponent_has_invitation", false);
            }
        } else if (action.equals("answer")) {
            JSONArray answers = answersOf(battleGame, opponent);
            if (answers.length() >= battleLength(battleGame)) {
                throw new ApiError(8, "No more questions");
            }
            answers.put(request.intParam("answer_id", battleQuestion(battleGame, answers.length()).optInt("right")));
            settle(battleGame);
        } else if (action.equals("emoji")) {
            put(battleGame, "emoji_" + opponent, request.intParam("emoji_id", 1));
        } else {
            throw new ApiError(100, "action is join|accept|answer|emoji");
        }
        return gameModel(battleGame);
    }
}
