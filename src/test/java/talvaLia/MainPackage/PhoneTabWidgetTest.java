/*
 * Checks the main tabbed screen: which tab and hosted activity it opens on, with and without the
 * ACTIVETAB extra, and that its options menu items open the help and about dialogs. Each test
 * builds the activity through Robolectric's full lifecycle with setup.
 */
package talvaLia.MainPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PhoneTabWidgetTest
{
	@Test
	public void opensOnQuickSilenceWithThreeRealTabs()
	{
		PhoneTabWidget activity = Robolectric.buildActivity(PhoneTabWidget.class).setup().get();

		assertEquals(3, activity.getTabWidget().getTabCount());
		assertEquals(0, activity.getTabHost().getCurrentTab());
		assertTrue(activity.getCurrentActivity() instanceof SilenceForTimeActivity);
	}

	@Test
	public void opensOnMonitoringWhenAsked()
	{
		// Setting ACTIVETAB to MONITOR selects tab 1 instead of the default tab 0.
		Intent intent = new Intent().putExtra("ACTIVETAB", "MONITOR");
		PhoneTabWidget activity = Robolectric.buildActivity(PhoneTabWidget.class, intent).setup().get();

		assertEquals(1, activity.getTabHost().getCurrentTab());
		assertTrue(activity.getCurrentActivity() instanceof SilenceMonitorPreferencesActivity);
	}

	@Test
	public void optionsMenuOpensHelpAndAbout()
	{
		PhoneTabWidget activity = Robolectric.buildActivity(PhoneTabWidget.class).setup().get();
		// A PopupMenu supplies a real Menu to inflate into, because the activity's options menu is
		// not created on its own here.
		Menu menu = new PopupMenu(activity, null).getMenu();
		activity.onCreateOptionsMenu(menu);

		// The options panel feature id routes the item as a menu tap would, and a true result
		// means the activity handled it.
		assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.Help)));
		assertTrue(dialogText().startsWith("Congratulations on downloading The Silencer Lite"));

		assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.About)));
		assertTrue(dialogText().startsWith("The Silencer\nVersion 1.0"));
	}

	private static String dialogText()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Help and About both put their text in the same about_dialog_text view, so one helper can
		// read either dialog.
		return ((TextView) dialog.findViewById(R.id.about_dialog_text)).getText().toString();
	}
}
