/*
 * Launches the tab screen under Robolectric with the test calendar provider registered, draws its
 * window into a bitmap, writes it as a PNG file and prints the path.
 */
package talvaLia.MainPackage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import host.CalendarProvider;

/**
 * Starts the app under Robolectric as the launcher does and saves the screen to
 * target/screenshot.png. Named so that the plain test run leaves it out: the README's start
 * command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		// Registered first so the calendar tab can query calendars when the screen is built.
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
		PhoneTabWidget activity = Robolectric.buildActivity(PhoneTabWidget.class).setup().get();
		View screen = activity.getWindow().getDecorView();
		// Native graphics mode makes the view really render, so the bitmap holds the drawn screen
		// at the window's measured size.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// The quality argument has no effect for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot saved to " + file.getAbsolutePath());
	}
}
