/*
 * Drives a spoken command round trip: a button plays a prompt and beep, pings the server on a
 * worker thread and starts voice activity detection. The VAD reports progress through the handler,
 * which redraws the status line, recorded size and a countdown bar. On completion it beeps and
 * uploads the recorded audio on another thread. The server's JSON reply is turned back into a
 * handler message, so the recognised text lands in the status line. Other buttons replay the
 * recording, repeat the upload, or (hidden) encode a raw resource to an AMR file with the native
 * encoder.
 */
package com.bellevio.hfp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellevio.amrencoder.SWIGTYPE_p_void;
import com.bellevio.amrencoder.amr_encoder;
import com.bellevio.audio.D2dAudioManager;
import com.bellevio.audio.Vad;
import com.bellevio.http.HttpHelper;
import com.bellevio.http.HttpPostObj;
import com.bellevio.http.UrlFactory;
import com.bellevio.model.EasyHandler;
import com.bellevio.utils.CodecUtils;
import com.bellevio.utils.FileUtils;
import com.bellevio.utils.Logger;
import com.bellevio.utils.StringUtils;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class RoundTripTest extends Activity  {

    HttpHelper httpHelper;
    HttpHelper httpHelperPing;
    Vad vad;
    D2dAudioManager am;
    EasyHandler handler;

    GraphView mSpeechGraphView;
    /**
     * Countdown bar: onCreate gives it a maximum of 500 and starts it full, and updateUI feeds it
     * each new_timeout_value.
     */
    GraphView mTimerGraphView;

    /**
     * Phrases shown to the user, one per line; their count also sets the minimum line count of the
     * options view.
     */
    String[] menuOptions = {
            "send an email",
            "send an email to bob smith",
            "weather",
            "facebook",
            "twitter",
            "Reminder",
            "Goodbye",
            "Hangup",
            "Main Menu"
    };

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.roundtrip);

        // A plain EasyHandler for the audio manager and HTTP helper; the handler field is replaced
        // below by the subclass that reacts to updates.
        handler = new EasyHandler();
        am = new D2dAudioManager(getApplicationContext(),handler);
        httpHelper = new HttpHelper(getApplicationContext(),handler);

        // Both bars are drawn 10 px from the left and 100 px from the top of their own view; only
        // the timer bar is added to the layout.
        mSpeechGraphView = new GraphView(this,10,100);
        mTimerGraphView = new GraphView(this,10,100);
        mTimerGraphView.setMaxValue(500);
        mTimerGraphView.setValue(500);

        LinearLayout mMainLayout = (LinearLayout) findViewById(R.id.linearLayout1);
        mMainLayout.addView(mTimerGraphView);

        // populate the options you can say
        // {@todo} dynamically adjust the view size based on the number of options
        TextView tvOptions = (TextView) findViewById(R.id.tvOptionsYouCanSay);        
        // Reserves one line per menu phrase so the joined list below is not cut short.
        tvOptions.setMinLines(menuOptions.length);
        tvOptions.setText(StringUtils.join(menuOptions, "\n"));

        // Replaces the handler field before Vad is built, so the Vad and any later HttpHelper are
        // given this subclass and its update handling.
        handler = new EasyHandler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                Bundle updateInfo = msg.getData();

                int updateType = updateInfo.getInt("update_type");

                if(updateType == EasyHandler.UPDATE_TYPE_VAD_IN_PROGRESS)
                {
                    updateUI(updateInfo);
                }
                else if(updateType == EasyHandler.UPDATE_TYPE_VAD_COMPLETE)
                {
                    // On completion the final numbers are drawn first, then the beep marks the end
                    // of listening and the recording is uploaded for recognition.
                    updateUI(updateInfo);
                    am.playAudioFile(R.raw.short_beep);
                    doSpeechRecOnResponse();
                }
                else if(updateType == EasyHandler.UPDATE_TYPE_RECOGNITION_RECEIVED)
                {
                    // Recognition text posted back by the upload worker thread is shown here, on
                    // the handler's thread.
                    updateUI(updateInfo);
                }
            }
        };

        vad = new Vad(am,getApplicationContext(),handler);

        Button mDetect = (Button) findViewById(R.id.DetectSpeech);
        mDetect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Logger.d("calling startVad from UI ");
                // A fresh helper is made on each click, so each ping thread has its own instance.
                httpHelperPing = new HttpHelper(getApplicationContext(),handler);
                // The ping runs off the UI thread so network latency does not hold up the prompt;
                // nothing waits for it to finish.
                Thread pingServer = new Thread(new Runnable() {
					public void run() {
		                httpHelperPing.pingHTTPServer();				
					}
				});
    			pingServer.start();  
    			
    			am.playAudioFile(R.raw.what);
    			am.playAudioFile(R.raw.short_beep);
                           
                // 3000 and false are passed as they stand; progress and completion come back as
                // the handler messages dealt with above.
                vad.startCommandAndControlVad(3000,false);

                // cleanUp runs as soon as startCommandAndControlVad returns.
                am.cleanUp();

            }
        });

        Button mPost = (Button) findViewById(R.id.btnPostToHttp);
        mPost.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Logger.d("Posting to HTTP");
                // Re-sends whatever vad last recorded; with no recording yet the method only logs.
                doSpeechRecOnResponse();
            }
        });

        Button mTestAmr = (Button) findViewById(R.id.btnTestAmr);
        /* go away - force it */
        mTestAmr.setVisibility(View.GONE);
        mTestAmr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger.d("testAmr");
                testAmr();
                Logger.d("done");
            }
        });
        
        Button mPlay = (Button) findViewById(R.id.btnPlayAudio);
        mPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Plays the VAD's last recording back; the vector is passed to playAudioVector
                // without a null check.
                am.playAudioVector(vad.getRecordedData());
                am.cleanUp();
            }
        });

    }

	/**
	 * A null recording vector is only logged. Otherwise the recording is posted to the test bench
	 * API on its own thread, as the recogniser posts its audio, and when the response has a
	 * "recognition_response" string, that text is posted as update type 1002 so the status line
	 * shows it.
	 */
	private void doSpeechRecOnResponse()
	{
	    Logger.d("about to upload to http");
	    // The vector is read once here on the calling thread and captured by the worker below.
	    final Vector<D2dAudioManager.AudioHolder> mVectorBuffer = vad.getRecordedData();
	    if(mVectorBuffer == null)
	    {
	        Logger.e("Null pointer accessing vector of data");
	        return;
	    }

        Thread mComplete = new Thread(new Runnable() {
            public void run() {
                // The audio goes in the "audio" field of a post to the test bench endpoint.
                HttpPostObj mPostObj = new HttpPostObj(getApplicationContext(), UrlFactory.API_TEST_BENCH);
                mPostObj.setAudioVector("audio", mVectorBuffer);
                // Starting from an empty object means a failed post or an unparseable reply leaves
                // has() false below, so nothing is sent to the UI.
                JSONObject recognitionResponse = new JSONObject();
                try {
                    // Any exception from posting, from getHfpResponse or from JSON parsing is
                    // caught by the broad catch below.
                    recognitionResponse = new JSONObject(new HttpHelper(getApplicationContext(), handler).postToHttp(mPostObj).getHfpResponse());
                } catch (Exception e) {
                    Logger.e("Exception reading the test bench response as json");
                }

                // act on the recognition results, if any
                // {@todo} better way to know if we've got the right kind of data back ?
                if(recognitionResponse.has("recognition_response"))
                {
                    String mText = null;
                    try {
                        mText = recognitionResponse.getString("recognition_response");

                        Bundle recBundle = new Bundle();
                        recBundle.putInt("update_type", EasyHandler.UPDATE_TYPE_RECOGNITION_RECEIVED);
                        recBundle.putString("recognition_result",mText);

                        // The result goes through the handler rather than touching views from this
                        // worker thread, since Android views must be changed on the thread that
                        // owns them.
                        Message msg = handler.obtainMessage();
                        msg.setData(recBundle);
                        handler.sendMessage(msg);
                    } catch (JSONException e) {
                        Logger.e("Exception parsing json obj");
                        e.printStackTrace();
                    }
                }
                Logger.d("upload complete");
            }
        });
        mComplete.start();
  	}
	
    /**
     * Renders a handler Bundle: VAD updates set the status line, recorded size and countdown bar,
     * and recognition updates put the text in the status line. A null Bundle or any other update
     * type changes nothing.
     */
    private void updateUI(Bundle bundleInfo)
    {
        if(bundleInfo != null)
        {
            long lLastSpeechFoundAt = 0;
            long lEndOfSpeechFoundAt = 0;
            double lLastSpeechIntensity = 0;
            long lNewTimerValue = 0;
            double lTotalRecorded = 0;

            int updateType = bundleInfo.getInt("update_type");
            if( updateType == EasyHandler.UPDATE_TYPE_VAD_IN_PROGRESS
                    ||  updateType == EasyHandler.UPDATE_TYPE_VAD_COMPLETE)
            {
                lLastSpeechFoundAt = bundleInfo.getLong("last_speech_found_at");
                lEndOfSpeechFoundAt = bundleInfo.getLong("end_of_speech_found_at");
                lLastSpeechIntensity = bundleInfo.getDouble("last_speech_intensity");
                lNewTimerValue =  bundleInfo.getLong("new_timeout_value");
                // Read with getLong and widened to double so the kilobyte division below keeps
                // fractions.
                lTotalRecorded = bundleInfo.getLong("total_bytes_recorded");

                 // do stuff with the values ...
                TextView tvOverallStatus = (TextView) findViewById(R.id.tvOverallStatus);
                String mOverallStatus = "STATUS : "          ;
                // Status order: NO SPEECH YET while last_speech_found_at is 0 or less; once
                // positive, END OF SPEECH FOUND if end_of_speech_found_at is also positive,
                // otherwise SPEECH with the intensity truncated, so 63.8 shows as SPEECH 63.
                if(lLastSpeechFoundAt > 0)
                {
                    if(lEndOfSpeechFoundAt > 0)
                    {
                        mOverallStatus = "STATUS : END OF SPEECH FOUND";
                    }
                    else
                    {
                        mOverallStatus = "STATUS : SPEECH "+(int)lLastSpeechIntensity;
                    }
                }
                else
                {
                    mOverallStatus = "STATUS : NO SPEECH YET";
                }
                tvOverallStatus.setText(mOverallStatus);

                TextView tvTotalRecorded = (TextView) findViewById(R.id.tvTotalRecorded);
                String mTotalRecorded = "Total Recorded : 0k";

                if(lTotalRecorded > 0)
                {
                    // Bytes to kilobytes with at most two decimals: 1536 bytes shows 1.5k, 1000
                    // bytes shows 0.98k, and 0 keeps the fixed 0k text.
                    double mTotalKRecorded = lTotalRecorded / 1024;
                    DecimalFormat df = new DecimalFormat("#.##");
                    mTotalRecorded = "Total Recorded : "+df.format(mTotalKRecorded)+"k";
                }
                tvTotalRecorded.setText(mTotalRecorded);
                // A timeout of 250 against the maximum of 500 draws the bar at half the available
                // width.
                mTimerGraphView.setValue(lNewTimerValue);
           }
            else if(updateType == EasyHandler.UPDATE_TYPE_RECOGNITION_RECEIVED)
            {
                Logger.d("Recognition result received");
                String result = bundleInfo.getString("recognition_result");

                // update the UI to let the user know what's happening
                TextView tvOverallStatus = (TextView) findViewById(R.id.tvOverallStatus);
                // Overwrites the status line; the next VAD update replaces it again.
                tvOverallStatus.setText(result);
            }
        }

    }


    // encode a raw audio resource to an AMR file
    private void testAmr()
    {
        // The native encoder state is created once, passed to every encodeToAMR call and released
        // by Encoder_Interface_exit after the streams are closed.
        SWIGTYPE_p_void amr = amr_encoder.Encoder_Interface_init(0);
        DataInputStream inStream = new DataInputStream( getApplicationContext().getResources().openRawResource(R.raw.done));
        
        String fullFileName = FileUtils.fullFilePathFromName(getApplicationContext(),"email_amr_encoded_swap2.amr");
        // 160 samples per frame, the AMR narrowband frame size; outBuffer has the same length and
        // is reused for each encoded frame.
        short[] mSourceBuf = new short[160];
               
        int totalbytesencoded=0;
        byte [] outBuffer = new byte[160];
        FileOutputStream fOS = null;
        
        try {
            fOS = new FileOutputStream(fullFileName);
            // The AMR file header is written before any frame so readers recognise the storage
            // format.
            fOS.write("#!AMR\n".getBytes());
            
            // available() counts bytes, while each frame reads 160 shorts, so a frame needs 320.
            while(inStream.available() > (2*mSourceBuf.length-1))
            {
                    for(int i=0;i < outBuffer.length;i++)
                    {
                        // The bound uses outBuffer.length, which equals the 160 of mSourceBuf;
                        // readShort takes two bytes per sample, big-endian, so the resource is
                        // read as big-endian 16-bit audio.
                        mSourceBuf[i] =  inStream.readShort();                    
                    }
    
                    int bytesencoded = 0;
    		        // Encodes one frame at 4.75 kbit/s; only the returned byte count of outBuffer
    		        // is written, so bytes left over from a longer earlier frame are never copied.
    		        bytesencoded =  amr_encoder.encodeToAMR(amr,CodecUtils.AMR_4_75KBPS, mSourceBuf, outBuffer, 1);
    
                    totalbytesencoded += bytesencoded;
                    fOS.write(outBuffer,0,bytesencoded);
            }
            
            // Bytes at the end of the resource that fall short of a full frame are neither encoded
            // nor counted.
            Logger.d("total bytes encoded "+totalbytesencoded);
            
        } catch (IOException e) {
            // A read or write failure ends the loop early; whatever was written so far stays in
            // the file.
            Logger.e("Exception in decode loop",e);
            e.printStackTrace();
        } finally {
            try {
                // Both streams are closed even after a failure, and a close error is swallowed.
                inStream.close();
                if (fOS != null) fOS.close();
            } catch (IOException e) {
            }
        }
        
        amr_encoder.Encoder_Interface_exit(amr); 
    }
    
    static {
        // Loads the native amrencoder library when the class is first initialised, before any
        // amr_encoder call in testAmr can run.
        System.loadLibrary("amrencoder");
    }
    
    /**
     * Draws a single horizontal red bar whose length scales a value against maxNotionalValue,
     * across the view's width less a margin of rectLeft on each side.
     */
    class GraphView extends View
    {
        Context context;

        int maxNotionalValue = 100;
        float barWidth = 20;

        float rectLeft = 10;
        float rectWidth = 100;
        // derived
        float rectRight = rectLeft + rectWidth;

        float rectTop = 50;

        // derived
        float rectBottom = rectTop + barWidth;

        int color = Color.RED;

        /**
         * Sets the bar's left margin and top; the bottom is recomputed because the field
         * initialiser used the default top of 50.
         */
        public GraphView(Context mContext,float startLeft,float startTop)
        {
            super(mContext);
            this.context = mContext;
            rectLeft = startLeft;
            rectTop = startTop;
            rectBottom = rectTop + barWidth;

        }

        /**
         * Only affects later setValue calls; the current bar width is not recomputed.
         */
        public void setMaxValue(int max)
        {
            this.maxNotionalValue = max;
        }

        public void setColor(int mColor)
        {
            this.color = mColor;
        }

        public void setValue(float value)
        {
            // The width is the value's share of the maximum times the drawable width: with a 500
            // px view, a left margin of 10 and a maximum of 500, a value of 250 gives 0.5 × 480 =
            // 240, so the bar ends at 250.
            rectWidth = (value / maxNotionalValue) * maxBarWidth();
            rectRight = rectLeft + rectWidth;

            // {@todo} call only the minimum to inVALIDATE to improve efficiency ?
            invalidate();
        }

        private float maxBarWidth()
        {
            int maxWidth = this.getWidth();
            // Leaves a margin of rectLeft on both sides of the bar.
            return(maxWidth - (2*rectLeft));
        }


        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);

            Paint mPaint = new Paint();
            mPaint.setColor(Color.RED);

            // Draws from the stored rectangle, so new values reach the screen only after setValue
            // calls invalidate.
            canvas.drawRect(rectLeft, rectTop, rectRight, rectBottom, mPaint);
        }
    }

}
