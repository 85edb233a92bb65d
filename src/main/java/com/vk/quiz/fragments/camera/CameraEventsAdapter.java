/*
 * Shows a list of QR camera events as RecyclerView rows with a name, a description and a rounded
 * image, and passes a tapped row's event to an optional click listener. The adapter keeps the
 * caller's list reference as given. Each holder registers itself as its row's click handler when
 * it is created. On a click, the holder finds the event by its current adapter position.
 */
package com.vk.quiz.fragments.camera;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.quiz.R;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.widgets.CleverImage;

import java.util.List;

import models.CameraQREventModel;

public class CameraEventsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private List<CameraQREventModel> items;
    private Context context;
    private OnEventClickListener listener;

    @Override
    public long getItemId(int position) {
        // The position is used as the id. Ids stay tied to an item only while the list keeps its
        // order, and RecyclerView uses them only when stable ids are turned on.
        return position;
    }

    public CameraEventsAdapter(Context context, List<CameraQREventModel> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public void setListener(OnEventClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates from the parent's context rather than the stored inflater. Passing false lets
        // RecyclerView attach the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.camera_view_bottom_sheet_event_item, parent, false);
        return new EventViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final CameraQREventModel cameraQREventModel = items.get(position);
        // The cast holds because onCreateViewHolder only ever creates EventViewHolder.
        final EventViewHolder eventViewHolder = (EventViewHolder) holder;
        eventViewHolder.titleView.setText(cameraQREventModel.getName());
        eventViewHolder.descriptionView.setText(cameraQREventModel.getDescription());
        eventViewHolder.imageView.loadWithoutDiskCache(cameraQREventModel.getImageURL());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnEventClickListener {
        void onEventClick(CameraQREventModel cameraQREventModel);
    }

    class EventViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        TextView descriptionView;
        CleverImage imageView;

        public EventViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            descriptionView = itemView.findViewById(R.id.description);
            imageView = itemView.findViewById(R.id.image_view);
            // Rounds the image corners once per holder, 12dp converted to pixels, so binding a row
            // does not repeat it.
            imageView.setRadius(QuizUtils.dpToPx(12.0F));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION is skipped because a click can arrive after the row was removed, and
            // items.get(-1) would throw.
            if (listener != null && position != RecyclerView.NO_POSITION) {
                // The item is looked up by adapter position when the click happens, not when the
                // row is bound.
                listener.onEventClick(items.get(position));
            }
        }
    }
}
