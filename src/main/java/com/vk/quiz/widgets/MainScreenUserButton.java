/*
 * Vertical layout that inflates main_screen_user_button into itself and exposes its image and text
 * views through getters. The views are found by id right after inflation, so the layout must
 * contain those ids with matching types or the casts fail.
 */
package com.vk.quiz.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.vk.quiz.R;

public class MainScreenUserButton extends LinearLayout {

    CleverImage image;
    CleverTextView text;

    public MainScreenUserButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public MainScreenUserButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);

        // Passing this as root attaches the inflated children straight to this layout.
        LayoutInflater.from(getContext()).inflate(R.layout.main_screen_user_button, this);
        image = (CleverImage) findViewById(R.id.image);
        text = (CleverTextView) findViewById(R.id.text);
    }

    public CleverImage getImage() {
        return image;
    }

    public CleverTextView getText() {
        return text;
    }
}
