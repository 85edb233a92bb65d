/*
 * Shows a promotional card with the PromoAction's title, text and icon, plus a button that opens
 * the action data as a URL. setData only stores the model, update() binds it to the views, and the
 * click handler reads it; with no model stored, both do nothing.
 */
package com.vk.quiz.fragments.quizmain.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.vk.quiz.R;
import com.vk.quiz.fragments.quizmain.QuizItem;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.widgets.CleverButton;
import com.vk.quiz.widgets.CleverImage;

import models.PromoAction;

public class BrandedView extends BaseItemView implements View.OnClickListener {


    TextView text;
    TextView title;
    CleverButton button;
    CleverImage image;
    /**
     * Stays null until setData receives non-null data; a later call with null data keeps the
     * previous promo.
     */
    PromoAction promo;

    public BrandedView(Context context, LayoutInflater inflater) {
        super(context);
        View root = inflater.inflate(R.layout.quiz_main_branded_view, this);
        text = (TextView) root.findViewById(R.id.text);
        title = (TextView) root.findViewById(R.id.title);
        button = (CleverButton) root.findViewById(R.id.button);
        image = (CleverImage) root.findViewById(R.id.image_view);

        button.setOnClickListener(this);
    }

    @Override
    public void setData(QuizItem quizItem) {
        if(quizItem.getData() != null){
            // The first data element is cast unchecked to PromoAction.
            promo = (PromoAction) quizItem.getData()[0];
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The button is shown only when an action type is set; a highlighted one is filled, another
     * one outlined, both with dark text on the white card.
     */
    @Override
    public void update() {
        if(promo != null){
            text.setText(promo.getText());
            title.setText(promo.getTitle());
            image.loadImage(promo.getIcon());
            if(promo.getActionType() != null){
                button.setText(promo.getButtonText());
                button.setVisibility(View.VISIBLE);
            } else{
                button.setVisibility(View.GONE);
            }
            // The fill is set on every update, even when the button is hidden.
            button.setFill(promo.isButtonHighlight() ? CleverButton.Fill.YellowBig : CleverButton.Fill.TransparentDark);
        }
    }

    @Override
    public void onClick(View v) {
        // Opens the action data only when an action type is set, the same condition under which
        // update() shows the button.
        if(v.getId() == R.id.button && promo != null){
            if(promo.getActionType() != null){
                QuizUtils.openUrl(getContext(), promo.getActionData());
            }
        }
    }
}
