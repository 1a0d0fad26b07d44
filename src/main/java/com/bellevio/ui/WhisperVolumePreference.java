/*
 * Shows a dialog with a 0–100 seek bar and a test button for setting the whisper volume. Each
 * slider change is persisted at once, and if the dialog is cancelled the value captured when it
 * opened is restored. onCreateDialogView loads the stored value, builds a D2dAudioManager and
 * wires up the bar and the button. onProgressChanged sends each position to that manager and to
 * the preference store. onDialogClosed stops playback, disconnects SCO and decides which value
 * stays persisted.
 */
package com.bellevio.ui;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bellevio.audio.D2dAudioManager;
import com.bellevio.hfp.HandsFreePlusBase;
import com.bellevio.hfp.R;
import com.bellevio.model.EasyHandler;
import com.bellevio.utils.Constants;
import com.bellevio.utils.I18n;
import com.bellevio.utils.Logger;

public class WhisperVolumePreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
  private static final String ANDROID_NS="http://schemas.android.com/apk/res/android";
  private static final String PREFERENCE_NS="http://schemas.android.com/apk/res/com.bellevio.seekbarpreference";
  private static final String ATTR_MAX_VALUE = "maxValue";
  private static final String ATTR_MIN_VALUE = "minValue";
  private static final String ATTR_DEFAULT_VALUE = "defaultValue";

  private static final int DEFAULT_MAX_VALUE = 100;
  private static final int DEFAULT_MIN_VALUE = 0;
  private static final int DEFAULT_CURRENT_VALUE = 50;
  
  int minValue = DEFAULT_MIN_VALUE;
  int maxValue = DEFAULT_MAX_VALUE;
  int defaultValue = DEFAULT_CURRENT_VALUE;

  SeekBar seekBar;

  View view;
  
  D2dAudioManager am;
  int currentValue;
  
  /**
   * Holds the value that was persisted when the dialog opened. Cancel writes it back because
   * onProgressChanged has already overwritten the stored value during dragging.
   */
  int valueToRevertTo = DEFAULT_CURRENT_VALUE;
  
  EasyHandler handler = new EasyHandler();
  
  Context context;
  I18n i18n;
  
  public WhisperVolumePreference(Context mContext, AttributeSet attrs) {
    super(mContext, attrs);
    
    context = mContext;
    
    i18n = ((HandsFreePlusBase) context.getApplicationContext()).getI18n();    
    
    // Min and max come from the custom preference namespace and the default from the android
    // namespace. With no attributes, the field initial values 0, 100 and 50 stay in place.
    if (attrs != null) {
      minValue = attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_MIN_VALUE, DEFAULT_MIN_VALUE);
      maxValue = attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_MAX_VALUE, DEFAULT_MAX_VALUE);
      defaultValue = attrs.getAttributeIntValue(ANDROID_NS, ATTR_DEFAULT_VALUE, DEFAULT_CURRENT_VALUE);    
    }
  }

  @Override
  protected View onCreateDialogView() {
    am = new D2dAudioManager(context, handler);
    
    // Falls back to 85 when nothing is stored yet. The starting position comes from the persisted
    // value, not from the defaultValue attribute.
    currentValue = getPersistedInt(Constants.DEFAULT_VOLUME_SETTING);
    
    valueToRevertTo = currentValue;
    
    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
    view = inflater.inflate(R.layout.ui_whisper_volume_dialog, null);
        
    TextView tvWhisperVolumeDesc = (TextView) view.findViewById(R.id.tvWhisperVolumeDesc);
    tvWhisperVolumeDesc.setText(i18n.t("pref_whisper_volume_desc"));
    
    seekBar = (SeekBar) view.findViewById(R.id.sbSeekBar);
    seekBar.setMax(100);
    // The progress is set before the listener is attached, so loading the stored value neither
    // persists it again nor calls setVolume.
    seekBar.setProgress(currentValue);

    seekBar.setOnSeekBarChangeListener(this);    
    
    Button btnTest = (Button) view.findViewById(R.id.btnTest);
    
    // The button disables itself while the prompt plays so that taps cannot start overlapping
    // playback. The completion callback enables it again.
    btnTest.setOnClickListener(new View.OnClickListener() {      
      public void onClick(View v) {
        final Button btnTest = (Button) v;
        btnTest.setEnabled(false);
        
        am.stopPlaying();
        
        if (am.isScoConnected()) {
          am.disconnectSco();
        }
        
        // A fresh manager replaces the stopped one, and later slider moves and onDialogClosed act
        // on this new instance.
        am = new D2dAudioManager(context, handler);
        
        // playAudioFile runs on its own thread. Re-enabling the button is posted through handler
        // instead of being done on that thread.
        Thread tAudio = new Thread(new Runnable() {          
          public void run() {            
            am.playAudioFile(R.raw.test_audio_prompt, new D2dAudioManager.AudioCompletedListener() {
              
              public void onAudioCompleted() {
                handler.post(new Runnable() {                  
                  public void run() {
                    btnTest.setEnabled(true);
                  }
                });
              }
            });
          }
        });
        
        tAudio.start();
        
      }
    });
    
    return view;
  }

  public void setMaxValue(int max) {
    maxValue = max;
  }
  
  public void setMinValue(int min) {
    minValue = min;
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    
    if (am != null) {
      if (am.isPlayingAudio()) {
        am.stopPlaying();
      }
      am.disconnectSco();
    }

    // Example: the stored value is 85 and the user drags to 40, which is already persisted. Cancel
    // writes 85 back, while OK writes 40 again. On cancel, notifyChanged runs only when persisting
    // is on; on OK it always runs.
    if  (!positiveResult) {
      // the dialog was cancelled => revert to original volume
      if (shouldPersist()) {
        Logger.d("reverting whisper volume to " + valueToRevertTo);
        persistInt(valueToRevertTo);
        notifyChanged();
      }
    } else {
      // the dialog was saved => use new volume
      if (shouldPersist()) {
        Logger.d("updating whisper volume to " + currentValue);
        persistInt(currentValue);        
      }
      
      notifyChanged();
    }
  }

  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Every position, including the ones passed through while dragging, changes the live volume
    // and is persisted immediately, before the dialog's OK or Cancel.
    am.setVolume(progress);
    
    currentValue = progress;
    
    if (shouldPersist()) {
      Logger.d("updating whisper volume to " + currentValue);
      persistInt(currentValue);        
    }
  }

  public void onStartTrackingTouch(SeekBar seekBar) {}

  public void onStopTrackingTouch(SeekBar seekBar) {}
}
