/*
 * Runs a meditation timer of random length and rings a singing-bowl sound when it ends. A button
 * tap starts the timer by queuing a TIMER_END message for the full duration and a self-repeating
 * TIMER_MINUTE message that moves a progress bar forward by 100 units per minute. The handler
 * processes these messages on the thread that created the activity. Tapping while the timer runs
 * opens a three-second cancel window: a second tap inside it removes all pending messages and
 * resets the screen, and if no second tap comes, TIMER_RESET_ABORTED restores the running label.
 * The click listener and the handler both read and write timerIsRunning, cancellationPending and
 * minutesRunning.
 */
package com.lorvatro.meditationgong;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Random;

public class GongActivity extends ActionBarActivity {

	/**
	 * Message codes for timerHandler, used as Message.what.
	 */
	private static final int TIMER_END = 1;
	private static final int TIMER_STARTED = 0;
	private static final int TIMER_MINUTE = 2;
	private static final int TIMER_RESET_ABORTED = 3;
	
	private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	Button buttonGong = (Button) findViewById(R.id.button_gong); 
        	ProgressBar timeProgressBar = (ProgressBar) findViewById (R.id.progressBar);
        	switch (msg.what) {
        	case TIMER_MINUTE:        		
				// Drops a tick that arrives after the timer has stopped, so the one-minute chain
				// is not rescheduled.
				if (!timerIsRunning) break; 
        		minutesRunning ++;
        		if (!cancellationPending) buttonGong.setText(R.string.meditate_busy);
        		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
	        		// Animates toward the end of the coming minute, so the bar leads the elapsed
	        		// time. For example, on the first tick minutesRunning becomes 1 and the bar
	        		// eases toward 200 out of a max of totalDuration*100.
	        		ObjectAnimator progressAnimation = ObjectAnimator.ofInt(timeProgressBar, "progress", (minutesRunning+1)*100);
		        	progressAnimation.setDuration (1*60*1000);
		        	progressAnimation.setInterpolator(new DecelerateInterpolator());
		        	progressAnimation.start();  
        		} else {
        			// Without ObjectAnimator, the bar jumps straight to the minutes already
        			// elapsed.
        			timeProgressBar.setProgress(minutesRunning*100);
        		}
				// The tick re-posts itself each minute until TIMER_END or a cancel removes it.
				Message timerMinute = timerHandler.obtainMessage(TIMER_MINUTE);
				timerHandler.sendMessageDelayed(timerMinute, 1*60*1000);
				break;
			case TIMER_END:
				// Plays the gong only for a timer that is still running, then clears any queued
				// ticks so the bar stays hidden.
				if (timerIsRunning) {
					playGong();
					timerIsRunning = false;	
					timerHandler.removeMessages(TIMER_MINUTE);
					timerHandler.removeMessages(TIMER_END);
					timeProgressBar.setVisibility(View.INVISIBLE);		
				}
				buttonGong.setText(R.string.meditate_start);
				break;
			case TIMER_RESET_ABORTED:
				// Acts only if the cancel window is still open; a confirming second tap removes
				// this message before it fires.
				if (cancellationPending) {
					buttonGong.setTextColor(getResources().getColor(R.color.text));
					cancellationPending = false;
					if (timerIsRunning)	buttonGong.setText(R.string.meditate_busy);
					else buttonGong.setText(R.string.meditate_start);
				}
				break;
			case TIMER_STARTED:
				break; // does nothing
        	}
        }
	};
	/**
	 * Length of the current session in minutes, from 10 to 24.
	 */
	private int totalDuration;
	private boolean timerIsRunning = false;
	private boolean cancellationPending = false;
	private int minutesRunning = 0;

	private void playGong() {
        final MediaPlayer mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_ALARM);
        AudioManager audioManager = (AudioManager) getSystemService (Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume (AudioManager.STREAM_ALARM);
        // A muted alarm stream is raised to its maximum so the gong can be heard. The new volume
        // stays set after playback.
        if (currentVolume == 0) {
        	currentVolume = audioManager.getStreamMaxVolume (AudioManager.STREAM_ALARM);
        }
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, currentVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE );
        try {
        	// Builds an android.resource URI that points to the raw sound inside this package.
        	mp.setDataSource(getApplicationContext(), Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.singing_bowl_short));
        	mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            		public void onPrepared(MediaPlayer player) {
                    player.start();
            }});
        	mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            		public void onCompletion(MediaPlayer player) {
                    player.release();
            }});
            // Preparation runs asynchronously; the listeners start playback once it is ready and
            // release the player when the sound finishes.
            mp.prepareAsync();
        } catch (IOException e) {
            // Releases the player on failure so it does not leak.
            mp.release();
            Toast.makeText(this, "Sound not found", Toast.LENGTH_SHORT).show();
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // Window features must be requested before the content view is set.
	    supportRequestWindowFeature(Window.FEATURE_NO_TITLE);	// Remove title bar
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gong);
		
		final Button button = (Button) findViewById(R.id.button_gong); 
		final ProgressBar timeProgressBar = (ProgressBar) findViewById (R.id.progressBar);
		
        // Find views and set custom font
		TextView tvTop = (TextView) findViewById(R.id.topTextView);
		TextView tvBottom = (TextView) findViewById(R.id.bottomTextView);
		Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/oxygen.otf");
		button.setTypeface(tf);
        tvTop.setTypeface(tf);
        tvBottom.setTypeface(tf);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!timerIsRunning) {
					minutesRunning = 0;
					timerIsRunning = true;
					Random rand = new Random();
					// nextInt(15) yields 0 to 14, so the duration is 10 to 24 minutes. For
					// example, 12 gives an end message after 720000 ms and a bar max of 1200.
					totalDuration = rand.nextInt(15)+10;
					button.setText(R.string.meditate_busy);
					Message timerEnd = timerHandler.obtainMessage(TIMER_END);
					timerHandler.sendMessageDelayed(timerEnd, totalDuration*60*1000);
					Message timerMinute = timerHandler.obtainMessage(TIMER_MINUTE);
					timerHandler.sendMessageDelayed(timerMinute, 1*60*1000);
					TextView bottomText = (TextView) findViewById(R.id.bottomTextView);
					bottomText.setVisibility(View.INVISIBLE);
					
					timeProgressBar.setMax(totalDuration*100);
					timeProgressBar.setProgress(0);
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						// The first tick arrives only after a minute, so the first minute is
						// animated here linearly from 0 to 100.
						ObjectAnimator progressAnimation = ObjectAnimator.ofInt(timeProgressBar, "progress", 100);
						progressAnimation.setDuration(1*60*1000);
						progressAnimation.setInterpolator(new LinearInterpolator());
						progressAnimation.start(); 
					}
					timeProgressBar.setVisibility(View.VISIBLE);		
				} else {
					// The first tap while running only arms cancellation, shown as a red cancel
					// label.
					if (!cancellationPending) {
						cancellationPending = true;
						button.setText(R.string.meditate_cancel);
						Message timerResetAborted = timerHandler.obtainMessage(TIMER_RESET_ABORTED);
						// If no second tap comes within three seconds, the handler restores the
						// normal label.
						timerHandler.sendMessageDelayed(timerResetAborted, 3*1000);
						button.setTextColor(getResources().getColor(R.color.red_error));
					} else {
						// A second tap inside the window stops everything: it removes every
						// pending timer message and resets the state and the UI.
						timerHandler.removeMessages(TIMER_RESET_ABORTED);
						timerHandler.removeMessages(TIMER_END);
						timerHandler.removeMessages(TIMER_MINUTE);
						timerHandler.removeMessages(TIMER_STARTED);
						timerIsRunning = false;
						cancellationPending = false;
						button.setTextColor(getResources().getColor(R.color.text));
						button.setText(R.string.meditate_start);
						timeProgressBar.setVisibility(View.INVISIBLE);		
					}
				}
				
			}
		});
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_gong, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// The settings item is consumed without doing anything else.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	 
}
