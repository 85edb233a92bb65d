// Stand-in for the game's API server: the in-memory state (seeded from data.json) and the API methods
// answered by QuizServer. Replies are computed from the request and that state.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class Api {
    /** An API error: {"error": {"error_code", "error_msg", ...extra}}. */
    static class ApiError extends RuntimeException {
        final int code;
        final JSONObject extra;
        ApiError(int code, String msg) { this(code, msg, null); }
        ApiError(int code, String msg, JSONObject extra) { super(msg); this.code = code; this.extra = extra; }
    }

    /** One request: its parameters and the signed-in user. */
    static class Req {
        final Map<String, String> p;
        final JSONObject me;
        final int uid;
        Req(Map<String, String> p, JSONObject me) { this.p = p; this.me = me; this.uid = me == null ? 0 : me.optInt("id"); }
        String s(String k, String def) { String v = p.get(k); return v == null ? def : v; }
        long l(String k, long def) { try { return Long.parseLong(s(k, "").trim()); } catch (NumberFormatException e) { return def; } }
        int i(String k, int def) { return (int) l(k, def); }
        double d(String k) { try { return Double.parseDouble(s(k, "")); } catch (NumberFormatException e) { return Double.NaN; } }
        boolean b(String k) { String v = s(k, "0"); return v.equals("1") || v.equalsIgnoreCase("true"); }
        long need(String k) { long v = l(k, Long.MIN_VALUE); if (v == Long.MIN_VALUE) throw new ApiError(100, "One of the parameters specified was missing or invalid: " + k + " is undefined"); return v; }
    }

    interface Handler { Object h(Req r) throws Exception; }

    static final int NO_COINS = 9, ALREADY = 8;

    /** Stands for the server's address in the links of the state and replies; QuizServer writes the address in. */
    static final String base = "{base}";
    final Map<String, Handler> methods = new HashMap<>();
    JSONObject data, game, battle;
    final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<Long, JSONObject> games = new LinkedHashMap<>();
    final Map<Integer, JSONObject> players = new HashMap<>();   // live game: uid -> {in_game, answers{qid:idx}, life_used, hint_used}
    final List<String> events = new ArrayList<>();               // live game long-poll events; ts = index
    final Map<String, JSONObject> uploads = new HashMap<>();     // uploaded photo key -> {owner_id, album}
    String status;                                               // planned | started | finished
    long startTime;
    int qIndex, seq = 1000;
    boolean revealed, winnersShown, captchaNext;
    String captchaSid;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "stubserver-auto"); t.setDaemon(true); return t; });
    private ScheduledFuture<?> auto;

    Api() { reset(); register(); }

    // ---------------------------------------------------------------- state

    synchronized void reset() {
        try (java.io.InputStream in = Api.class.getResourceAsStream("/stubserver/data.json")) {
            if (in == null) throw new IllegalStateException("stubserver/data.json not on the class path");
            data = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        } catch (Exception e) { throw new IllegalStateException(e); }
        users.clear(); tokens.clear(); games.clear(); players.clear(); events.clear(); uploads.clear();
        for (JSONObject u : list(data.optJSONArray("users"))) { users.put(u.optInt("id"), u); tokens.put(u.optString("token"), u.optInt("id")); }
        game = data.optJSONObject("game");
        battle = data.optJSONObject("battle");
        long now = now();
        for (JSONObject g : list(battle.optJSONArray("games"))) {
            put(g, "time", now - g.optLong("time_ago"));
            if (!g.has("qs")) put(g, "qs", pickQuestions(g.optInt("topic_id")));
            games.put(g.optLong("id"), g);
        }
        status = "planned"; startTime = now + game.optLong("start_in"); qIndex = -1; revealed = false; winnersShown = false; captchaNext = false;
        if (auto != null) auto.cancel(false);
        notifyAll();
    }

    JSONObject userByToken(String token) { Integer id = token == null ? null : tokens.get(token); return id == null ? null : users.get(id); }
    int defaultUser() { return data.optInt("me"); }
    void shutdown() { timer.shutdownNow(); }

    // ---------------------------------------------------------------- json helpers

    static long now() { return System.currentTimeMillis() / 1000; }
    static JSONObject o(Object... kv) { JSONObject j = new JSONObject(); for (int i = 0; i + 1 < kv.length; i += 2) put(j, (String) kv[i], kv[i + 1]); return j; }
    static JSONObject put(JSONObject j, String k, Object v) { try { j.put(k, v == null ? JSONObject.NULL : v); } catch (JSONException e) { throw new IllegalArgumentException(e); } return j; }
    static JSONArray arr(Collection<?> c) { JSONArray a = new JSONArray(); for (Object x : c) a.put(x); return a; }
    static List<JSONObject> list(JSONArray a) { List<JSONObject> l = new ArrayList<>(); if (a != null) for (int i = 0; i < a.length(); i++) l.add(a.optJSONObject(i)); return l; }
    static List<Integer> ints(JSONArray a) { List<Integer> l = new ArrayList<>(); if (a != null) for (int i = 0; i < a.length(); i++) l.add(a.optInt(i)); return l; }
    static JSONObject copy(JSONObject j) { try { return new JSONObject(j.toString()); } catch (JSONException e) { throw new IllegalStateException(e); } }
    static JSONArray arrOf(JSONObject j, String k) { JSONArray a = j.optJSONArray(k); if (a == null) { a = new JSONArray(); put(j, k, a); } return a; }
    static JSONObject objOf(JSONObject j, String k) { JSONObject a = j.optJSONObject(k); if (a == null) { a = new JSONObject(); put(j, k, a); } return a; }
    static void add(JSONObject j, String k, int d) { put(j, k, j.optInt(k) + d); }

    JSONObject user(int id) { JSONObject u = users.get(id); if (u == null) throw new ApiError(113, "Invalid user id"); return u; }

    /** A user as the client's parseUser reads it; is_friend relative to viewer. */
    JSONObject userJson(JSONObject u, int viewer) {
        int id = u.optInt("id");
        String img = base + "img/u" + id;
        return o("id", id, "first_name", u.optString("first_name"), "last_name", u.optString("last_name"),
                "first_name_gen", u.optString("first_name_gen"), "sex", u.optInt("sex"), "screen_name", "id" + id,
                "photo_50", img + "_50.png", "photo_100", img + "_100.png", "photo_200", img + "_200.png", "photo_400", img + "_400.png",
                "is_friend", friends(viewer).contains(id) ? 1 : 0, "friend_status", friends(viewer).contains(id) ? 3 : 0);
    }
    JSONArray usersJson(Collection<Integer> ids, int viewer) { JSONArray a = new JSONArray(); for (int id : ids) if (users.containsKey(id)) a.put(userJson(users.get(id), viewer)); return a; }
    List<Integer> friends(int uid) { JSONObject u = users.get(uid); return u == null ? new ArrayList<>() : ints(u.optJSONArray("friends")); }
    List<Integer> registeredFriends(int uid) { List<Integer> l = new ArrayList<>(); for (int f : friends(uid)) if (users.containsKey(f) && users.get(f).optBoolean("registered")) l.add(f); return l; }
    JSONObject gift(int id) { for (String k : new String[]{"gifts", "anytime_gifts"}) for (JSONObject g : list(data.optJSONArray(k))) if (g.optInt("id") == id) return g; return null; }
    void pay(JSONObject u, int cost) { if (u.optInt("coins") < cost) throw new ApiError(NO_COINS, "Not enough coins: " + u.optInt("coins") + " < " + cost); add(u, "coins", -cost); }

    // ---------------------------------------------------------------- live game

    JSONObject question(int i) { return list(game.optJSONArray("questions")).get(i); }
    int questionCount() { return game.optJSONArray("questions").length(); }
    JSONObject player(int uid) {
        JSONObject p = players.get(uid);
        if (p == null) { p = o("in_game", "started".equals(status) && (qIndex < 0 || (qIndex == 0 && !revealed)) ? 1 : 0, "answers", new JSONObject(), "life_used", false, "hint_used", false); players.put(uid, p); }
        return p;
    }
    String liveStatus() { return "started".equals(status) ? "started" : "finished".equals(status) ? "finished" : "upcoming"; }
    String streamId() { return game.optInt("owner_id") + "_" + game.optInt("video_id"); }

    /** The question as fillQuestion reads it; withRight adds the right answer and the counts. */
    JSONObject questionJson(int i, boolean withRight) {
        JSONObject q = question(i);
        int[] counts = new int[3];
        JSONArray base = q.optJSONArray("counts");
        for (int k = 0; k < 3; k++) counts[k] = base == null ? 0 : base.optInt(k);
        for (JSONObject p : players.values()) { int a = p.optJSONObject("answers").optInt(q.optString("id"), -1); if (a >= 0 && a < 3) counts[a]++; }
        JSONArray answers = new JSONArray();
        JSONArray texts = q.optJSONArray("answers");
        for (int k = 0; k < texts.length(); k++) answers.put(o("id", k, "text", texts.optString(k), "users_answered", withRight ? counts[k] : 0));
        return o("id", q.optInt("id"), "text", q.optString("text"), "stop_time", q.optLong("stop_time"), "right_answer_id", withRight ? q.optInt("right") : -1,
                "is_first", i == 0, "is_last", i == questionCount() - 1, "number", i + 1, "no_lives", i == questionCount() - 1, "answers", answers);
    }

    void event(JSONObject e) { events.add(e.toString()); notifyAll(); }

    synchronized void startGame(int autoSeconds) {
        status = "started"; startTime = now(); qIndex = -1; revealed = false; winnersShown = false;
        players.clear(); events.clear();
        for (JSONObject q : list(game.optJSONArray("questions"))) q.remove("stop_time");
        if (auto != null) auto.cancel(false);
        if (autoSeconds > 0) {
            final ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
            self[0] = auto = timer.scheduleAtFixedRate(() -> { synchronized (this) { nextStep(); if (!"started".equals(status) && self[0] != null) self[0].cancel(false); } }, autoSeconds, autoSeconds, TimeUnit.SECONDS);
        }
        notifyAll();
    }

    /** Advances the live game one step: next question, its right answer, then winners and the end. */
    synchronized String nextStep() {
        if (!"started".equals(status)) return status;
        if (qIndex >= 0 && !revealed) {                       // reveal the right answer, drop the wrong ones
            JSONObject q = question(qIndex);
            for (JSONObject p : players.values()) if (p.optJSONObject("answers").optInt(q.optString("id"), -1) != q.optInt("right")) put(p, "in_game", 0);
            revealed = true;
            event(o("type", "sq_question_answers_right", "question", questionJson(qIndex, true)));
            return "revealed";
        }
        if (qIndex + 1 < questionCount()) {
            qIndex++; revealed = false;
            put(question(qIndex), "stop_time", now() + game.optInt("question_seconds", 10));
            event(o("type", "sq_question", "question", questionJson(qIndex, false)));
            return "question";
        }
        if (winnersShown) {                                   // the host ends the game a step after the winners
            event(o("type", "sq_end_game"));
            status = "finished";
            return status;
        }
        finishGame();
        return "winners";
    }

    synchronized void finishGame() {
        if (!"started".equals(status)) return;
        List<Integer> winners = new ArrayList<>();
        for (Map.Entry<Integer, JSONObject> e : players.entrySet()) if (e.getValue().optInt("in_game") == 1 && qIndex >= 0) winners.add(e.getKey());
        int num = winners.size() + game.optInt("extra_winners");
        long prize = num == 0 ? 0 : game.optLong("prize") / num;
        JSONArray list = new JSONArray();
        for (int id : winners) {
            JSONObject u = users.get(id);
            add(u, "balance", (int) prize); add(u, "wins", 1);
            list.put(o("id", id, "name", u.optString("first_name") + " " + u.optString("last_name"), "photo_url", base + "img/u" + id + "_200.png"));
        }
        event(o("type", "sq_game_winners", "prize", prize, "winners_num", num, "users", list));
        winnersShown = true;
    }

    synchronized String comment(int from, String text) {
        JSONObject u = user(from);
        int id = ++seq;
        event(o("type", "video_comment_new", "comment", o("id", id, "from_id", from, "text", text, "date", now()), "user", userJson(u, from)));
        add(game, "comments", 1);
        return String.valueOf(id);
    }

    /** Records a user's answer for the open question (a friend's answer is also sent as an event). */
    synchronized void answer(int uid, int answerId, boolean announce) {
        if (!"started".equals(status) || qIndex < 0 || revealed) throw new ApiError(100, "No open question");
        JSONObject q = question(qIndex);
        if (now() > q.optLong("stop_time") + 2) throw new ApiError(100, "Time is up");
        put(player(uid).optJSONObject("answers"), q.optString("id"), answerId);
        if (announce) friendAnswerEvent(uid, answerId);
    }

    void friendAnswerEvent(int uid, int answerId) {
        JSONObject u = user(uid);
        event(o("type", "sq_friend_answer", "user_id", uid, "game_id", game.optInt("game_id"), "answer_id", answerId,
                "photo_url", base + "img/u" + uid + "_100.png", "is_live_enabled", true, "user", userJson(u, uid)));
    }

    /** The long-poll reply for ts: the next event, or none after waiting up to waitSec. */
    synchronized JSONObject poll(int ts, int waitSec) throws InterruptedException {
        if (ts > events.size() || ts < 0) return o("failed", 1, "ts", String.valueOf(events.size()));
        long until = System.currentTimeMillis() + Math.max(0, Math.min(waitSec, 10)) * 1000L;
        while (ts >= events.size() && System.currentTimeMillis() < until) wait(Math.max(1, until - System.currentTimeMillis()));
        if (ts < events.size()) return o("ts", String.valueOf(ts + 1), "events", new JSONArray().put(events.get(ts)));
        return o("ts", String.valueOf(ts), "events", new JSONArray());
    }

    JSONObject streamJson() {
        long views = game.optLong("spectators") + players.size();
        String img = base + "img/stream";
        return o("id", game.optInt("video_id"), "owner_id", game.optInt("owner_id"), "title", game.optString("title"), "duration", 0,
                "date", startTime, "views", views, "comments", game.optInt("comments"), "photo_130", img + "_130.png", "photo_320", img + "_320.png",
                "photo_800", img + "_800.png", "files", o("hls", game.optString("hls")), "access_key", "ak" + game.optInt("video_id"),
                "live", "started".equals(status) ? 1 : 0, "likes", o("count", 0, "user_likes", 0), "can_comment", 1, "can_repost", 1, "can_edit", 0,
                "converted", 1, "spectators", views, "live_status", liveStatus());
    }

    JSONObject groupJson() {
        JSONObject g = data.optJSONObject("group");
        String img = base + "img/g" + g.optInt("id");
        return o("id", g.optInt("id"), "name", g.optString("name"), "members_count", g.optInt("members_count"), "is_member", g.optInt("is_member"),
                "video_live_count", g.optInt("video_live_count"), "photo_100", img + "_100.png", "photo_200", img + "_200.png");
    }

    // ---------------------------------------------------------------- daily rewards, coin rules

    JSONObject reward(int day) { for (JSONObject r : list(data.optJSONArray("daily_rewards"))) if (r.optInt("day_number") == day) return r; return null; }
    static String today() { return java.time.LocalDate.now().toString(); }

    /** Counts today's visit once: moves to the next reward day and pays its reward. */
    JSONObject trackDaily(JSONObject u) {
        if (!today().equals(u.optString("reward_date"))) {
            boolean yesterday = java.time.LocalDate.now().minusDays(1).toString().equals(u.optString("reward_date"));
            int day = yesterday ? u.optInt("reward_day") % 7 + 1 : 1;
            put(u, "reward_day", day); put(u, "reward_date", today());
            JSONObject r = reward(day).optJSONObject("reward");
            add(u, "coins", r.optInt("coins")); add(u, "lives", r.optInt("lifes"));
        }
        return reward(u.optInt("reward_day"));
    }

    JSONObject trackAction(JSONObject u, int ruleId) {
        JSONObject rule = null;
        for (JSONObject r : list(data.optJSONArray("rules"))) if (r.optInt("id") == ruleId) rule = r;
        if (rule == null) throw new ApiError(100, "Unknown action_id");
        int old = u.optInt("coins");
        JSONArray tracked = arrOf(u, "tracked_rules");
        boolean ok = (rule.optBoolean("reused") || !ints(tracked).contains(ruleId)) && earned(u.optInt("id"), rule.optString("type"));
        if (ok) { add(u, "coins", rule.optInt("prize")); tracked.put(ruleId); }
        return o("balance", u.optInt("coins"), "old_balance", old, "notification_text", rule.optString("notification_text"), "success", ok, "in_game", true);
    }

    /** The live game's state bears out the rule: win_game for a winner of this game, a right-answer reward for a right answer. */
    boolean earned(int uid, String type) {
        JSONObject p = players.get(uid);
        if (type.equals("win_game")) return winnersShown && p != null && p.optInt("in_game") == 1;
        if (!type.equals("answered_question_correct")) return true;
        JSONObject q = qIndex < 0 ? null : question(qIndex);
        return p != null && q != null && revealed && p.optJSONObject("answers").optInt(q.optString("id"), -1) == q.optInt("right");
    }

    // ---------------------------------------------------------------- battles

    JSONArray pickQuestions(int topic) {
        List<Integer> l = new ArrayList<>();
        List<JSONObject> qs = list(battle.optJSONArray("questions"));
        for (int i = 0; i < qs.size(); i++) if (qs.get(i).optInt("topic_id") == topic) l.add(i);
        if (l.isEmpty()) for (int i = 0; i < qs.size(); i++) l.add(i);
        JSONArray a = new JSONArray();
        for (int i = 0; i < battle.optInt("questions_count", 3); i++) a.put(l.get(i % l.size()));
        return a;
    }
    JSONObject bq(JSONObject g, int ind) { return list(battle.optJSONArray("questions")).get(g.optJSONArray("qs").optInt(ind)); }
    JSONObject topic(int id) { for (JSONObject t : list(battle.optJSONArray("topics"))) if (t.optInt("id") == id) return t; return null; }
    int other(JSONObject g, int uid) { return g.optInt("from_id") == uid ? g.optInt("to_id") : g.optInt("from_id"); }
    boolean mine(JSONObject g, int uid) { return g.optInt("from_id") == uid || g.optInt("to_id") == uid; }
    JSONArray answersOf(JSONObject g, int uid) { return arrOf(objOf(g, "answers"), String.valueOf(uid)); }
    int score(JSONObject g, int uid) { JSONArray a = answersOf(g, uid); int s = 0; for (int i = 0; i < a.length(); i++) if (a.optInt(i) == bq(g, i).optInt("right")) s++; return s; }
    int count(JSONObject g) { return g.optJSONArray("qs").length(); }

    JSONObject game(Req r, long id) {
        JSONObject g = games.get(id);
        if (g == null || !mine(g, r.uid)) throw new ApiError(8, "Game not found");
        return g;
    }

    void checkPhantom(int uid, long except) {
        for (JSONObject g : games.values()) if (g.optBoolean("phantom") && !g.optBoolean("finished") && mine(g, uid) && g.optLong("id") != except)
            throw new ApiError(2214, "Another battle is still running");
    }

    JSONObject newGame(int from, int to, int topic, int bet, String type, boolean realtime, boolean accepted) {
        if (topic == 0) topic = list(battle.optJSONArray("topics")).get((int) (now() % battle.optJSONArray("topics").length())).optInt("id");
        long id = ++seq + 7000;
        JSONObject g = o("id", id, "from_id", from, "to_id", to, "topic_id", topic, "bet", bet, "time", now(), "type", type, "is_realtime", realtime,
                "finished", false, "accepted", accepted, "opponent_has_invitation", !accepted, "reminded", false, "qs", pickQuestions(topic));
        JSONObject bonus = bonusGame(user(from));
        // A random battle is the super game while the player plays for it: allowed, a prize chosen, the limit not reached.
        if (type.equals("random") && bonus.optBoolean("game_allowed") && bonus.optInt("selected_gift_id") > 0 && !bonus.optBoolean("limit_reached")) put(g, "is_bonus", true);
        games.put(id, g);
        return g;
    }

    int randomOpponent(int uid) {
        for (JSONObject u : users.values()) if (u.optBoolean("bot") && u.optInt("id") != uid) return u.optInt("id");
        throw new ApiError(9, "No opponent");
    }

    /** A bot opponent answers question ind: right unless (ind + id) % 3 == 0. */
    void botAnswer(JSONObject g, int bot) {
        JSONArray a = answersOf(g, bot);
        if (a.length() >= count(g)) return;
        int ind = a.length(), right = bq(g, ind).optInt("right");
        a.put((ind + bot) % 3 == 0 ? (right + 1) % 3 : right);
        put(g, "emoji_" + bot, ind % 2 == 0 ? 1 : 2);
    }

    void settle(JSONObject g) {
        if (g.optBoolean("finished")) return;
        int a = g.optInt("from_id"), b = g.optInt("to_id");
        boolean left = g.optInt("left_by") != 0;
        if (!left && (answersOf(g, a).length() < count(g) || answersOf(g, b).length() < count(g))) return;
        int sa = score(g, a), sb = score(g, b), bet = g.optInt("bet");
        int winner = left ? other(g, g.optInt("left_by")) : sa > sb ? a : sb > sa ? b : 0;
        put(g, "finished", true); put(g, "winner_id", winner); put(g, "opponent_has_invitation", false);
        if (winner != 0) { add(user(winner), "coins", 2 * bet); add(user(winner), "wins", 1); }
        else { add(user(a), "coins", bet); add(user(b), "coins", bet); }
        if (g.optBoolean("is_bonus") && winner == a && bonusGame(user(a)).optJSONArray("current_wins").length() == 0)
            arrOf(user(a), "owned_gifts").put(bonusGame(user(a)).optInt("selected_gift_id"));   // the last super-game win: the chosen prize
    }

    JSONObject gameModel(JSONObject g) {
        return o("id", g.optLong("id"), "from_id", g.optInt("from_id"), "to_id", g.optInt("to_id"), "topic_id", g.optInt("topic_id"), "bet", g.optInt("bet"),
                "time", g.optLong("time"), "type", g.optString("type"), "is_realtime", g.optBoolean("is_realtime"), "reminded", g.optBoolean("reminded"),
                "finished", g.optBoolean("finished"), "opponent_has_invitation", g.optBoolean("opponent_has_invitation"));
    }

    JSONObject statusModel(JSONObject g, int uid) {
        int n = answersOf(g, uid).length();
        return o("id", g.optLong("id"), "current_question_ind", Math.min(n, count(g) - 1), "last_answered_ind", n - 1, "opponent_id", other(g, uid),
                "winner_id", g.optBoolean("finished") ? (Object) g.optInt("winner_id") : null, "time", g.optLong("time"), "questions_count", count(g),
                "is_realtime", g.optBoolean("is_realtime"), "finished", g.optBoolean("finished"), "left", g.optInt("left_by") != 0, "bet", g.optInt("bet"),
                "topic_id", g.optInt("topic_id"), "seen", ints(g.optJSONArray("seen_by")).contains(uid), "topic", topic(g.optInt("topic_id")),
                "from_user", userJson(user(g.optInt("from_id")), uid), "opponent_has_invitation", g.optBoolean("opponent_has_invitation"), "is_bonus", g.optBoolean("is_bonus"));
    }

    List<JSONObject> myGames(int uid) { List<JSONObject> l = new ArrayList<>(); for (JSONObject g : games.values()) if (mine(g, uid)) l.add(g); return l; }

    JSONObject bonusGame(JSONObject u) {
        JSONObject b = copy(battle.optJSONObject("bonus_game"));
        if (u.has("selected_gift_id")) put(b, "selected_gift_id", u.optInt("selected_gift_id"));
        List<Integer> wins = new ArrayList<>();
        for (JSONObject g : myGames(u.optInt("id"))) if (g.optBoolean("is_bonus") && g.optBoolean("finished") && g.optInt("winner_id") == u.optInt("id")) wins.add(other(g, u.optInt("id")));
        // Super-game wins since the last prize: every bonus_game_amount-th win gives it, and the count starts again.
        put(b, "current_wins", arr(wins.subList(wins.size() - wins.size() % b.optInt("bonus_game_amount", 7), wins.size())));
        return b;
    }

    JSONArray inbound(int uid) {
        JSONArray a = new JSONArray();
        for (JSONObject g : games.values()) if (g.optInt("to_id") == uid && !g.optBoolean("accepted") && !g.optBoolean("finished")) a.put(gameModel(g));
        return a;
    }
    JSONArray profilesOf(List<JSONObject> gs, int uid) { Set<Integer> ids = new LinkedHashSet<>(); for (JSONObject g : gs) { ids.add(g.optInt("from_id")); ids.add(g.optInt("to_id")); } return usersJson(ids, uid); }

    // ---------------------------------------------------------------- friends, ratings

    JSONObject friendsReply(Req r, String q) {
        List<Integer> items = new ArrayList<>();
        for (int f : friends(r.uid)) { JSONObject u = users.get(f); if (u != null && (q == null || (u.optString("first_name") + " " + u.optString("last_name")).toLowerCase().contains(q.toLowerCase()))) items.add(f); }
        List<Integer> reg = registeredFriends(r.uid); reg.retainAll(items);
        Set<Integer> all = new LinkedHashSet<>(reg);
        for (int f : ints(r.me.optJSONArray("invited"))) if (items.contains(f)) all.add(f);
        return o("friends", o("count", items.size(), "items", usersJson(items, r.uid)), "registered", o("friend_ids", arr(reg)), "all", o("friend_ids", arr(all)));
    }

    List<JSONObject> ranked(String field, int min) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject u : users.values()) if (u.optBoolean("registered") && u.optInt(field) >= min) l.add(u);
        l.sort((x, y) -> y.optInt(field) - x.optInt(field));
        return l;
    }

    JSONArray rating(String field, int min) {
        JSONArray a = new JSONArray();
        for (JSONObject u : ranked(field, min)) a.put(o("name", u.optString("first_name") + " " + u.optString("last_name"), "photo_url", base + "img/u" + u.optInt("id") + "_200.png", "value", u.optInt(field)));
        return a;
    }

    /** The top percent of the money rating (as execute.getRating ranks it) the user is in; 0 when not in it. */
    int ratingPercent(int uid) {
        List<JSONObject> l = ranked("balance", data.optJSONObject("rating").optInt("money_min"));
        for (int i = 0; i < l.size(); i++) if (l.get(i).optInt("id") == uid) return ((i + 1) * 100 + l.size() - 1) / l.size();
        return 0;
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dl = Math.toRadians(lat2 - lat1), dn = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dl / 2) * Math.sin(dl / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dn / 2) * Math.sin(dn / 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }
    List<Integer> near(Req r, double radiusKm) {
        double lat = r.d("lat"), lon = r.d("lon");
        if (!Double.isNaN(lat) && !Double.isNaN(lon)) { put(r.me, "lat", lat); put(r.me, "lon", lon); }
        List<Integer> l = new ArrayList<>();
        for (JSONObject u : users.values())
            if (u.optInt("id") != r.uid && u.has("lat") && r.me.has("lat") && km(r.me.optDouble("lat"), r.me.optDouble("lon"), u.optDouble("lat"), u.optDouble("lon")) <= radiusKm) l.add(u.optInt("id"));
        return l;
    }

    JSONObject uploadServer(Req r, String kind) {
        return o("upload_url", base + "upload/" + kind + "?uid=" + r.uid, "album_id", kind.equals("wall") ? -7 : -3, "user_id", r.uid);
    }

    /** Stores an uploaded photo; the reply is what photos.save*Photo takes. */
    synchronized JSONObject upload(int uid, String kind, int size) {
        String key = "p" + (++seq);
        uploads.put(key, o("owner_id", uid, "kind", kind, "size", size));
        return o("server", 1, "photo", key, "hash", Integer.toHexString((key + uid).hashCode()));
    }

    JSONArray savePhoto(Req r, String kind) {
        String key = r.s("photo", "");
        JSONObject up = uploads.get(key);
        if (up == null || !up.optString("kind").equals(kind) || !r.s("hash", "").equals(Integer.toHexString((key + up.optInt("owner_id")).hashCode())))
            throw new ApiError(100, "Invalid photo or hash");
        int id = Integer.parseInt(key.substring(1));
        put(up, "id", id);
        String img = base + "img/photo" + id;
        return new JSONArray().put(o("id", id, "album_id", kind.equals("wall") ? -7 : -3, "owner_id", up.optInt("owner_id"), "access_key", "k" + id,
                "photo_75", img + "_75.png", "photo_130", img + "_130.png", "photo_604", img + "_604.png", "text", "", "date", now()));
    }

    JSONObject point(int id, String code) {
        for (JSONObject e : list(data.optJSONArray("qr_events"))) for (JSONObject p : list(e.optJSONArray("points")))
            if (p.optInt("id") == id || p.optString("code").equalsIgnoreCase(code)) return p;
        return null;
    }

    // ---------------------------------------------------------------- methods

    void on(String name, Handler h) { methods.put(name, h); }

    synchronized Object call(String method, Req r) throws Exception {
        Handler h = methods.get(method);
        if (h == null) throw new ApiError(3, "Unknown method passed");
        return h.h(r);
    }

    private void register() {
        // ----- users, account, apps
        on("users.get", r -> {
            if (r.p.containsKey("group_ids")) return new JSONArray().put(groupJson());
            JSONArray a = new JSONArray();
            for (String s : r.s("user_ids", String.valueOf(r.uid)).split(",")) { if (s.trim().isEmpty()) continue; a.put(userJson(user(Integer.parseInt(s.trim())), r.uid)); }
            return a;
        });
        on("account.registerDevice", r -> { put(r.me, "device", o("token", r.s("token", ""), "device_id", r.s("device_id", ""), "model", r.s("device_model", ""), "provider", r.s("push_provider", ""))); return 1; });
        on("apps.get", r -> {
            for (JSONObject a : list(data.optJSONArray("apps"))) if (a.optLong("id") == r.need("app_id")) return o("count", 1, "items", new JSONArray().put(a));
            throw new ApiError(100, "Unknown app_id");
        });
        on("streamQuiz.trackStat", r -> { arrOf(r.me, "stats").put(r.s("state", "")); return 1; });
        on("streamQuiz.trackAction", r -> trackAction(r.me, (int) r.need("action_id")));

        // ----- start data, stream, heartbeat, live game
        on("execute.getStartData", r -> {
            JSONObject u = r.me, p = players.get(r.uid);
            JSONObject g = o("status", status, "start_time", startTime, "video_owner_id", game.optInt("owner_id"), "video_id", game.optInt("video_id"),
                    "question_number", questionCount(), "prize", game.optLong("prize"), "game_id", game.optInt("game_id"), "no_questions", qIndex < 0, "is_closed", game.optBoolean("is_closed"));
            JSONObject info = o("video_url", game.optString("hls"), "need_update", game.optBoolean("need_update"), "is_moscow_user", false, "is_anytime_enabled", true,
                    "game", g, "user", o("extra_lives", u.optInt("lives"), "balance", u.optInt("balance"), "invites_left", u.optInt("invites_left"), "coins", u.optInt("coins"), "hints_amount", u.optInt("hints")),
                    "in_game", p == null ? ("started".equals(status) ? player(r.uid).optInt("in_game") : 0) : p.optInt("in_game"),
                    "lives_used", p != null && p.optBoolean("life_used") ? 1 : 0, "rating_percent", ratingPercent(r.uid), "is_coin_promo_enabled", true,
                    "hint_enabled", p != null && p.optBoolean("hint_used"), "custom_variables", game.optJSONObject("custom_variables"));
            if (qIndex >= 0) {
                JSONObject q = question(qIndex);
                put(info, "question", o("id", q.optInt("id")));
                if (p != null && p.optJSONObject("answers").has(q.optString("id"))) put(info, "last_answer", o("question_id", q.optInt("id"), "answer_id", p.optJSONObject("answers").optInt(q.optString("id"))));
            }
            List<JSONObject> inv = new ArrayList<>();
            for (JSONObject bg : games.values()) if (bg.optInt("to_id") == r.uid && !bg.optBoolean("accepted") && !bg.optBoolean("finished")) inv.add(bg);
            List<Integer> board = new ArrayList<>(registeredFriends(r.uid)); board.add(r.uid);
            board.sort((x, y) -> users.get(y).optInt("wins") - users.get(x).optInt("wins"));
            JSONArray scores = new JSONArray();
            for (int id : board) scores.put(o("user_id", id, "score", users.get(id).optInt("wins")));
            return o("train_mode", true, "camera", true, "game_info", info, "custom_text", game.optJSONObject("custom_text"),
                    "me", userJson(u, r.uid), "friends", o("items", arr(friends(r.uid))), "actions", data.optJSONArray("rules"),
                    "gifts", data.optJSONArray("gifts"), "anytime_gifts", data.optJSONArray("anytime_gifts"), "greetings", data.optJSONArray("greetings"),
                    "promo", data.optJSONObject("promo"), "onboarding", data.optJSONArray("onboarding"), "server_time", now(),
                    "daily_reward_day", Math.max(1, u.optInt("reward_day")), "battle_topics", battle.optJSONArray("topics"),
                    "battle_invites", o("inbound", inbound(r.uid), "profiles", profilesOf(inv, r.uid)),
                    "battle_leaderboards", o("profiles", usersJson(board, r.uid), "leaderboards", new JSONArray().put(o("title", "Friends", "user_score", u.optInt("wins"), "scores", scores))),
                    "battle", o("post_shared", u.optBoolean("post_shared", battle.optBoolean("post_shared")), "bonus_game", bonusGame(u), "profiles", profilesOf(myGames(r.uid), r.uid)),
                    "users", usersJson(friends(r.uid), r.uid));
        });
        on("execute.loadStream", r -> {
            boolean match = r.s("videos", "").equals(streamId());
            JSONObject today = trackDaily(r.me), next = reward(r.me.optInt("reward_day") % 7 + 1);
            JSONArray reg = usersJson(registeredFriends(r.uid), r.uid);
            return o("stream", o("count", match ? 1 : 0, "items", match ? new JSONArray().put(streamJson()) : new JSONArray(), "groups", new JSONArray().put(groupJson()), "profiles", new JSONArray()),
                    "registered_friends", reg, "gifts", data.optJSONArray("gifts"),
                    "rewards", o("track_result", today, "all_rewards", o("day_number", r.me.optInt("reward_day"), "daily_rewards", data.optJSONArray("daily_rewards"), "next", next)));
        });
        on("execute.liveHeartbeat", r -> {
            put(r.me, "heartbeat", now());
            JSONObject p = "started".equals(status) ? player(r.uid) : players.get(r.uid);
            List<Integer> online = new ArrayList<>();
            for (int f : friends(r.uid)) if (now() - users.get(f).optLong("heartbeat", 0) < 30) online.add(f);
            return o("status", liveStatus(), "extra_lifes", r.me.optInt("lives"), "in_game", p == null ? 0 : p.optInt("in_game"), "coins", r.me.optInt("coins"),
                    "spectators", o("count", game.optLong("spectators") + players.size()), "friends_online", arr(online));
        });
        on("video.liveStopHeartbeat", r -> { r.me.remove("heartbeat"); return 1; });
        on("video.getLongPollServer", r -> {
            if (r.l("video_id", 0) != game.optInt("video_id") || r.l("owner_id", game.optInt("owner_id")) != game.optInt("owner_id")) throw new ApiError(100, "Unknown video");
            return o("url", base + "lp/" + streamId() + "?act=a_check&key=" + r.me.optString("token") + "&ts=" + events.size() + "&wait=25");
        });
        on("execute.getLastQuestion", r -> qIndex >= 0 && "started".equals(status) ? questionJson(qIndex, revealed) : (Object) 0);
        on("execute.createComment", r -> {
            String text = r.s("message", "").trim();
            if (text.isEmpty()) throw new ApiError(100, "message is empty");
            return Integer.parseInt(comment(r.uid, text));
        });
        on("streamQuiz.sendAnswer", r -> {
            int a = (int) r.need("answer_id");
            if (qIndex < 0 || r.l("question_id", -1) != question(qIndex).optInt("id")) throw new ApiError(100, "Question is closed");
            answer(r.uid, a, false);
            if (r.b("coins_answer")) put(player(r.uid), "coins_answer", true);
            return 1;
        });
        on("execute.useLife", r -> {
            JSONObject p = player(r.uid);
            if (p.optBoolean("life_used")) throw new ApiError(ALREADY, "A life was already used in this game");
            if (!"started".equals(status) || qIndex == questionCount() - 1) throw new ApiError(100, "No lives on this question");
            if (r.me.optInt("lives") <= 0) { if (!r.b("buy")) throw new ApiError(NO_COINS, "No lives"); pay(r.me, gift(1).optInt("cost")); }
            else add(r.me, "lives", -1);
            put(p, "life_used", true); put(p, "in_game", 1);
            return o("extra_lives", r.me.optInt("lives"), "coins", r.me.optInt("coins"));
        });
        on("execute.useFriendsHelp", r -> {
            JSONObject p = player(r.uid);
            if (r.me.optInt("hints") <= 0) { if (!r.b("buy")) throw new ApiError(NO_COINS, "No friends help left"); pay(r.me, gift(50).optInt("cost")); }
            else add(r.me, "hints", -1);
            put(p, "hint_used", true);
            int n = 0;
            if (qIndex >= 0) for (int f : friends(r.uid)) {
                JSONObject fp = players.get(f);
                if (fp != null && fp.optJSONObject("answers").has(question(qIndex).optString("id"))) { friendAnswerEvent(f, fp.optJSONObject("answers").optInt(question(qIndex).optString("id"))); n++; }
            }
            return o("friends_answered", n, "hints_amount", r.me.optInt("hints"), "coins", r.me.optInt("coins"));
        });
        on("streamQuiz.sendGreeting", r -> {
            int f = (int) r.need("friend_id");
            user(f);
            JSONArray sent = arrOf(r.me, "greeted_" + game.optInt("game_id"));
            if (ints(sent).contains(f)) throw new ApiError(ALREADY, "Greeting already sent");
            sent.put(f);
            return 1;
        });

        // ----- coins and gifts
        on("streamQuiz.purchaseGift", r -> {
            JSONObject g = gift(r.i("gift_id", 0));
            if (g == null) throw new ApiError(100, "Unknown gift_id");
            pay(r.me, g.optInt("cost"));
            if (g.optInt("id") == 1) add(r.me, "lives", 1);
            else if (g.optInt("id") == 50) add(r.me, "hints", 1);
            else arrOf(r.me, "owned_gifts").put(g.optInt("id"));
            return 1;
        });
        on("execute.getGifts", r -> o("gifts", data.optJSONArray("gifts"), "rules", data.optJSONArray("rules"), "balance", r.me.optInt("coins")));
        on("streamQuiz.getAvailableGifts", r -> data.optJSONArray("gifts"));
        on("streamQuiz.getDailyRewardsData", r -> o("day_number", Math.max(1, r.me.optInt("reward_day")), "tracked_today", today().equals(r.me.optString("reward_date")),
                "daily_rewards", data.optJSONArray("daily_rewards")));
        on("execute.getRating", r -> o("money_rating", rating("balance", data.optJSONObject("rating").optInt("money_min")), "game_rating", rating("wins", data.optJSONObject("rating").optInt("game_min"))));

        // ----- friends
        on("execute.getFriends", r -> friendsReply(r, null));
        on("execute.searchFriends", r -> friendsReply(r, r.s("q", "")));
        on("friends.add", r -> {
            int f = (int) r.need("user_id");
            JSONObject u = user(f);
            if (f == r.uid) throw new ApiError(174, "Cannot add user himself as friend");
            if (friends(r.uid).contains(f)) return 4;
            arrOf(r.me, "friends").put(f); arrOf(u, "friends").put(r.uid);
            return 2;
        });
        on("streamQuiz.sendInvites", r -> {
            int n = 0;
            JSONArray invited = arrOf(r.me, "invited");
            for (String s : r.s("user_ids", "").split(",")) {
                if (s.trim().isEmpty()) continue;
                int f = Integer.parseInt(s.trim());
                if (!friends(r.uid).contains(f) || ints(invited).contains(f)) continue;
                if (r.me.optInt("invites_left") <= 0) break;
                invited.put(f); add(r.me, "invites_left", -1); n++;
            }
            if (n == 0) throw new ApiError(100, "Nobody to invite");
            return n;
        });
        on("execute.getFriendsAvatars", r -> { JSONArray a = new JSONArray(); for (int f : registeredFriends(r.uid)) a.put(base + "img/u" + f + "_100.png"); return a; });
        on("execute.getFriendsAvatarsBig", r -> { JSONArray a = new JSONArray(); for (JSONObject u : users.values()) if (u.optBoolean("registered") && u.optInt("id") != r.uid) a.put(base + "img/u" + u.optInt("id") + "_200.png"); return a; });
        on("execute.getNearbyUsers", r -> o("profiles", usersJson(near(r, 1.0), r.uid)));
        on("execute.bump", r -> {
            put(r.me, "bump_at", now());
            List<Integer> found = new ArrayList<>();
            for (int id : near(r, 0.5)) { JSONObject u = users.get(id); if (u.optBoolean("bumping") || now() - u.optLong("bump_at", 0) < 60) found.add(id); }
            JSONArray seen = arrOf(r.me, "bumped");
            int bonus = 0;
            for (int id : found) if (!ints(seen).contains(id)) { seen.put(id); bonus += 5; }
            add(r.me, "coins", bonus);
            return o("users", usersJson(found, r.uid), "bonus", bonus);
        });

        // ----- train, QR fest, camera
        on("execute.getTrainQuestions", r -> data.optJSONObject("train"));
        on("execute.getQREvents", r -> {
            JSONArray a = new JSONArray();
            double lat = r.d("lat"), lon = r.d("lon");
            for (JSONObject e : list(data.optJSONArray("qr_events")))
                if (Double.isNaN(lat) || km(lat, lon, e.optDouble("lat"), e.optDouble("lon")) * 1000 <= e.optInt("distance"))
                    a.put(o("id", e.optInt("id"), "name", e.optString("name"), "description", e.optString("description"), "lat", e.optDouble("lat"), "lon", e.optDouble("lon"), "distance", e.optInt("distance")));
            return a;
        });
        on("execute.getQRLocationPoints", r -> {
            for (JSONObject e : list(data.optJSONArray("qr_events"))) if (e.optInt("id") == r.need("id")) {
                JSONArray a = new JSONArray();
                for (JSONObject p : list(e.optJSONArray("points")))
                    a.put(o("id", p.optInt("id"), "lat", p.optDouble("lat"), "lon", p.optDouble("lon"), "code", p.optString("code"), "used", ints(r.me.optJSONArray("used_points")).contains(p.optInt("id"))));
                return a;
            }
            throw new ApiError(100, "Unknown event id");
        });
        on("streamQuiz.selectFestQuestion", r -> {
            JSONObject p = point(-1, r.s("code", ""));
            if (p == null) throw new ApiError(100, "Unknown code");
            if (ints(r.me.optJSONArray("used_points")).contains(p.optInt("id"))) throw new ApiError(ALREADY, "Code already used");
            arrOf(r.me, "used_points").put(p.optInt("id"));
            put(r.me, "fest_point", p.optInt("id"));
            JSONObject q = copy(p.optJSONObject("question"));
            q.remove("right_answer_id");
            return q;
        });
        on("streamQuiz.checkFestAnswer", r -> {
            JSONObject p = point(r.me.optInt("fest_point", -1), null);
            if (p == null) throw new ApiError(100, "No fest question selected");
            r.me.remove("fest_point");
            boolean ok = r.need("answer_id") == p.optJSONObject("question").optInt("right_answer_id");
            int reward = ok ? p.optInt("reward") : 0;
            add(r.me, "coins", reward);
            return o("is_correct", ok, "reward", reward);
        });
        on("photos.getMessagesUploadServer", r -> uploadServer(r, "messages"));
        on("photos.saveMessagesPhoto", r -> savePhoto(r, "messages"));
        on("photos.getWallUploadServer", r -> uploadServer(r, "wall"));
        on("photos.saveWallPhoto", r -> savePhoto(r, "wall"));
        on("streamQuiz.checkCameraPhoto", r -> {
            JSONObject up = null;
            for (JSONObject u : uploads.values()) if (u.optLong("id") == r.need("photo_id") && u.optInt("owner_id") == r.l("owner_id", r.uid)) up = u;
            if (up == null) throw new ApiError(100, "Unknown photo");
            add(up, "checks", 1);
            if (up.optInt("checks") < 2) return o("is_processed", false, "is_correct", false, "text", "");
            JSONObject pc = data.optJSONObject("photo_check");
            if (!up.optBoolean("rewarded")) { put(up, "rewarded", true); add(r.me, "coins", pc.optInt("reward")); }
            return o("is_processed", true, "is_correct", true, "text", pc.optString("text"));
        });
        on("wall.post", r -> {
            JSONArray wall = arrOf(r.me, "wall");
            String att = r.s("attachments", "");
            if (att.startsWith("photo")) {
                boolean known = false;
                for (JSONObject u : uploads.values()) if (att.equals("photo" + u.optInt("owner_id") + "_" + u.optInt("id"))) known = true;
                if (!known) throw new ApiError(100, "Unknown attachment");
            }
            int id = ++seq;
            wall.put(o("id", id, "text", r.s("message", ""), "attachments", att, "date", now()));
            return o("post_id", id);
        });

        // ----- battles
        on("execute.getBattlesHistory", r -> {
            List<JSONObject> mine = myGames(r.uid);
            JSONArray h = new JSONArray();
            for (JSONObject g : mine) if (!g.optBoolean("phantom")) h.put(statusModel(g, r.uid));
            return o("topics", battle.optJSONArray("topics"), "profiles", profilesOf(mine, r.uid), "history", h);
        });
        on("execute.getBattleInvitations", r -> {
            List<JSONObject> mine = myGames(r.uid);
            JSONArray h = new JSONArray();
            for (JSONObject g : mine) h.put(gameModel(g));
            return o("profiles", profilesOf(mine, r.uid), "topics", battle.optJSONArray("topics"), "history", h, "invites", o("inbound", inbound(r.uid)));
        });
        on("execute.getIncomingBattle", r -> {
            JSONObject g = game(r, r.need("game_id"));
            if (g.optInt("to_id") != r.uid || g.optBoolean("finished")) throw new ApiError(8, "The battle is over");
            return statusModel(g, r.uid);
        });
        on("execute.checkForMissedBattles", r -> {
            int n = 0;
            for (JSONObject g : myGames(r.uid)) if (g.optBoolean("finished") && !ints(g.optJSONArray("seen_by")).contains(r.uid)) n++;
            return n;
        });
        on("streamQuiz.anytimeMarkSeen", r -> {
            int n = 0;
            for (String s : r.s("game_ids", "").split(",")) {
                JSONObject g = s.trim().isEmpty() ? null : games.get(Long.parseLong(s.trim()));
                if (g != null && mine(g, r.uid) && !ints(g.optJSONArray("seen_by")).contains(r.uid)) { arrOf(g, "seen_by").put(r.uid); n++; }
            }
            return n;
        });
        on("streamQuiz.anytimeGetBets", r -> {
            int opp = r.i("opponent_id", 0);
            int limit = opp > 0 && users.containsKey(opp) ? Math.min(r.me.optInt("coins"), users.get(opp).optInt("coins")) : r.me.optInt("coins");
            JSONArray a = new JSONArray();
            for (JSONObject b : list(battle.optJSONArray("bets"))) if (b.optInt("bet") <= limit) a.put(b);
            return a;
        });
        on("execute.getFriendsForBattle", r -> {
            JSONArray att = new JSONArray();
            for (int f : registeredFriends(r.uid)) {
                int n = 0;
                for (JSONObject g : myGames(r.uid)) if (other(g, r.uid) == f && now() - g.optLong("time") < 86400) n++;
                att.put(o("user_id", f, "number", n));
            }
            return o("registered", arr(registeredFriends(r.uid)), "friends", usersJson(friends(r.uid), r.uid), "attempts", o("attempts_limit", battle.optInt("attempts_limit"), "attempts", att));
        });
        on("streamQuiz.anytimeSendInvitation", r -> {
            checkPhantom(r.uid, -1);
            int bet = r.i("bet", 0), friend = r.i("friend_id", 0), topic = r.i("topic_id", 0);
            if (friend > 0) {
                JSONObject f = user(friend);
                if (!f.optBoolean("registered")) throw new ApiError(9, "The friend does not play");
                for (JSONObject g : games.values())
                    if (g.optInt("from_id") == r.uid && g.optInt("to_id") == friend && !g.optBoolean("finished") && !g.optBoolean("accepted")) throw new ApiError(2212, "Friend already invited");
            }
            pay(r.me, bet);
            JSONObject g = friend > 0 ? newGame(r.uid, friend, topic, bet, "friend", true, false) : newGame(r.uid, randomOpponent(r.uid), topic, bet, "random", true, true);
            if (friend <= 0) put(g, "bot", true);
            return gameModel(g);
        });
        on("streamQuiz.anytimeCancelInvitation", r -> {
            JSONObject g = games.get(r.need("game_id"));
            if (g == null || !mine(g, r.uid) || g.optBoolean("accepted") || g.optBoolean("finished")) return 0;
            put(g, "finished", true); put(g, "cancelled", true); put(g, "opponent_has_invitation", false); put(g, "winner_id", 0);
            add(user(g.optInt("from_id")), "coins", g.optInt("bet"));
            return 1;
        });
        on("streamQuiz.anytimeSendGameReminder", r -> {
            JSONObject g = game(r, r.need("game_id"));
            if (g.optInt("from_id") != r.uid || g.optBoolean("finished") || g.optBoolean("reminded")) return 0;
            put(g, "reminded", true);
            return 1;
        });
        on("execute.pollRandomGame", r -> {
            checkPhantom(r.uid, -1);
            add(r.me, "random_polls", 1);
            if (r.me.optInt("random_polls") < 2) return 0;
            r.me.remove("random_polls");
            JSONObject g = newGame(r.uid, randomOpponent(r.uid), 0, 0, "random", true, true);
            put(g, "bot", true);
            return (int) g.optLong("id");
        });
        on("streamQuiz.anytimeStartGame", r -> {
            JSONObject g = game(r, r.need("game_id"));
            if (g.optBoolean("finished")) throw new ApiError(8, "The battle is over");
            checkPhantom(r.uid, g.optLong("id"));
            if (g.optInt("to_id") == r.uid && !g.optBoolean("accepted")) {
                pay(r.me, g.optInt("bet"));
                put(g, "accepted", true); put(g, "opponent_has_invitation", false);
            } else if (!g.optBoolean("accepted")) {
                if (r.b("is_realtime")) {
                    add(g, "waits", 1);
                    if (g.optInt("waits") >= battle.optInt("opponent_wait_polls", 5)) throw new ApiError(2204, "The opponent is not online, play without waiting");
                    throw new ApiError(2203, "The opponent has not joined yet");
                }
                put(g, "is_realtime", false);
            }
            put(r.me, "battle", g.optLong("id"));
            return statusModel(g, r.uid);
        });
        on("execute.stopFantomBattle", r -> {
            int n = 0;
            for (JSONObject g : myGames(r.uid)) if (g.optBoolean("phantom") && !g.optBoolean("finished")) { put(g, "finished", true); put(g, "winner_id", 0); n++; }
            return n;
        });
        on("execute.getBattleGameState", r -> {
            JSONObject g = games.get(r.me.optLong("battle", -1));
            JSONObject state = o("status", "none", "user_score", 0, "opponent_score", 0);
            if (g != null) {
                int opp = other(g, r.uid);
                state = o("status", g.optBoolean("finished") ? "finished" : g.optBoolean("accepted") ? "playing" : "waiting", "user_score", score(g, r.uid),
                        "opponent_score", score(g, opp), "game", gameModel(g), "game_status", statusModel(g, r.uid));
            }
            return o("emojis", battle.optJSONArray("emojis"), "state", state, "topics", battle.optJSONArray("topics"), "opponent", g == null ? null : userJson(user(other(g, r.uid)), r.uid));
        });
        on("streamQuiz.anytimeGetNextQuestion", r -> {
            JSONObject g = game(r, r.need("game_id"));
            int ind = answersOf(g, r.uid).length();
            if (g.optBoolean("finished") || ind >= count(g)) throw new ApiError(8, "No more questions");
            put(objOf(g, "asked_at"), String.valueOf(r.uid), System.currentTimeMillis());
            JSONObject q = bq(g, ind);
            JSONArray answers = new JSONArray();
            for (int k = 0; k < q.optJSONArray("answers").length(); k++) answers.put(o("id", k, "text", q.optJSONArray("answers").optString(k)));
            return o("ind", ind, "text", q.optString("text"), "is_last", ind == count(g) - 1, "answers", answers);
        });
        on("streamQuiz.anytimeSendAnswer", r -> {
            JSONObject g = game(r, r.need("game_id"));
            JSONArray mine = answersOf(g, r.uid);
            if (g.optBoolean("finished") || r.need("question_ind") != mine.length()) return 0;
            mine.put((int) r.need("answer_id"));
            arrOf(objOf(g, "on_time"), String.valueOf(r.uid)).put(System.currentTimeMillis() - objOf(g, "asked_at").optLong(String.valueOf(r.uid)) <= 15000);
            if (g.optBoolean("bot")) botAnswer(g, other(g, r.uid));
            put(r.me, "battle", g.optLong("id"));
            return 1;
        });
        on("streamQuiz.anytimeCheckAnswer", r -> {
            JSONObject g = games.get(r.me.optLong("battle", -1));
            if (g == null || answersOf(g, r.uid).length() == 0) throw new ApiError(8, "No answer to check");
            int ind = answersOf(g, r.uid).length() - 1, opp = other(g, r.uid), right = bq(g, ind).optInt("right");
            JSONArray oa = answersOf(g, opp);
            boolean ok = answersOf(g, r.uid).optInt(ind) == right;
            return o("question_score", ok ? 1 : 0, "total_score", score(g, r.uid), "opponent_score", score(g, opp), "is_correct", ok,
                    "is_on_time", objOf(g, "on_time").optJSONArray(String.valueOf(r.uid)).optBoolean(ind, true), "is_last", ind == count(g) - 1,
                    "right_answer_id", right, "opponent_answer_id", oa.length() > ind ? (Object) oa.optInt(ind) : null);
        });
        on("execute.finishGame", r -> {
            JSONObject g = game(r, r.need("game_id"));
            boolean early = !g.optBoolean("finished") && answersOf(g, r.uid).length() < count(g);
            if (early) put(g, "left_by", r.uid);
            settle(g);
            int opp = other(g, r.uid), bet = g.optInt("bet"), winner = g.optInt("winner_id");
            boolean fin = g.optBoolean("finished");
            JSONObject finish = o("type", fin ? "finished" : "unfinished", "user_score", score(g, r.uid), "opponent_score", score(g, opp),
                    "coins_returned", fin && winner == 0 ? bet : 0, "coins", fin && winner == r.uid ? 2 * bet : 0, "winner_id", fin ? winner : 0,
                    "is_early", g.optInt("left_by") != 0, "game_id", g.optLong("id"));
            return o("finish", finish, "state", bonusGame(r.me));
        });
        on("streamQuiz.anytimeSendEmoji", r -> {
            JSONObject g = game(r, r.need("game_id"));
            put(g, "emoji_" + r.uid, (int) r.need("emoji_id"));
            return 1;
        });
        on("streamQuiz.anytimeCheckEmoji", r -> {
            JSONObject g = games.get(r.me.optLong("battle", -1));
            if (g == null) return o("opponent_emoji_id", 0);
            String k = "emoji_" + other(g, r.uid);
            int e = g.optInt(k);
            g.remove(k);
            return o("opponent_emoji_id", e);
        });
        on("streamQuiz.anytimeSelectGift", r -> {
            JSONObject g = gift((int) r.need("gift_id"));
            if (g == null || !"anytime".equals(g.optString("type"))) return 0;
            put(r.me, "selected_gift_id", g.optInt("id"));
            return 1;
        });
        on("streamQuiz.anytimeSharePost", r -> {
            if (r.me.optBoolean("post_shared")) return 0;
            put(r.me, "post_shared", true);
            return 1;
        });
    }

    // ---------------------------------------------------------------- control (for runs and tests)

    JSONObject playersJson() { JSONObject j = new JSONObject(); for (Map.Entry<Integer, JSONObject> e : players.entrySet()) put(j, String.valueOf(e.getKey()), e.getValue()); return j; }

    /** POST/GET /control/<action>: drives the state as other users or the game's host would. */
    synchronized Object control(String action, Req r) {
        int me = r.i("me", defaultUser());
        switch (action) {
            case "startGame": startGame(r.i("auto", 0)); return o("status", status, "start_time", startTime);
            case "nextQuestion": return o("step", nextStep(), "question", qIndex, "ts", events.size());
            case "gameFlags": put(game, "is_closed", r.b("closed")); put(game, "need_update", r.b("need_update")); return o("is_closed", r.b("closed"), "need_update", r.b("need_update"));
            case "endGame": while ("started".equals(status) && !nextStep().equals("winners")) { } return o("status", status);
            case "planGame": status = "planned"; startTime = now() + r.l("start_in", game.optLong("start_in")); return o("status", status, "start_time", startTime);
            case "banner": { JSONObject e = copy(data.optJSONObject("in_game_banner")); put(e, "type", "sq_in_game_banner"); event(e); return o("ts", events.size()); }
            case "comment": return o("comment_id", comment(r.i("user_id", friends(me).get(0)), r.s("text", "Hello from a friend!")));
            case "friendAnswer": {
                int uid = r.i("user_id", registeredFriends(me).get(0));
                int a = r.i("answer_id", qIndex >= 0 ? question(qIndex).optInt("right") : 0);
                answer(uid, a, true);
                return o("user_id", uid, "answer_id", a);
            }
            case "battleOpponent": {
                JSONObject g = games.get(r.l("game_id", me == 0 ? -1 : users.get(me).optLong("battle", -1)));
                if (g == null) throw new ApiError(8, "Game not found");
                int opp = r.i("user_id", other(g, me));
                String what = r.s("action", "join");
                if (what.equals("join") || what.equals("accept")) { if (!g.optBoolean("accepted")) { pay(user(opp), g.optInt("bet")); put(g, "accepted", true); put(g, "opponent_has_invitation", false); } }
                else if (what.equals("answer")) {
                    JSONArray a = answersOf(g, opp);
                    if (a.length() >= count(g)) throw new ApiError(8, "No more questions");
                    a.put(r.i("answer_id", bq(g, a.length()).optInt("right")));
                    settle(g);
                } else if (what.equals("emoji")) put(g, "emoji_" + opp, r.i("emoji_id", 1));
                else throw new ApiError(100, "action is join|accept|answer|emoji");
                return gameModel(g);
            }
            case "invite": {
                int from = r.i("from_id", registeredFriends(me).get(0));
                pay(user(from), r.i("bet", 0));
                return gameModel(newGame(from, me, r.i("topic_id", 0), r.i("bet", 0), "friend", false, false));
            }
            case "phantom": { JSONObject g = newGame(me, randomOpponent(me), 0, 0, "random", true, true); put(g, "phantom", true); return gameModel(g); }
            case "captcha": captchaNext = true; return o("captcha", true);
            case "reset": reset(); return o("reset", true);
            case "state": return o("status", status, "question", qIndex, "revealed", revealed, "events", events.size(), "users", arr(users.values()), "games", arr(games.values()), "players", playersJson());
            default: throw new ApiError(3, "Unknown control action: " + action);
        }
    }
}
