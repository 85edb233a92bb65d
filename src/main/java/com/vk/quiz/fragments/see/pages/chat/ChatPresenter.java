/*
 * Presents a stream's chat by turning incoming translation events into rows in a ChatAdapter and
 * scrolling the screen to the newest one. Comment events from the EventBus go to onEventReceived,
 * which dispatches by type. Comments without an author are first completed through QuizRepository,
 * then checked for the current user's own echoes, then decorated and appended with
 * addCommentToChat. Spectator updates are compared with the previous snapshot to post one "friends
 * joined" message. The stream id and main flag are kept in a StateController so they survive
 * recreation, and release() disposes every subscription field.
 */
package com.vk.quiz.fragments.see.pages.chat;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.util.SparseArrayCompat;

import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.api.EventBus;
import com.vk.quiz.api.QuizRepository;
import com.vk.quiz.api.StreamService;
import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.helpers.HtmlSanitizer;
import com.vk.quiz.helpers.KeyValueStore;
import com.vk.quiz.helpers.MentionFormatter;
import com.vk.quiz.helpers.PluralStrings;
import com.vk.quiz.helpers.PreferenceCache;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.helpers.SoundPlayer;
import com.vk.quiz.helpers.StatTracker;
import com.vk.sdk.VKAccessToken;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;

import models.SpectatorsModel;
import models.StreamModel;
import models.TranslationEventModel;
import models.UserModel;
import models.events.EmitEvent;
import models.viewstates.StateController;

public class ChatPresenter implements ChatContract.Presenter {
  public static String TAG = "CHAT_PRESENTER";
  EventBus eventBus = EventBus.getInstance();
  QuizRepository quizRepository = QuizRepository.getInstance();
  StreamService streamService = StreamService.getInstance();
  private ChatContract.Screen view;
  private ChatAdapter adapter;
  private StateController stateController;
  private io.reactivex.disposables.Disposable chatSubscription;
  private io.reactivex.disposables.Disposable emitSubscription;
  private io.reactivex.disposables.Disposable userSubscription;
  private io.reactivex.disposables.Disposable spectatorsSubscription;
  private String streamId;
  private StreamModel stream;
  private Vibrator vibrator;
  private boolean isMain;
  /**
   * The last comment the app itself emitted, kept only until the next server copy of an own
   * comment arrives, so that copy can be recognised as a duplicate.
   */
  private TranslationEventModel lastOwnComment;
  private io.reactivex.disposables.Disposable joinSubscription;
  private io.reactivex.disposables.Disposable streamSubscription;
  private io.reactivex.disposables.Disposable notificationSubscription;
  /**
   * Previous spectators snapshot; null until the first update, which decides whether a full or a
   * differential joined message is posted.
   */
  private SpectatorsModel spectators;
  /**
   * Registered friends keyed by user id, read lazily from KeyValueStore on the first spectators
   * update.
   */
  private SparseArrayCompat<UserModel> registeredFriends;

  public ChatPresenter(ChatContract.Screen view, String streamId, boolean
      _isMain, Bundle savedInstanceState) {
    DebugLog.info(getClass().getName(), "");
    this.view = view;
    isMain = _isMain;
    this.view.setPresenter(this);
    this.streamId = streamId;
    vibrator = (Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE);

    adapter = new ChatAdapter();
    this.view.setAdapter(adapter);
    // On a fresh start the constructor arguments are stored in the state; on recreation the stored
    // values replace them, so streamId and isMain always match what the first instance saw.
    stateController = StateController.get(savedInstanceState);
    if (savedInstanceState == null) {
      stateController.setMainModelSrt(streamId);
      stateController.setMainModelBool(_isMain);
      this.streamId = streamId;
      this.isMain = _isMain;
    } else {
      this.streamId = stateController.getMainModelSrt();
      isMain = stateController.isMainModelBool();
    }
    // Looked up only after streamId is settled, so a restored presenter reads the stream it had
    // before.
    stream = streamService.getStream(this.streamId);
    // The subscription stays active until release(); only COMMENT events reach onEventReceived
    // from here, other types must be passed in directly.
    emitSubscription = eventBus.subscribe(EmitEvent.class, new Consumer<EmitEvent>() {
      @Override
      public void accept(final EmitEvent emitEvent) {
        // only comment events (type 2) are forwarded
        if (emitEvent.getTranslationEventModel().getType() == TranslationEventModel.COMMENT) {
          onEventReceived(emitEvent.getTranslationEventModel());
        }
      }
    });
  }

  private synchronized void insertEvent(final TranslationEventModel
      translationEventModel) {
    translationEventModel.setImTranslating(isMain);
    adapter.addEvent(translationEventModel);
    // The event is added before notifying, so getItemCount() - 1 is the index of the new row.
    adapter.notifyItemInserted(adapter.getItemCount() - 1);
    view.scrollToLast(true);
  }

  private synchronized void insertFollowEvent(final TranslationEventModel
      translationEventModel) {
    DebugLog.info(getClass().getName(), "miauandx addFollow");
    translationEventModel.setImTranslating(isMain);
    adapter.addEvent(translationEventModel);
    adapter.notifyItemInserted(adapter.getItemCount() - 1);
    view.scrollToLast(true);
  }

  /**
   * Each disposable is nulled after disposal, so calling release() twice does nothing the second
   * time.
   */
  @Override
  public void release() {
    if (emitSubscription != null) {
      emitSubscription.dispose();
      emitSubscription = null;
    }
    if (streamSubscription != null) {
      streamSubscription.dispose();
      streamSubscription = null;
    }
    if (joinSubscription != null) {
      joinSubscription.dispose();
      joinSubscription = null;
    }
    if (notificationSubscription != null) {
      notificationSubscription.dispose();
      notificationSubscription = null;
    }
    if (chatSubscription != null) {
      chatSubscription.dispose();
      chatSubscription = null;
    }
    if (userSubscription != null) {
      userSubscription.dispose();
      userSubscription = null;
    }
    if (spectatorsSubscription != null) {
      spectatorsSubscription.dispose();
      spectatorsSubscription = null;
    }
  }

  @Override
  public void onPause() {
    DebugLog.info(getClass().getName(), "lllehhem ChatPresenter pause");
  }

  @Override
  public void onResume() {
    DebugLog.info(getClass().getName(), "lllehhem ChatPresenter resume");
  }

  @Override
  public StateController getState() {
    return stateController;
  }

  @Override
  public void onDestroy() {
    DebugLog.info(getClass().getName(), "");
  }

  /**
   * Runs once the author is known; drops the event when there is no view, no event or no text.
   */
  private void handleComment(final TranslationEventModel event) {
    DebugLog.info(getClass().getName(), "nmamma handleCommentDo");

    if (view == null) {
      return;
    }
    if (event == null) {
      return;
    }

    if (event.getCommentText() == null) {
      return;
    }
    DebugLog.info(getClass().getName(), "nmamma handleCommentDo 2");
    if (event.getUserModel() != null) {
      // Stays 0 when there is no token, so no author matches and every comment takes the
      // other-user path.
      int currentUserId = 0;
      if (VKAccessToken.currentToken() != null) {
        currentUserId = Integer.valueOf(VKAccessToken.currentToken().userId);
      }
      if (event.getUserModel().getId() == currentUserId) {
        DebugLog.info(getClass().getName(), "nmamma onNext gonext MY COMMENT");

        // A comment the app emitted is shown and remembered; a later server copy of it is then
        // compared against lastOwnComment.
        if(event.isEmittedByApp()) {
          addCommentToChat(event);
          lastOwnComment = event;
        } else {

          boolean skipEmit = false;

          if (lastOwnComment != null) {
            // Example: app emits "hi" at 1000, the server copy arrives at 3000; the difference is
            // 2000, below 5000, and the text matches, so the copy is skipped.
            long timeDiff = (int) ((event.getTimestamp() - lastOwnComment.getTimestamp()));

            if (timeDiff < 5000 &&
                lastOwnComment.getCommentText().equals(event.getCommentText())) {
              skipEmit = true;
            }
            // Cleared after one comparison whether or not it matched, so only the first following
            // own comment is checked against it.
            lastOwnComment = null;
          }

          DebugLog.info(getClass().getName(), "nmamma skipEmit=" + skipEmit);

          if (!skipEmit) {
            addCommentToChat(event);
          }
        }
      } else {
        DebugLog.info(getClass().getName(), "nmamma translationEventModel.getUserModel()!=null  varasdq onNext addEvent2");
        addCommentToChat(event);
      }
      if (event.getUserModel().getId() == currentUserId) {
        view.scrollToLast(true);
      }
    }
  }

  /**
   * When the author is missing it is fetched asynchronously and the comment is handled in onNext;
   * on error only the stack trace is printed and the comment never appears.
   */
  private void handleCommentWithUser(final TranslationEventModel translationEventModel) {
    DebugLog.info(getClass().getName(), "nmamma handleComment translationEventModel" +
        ".getUserModel()=" + translationEventModel.getUserModel());
    if (translationEventModel.getUserModel() == null) {
      quizRepository.getUserOrLoad(translationEventModel.getUserId()).subscribeWith(new
          io.reactivex.observers.DisposableObserver() {
        @Override
        public void onNext(Object value) {
          final UserModel userModel = (UserModel) value;
          translationEventModel.setUserModel(userModel);
          handleComment(translationEventModel);
        }

        @Override
        public void onError(Throwable error) {
          error.printStackTrace();
        }

        @Override
        public void onComplete() {
        }
      });
    } else {
      handleComment(translationEventModel);
    }
  }

  @Override
  public void onEventReceived(final TranslationEventModel translationEventModel) {
    DebugLog.info(getClass().getName(), "varasdq onNext translationEventModel=" + translationEventModel.getType());
    if (translationEventModel.getType() == TranslationEventModel.COMMENT) {
      DebugLog.info(getClass().getName(), "varasdq onNext translationEventModel=COMMENT");
      handleCommentWithUser(translationEventModel);
    } else if (translationEventModel.getType() == TranslationEventModel.FRIENED_ENTER) {
      insertEvent(translationEventModel);
    } else if (translationEventModel.getType() == TranslationEventModel.FOLLOW) {
      DebugLog.info(getClass().getName(), "miauandx translationEventModel " +
          "follow translationEventModel" + translationEventModel.getUserId() + translationEventModel.getUserModel());
      insertFollowEvent(translationEventModel);
    }
  }

  /**
   * Shared by incoming comments and the locally built joined message.
   */
  private synchronized void addCommentToChat(final TranslationEventModel
      translationEventModel) {
    VKAccessToken accessToken = VKAccessToken.currentToken();
    // Returns without adding when no user is logged in or when the event's author id equals the
    // current user's id.
    if (accessToken == null || translationEventModel.getUserId() == QuizUtils
        .parseIntSafe(accessToken.userId)) {
      return;
    }
    if (view == null) {
      return;
    }
    if (adapter == null) {
      return;
    }
    translationEventModel.setImTranslating(isMain);
    String commentText = "";
    if (translationEventModel.getCommentText() != null) {
      // HTML is stripped first; missing text becomes an empty string so the startsWith check below
      // cannot fail.
      commentText = HtmlSanitizer.stripHtml(translationEventModel.getCommentText());
    }

    // Text beginning with "[" goes through MentionFormatter; other text is used unchanged as the
    // HTML form.
    if (commentText.startsWith("[")) {
      translationEventModel.setCommentTextHtml(MentionFormatter.formatMentions(commentText));
    } else {
      translationEventModel.setCommentTextHtml(commentText);
    }

    translationEventModel.setMainAppUserId(VKAccessToken.currentToken() != null ? Integer.valueOf
        (VKAccessToken.currentToken().userId) : 0);

    // Special comments and mentions get extra handling: sound and vibration unless the
    // "chat_mode_disable" preference is set, then statistics.
    if (translationEventModel.isSpecial() || translationEventModel.isMention()) {

      if (!PreferenceCache.getInstance().getBoolean("chat_mode_disable", false)) {
        SoundPlayer.getInstance().playSound(R.raw.pop);

        if (vibrator != null) {
          // Pattern {0, 10}: start at once, vibrate for 10 ms; -1 means no repeat.
          vibrator.vibrate(new long[]{0, 10}, -1);
        }

      }

      if (translationEventModel.isSpecial()) {
        if(!translationEventModel.isEmittedByApp()) {
          // Only special comments that did not originate from the app are counted as friend
          // comments.
          StatTracker.getInstance().trackEvent("comment_friend");
        }
      }

      if (translationEventModel.isMention()) {
        StatTracker.getInstance().trackEvent("mention");
      }

    }

    adapter.addEvent(translationEventModel);
    view.scrollToLast(true);

    // The event is also stored with the stream service under this stream's id.
    streamService.addEvent(streamId, translationEventModel);
  }

  /**
   * Builds one sentence naming at most three friends. Example: two names with totalSize 5 picks
   * more_joined_game_base_2 for the two names and appends the plural phrase for the other 3. With
   * three names and totalSize 3 the exact three_joined_game form is used.
   */
  private void postJoinedMessage(final ArrayList<String> list, final int totalSize) {
    if (list == null || list.size() == 0) {
      return;
    }

    String response = null;
    final int listSize = list.size();
    // The exact forms apply only when every joined friend is named and there are at most three;
    // otherwise the base form plus a plural count of the unnamed remainder is used, which may be 0
    // when more than three names are passed.
    if (totalSize == listSize && totalSize <= 3) {
      switch (totalSize) {
        case 1:
          response = String.format(Live.appContext.getString(R.string.one_joined_game), list.get
              (0));
          break;
        case 2:
          response = String.format(Live.appContext.getString(R.string.two_joined_game), list.get
              (0), list.get(1));
          break;
        case 3:
          response = String.format(Live.appContext.getString(R.string.three_joined_game), list.get
              (0), list.get(1), list.get(2));
          break;
      }
    } else {
      final String extraPart = new PluralStrings("more_joined_game_").format(totalSize -
          listSize);
      switch (listSize) {
        case 1:
          response = String.format(Live.appContext.getString(R.string.more_joined_game_base_1),
              list.get(0)) + " " + extraPart;
          break;
        case 2:
          response = String.format(Live.appContext.getString(R.string.more_joined_game_base_2),
              list.get(0), list.get(1)) + " " + extraPart;
          break;
        default:
          response = String.format(Live.appContext.getString(R.string.more_joined_game_base_3),
              list.get(0), list.get(1), list.get(2)) + " " + extraPart;
          break;
      }
    }


    // Posted as a COMMENT_SPECIAL event, which the row view renders as a gold plain-text message.
    final TranslationEventModel event = new TranslationEventModel();
    // type 3: friends joined message
    event.setType(TranslationEventModel.COMMENT_SPECIAL);
    event.setCommentText(response);
    addCommentToChat(event);
  }

  @Override
  public void onSpectatorsUpdated(final SpectatorsModel spectators) {

    if (registeredFriends == null) {
      registeredFriends = (SparseArrayCompat<UserModel>)
          KeyValueStore.getInstance().get("registered_friends_objects");
    }

    if (registeredFriends == null) {
      return;
    }

    if (spectators.getOnlineFriendsSparse() == null) {
      return;
    }

    // First update: up to three registered online friends are named, but the total passed is the
    // full online-friends count, so unregistered friends still count toward "and N more".
    if (this.spectators == null) {
      ArrayList<String> strings = new ArrayList<>();
      int added = 0;
      for (int i = 0; i < spectators.getOnlineFriendsSparse().size(); i++) {
        final int friendId = (int) spectators.getOnlineFriendsSparse().valueAt(i);


        final UserModel user = registeredFriends.get(friendId);
        if (user != null) {
          strings.add(UserModel.CREATOR.combineName(user));
          added++;
          if (added == 3) {
            break;
          }
        }
      }

      postJoinedMessage(strings, spectators.getOnlineFriendsSparse().size());
    } else {

      ArrayList<String> strings = new ArrayList<>();

      if (this.spectators.getOnlineFriendsSparse() != null) {
        // Later updates name only friends whose id is absent as a key in the previous snapshot;
        // every such registered friend is listed, and the count equals the list size.
        for (int i = 0; i < spectators.getOnlineFriendsSparse().size(); i++) {
          final int friendId = (int) spectators.getOnlineFriendsSparse().valueAt(i);

          if (this.spectators.getOnlineFriendsSparse().get(friendId) == null) {

            final UserModel user = registeredFriends.get(friendId);
            if (user != null) {
              strings.add(UserModel.CREATOR.combineName(user));
            }
          }
        }

        postJoinedMessage(strings, strings.size());
      }
    }

    // Stored after posting so the next update is compared with this one.
    this.spectators = spectators;
  }

}
