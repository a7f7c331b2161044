package com.lorvatro.meditationgong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GongActivityTest {

	private Context context;
	private GongActivity activity;
	private Button button;
	private ProgressBar bar;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Started as the launcher starts it.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<?> launched = Class.forName(launch.getComponent().getClassName());
		activity = (GongActivity) Robolectric.buildActivity(launched.asSubclass(GongActivity.class), launch)
				.setup().get();
		button = (Button) activity.findViewById(R.id.button_gong);
		bar = (ProgressBar) activity.findViewById(R.id.progressBar);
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
}
