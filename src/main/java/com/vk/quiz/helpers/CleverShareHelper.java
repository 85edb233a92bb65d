/*
 * Builds a shareable quiz result card image and posts it to the current user's VK wall through the
 * VK SDK. shareUserCard asks users.get for the user with the photo_200 field. createCleverCard
 * then fetches that avatar and draws the name, status, answer count, hashtag and link text centred
 * on a template bitmap, with the round avatar above them. It uploads the image as a wall photo and
 * hands the returned photo to postToWall. Errors in the user lookup, the avatar fetch or the
 * parsing of the upload response show a toast through showPostError. The four text paints are set
 * up once in a static block and shared by every card drawn.
 */
package com.vk.quiz.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.widget.Toast;

import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.widgets.CleverImage;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;

import org.json.JSONArray;

import java.util.Locale;

public class CleverShareHelper {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * object.
     */
    private static volatile CleverShareHelper instance;

    private static final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private static final TextPaint subtitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private static final TextPaint answerPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private static final TextPaint hashtagPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Edge length in pixels used both for the avatar request and for the scaled copy pasted onto
     * the card.
     */
    private static final int thumbSize = 163;

    static {
        // Text sizes are in bitmap pixels and match the fixed coordinates used when drawing on the
        // template.
        titlePaint.setTextSize(105f);
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTypeface(Live.getTypeface(Live.FontType.SANS_BOLD));

        subtitlePaint.setTextSize(36f);
        subtitlePaint.setColor(Color.parseColor("#fcd559"));
        subtitlePaint.setTypeface(Live.getTypeface(Live.FontType.SANS_REGULAR));

        answerPaint.setTextSize(40f);
        answerPaint.setColor(Color.WHITE);
        answerPaint.setTypeface(Live.getTypeface(Live.FontType.SANS_REGULAR));

        hashtagPaint.setColor(Color.parseColor("#fcd559"));
        hashtagPaint.setTypeface(Live.getTypeface(Live.FontType.SANS_REGULAR));
        hashtagPaint.setTextSize(24f);
    }

    // Draws the result card over the template, then uploads it and posts it to the user's wall
    private void createCleverCard(VKApiUser user, final int correctAnswers, int totalQuestions) {
        CleverImage.fetchBitmap(user.photo_200, new CleverImage.BitmapCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                final Bitmap photoBmp = Bitmap.createBitmap(bitmap);

                // Winner status needs every question right, for example 12 of 12; 11 of 12 gives
                // the member string.
                String status = Live.appContext.getString(correctAnswers == totalQuestions ? R.string.clever_winner : R.string.clever_member);
                String answers;
                // With zero correct answers, a string that takes only the total is used; otherwise
                // both the total and the correct count are passed to the format.
                if (correctAnswers == 0) {
                    answers = Live.appContext.getString(R.string.clever_picture_answers, totalQuestions);
                } else {
                    answers = Live.appContext.getString(R.string.clever_picture_of_answers, totalQuestions, correctAnswers);
                }
                String hashtag = Live.appContext.getString(R.string.clever_hashtag);
                Bitmap bmp = BitmapFactory.decodeResource(Live.appContext.getResources(), R.drawable.clever_template);
                // Resources decoded by BitmapFactory are immutable by default, and a Canvas needs
                // a mutable bitmap, so a mutable ARGB_8888 copy is drawn on.
                Bitmap mutableBitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(mutableBitmap);
                // Each line is centred on x = 342 by starting it half its measured width to the
                // left; for example, a 200 px name starts at 242. The y values are text baselines.
                float nameHalf = titlePaint.measureText(user.first_name) / 2f;
                canvas.drawText(user.first_name, 342f - nameHalf, 322, titlePaint);
                float classHalf = subtitlePaint.measureText(status) / 2f;
                canvas.drawText(status, 342f - classHalf, 378, subtitlePaint);
                float answersHalf = answerPaint.measureText(answers) / 2f;
                canvas.drawText(answers, 342f - answersHalf, 468, answerPaint);
                float hashtagHalf = hashtagPaint.measureText(hashtag) / 2f;
                canvas.drawText(hashtag, 342f - hashtagHalf, 518, hashtagPaint);
                // The link line reuses hashtagPaint, so it shares the hashtag's colour and 24 px
                // size.
                float linkHalf = hashtagPaint.measureText("quiz.example") / 2f;
                canvas.drawText("quiz.example", 342f - linkHalf, 548, hashtagPaint);

                if (photoBmp != null) {
                    Bitmap photo = Bitmap.createScaledBitmap(photoBmp, thumbSize, thumbSize, false);
                    Bitmap circled = QuizUtils.toCircle(photo);
                    if (circled != null && !circled.isRecycled()) {
                        // At x = 260 the 163 px avatar spans 260 to 423, whose midpoint of about
                        // 341.5 lines up with the text centre of 342.
                        canvas.drawBitmap(circled, 260f, 50f, null);
                        // The upload is nested here, so a card is posted only when the round
                        // avatar was produced and drawn. The JPEG quality is 1f and both ID
                        // arguments are 0.
                        VKApi.uploadWallPhotoRequest(
                                new VKUploadImage(mutableBitmap, VKImageParameters.jpgImage(1f)),
                                0,
                                0
                        ).executeWithListener(new VKRequest.VKRequestListener() {
                            @Override
                            public void onComplete(VKResponse response) {
                                try {
                                    // The first element of the response array describes the
                                    // uploaded photo; any parsing failure falls through to the
                                    // toast.
                                    JSONArray array = response.json.getJSONArray("response");
                                    VKApiPhoto id = new VKApiPhoto(array.getJSONObject(0));
                                    postToWall(id);
                                } catch (Throwable e) {
                                    showPostError();
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure() {
                showPostError();
            }
        }, true, thumbSize, thumbSize);
    }

    /**
     * Attaches the uploaded photo to a new wall post whose text is the hashtag string.
     */
    private void postToWall(VKApiPhoto photo) {
        VKParameters parameters = new VKParameters();
        // Produces the attachment id "photo<owner>_<id>", for example owner 5 and photo 42 give
        // "photo5_42". Locale.US keeps the digits ASCII.
        parameters.put(
                VKApiConst.ATTACHMENTS,
                String.format(
                        Locale.US,
                        "photo%d_%d",
                        photo.owner_id,
                        photo.id
                )
        );
        parameters.put(VKApiConst.MESSAGE, Live.appContext.getString(R.string.clever_hashtag));


        new VKRequest("wall.post", parameters)
                .executeWithListener(new VKRequest.VKRequestListener() {
                    // The listener only calls the base method, so the wall.post result is not
                    // acted on.
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                    }
                });
    }

    /**
     * Entry point. The counts are carried through the users.get callback into createCleverCard.
     */
    public void shareUserCard(final int correctAnswers, final int totalQuestions) {
        VKParameters parameters = new VKParameters();
        // Requesting photo_200 fills user.photo_200, which createCleverCard fetches as the avatar.
        parameters.put(VKApiConst.FIELDS, "photo_200");
        new VKRequest("users.get", parameters)
                .executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                        try {
                            JSONArray array = response.json.getJSONArray("response");
                            VKApiUser user = new VKApiUser(array.getJSONObject(0));
                            createCleverCard(user, correctAnswers, totalQuestions);
                        } catch (Throwable e) {
                            showPostError();
                        }
                    }
                });
    }

    /**
     * The Toast is built and shown inside a runnable handed to Live.post rather than directly in
     * the calling callback.
     */
    void showPostError() {
        Live.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Live.appContext, "Не удалось создать пост", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static CleverShareHelper getInstance() {
        // Reading the volatile field into a local once keeps the fast path to a single volatile
        // read; the lock is taken only while no instance exists.
        CleverShareHelper localInstance = instance;
        if (localInstance == null) {
            synchronized (CleverShareHelper.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new CleverShareHelper();
                }
            }
        }
        return localInstance;
    }
}
