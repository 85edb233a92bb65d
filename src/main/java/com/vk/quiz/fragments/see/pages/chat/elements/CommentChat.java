/*
 * Renders one chat row: an avatar and a text line, inflated from comment_chat in every
 * constructor. bind() picks the look by event type: user comments show the author's nickname and
 * HTML-encoded text with [idN|name] links coloured, and a background chosen by mention, special
 * and chat_mode flags. Friends-joined messages show a fixed icon, a gold background and plain
 * text. Placeholder avatar ids are resolved once, in the static initializer, from drawables named
 * ic_default_avatar_1 to 4.
 */
package com.vk.quiz.fragments.see.pages.chat.elements;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.helpers.PreferenceCache;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.widgets.CleverImage;

import java.util.regex.Pattern;

import models.TranslationEventModel;
import models.UserModel;

public class CommentChat  extends FrameLayout {

  private TextView commentView;
  private TranslationEventModel event;
  // Matching [id12345|name]
  public static final Pattern userLinkPattern = Pattern.compile("\\[id(\\d+)\\|([а-яА-Яa-zA-Z0-9_-]+?)\\]", 0);
  // Matching @nickname (Name)
  public static final Pattern mentionPattern = Pattern.compile("\\@((id(\\d+))|([а-яА-Яa-zA-Z0-9_-]+?)) \\((.+?)\\)", 0);

  private CleverImage avatar;
  private FrameLayout topLayout;

  /**
   * Filled once by the static block; an entry stays 0 if its drawable is not found or the lookup
   * throws.
   */
  private static final int[] placeholders = new int[4];
  private PopupMenu popupMenu;

  static {

    // Any failure is swallowed, so class loading never fails because of these lookups.
    try {
      final Resources resources = Live.appContext.getResources();
      final String packageName = Live.appContext.getPackageName();
      for (int i = 1; i <= 4; i++) {
        String labelName = "ic_default_avatar_" + i;
        int resId = resources.getIdentifier(labelName, "drawable", packageName);
        placeholders[i - 1] = resId;
      }
    } catch (final Throwable e) {

    }
  }

  public CommentChat(Context context) {
    super(context);
    initViews(context);
  }

  public CommentChat(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews(context);
  }

  public CommentChat(Context context, AttributeSet attrs, int defaultStyle) {
    super(context, attrs, defaultStyle);
    initViews(context);
  }

  private void initViews(Context context) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.comment_chat, this, true);
    commentView = (TextView) findViewById(R.id.commentView);
    avatar = (CleverImage) findViewById(R.id.commentUser);
    commentView.setTypeface(Live.getTypeface(Live.FontType.TYPE_MEDIUM));
    topLayout = (FrameLayout) findViewById(R.id.top);
    avatar.applyCircleStyle();
    // Sized to wrap its content inside a RecyclerView.
    setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,
            RecyclerView.LayoutParams.WRAP_CONTENT));
  }

  /**
   * Picks a random placeholder id; the bounds check guards the array index, and
   * R.drawable.ic_default_avatar_1 is returned otherwise.
   */
  public static int getPlaceholder() {
    if (placeholders != null) {

      int randomPos = QuizUtils.randomInt(0, 3);
      if (randomPos < placeholders.length) {
        return placeholders[randomPos];
      }
    }
    return R.drawable.ic_default_avatar_1;

  }

  public void bind(final TranslationEventModel event) {

    this.event = event;

    // type 2: user comment
    if (event.getType() == TranslationEventModel.COMMENT) {
      final UserModel user = event.getUserModel();
      String nick = "";
      // The old image is cleared and a placeholder set before loading, so a recycled row never
      // shows the previous author's avatar while the new one loads.
      avatar.clearImage();
      avatar.setPlaceholder(getPlaceholder());
      if (user != null) {
        nick = user.getNickname();
        // Special comments load through the small cache; others load without the disk cache.
        if (event.isSpecial()) {
          avatar.loadSmallCached(user.getPhotoSmall());
        } else {
          avatar.loadWithoutDiskCache(user.getPhotoSmall());
        }
      }

      CharSequence html = "";

      if (this.event.getCommentText() != null && nick != null) {
        // The nick and text are HTML-encoded before the font tags are added, so user text is not
        // read as markup. "[id12345|name]" becomes "name" in the link colour. Every standalone word
        // "null" is then removed; the letters inside a longer word are kept.
        html = "<font color=\"#dddddd\">" + TextUtils.htmlEncode(nick) + "</font>" + "&nbsp;&nbsp;" + userLinkPattern.matcher
            (TextUtils.htmlEncode(this.event.getCommentText())).replaceAll("<font color=\"#2FDEBB\">$2</font>").replaceAll("\\bnull\\b", "");

        if (event.isMention()) {
          commentView.setBackgroundResource(R.drawable.bg_supercomment_purple);
        } else {
          // Special comments get the highlight only when "chat_mode" is 1, which is also the
          // default; otherwise no background is set.
          if (event.isSpecial()) {
            if (PreferenceCache.getInstance().getInt("chat_mode", 1) == 1) {
              commentView.setBackgroundResource(R.drawable.bg_supercomment);
            } else {
              commentView.setBackground(null);
            }
          } else {
            commentView.setBackground(null);
          }
        }

        avatar.setVisibility(View.VISIBLE);
        commentView.setText(Html.fromHtml(html.toString()), TextView.BufferType.SPANNABLE);
      }

    // type 3: friends joined message
    } else if (event.getType() == TranslationEventModel.COMMENT_SPECIAL) {
      avatar.setImageResource(R.drawable.ic_clever_icon);
      commentView.setBackgroundResource(R.drawable.bg_supercomment_gold);
      commentView.setText(event.getCommentText());
    }
  }

  /**
   * Drops the reference after dismissing, so repeated calls do nothing.
   */
  public void dismissMenu() {
    if (popupMenu != null) {
      popupMenu.dismiss();
      popupMenu = null;
    }
  }
}
