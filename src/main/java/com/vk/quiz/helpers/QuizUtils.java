/*
 * Static helpers for pixel conversion from display density, a cached screen size, app shortcuts,
 * opening links, fades, circular bitmap cropping, color scaling, and number, plural and
 * relative-time formatting. Several static fields read Live.appContext while the class
 * initializes, so that context must be set before the class is first used. screenSize and density
 * are shared state: the static block fills them once, and updateScreenMetrics refreshes them when
 * called again.
 */
package com.vk.quiz.helpers;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.vk.quiz.Live;
import com.vk.quiz.MainActivity;
import com.vk.quiz.R;
import com.vk.quiz.api.SceneService;
import com.vk.quiz.widgets.AlertDialogWrapper;
import com.vk.quiz.widgets.CleverButton;
import com.vk.quiz.widgets.CleverTextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import models.CoinGiftModel;
import ui.webview.WebViewFragment;

public class QuizUtils {
    /**
     * Grouping separators and at most one decimal digit, e.g. 1234.56 formats as "1,234.6" in an
     * English locale.
     */
    static DecimalFormat decimalFormat = new DecimalFormat("#,##0.#");
    /**
     * Screen size in pixels, written only by updateScreenMetrics and read by getScreenWidth and
     * getNavigationBarHeight.
     */
    private final static Point screenSize = new Point();
    public static final DispatchQueue helperThread = new DispatchQueue("HelperThread");
    /**
     * Display density factor, 1.0 at 160 dpi; dpToPx uses it, and updateScreenMetrics overwrites
     * it.
     */
    private static float density = Live.appContext.getResources().getDisplayMetrics().density;

    /**
     * Reflective field handles, looked up on first use in getNavigationBarHeight and reused
     * afterwards.
     */
    private static Field attachInfoField;
    private static Field stableInsetsField;

    static {
        updateScreenMetrics(Live.appContext, null);
    }

    public static int getScreenWidth() {
        return screenSize.x;
    }

    public static int getDimensionPixels(int id) {
        return (int) Live.appContext.getResources().getDimension(id);
    }

    public static float getDefaultScale(Context context) {
        return 0f;
    }

    /**
     * Rounds up, e.g. density 1.5 and 3 dp give ceil(4.5) = 5 px.
     */
    public static int dpToPx(final float dp) {
        if (dp == 0) {
            return 0;
        }
        return (int) Math.ceil(density * dp);
    }

    @Deprecated
    public static int dpToPxScaled(float dpArg, Context context) {
        if (context == null) {
            return 0;
        }
        int denDpi = context.getResources().getDisplayMetrics().densityDpi;
        float density = (float) denDpi / 160f;
        return (int) (dpArg * density);
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    public static void addInviteShortcut(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return; // required API 25+
        }

        // Replaces every dynamic shortcut with a single one that opens MainActivity with the
        // invite-friends action. Any failure is printed and reported to Crashlytics.
        try {
            ShortcutManager shortcuts = context.getSystemService(ShortcutManager.class);
            if (shortcuts == null) {
                return;
            }

            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction("com.vk.quiz.INVITE_FRIENDS");

            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, "invite_friends");
            builder.setIntent(intent);
            builder.setIcon(Icon.createWithResource(context, R.drawable.ic_heart_red));
            builder.setShortLabel(context.getString(R.string.invite_friends));

            ShortcutInfo info = builder.build();
            shortcuts.setDynamicShortcuts(Collections.singletonList(info));
        } catch (Throwable e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    public static void removeShortcuts(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }

        ShortcutManager shortcuts = context.getSystemService(ShortcutManager.class);
        if (shortcuts == null) {
            return;
        }

        shortcuts.removeAllDynamicShortcuts();
    }

    /**
     * Reads the default display size, then replaces each dimension with the configuration's dp
     * size times density when the two differ by more than 3 px. For example, screenWidthDp 360 at
     * density 3 gives 1080, so a display width of 1082 is kept. Any error leaves the values as
     * they are; the configuration argument may be null, and the context's own configuration is
     * used then.
     */
    public static void updateScreenMetrics(final Context context, final Configuration configuration) {
        try {
            density = context.getResources().getDisplayMetrics().density;

            Configuration config;
            if (configuration != null) {
                config = configuration;
            } else {
                config = context.getResources().getConfiguration();
            }

            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (manager != null) {
                Display display = manager.getDefaultDisplay();
                if (display != null) {
                    display.getSize(screenSize);
                }
            }

            // A dp size of zero means undefined, so the display reading stands.
            if (config.screenWidthDp != 0) {
                int newSize = (int) Math.ceil(config.screenWidthDp * density);
                if (Math.abs(screenSize.x - newSize) > 3) {
                    screenSize.x = newSize;
                }
            }

            if (config.screenHeightDp != 0) {
                int newSize = (int) Math.ceil(config.screenHeightDp * density);
                if (Math.abs(screenSize.y - newSize) > 3) {
                    screenSize.y = newSize;
                }
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Uses the system status_bar_height dimension on Lollipop and later; gives 0 on older versions
     * or when the resource is missing.
     */
    public static float getStatusBarHeight(Context context) {
        float result = 0;
        int statusBarHeightResId = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            statusBarHeightResId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (statusBarHeightResId > 0) {
                result = context.getResources().getDimensionPixelSize(statusBarHeightResId);
            }
        }
        return result;
    }

    // View bounds relative to the activity content frame
    public static int[] getViewRectOnScreen(final View v, Context context) {
        // Returns {x, y, width, height}. x stays in screen coordinates, while y is measured from
        // the top of the content frame; context must be an Activity, or the cast throws.
        final int[] buttonLocation = new int[2];
        v.getLocationOnScreen(buttonLocation);

        View contentFrame = ((Activity) context).findViewById(android.R.id.content);
        int[] contentLocation = new int[2];
        contentFrame.getLocationOnScreen(contentLocation);

        DebugLog.info("Helper", "nnasdasd contentLocation On Screen R.Content  = " + contentLocation[1]);
        return new int[]{buttonLocation[0], buttonLocation[1] - contentLocation[1], v.getWidth(), v.getHeight()};
    }

    /**
     * Both bounds are inclusive, e.g. (3, 5) returns 3, 4 or 5; when max is below min the bound
     * passed to nextInt is not positive and it throws.
     */
    public static int randomInt(int min, int max) {
        Random rand = new Random();
        return rand.nextInt((max - min) + 1) + min;
    }

    /**
     * max is excluded, since Math.random returns values in [0, 1).
     */
    public static float randomFloat(float min, float max) {
        return (float) (min + Math.random() * (max - min));
    }

    /**
     * Sum of fixed dimensions: the top margin, the main text and its bottom margin, three buttons
     * with two gaps between them, and the friend-help button with its top margin.
     */
    public static int getMainLayoutHeight(Resources resources) {
        int height = resources.getDimensionPixelSize(R.dimen.quiz_top_dialog_margin);
        height += resources.getDimensionPixelSize(R.dimen.quiz_main_text_height);
        height += resources.getDimensionPixelSize(R.dimen.quiz_main_text_bottom_margin);
        height += resources.getDimensionPixelSize(R.dimen.quiz_button_size) * 3;
        height += resources.getDimensionPixelSize(R.dimen.quiz_button_margin) * 2;
        height += resources.getDimensionPixelSize(R.dimen.friend_help_button_height);
        height += resources.getDimensionPixelSize(R.dimen.friend_help_button_top_margin);
        return height;
    }

    /**
     * Screen height minus getMainLayoutHeight, capped at chat_view_max_size; no lower bound is
     * applied.
     */
    public static int getChatViewHeight(Activity activity) {
        int mainHeight = getMainLayoutHeight(activity.getResources());
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metricsB = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metricsB);
        int realHeight = metricsB.heightPixels;

        int result = realHeight - mainHeight;
        int chatMaxHeight = activity.getResources().getDimensionPixelSize(R.dimen.chat_view_max_size);
        if (result > chatMaxHeight) {
            return chatMaxHeight;
        } else {
            return result;
        }
    }

    // Intentionally empty
    public static synchronized void noop(String ignored) {}

    /**
     * Any parse failure, including a null or non-numeric string, yields 0, the same result as
     * parsing "0".
     */
    public static int parseIntSafe(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Divides by the largest power of a thousand that fits and appends K, M or B, e.g. 1500 gives
     * "1.5K" and 2345678 gives "2.3M". Values below 1000, negatives included, get no suffix.
     */
    public static String formatCount(float n) {
        String suffix = "";
        if (n < 1000) {
            return decimalFormat.format(n);
        } else if (n < 1000000) {
            n /= 1000;
            suffix = "K";
        } else if (n < 1000000000) {
            n /= 1000000;
            suffix = "M";
        } else {
            n /= 1000000000;
            suffix = "B";
        }
        return decimalFormat.format(n) + suffix;
    }


    // utils
    public static void openHelpPage(Context context) {
        if (context == null) {
            return;
        }
        WebViewFragment.Companion.open("https://help.example/faq");
    }

    /**
     * Starts the view intent in a new, cleared task, so a context that is not an Activity also
     * works; errors such as no app for the URI are printed and ignored.
     */
    public static void openUrl(Context context, String url) {
        if (context == null) {
            return;
        }
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            browserIntent.setData(Uri.parse(url));
            context.startActivity(browserIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openInVkApp(Context context, String url) {
        // url must be non-null, because it is rewritten before the context check.
        url = url.replace("m.vk.com", "vk.com");
        if (context == null) {
            return;
        }
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            // Targets the VK app package. If that app cannot take the intent, startActivity throws
            // and the rewritten URL goes to openUrl instead.
            browserIntent.setPackage("com.vkontakte.android");
            browserIntent.setData(Uri.parse(url));
            context.startActivity(browserIntent);

        } catch (Exception e) {
            openUrl(context, url);
        }
    }

    /**
     * Returns group 1 of the first match, or null when nothing matches. The pattern is compiled on
     * every call and needs at least one capture group.
     */
    public static String matchGroup(String url, String pattern) {
        Pattern sa = Pattern.compile(pattern);
        Matcher matcher = sa.matcher(url);
        while (matcher.find()) {
            MatchResult mr = matcher.toMatchResult();
            return mr.group(1);
        }
        return null;
    }

    /**
     * When the system animator duration scale is anything but 1 (a missing setting reads as 0),
     * calls ValueAnimator's non-public static setDurationScale through reflection so animations
     * run at normal speed; failures are printed.
     */
    public static void restoreAnimatorScale(Context context) {
        try {
            if (Settings.Global.getFloat(context.getContentResolver(), "animator_duration_scale", 0) != 1f) {
                Method durationScale = ValueAnimator.class.getMethod("setDurationScale", new Class[]{Float.TYPE});
                durationScale.invoke(null, 1f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setFullscreenFlag(boolean fullScreenFlag, Window window) {
        if (window == null) {
            return;
        }
        if (fullScreenFlag) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Fades all the given views together from their current alpha to 1 or 0 over 200 ms.
     */
    public static void animateAlpha(boolean appear, View... views) {
        ArrayList<Animator> animators = new ArrayList<>();
        for (View v : views) {
            animators.add(ObjectAnimator.ofFloat(v, "alpha", appear ? 1f : 0f));
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setDuration(200);
        set.start();
    }

    /**
     * Returns 0 when the view's height equals the screen height, or the screen height minus the
     * status bar. Otherwise it reads the bottom stable inset from the view's private attach info
     * through reflection. It also returns 0 before the view is attached and on any reflection
     * failure.
     */
    public static int getNavigationBarHeight(View view) {
        if (view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || view.getHeight() == screenSize.y || view.getHeight() == screenSize.y - getStatusBarHeight(view.getContext())) {
            return 0;
        }
        try {
            if (attachInfoField == null) {
                attachInfoField = View.class.getDeclaredField("mAttachInfo");
                attachInfoField.setAccessible(true);
            }
            Object attachInfo = attachInfoField.get(view);
            if (attachInfo != null) {
                if (stableInsetsField == null) {
                    stableInsetsField = attachInfo.getClass().getDeclaredField("mStableInsets");
                    stableInsetsField.setAccessible(true);
                }
                Rect insets = (Rect) stableInsetsField.get(attachInfo);
                return insets.bottom;
            }
        } catch (Throwable ignored) {
        }

        return 0;
    }

    private static DecimalFormat compactFormat = new DecimalFormat("#,##0.#");

    public static String formatNumber(int rewardedCoins) {
        return compactFormat.format(rewardedCoins);
    }

    /**
     * Inflates the price view, shows the full description only when it is not empty, and builds an
     * animated dialog whose neutral exchange button reports to callback.
     */
    public static AlertDialogWrapper buildGiftDialog(Context context, final CoinGiftModel product, final AlertDialogWrapper.ButtonCallback callback) {
        @SuppressLint("InflateParams") View dialogView = LayoutInflater.from(context).inflate(R.layout.gift_price_custom_view, null);
        ((CleverTextView) dialogView.findViewById(R.id.price)).setText(String.valueOf(product.getPrice()));
        String fullDescription = product.getFullDescription();
        if (!TextUtils.isEmpty(fullDescription)) {
            dialogView.findViewById(R.id.description_view).setVisibility(View.VISIBLE);
            ((CleverTextView) dialogView.findViewById(R.id.description)).setText(fullDescription);
        }

        final AlertDialogWrapper dialog = new AlertDialogWrapper.DialogBuilder(context).setTag(product.getImage())
                .setTitle(product.getName())
                .setMessage(product.getDescription())
                .setCustomView(dialogView)
                .setAnimate(true)
                .setNeutralButton(R.string.exchange, callback)
                .create();

        // For product id 1, while SceneService reports the view as not yet shown, an extra free
        // button calls callback with -1 and then dismisses the dialog built above.
        if (product.getId() == 1 && !SceneService.getInstance().isSeeViewShown()) {
            CleverButton button = (CleverButton) dialogView.findViewById(R.id.button);
            button.setText(R.string.get_for_free);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onResult(-1);
                    }
                    dialog.dismiss();
                }
            });
        }
        return dialog;
    }

    /**
     * Crops the centred square, e.g. 300x200 gives size 200 at x 50, y 0, and draws it as an
     * antialiased circle into a new bitmap. The input is recycled once a separate square exists,
     * so callers must not use it afterwards. On any exception the input bitmap is returned.
     */
    public static Bitmap toCircle(Bitmap bitmap) {
        try {
            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
            int x = (bitmap.getWidth() - size) / 2;
            int y = (bitmap.getHeight() - size) / 2;

            Bitmap squaredBitmap = Bitmap.createBitmap(bitmap, x, y, size, size);

            Bitmap circleBitmap = Bitmap.createBitmap(size, size, bitmap.getConfig());
            // createBitmap can hand back the input itself for a full-size crop; in that case it is
            // kept, since the shader still reads from it.
            if (squaredBitmap != bitmap) {
                bitmap.recycle();
            }

            if (circleBitmap == null) {
                squaredBitmap.recycle();
                return null;
            }
            Canvas c = new Canvas(circleBitmap);
            Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(squaredBitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);

            float r = size / 2f;
            c.drawCircle(r, r, r, paint);
            // The square can be released here because its pixels are already drawn into
            // circleBitmap.
            squaredBitmap.recycle();
            return circleBitmap;

        } catch (Throwable e) {
        }
        return bitmap;
    }

    /**
     * Multiplies each RGB channel by factor and caps it at 255, keeping alpha, e.g. 0xFF804020
     * times 1.5 gives 0xFFC06030.
     */
    public static int scaleColor(int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        r = Math.min(r, 255);
        g = Math.min(g, 255);
        b = Math.min(b, 255);

        return Color.argb(a, r, g, b);
    }

    /**
     * forms needs three entries and n must be non-negative. Endings 11 to 14 and any last two
     * digits from 5 to 19 pick forms[2]. Otherwise a last digit of 1 picks forms[0], e.g. 1 or 21;
     * 2 to 4 pick forms[1]; 0 and 5 to 9 pick forms[2], e.g. 20 or 25.
     */
    public static String pluralForm(int n, String[] forms) {
        int idx;
        if (n % 100 > 4 && n % 100 < 20) {
            idx = 2;
        } else {
            final int[] types = {2, 0, 1, 1, 1, 2};
            int nn = n % 10;
            idx = types[nn < 5 ? nn : 5];
        }
        return forms[idx];
    }

    /**
     * Labels are read once from app resources while the class initializes.
     */
    final static String todayLabel = Live.appContext.getString(R.string.today);
    final static String yesterdayLabel = Live.appContext.getString(R.string.yesterday);
    final static String rightNowLabel = Live.appContext.getString(R.string.right_now);
    final static String minAgoLabel = Live.appContext.getString(R.string.min_ago);
    final static PluralStrings daysAgoFormat = new PluralStrings("days_ago_");
    final static PluralStrings hoursAgoFormat = new PluralStrings("hours_ago_");

    /**
     * Takes seconds since the epoch. Under a minute gives the right-now label, under an hour the
     * minutes label, and under 12 hours an hours plural. Older times count whole 24-hour days, so
     * 20 hours ago gives today and 30 hours ago gives yesterday; future times give right now.
     */
    public static String timeAgo(long time) {
        time *= 1000;

        long different = System.currentTimeMillis() - time;
        if (different < 60 * 1000) {
            return rightNowLabel;
        } else if (different < 60 * 60 * 1000) {
            // Receives whole minutes, truncated, e.g. 330 seconds gives 5.
            return String.format(minAgoLabel, TimeUnit.MILLISECONDS.toMinutes(different));
        } else if (different < 12 * 60 * 60 * 1000) {
            int hours = (int) TimeUnit.MILLISECONDS.toHours(different);
            return hoursAgoFormat.format(hours);
        }

        Date date = new Date(time);
        Calendar c = Calendar.getInstance();
        Date now = c.getTime();

        long diff = now.getTime() - date.getTime();
        long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        // days is elapsed time truncated to 24-hour blocks, not a count of calendar days.
        if (days == 0) {
            return todayLabel;
        } else if (days == 1) {
            return yesterdayLabel;
        }

        return daysAgoFormat.format((int) days);
    }

    /**
     * Keeps the aspect ratio and returns (width, height), truncated. When widthBased, the third
     * argument is the target width and the height is derived; otherwise the fourth is the target
     * height and the width is derived. For example, 400x300 at width 200 gives (200, 150).
     */
    public static Pair<Integer, Integer> scaleSize(int width, int height, int newWidthOrHeight, int newHeightOrWidth, boolean widthBased) {
        if (widthBased) {
            final float widthScale = (float) newWidthOrHeight / width;
            newHeightOrWidth = (int) (widthScale * height);
        } else {
            final float heightScale = (float) newHeightOrWidth / height;
            newWidthOrHeight = (int) (heightScale * width);
        }

        return new Pair<>(newWidthOrHeight, newHeightOrWidth);
    }
}
