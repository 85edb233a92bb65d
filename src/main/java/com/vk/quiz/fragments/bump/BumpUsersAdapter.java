/*
 * Shows a list of users as 82dp-wide columns, each a round photo above a one-line name, for
 * NearbyView's horizontal list. The list is held by reference and read directly for the count and
 * for binding. NearbyView swaps in a new adapter rather than changing the list.
 */
package com.vk.quiz.fragments.bump;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.widgets.CleverImage;
import com.vk.quiz.widgets.CleverTextView;

import java.util.ArrayList;

import models.UserModel;

public class BumpUsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ArrayList<UserModel> users;

    private class UserViewHolder extends RecyclerView.ViewHolder {
        CleverImage photo;
        CleverTextView nameView;

        public UserViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored; every item has the same layout.
        return buildViewHolder(parent, viewType);
    }

    public BumpUsersAdapter(ArrayList<UserModel> users) {
        this.users = users;
    }

    public UserViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        LinearLayout root = new LinearLayout(parent.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // Fixed 82dp width and full parent height; NearbyView makes its list 82dp tall.
        root.setLayoutParams(new RecyclerView.LayoutParams(QuizUtils.dpToPx(82), -1));

        UserViewHolder holder = new UserViewHolder(root);
        holder.photo = new CleverImage(parent.getContext());
        holder.photo.applyBorderedRounding(QuizUtils.dpToPx(3), Color.WHITE, QuizUtils.dpToPx(58));
        holder.photo.setPlaceholder(R.drawable.circle_white);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(QuizUtils.dpToPx(58), QuizUtils.dpToPx(58));
        layoutParams.gravity = Gravity.CENTER;
        root.addView(holder.photo, layoutParams);

        holder.nameView = new CleverTextView(parent.getContext());
        holder.nameView.setGravity(Gravity.CENTER);
        holder.nameView.setTextColor(Color.WHITE);
        holder.nameView.setTypeface(Live.getTypeface(Live.FontType.TYPE_REGULAR));
        // Names stay on one line and are cut with an ellipsis at the end.
        holder.nameView.setSingleLine();
        holder.nameView.setMaxLines(1);
        holder.nameView.setLines(1);
        holder.nameView.setTextSize(14);
        holder.nameView.setEllipsize(TextUtils.TruncateAt.END);
        holder.nameView.setPadding(QuizUtils.dpToPx(4), QuizUtils.dpToPx(6), QuizUtils.dpToPx(4), 0);

        root.addView(holder.nameView);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        UserModel user = users.get(position);

        UserViewHolder viewHolder = (UserViewHolder) holder;
        // The medium-size photo is loaded on every bind, bypassing the disk cache.
        viewHolder.photo.loadWithoutDiskCache(user.getPhotoMedium());
        String lastName = user.getLastName();
        // Shortens the last name to its first letter and a period, so first name John and last
        // name Smith show as "John S.". A one-letter last name is kept as it is. A null last name
        // leaves just the first name, and no format call is made.
        if (lastName != null && lastName.length() > 1) lastName = lastName.substring(0, 1) + ".";

        viewHolder.nameView.setText(lastName != null ? String.format("%s %s", user.getFirstName(), lastName) : user.getFirstName());
    }

    @Override
    public int getItemCount() {
        return users.size();
    }
}
