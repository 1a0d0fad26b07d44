/*
 * A manual bench for timing a record-and-respond cycle. Start plays a prompt and pings the server
 * on one thread; once the ping is done, it beeps and records to tmp.wav on another. Stop ends the
 * recording, plays a beep and a wait sound on a third thread, reports the chosen file's size and
 * prints the SplitTimer's marks. The two seek bars only set maxFileSizeInBytes and serverDelay,
 * which appear in a timer mark. One SplitTimer spans a run until Clear or the next Start resets
 * it.
 */
package com.bellevio.hfp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bellevio.audio.D2dAudioManager;
import com.bellevio.http.HttpHelper;
import com.bellevio.model.EasyHandler;
import com.bellevio.utils.FileUtils;
import com.bellevio.utils.Logger;
import com.bellevio.utils.SplitTimer;

import java.io.DataOutputStream;
import java.io.InputStream;

public class TestBench extends Activity {

    D2dAudioManager am;
    HttpHelper httpHelper;
    EasyHandler handler;
    InputStream is;
    DataOutputStream mStreamOut;
    /**
     * Shared stopwatch: startSequence resets it, each step adds a named mark, and stopRecording
     * prints the summary.
     */
    SplitTimer st;
    Thread sequenceThread;
    Thread recorderThread;

    /**
     * Set from the size seek bar in bytes, that is kilobytes × 1024.
     */
    private long maxFileSizeInBytes;
    /**
     * Milliseconds, as shown on its label; it is only reported in a timer mark.
     */
    private int serverDelay;

    TextView tvOutput;



    boolean bCurrentlyUploading = false;
    boolean bUploading;

    /**
     * Called when the activity is first created.
     */
    @Override
    
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        tvOutput = (TextView) findViewById(R.id.tvOutput);

        st = new SplitTimer();

        handler = new EasyHandler();
        am = new D2dAudioManager(getApplicationContext(),handler);
        // This helper shares the handler with the audio manager and is reused by every ping.
        httpHelper = new HttpHelper(getApplicationContext(),handler);
        setupButtons();

    }
    
 

    /**
     * This runs on the caller's thread, the UI thread when started from the button. The recording
     * thread waits for the ping, so a slow server holds up the beep and the recording, not the screen.
     */
    protected void startSequence() 
    {
        // Reset first so the summary covers only this run.
        st.reset();
        st.mark("playing prompt");
        outputToScreen("Playing intro");

        Thread pingServer = new Thread(new Runnable() {
            public void run() {
                httpHelper.pingHTTPServer();
            }
        });
        pingServer.start();

        am.playAudioFile(R.raw.you_can_say_yes_or_no);
        // The recorder is initialised here, on the caller's thread, before the recording thread
        // starts using it.
        am.initRecorder();

        Thread mRecThread = new Thread(new Runnable() {

            public void run() 
            {
                try {
                    // Blocks until the ping thread ends, so the beep and the recording start only
                    // after pingHTTPServer has returned.
                    pingServer.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                am.playAudioFile(R.raw.short_beep);
                // The recording lands in tmp.wav, the file used by the play button and by the
                // recorded-file option.
                am.recordAudioToFile("tmp.wav");
                Logger.d("recorder thread exiting");
            }
        });
        
        mRecThread.start();
        outputToScreen("Recording");


        // This mark is taken as soon as the thread is started, so it does not include the ping
        // wait or the beep.
        st.mark("starting recording");

        
        
    } // start
    


    protected void stopRecording() 
    {
        bUploading = true;
        am.stopRecording();
        st.mark("stopping recording");

        // The beep and wait sound play on their own thread, so the size check and timer marks
        // below go on meanwhile.
        Thread waitingSound = new Thread(new Runnable() {
            public void run() {
                am.playAudioFile(R.raw.short_beep);
                am.playAudioFile(getSelectedWaitSound());
            }
        });

        waitingSound.start();

        outputToScreen("Stopped Recording");
        // Size of tmp.wav or sample_file.wav, depending on the radio buttons, shown in whole
        // kilobytes: 5000 bytes is reported as 4k.
        long mFileSize = FileUtils.getFileSize(getApplicationContext(),FileUtils.fullFilePathFromName(getApplicationContext(), getSelectedFileToUpload()));
        int mFileSizeInt = (int) (mFileSize / 1024);
        
        outputToScreen("Recorded File size is "+mFileSizeInt+"k");


        // Reports the slider settings, so a maxFileSizeInBytes of 81920 shows as max:80.
        st.mark("starting upload max:"+(maxFileSizeInBytes/1024)+" delay:"+serverDelay);
        am.stopPlaying();
        outputToScreen("Upload Complete");
        st.mark("Upload complete");
        outputToScreen(st.printSummary());

        try {
            // Waits for the sound thread to end before returning.
            waitingSound.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    } // stop


    
    /**
     * Adds text to the output area.
     * @param mStringToAppend
     */
    public void outputToScreen(String mStringToAppend)
    {
        // Appends after a newline, so the first line added to an empty view is preceded by a blank
        // line.
        String oldText = (String) tvOutput.getText();
        String newText = oldText + "\n"+mStringToAppend;
        final ScrollView sv = (ScrollView) findViewById(R.id.ScrollView01);
        // Scrolls before the new text is set, so the offset is based on the previous content.
        sv.scrollTo(0, sv.getMaxScrollAmount());
        tvOutput.setText(newText);
    }
  
    public void clearOutput()
    {
        // Clearing also resets the SplitTimer, so the next set of marks starts afresh.
        st.reset();
        tvOutput.setText("");
    }

    /**
     * Setups a listeners for each button action
     */
    public void setupButtons()
    {
          Button btnStartSequence = (Button) findViewById(R.id.btnStartSequence);
        btnStartSequence.setOnClickListener(new View.OnClickListener() {

                  public void onClick(View arg0) {
                      startSequence();
                  }
                });
          
          Button btnStopRecording = (Button) findViewById(R.id.btnStopRecording);
        btnStopRecording.setOnClickListener(new View.OnClickListener() {

                public void onClick(View arg0) {
                    stopRecording();
                }
              });
        
        
        Button btnPlayTemp = (Button) findViewById(R.id.btnPlayTmpFile);
        btnPlayTemp.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                Logger.d("playing tmp file");
               am.playAudioFile(FileUtils.fullFilePathFromName(getApplicationContext(), "tmp.wav"));
            }
        });
        
	    Button btnClearLog = (Button) findViewById(R.id.btnClearLog);
	    btnClearLog.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	            clearOutput();
	        }
	    });
        
        
        //*************** file size **************************
        SeekBar skFileSize = (SeekBar) findViewById(R.id.sbMaxFileSize);        
        skFileSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
            {
                Logger.d(" max file size changed to "+progress);
                maxFileSizeChanged(progress);
            }
    
            public void onStartTrackingTouch(SeekBar seekBar) {
                
            }
    
            public void onStopTrackingTouch(SeekBar seekBar) {
                
            }
        });
        skFileSize.setPadding(20,0,20,0);
        // The direct call sets the field and label even if the bar was already at 80 and no change
        // event fires; 80 means 81920 bytes.
        skFileSize.setProgress(80);
        maxFileSizeChanged(80);
        
        //*************** server delay **************************
        SeekBar skServerDelay = (SeekBar) findViewById(R.id.sbServerDelay);
        skServerDelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
            {
                Logger.d(" server delay changed to "+progress);
                serverDelayChanged(progress);
            }
    
            public void onStartTrackingTouch(SeekBar seekBar) {
                
            }
    
            public void onStopTrackingTouch(SeekBar seekBar) {
                
            }
        });
        skServerDelay.setPadding(20,0,20,0);
        skServerDelay.setProgress(500);
        // As with the size bar, the direct call makes sure serverDelay and its label become 500.
        serverDelayChanged(500);

        Spinner mSpinner = (Spinner) findViewById(R.id.ChangeSound);
        String [] mArray = {"Fast","Medium","Slow","Soft Beeps","Soft Bells"};
        ArrayAdapter<String> mArrayAdapter = new ArrayAdapter<String>(getApplicationContext(),android.R.layout.simple_spinner_item,mArray);
        mArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(mArrayAdapter);
        // Selects the third entry, Slow.
        mSpinner.setSelection(2);
    } // buttons
    
    private void maxFileSizeChanged(int progress)
    {
        // Kilobytes to bytes: progress 80 gives 81920.
        maxFileSizeInBytes = progress * 1024;
        TextView tvMaxFileSize = (TextView) findViewById(R.id.tvMaxFileSize);
        tvMaxFileSize.setText("Max File Size to upload "+progress+"k");    
    }
    
    private void serverDelayChanged(int progress)
    {
        serverDelay = progress;
        TextView tvServerDelay = (TextView) findViewById(R.id.tvServerDelay);
        tvServerDelay.setText("Server delay "+progress+"ms");
    }
    
    private String getSelectedFileToUpload()
    {
        RadioButton rbRecorderFile = (RadioButton) findViewById(R.id.radio_recorded);
        RadioButton rbSampleFile = (RadioButton) findViewById(R.id.radio_stock_audio);
        // tmp.wav when the recorded option is checked; every other case, including neither being
        // checked, gives sample_file.wav.
        return rbRecorderFile.isChecked() ? "tmp.wav" : rbSampleFile.isChecked() ? "sample_file.wav" : "sample_file.wav" ;
    }

    
    private int getSelectedWaitSound()
    {
        // The wait sound played after the stop beep is always the done resource.
        return(R.raw.done);
    }

}
