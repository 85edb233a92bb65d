/*
 * Hosts the camera screen's event picker as a coordinator layout with a bottom-sheet behavior.
 * loadEvents fetches events from QuizRepository; a single event goes straight to its details
 * panel, while several fill a RecyclerView list whose clicks open the details. The details panel
 * is a Base view picked by event id, and it slides in from the right over the list. Sheet state
 * changes go to that event view and, through Listener, to the host: expand, collapse, and the
 * selected event, or null when none is selected.
 */
package com.vk.quiz.fragments.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;

import com.vk.quiz.R;
import com.vk.quiz.api.QuizRepository;
import com.vk.quiz.fragments.camera.events.Base;
import com.vk.quiz.fragments.camera.events.Beeline;
import com.vk.quiz.fragments.camera.events.VKFest;
import com.vk.quiz.widgets.CleverTextView;

import java.util.List;

import models.CameraQREventModel;

public class CameraViewBottomSheet extends CoordinatorLayout implements View.OnClickListener, Base.BaseListener {

    /**
     * Source of the camera QR events that loadEvents requests.
     */
    QuizRepository eventRepository = QuizRepository.getInstance();
    private Listener listener;
    /**
     * Current load subscription; it is disposed before a new load starts and when the view
     * detaches.
     */
    private io.reactivex.disposables.Disposable loadDisposable;

    public CameraViewBottomSheet(Context context) {
        super(context);
        // Every constructor builds the same views through initViews.
        initViews();
    }

    public CameraViewBottomSheet(Context context,
                                 AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CameraViewBottomSheet(Context context,
                                 AttributeSet attrs,
                                 int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @Override
    public void onExpandRequested() {
        if (listener != null) {
            // The event view's expand request reaches the host as onCollapsed, which in
            // CameraFragment restarts the camera if it had been released.
            listener.onCollapsed();
        }
    }

    @Override
    public void setBottomSheetState(int state) {
        // Lets the event view drive the sheet directly with a BottomSheetBehavior state constant.
        sheetBehavior.setState(state);
    }

    private void resetSheet() {
        // Returns to the list, expands the sheet and tells the host that nothing is selected,
        // which hides its scan controls.
        slideTo(0);
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        if (listener != null) {
            listener.onEventSelected(null);
        }
    }

    @Override
    public void onGpsSettingsRequested() {
        resetSheet();
    }

    public interface Listener {
        void onEventSelected(CameraQREventModel event);
        void onExpanded();
        void onCollapsed();
    }

    /**
     * True when exactly one event loaded; it makes slides instant and keeps the back button
     * hidden.
     */
    private boolean singleEvent = true;

    private RecyclerView eventsList;
    private BottomSheetBehavior sheetBehavior;
    private ViewGroup eventsHolder;
    private ImageButton backButton;
    private CleverTextView titleView, subtitleView;
    private View loadingLayout;
    private View headerView;

    /**
     * Model last passed to showEvent; loadEvents clears it.
     */
    private CameraQREventModel selectedEvent;
    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View view, int newState) {
            // The event view hears every state even with no listener set, but the scanning calls
            // below run only when a listener is set.
            if (currentEvent != null) {
                currentEvent.onHeightChanged(newState);
            }
            if (listener != null) {
                switch (newState) {
                    case BottomSheetBehavior.STATE_HIDDEN:
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED: {
                        // On expand, the host releases its camera and the event view starts
                        // scanning.
                        listener.onExpanded();
                        if (currentEvent != null) {
                            currentEvent.startScanning();
                        }
                        sheetExpanded = true;
                        break;
                    }
                    case BottomSheetBehavior.STATE_COLLAPSED: {
                        // On collapse, the host is told only if sheetExpanded is set, and the
                        // event view pauses scanning.
                        if (sheetExpanded) {
                            listener.onCollapsed();
                        }
                        if (currentEvent != null) {
                            currentEvent.pauseScanning();
                        }
                        break;
                    }
                    case BottomSheetBehavior.STATE_DRAGGING:
                        // Dragging also starts the event view's scanning before the sheet settles.
                        if (currentEvent != null) {
                            currentEvent.startScanning();
                        }
                        break;
                    case BottomSheetBehavior.STATE_SETTLING:
                        break;
                }
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    private void setLoading(boolean isLoading) {
        // The loading layout and the header alternate; the loading state shows the searching
        // texts.
        if (isLoading) {
            loadingLayout.setVisibility(VISIBLE);
            headerView.setVisibility(GONE);
            titleView.setText(R.string.searching_for_events);
            subtitleView.setText(R.string.searching_for_events_desc);
        } else {
            loadingLayout.setVisibility(GONE);
            headerView.setVisibility(VISIBLE);
        }
    }

    private void initViews() {
        // Inflated into this layout itself; the view ids below come from camera_bottom_sheet.
        LayoutInflater.from(getContext()).inflate(R.layout.camera_bottom_sheet, this);
        eventsList = findViewById(R.id.recycler_view);
        eventsHolder = findViewById(R.id.events_holder);
        backButton = findViewById(R.id.back_button);
        titleView = findViewById(R.id.loading_title);
        subtitleView = findViewById(R.id.loading_subtitle);
        loadingLayout = findViewById(R.id.loading_layout);
        headerView = findViewById(R.id.header);

        backButton.setOnClickListener(this);

        eventsList.setLayoutManager(new LinearLayoutManager(getContext()));

        // The behavior comes from the child with id bottom_sheet, and sheetCallback receives its
        // state changes.
        sheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));
        sheetBehavior.setBottomSheetCallback(sheetCallback);

        headerView.setOnClickListener(this);

        // The event details panel starts off-screen to the right
        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Example: a display 1080px wide gives 1079, the off-screen offset used for both panels.
        screenWidth = size.x - 1;
        eventsHolder.setTranslationX(screenWidth);

    }

    private void showEvent(CameraQREventModel model) {
        selectedEvent = model;
        removeCurrentEvent();
        // The id picks the details view: 1 is VKFest, and 2 is Beeline and also forces the model's
        // type to "photo", so the host shows the shot button; other ids leave no view.
        switch (model.getId()) {
            case 1:
                currentEvent = new VKFest(getContext());
                break;
            case 2:
                model.setType("photo");
                currentEvent = new Beeline(getContext());
                break;
        }

        // With no matching view the method stops here: selectedEvent keeps the model, but nothing
        // slides and the listener is not told.
        if (currentEvent == null) {
            return;
        }

        // The event view is added to the details panel and wired to this sheet as its listener
        // before it is given the model.
        eventsHolder.addView(currentEvent);
        currentEvent.setListener(this);
        currentEvent.showEvent(model);

        // Scanning starts here only when getState() reports STATE_EXPANDED; otherwise the state
        // callback starts it on expand or drag.
        if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            currentEvent.startScanning();
        }

        // The details slide in before the host hears about the selection.
        slideTo(1);

        if (listener != null) {
            listener.onEventSelected(model);
        }

    }

    /**
     * The views and listener are dropped, and the currentEvent reference is cleared.
     */
    private void removeCurrentEvent() {
        if (currentEvent != null) {
            // clearLocations runs while the view is still wired, before the panel is emptied and
            // the listener dropped.
            currentEvent.clearLocations();
            eventsHolder.removeAllViews();
            currentEvent.setListener(null);
            currentEvent = null;
        }
    }

    private void showEvents(List<CameraQREventModel> events) {
        // A null or empty list tells the host that nothing is selected.
        if (events == null || events.size() <= 0) {
            if (listener != null) {
                listener.onEventSelected(null);
            }
            return;
        }

        // A single event skips the list and opens its details directly.
        singleEvent = events.size() == 1;
        if (singleEvent) {
            showEvent(events.get(0));
        } else {
            CameraEventsAdapter adapter = new CameraEventsAdapter(getContext(), events);
            adapter.setListener(new CameraEventsAdapter.OnEventClickListener() {
                @Override
                public void onEventClick(CameraQREventModel model) {
                    showEvent(model);
                    // Picking an event from the list also expands the sheet.
                    sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            });
            eventsList.setAdapter(adapter);
            // With the list shown nothing is selected yet, so the host hides its controls.
            if (listener != null) {
                listener.onEventSelected(null);
            }
        }
    }

    /**
     * Resets to the list in loading state before subscribing; the result arrives in onNext(Object) and
     * is cast unchecked.
     */
    public void loadEvents() {
        selectedEvent = null;
        // The back button is hidden and the list shown before the request, so old details do not
        // stay visible while loading.
        backButton.setVisibility(GONE);
        slideTo(0);
        setLoading(true);
        removeCurrentEvent();
        // Disposing the previous subscription means only the latest request's results reach the
        // sheet.
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
        io.reactivex.observers.DisposableObserver observer = new io.reactivex.observers.DisposableObserver() {
            @Override
            public void onNext(Object o) {
                onEventsLoaded((List<CameraQREventModel>) o);
            }

            private void showNoEvents() {
                showLoading(
                        getContext().getString(R.string.no_events),
                        getContext().getString(R.string.no_events_desc)
                );
            }

            @Override
            public void onComplete() {
            }

            public void onEventsLoaded(List<CameraQREventModel> events) {
                // The events are shown before the loading layout hides; an empty result then
                // brings the loading layout back with the no-events texts.
                showEvents(events);
                setLoading(false);
                if (events.size() == 0) {
                    showNoEvents();
                }
            }

            @Override
            public void onError(Throwable e) {
                // Errors show the same no-events message as an empty result.
                showNoEvents();
            }
        };
        loadDisposable = observer;
        eventRepository.loadCameraQrEvents().subscribeWith(observer);
    }

    @Override
    public void onDetachedFromWindow() {
        if (loadDisposable != null) {
            // Disposing here stops results from arriving after the view has left the window.
            loadDisposable.dispose();
            loadDisposable = null;
        }
        super.onDetachedFromWindow();
    }

    public void showLoading(String title, String subtitle) {
        // Reuses the loading layout for any message, such as the no-events texts.
        loadingLayout.setVisibility(VISIBLE);
        headerView.setVisibility(GONE);
        titleView.setText(title);
        subtitleView.setText(subtitle);
    }

    @Override
    public void onClick(View v) {
        // Back returns to the list, and a tap on the header expands the sheet.
        switch (v.getId()) {
            case R.id.back_button:
                resetSheet();
                break;
            case R.id.header:
                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;
        }
    }


    private int screenWidth;
    /**
     * 0 shows the list and 1 the details; it starts at 0 to match the translations set in
     * initViews.
     */
    int slideState = 0;
    boolean sheetExpanded = true;

    /**
     * A factor of 2 gives a stronger slow-down at the end of each slide.
     */
    DecelerateInterpolator interpolator = new DecelerateInterpolator(2);

    // State 1 shows the event details, state 0 the events list
    private void slideTo(int state) {
        // A call with the current state does nothing, so no animation restarts.
        if (state == slideState) {
            return;
        }
        // Example with screenWidth 1079: state 1 moves the details to 0 and the list to -1079, and
        // state 0 moves them back to 1079 and 0; with a single event the duration is 0, so the
        // switch is instant.
        eventsHolder.animate()
                .translationX(state == 1 ? 0 : screenWidth)
                .setInterpolator(interpolator).setDuration(singleEvent ? 0 : 300)
                .start();
        eventsList.animate()
                .translationX(state == 1 ? -screenWidth : 0)
                .setInterpolator(interpolator).setDuration(singleEvent ? 0 : 300)
                .start();
        slideState = state;
        // The back button shows only on the details panel, and only when there is a list to return
        // to.
        backButton.setVisibility(state == 0 || singleEvent ? GONE : VISIBLE);
    }

    /**
     * Details view for the selected event, or null when none is shown.
     */
    private Base currentEvent;

    public void setCameraViewBottomSheetListener(Listener listener) {
        // In the camera screen this is set right after the sheet is added and before loadEvents;
        // callbacks that arrive while it is null are skipped.
        this.listener = listener;
    }
}
