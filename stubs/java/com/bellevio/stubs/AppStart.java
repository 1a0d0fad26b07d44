package com.bellevio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellevio.hfp.MainRuntimeScreen;
import com.bellevio.stubs.phone.Phone;
import com.bellevio.stubs.server.StandInServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, not a test: does the phone's part for the app on Robolectric (its host here). With
 * the stand-in server and phone installed it launches MainRuntimeScreen as the launcher would,
 * starts each screen the app asks for, lets it run, prints the text the screen shows and saves a
 * picture of it as target/start.png. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		StandInServer.start();
		Phone.install(RuntimeEnvironment.getApplication());
		Activity top = Robolectric.buildActivity(MainRuntimeScreen.class).setup().get();
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
			Phone.pump();
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
			if (next != null && next.intent.getComponent() != null) {
				top = Robolectric.buildActivity(Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class), next.intent).setup().get();
			}
			Thread.sleep(10);
		}
		View screen = top.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		screen.draw(canvas);
		System.out.println("== " + top.getClass().getSimpleName());
		printText(screen);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (!dialog.isShowing()) continue;
			View window = dialog.getWindow().getDecorView();
			canvas.save();
			canvas.translate((shot.getWidth() - window.getWidth()) / 2f, (shot.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
			canvas.restore();
			System.out.println("== dialog");
			printText(window);
		}
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== picture: target/start.png");
		StandInServer.stop();
	}

	private static void printText(View mView) {
		if (mView.getVisibility() != View.VISIBLE) return;
		if (mView instanceof TextView && ((TextView) mView).getText().length() > 0) {
			System.out.println(((TextView) mView).getText());
		}
		if (mView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) mView).getChildCount(); i++) printText(((ViewGroup) mView).getChildAt(i));
		}
	}
}
