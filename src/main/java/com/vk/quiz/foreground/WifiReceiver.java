/*
 * Logs, for each broadcast it receives, whether the connectivity service's active network is
 * Wi-Fi. It keeps no state and notifies nothing.
 */
package com.vk.quiz.foreground;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.vk.quiz.helpers.DebugLog;

public class WifiReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo mWifi = connManager.getActiveNetworkInfo();

    DebugLog.info(getClass().getName(), "erasasdasd onReceive");

    // A missing active network and any non-Wi-Fi network, such as mobile data, are both logged as
    // Wi-Fi off.
    if (mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI) {

      DebugLog.info(getClass().getName(), "erasasdasd onReceive WIFI ON");

    } else {

      DebugLog.info(getClass().getName(), "erasasdasd onReceive WIFI OFF");
    }
  }
}
