/*
 * Tracks whether a Bluetooth headset is connected by storing the last broadcast connection state
 * in a boolean preference. Both the instance check and the static check read it back, and they
 * report false until the receiver has recorded a connected state.
 */
package com.bellevio.utils;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bellevio.model.D2dPreference;

public class Bluetooth {
  Context context;
  
  public Bluetooth(Context mContext) {
    context = mContext;
  }

  public boolean isBluetoothHeadsetConnected() {
    return isBluetoothHeadsetConnected(context);
  }
  
  public static boolean isBluetoothHeadsetConnected(Context mContext) {
    // The connection state is read from the stored preference
    return new D2dPreference(mContext).getBooleanPref(Constants.PREF_KEY_SYSTEM_BLUETOOTH_CONNECTED_STATUS, false);
  }

  /**
   * Records the headset connection state that isBluetoothHeadsetConnected reads.
   */
  public static class HeadsetStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context mContext, Intent intent) {
      // A missing extra counts as disconnected, and only STATE_CONNECTED stores true, so the
      // connecting and disconnecting states both store false.
      int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
      new D2dPreference(mContext).setPref(Constants.PREF_KEY_SYSTEM_BLUETOOTH_CONNECTED_STATUS, state == BluetoothProfile.STATE_CONNECTED);
    }
  }
}
