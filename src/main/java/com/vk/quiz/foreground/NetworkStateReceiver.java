/*
 * Turns connectivity broadcasts into a connected flag. Each broadcast that has extras is checked
 * against the connectivity service's active network, logged, and passed to an optional listener
 * along with whether the flag differs from the previous broadcast's result.
 */
package com.vk.quiz.foreground;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.helpers.QuizUtils;

public class NetworkStateReceiver extends BroadcastReceiver
{
  /**
   * This is shared by every instance and is only written while connected, so after a disconnect it
   * keeps the last connected subtype instead of returning to zero.
   */
  public static int networkSubtype = 0;

  public interface ConnectivityListener
  {
    void onConnectionChanged(boolean isConnected, boolean isChanged);
  }

  private ConnectivityListener listener;

  public void setListener(ConnectivityListener listener)
  {
    this.listener = listener;
  }

  /**
   * This starts as true, so a first broadcast with no connection is reported as a change, while a
   * first connected one is not.
   */
  private boolean connected = true;

  @Override
  public void onReceive(Context context, Intent intent)
  {
    if (null == intent || null == intent.getExtras()) return;

    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

    boolean isConnected = activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED;
    if (isConnected)
    {
      networkSubtype = activeNetwork.getSubtype();
    }
    else
    {
      boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }

    String action = intent.getAction();

    String s = String.format("Network state changed: connected=%d type=%s", (isConnected ? 1 : 0), (activeNetwork == null ? "" : activeNetwork.getTypeName()));
    DebugLog.info("NetworkStateReceiver", s);
    QuizUtils.noop(s);

    if (listener != null) {
      // The listener runs before the stored flag is updated, so isChanged compares this broadcast
      // with the previous one.
      listener.onConnectionChanged(isConnected, isConnected != connected);
    }

    connected = isConnected;
  }
}
