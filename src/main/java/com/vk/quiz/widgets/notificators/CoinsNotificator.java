/*
 * Shows a coin reward message made of HTML text, a "+amount" counter and a coin animation.
 * Negative amounts enter later and leave sooner, and their counter stays hidden. For other
 * amounts, onShown plays the coin animation and pops the counter in.
 */
package com.vk.quiz.widgets.notificators;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import com.vk.quiz.R;
import com.vk.quiz.helpers.HtmlFormatter;
import com.vk.quiz.widgets.coinsanimations.CoinAnimationEarn;

public class CoinsNotificator extends BaseNotificator {

    private TextView textView;
    private TextView counterView;
    private CoinAnimationEarn coinAnimation;
    private int counterDuration = 600;
    private int amount;

    public CoinsNotificator(Context context) {
        super(context);
        view = LayoutInflater.from(context).inflate(R.layout.coins_notificator, null);
        coinAnimation = (CoinAnimationEarn) view.findViewById(R.id.animation);
        counterView = (TextView) view.findViewById(R.id.counter);
        textView = (TextView) view.findViewById(R.id.text_view);
    }

    public void showCoins(String html, int amount) {
        this.amount = amount;
        counterView.setAlpha(0);
        textView.setText(HtmlFormatter.getInstance().toHtml(html));
        counterView.setText("+" + String.valueOf(amount));

        // These changes must come before show, which reads showDelay and hideDelay for its timing
        // and its share of the queue; with defaults they give a 900 ms entry delay and a 1500 ms
        // stay.
        if (amount < 0) {
            showDelay += 400;
            hideDelay = 1500;
            textView.setPadding(textView.getPaddingLeft(),
                textView.getPaddingTop(),
                textView.getPaddingLeft(),
                textView.getPaddingBottom());
        }

        show();
    }

    @Override
    protected void onShown() {
        if (amount >= 0) {
            coinAnimation.playAnimation();
            tick();
        }
    }

    private void tick() {
        counterView.setAlpha(1);
        counterView.setScaleX(0);
        counterView.setScaleY(0);

        // The pop-in starts hideDelay / 3 after the view settles, which is 1000 ms with the
        // default 3000, then overshoots to full size in 600 ms.
        counterView.animate()
            .scaleY(1f).scaleX(1f)
            .setInterpolator(new OvershootInterpolator(4))
            .setDuration(counterDuration)
            .setStartDelay(hideDelay / 3)
            .start();
    }
}
