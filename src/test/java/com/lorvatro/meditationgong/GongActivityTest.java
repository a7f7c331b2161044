/*
 * Drives the gong activity under Robolectric on the main looper's simulated clock and checks its
 * button, progress bar, fonts, menu and alarm-stream sound. setUp launches the activity through
 * the launcher intent, registers an hour-long fake for the bowl sound and records any MediaPlayer
 * the code creates. Each test taps the button and advances time with idle, so timer ticks, the tap
 * window and the session end fire as simulated minutes pass. It then asserts on button text and
 * colour, the bar, player state, alarm volume or toast.
 */
package com.lorvatro.meditationgong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GongActivityTest {

	private Context context;
	private GongActivity activity;
	private Button button;
	private ProgressBar bar;
	private AudioManager audioManager;
	/**
	 * Set by the create listener in setUp and null until the activity creates a player, so
	 * assertNull on it means no gong was started.
	 */
	private MediaPlayer player;
	/**
	 * The bowl sound's data source, the key for its fake media info and, in one test, its injected
	 * load failure.
	 */
	private DataSource sound;

	@Before
	public void setUp() throws Exception {
		// Keeps the progress animations from driving the looper past the time asked for.
		ValueAnimator.setDurationScale(0);
		context = RuntimeEnvironment.getApplication();
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		sound = DataSource.toDataSource(context, Uri.parse("android.resource://"
				+ context.getPackageName() + "/" + R.raw.singing_bowl_short));
		// One hour in milliseconds with no preparation delay, so a started gong stays STARTED
		// through a 25-minute idle and completes only during the later 60-minute one.
		ShadowMediaPlayer.addMediaInfo(sound, new ShadowMediaPlayer.MediaInfo(60 * 60 * 1000, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);

		// Started as the launcher starts it.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launched class must be GongActivity or a subclass, or asSubclass throws
		// ClassCastException.
		Class<?> launched = Class.forName(launch.getComponent().getClassName());
		activity = Robolectric.buildActivity(launched.asSubclass(GongActivity.class), launch)
				.setup().get();
		button = (Button) activity.findViewById(R.id.button_gong);
		bar = (ProgressBar) activity.findViewById(R.id.progressBar);
	}

	/**
	 * Advances the main looper clock by the total in seconds and runs every task due by then;
	 * idle(3, 1) moves it 181 seconds.
	 */
	private void idle(long minutes, long seconds) {
		ShadowLooper.idleMainLooper(minutes * 60 + seconds, TimeUnit.SECONDS);
	}

	/**
	 * Checks that a gong player exists on the alarm stream and is playing, and that the screen is
	 * back in its start state.
	 */
	private void assertGongPlayed() {
		assertNotNull("no gong", player);
		assertEquals(AudioManager.STREAM_ALARM, shadowOf(player).getTheAudioStreamType());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		assertEquals(View.INVISIBLE, bar.getVisibility());
		assertEquals(activity.getString(R.string.meditate_start), button.getText().toString());
	}

	@Test
	public void launchShowsStartWordHiddenBarAndAssetFont() {
		assertEquals(activity.getString(R.string.meditate_start), button.getText().toString());
		assertEquals(View.INVISIBLE, bar.getVisibility());
		TextView top = (TextView) activity.findViewById(R.id.topTextView);
		TextView bottom = (TextView) activity.findViewById(R.id.bottomTextView);
		assertEquals(View.VISIBLE, bottom.getVisibility());
		// The asset font, not the default one, on all three texts.
		assertNotSame(new TextView(activity).getTypeface(), top.getTypeface());
		assertSame(top.getTypeface(), button.getTypeface());
		assertSame(top.getTypeface(), bottom.getTypeface());
	}

	@Test
	public void tapStartsSessionAndMinuteTicksMoveTheBar() {
		button.performClick();
		assertEquals(activity.getString(R.string.meditate_busy), button.getText().toString());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.bottomTextView).getVisibility());
		assertEquals(View.VISIBLE, bar.getVisibility());
		int max = bar.getMax();
		// At 100 units a minute, as the 400 check below implies, this allows sessions of 10 to 24
		// minutes, so a 25-minute idle always passes the session end.
		assertTrue("max " + max, max >= 1000 && max <= 2400 && max % 100 == 0);

		// 181 seconds puts the clock just past the minute-3 tick, and with animations scaled to
		// zero the bar lands on its target at once.
		idle(3, 1);
		// At minute 3 the bar moves toward minute 4's mark.
		assertEquals(400, bar.getProgress());
		assertEquals(activity.getString(R.string.meditate_busy), button.getText().toString());
		assertNull(player);
	}

	@Test
	public void sessionEndRaisesMutedAlarmAndPlaysGong() {
		// A muted alarm stream must be raised to its maximum before the gong, while the nonzero
		// volume of 3 in a later test is left alone.
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
		button.performClick();
		idle(25, 0);
		assertGongPlayed();
		assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM),
				audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
		// The player lets go of its audio once the gong has played out.
		idle(60, 0);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void missingSoundShowsToast() {
		// Makes loading the sound fail with IOException; a player is still created and must end up
		// released.
		ShadowMediaPlayer.addException(sound, new IOException("gone"));
		button.performClick();
		idle(25, 0);
		assertEquals("Sound not found", ShadowToast.getTextOfLatestToast());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void secondTapWithinThreeSecondsCancelsTheSession() {
		button.performClick();
		// The second tap arms a red cancel prompt but does not stop the session.
		button.performClick();
		assertEquals(activity.getString(R.string.meditate_cancel), button.getText().toString());
		assertEquals(activity.getResources().getColor(R.color.red_error), button.getCurrentTextColor());

		// Two seconds keeps the next tap inside the three-second window, so that tap confirms the
		// cancel.
		idle(0, 2);
		button.performClick();
		assertEquals(activity.getString(R.string.meditate_start), button.getText().toString());
		assertEquals(activity.getResources().getColor(R.color.text), button.getCurrentTextColor());
		assertEquals(View.INVISIBLE, bar.getVisibility());
		idle(25, 0);
		assertNull("gong after cancel", player);
		assertEquals(activity.getString(R.string.meditate_start), button.getText().toString());
	}

	@Test
	public void loneTapDisarmsAfterThreeSecondsAndSessionStillGongs() {
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
		button.performClick();
		button.performClick();
		// Three seconds with no further tap close the window, which restores the busy text and
		// normal colour while the session keeps running.
		idle(0, 3);
		assertEquals(activity.getString(R.string.meditate_busy), button.getText().toString());
		assertEquals(activity.getResources().getColor(R.color.text), button.getCurrentTextColor());

		idle(25, 0);
		assertGongPlayed();
		assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
	}

	@Test
	public void optionsMenuInflatesSettingsAndConsumesIt() {
		// Both callbacks must return true: the menu is shown and the settings item counts as
		// handled.
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		MenuItem settings = menu.findItem(R.id.action_settings);
		assertEquals("Settings", settings.getTitle().toString());
		assertTrue(activity.onOptionsItemSelected(settings));
	}
}
