package com.LanvaTro.dirchihaja;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its Android host here: the manifest's launcher activity,
 * with its playlist loaded, then prints what the screen shows. Run it with the README's start
 * command; the plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerLauncher {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Services.reset();
		android.content.Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch)
				.setup().get();
		final RecyclerView list = (RecyclerView) activity.findViewById(R.id.playlist);
		Services.runUntil(() -> list.getChildCount() > 0);

		System.out.println("== " + activity.getTitle() + " (" + launch.getComponent().getShortClassName() + ")");
		for (int id : new int[] {R.id.info_button, R.id.download_button, R.id.delete_button}) {
			TextView button = (TextView) activity.findViewById(id);
			System.out.println("[" + button.getText() + (button.isEnabled() ? "]" : " (disabled)]"));
		}
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
		}
	}
}
