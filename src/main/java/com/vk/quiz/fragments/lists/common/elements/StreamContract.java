/*
 * Pairs a stream row view that can hold a presenter with a lifecycle-aware presenter. The
 * presenter opens a stream by id and preview image, then places it into a holder at a given
 * on-screen rectangle.
 */
package com.vk.quiz.fragments.lists.common.elements;

import com.vk.quiz.helpers.LifecycleListener;
import com.vk.quiz.helpers.PresenterAware;

public interface StreamContract {

    interface StreamViewContract extends PresenterAware { }

    interface StreamPresenter extends LifecycleListener {

        void onOpenStream(String streamId, String imageUrl);

        void onPlaceStream(String holderId, int[] relativeRect);

    }

}
