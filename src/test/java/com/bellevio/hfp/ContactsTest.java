/*
 * Drives the app as a user would under Robolectric: launch and log in, then open Settings and
 * Contacts, then upload everything or a picked set. Each test then checks three places: the
 * dialogs and rows on screen, the server's list fetched from StandInServer with the user's token,
 * and the local contacts table. StandInServer starts once for the class, and each test installs
 * Phone with the default or a generated address book before starting the app. Uploads run on
 * AsyncTask threads, so the helpers poll with Phone.runUntil instead of assuming the work is done.
 */
package com.bellevio.hfp;

import static com.bellevio.hfp.UserSteps.back;
import static com.bellevio.hfp.UserSteps.closeHelp;
import static com.bellevio.hfp.UserSteps.idle;
import static com.bellevio.hfp.UserSteps.launchAndLogIn;
import static com.bellevio.hfp.UserSteps.open;
import static com.bellevio.hfp.UserSteps.openSettings;
import static com.bellevio.hfp.UserSteps.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bellevio.model.D2dContactList;
import com.bellevio.model.D2dUser;
import com.bellevio.stubs.phone.Phone;
import com.bellevio.stubs.server.StandInServer;
import com.bellevio.utils.I18n;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 10 and 11: uploading the address book, all of it or the contacts picked, and the contact
 * list's upload and download under them (model/D2dContactList).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/**
	 * The address book file that the last test copies with Bob Baker hidden.
	 */
	private static final File BOOK = new File("stubs/data/contacts.txt");
	private Application app;
	private I18n texts;
	private MainRuntimeScreen main;
	private ActivityController<UploadContactsScreen> uploadScreen;

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start();
	}

	@Before
	public void installPhone() {
		app = RuntimeEnvironment.getApplication();
		// Installed again for every test, before startApp, so the app sees this Phone from its
		// first launch.
		Phone.install(app);
		// The cast requires the test application to be HandsFreePlusBase; this is the same
		// translator that gives the screens their texts.
		texts = ((HandsFreePlusBase) app).getI18n();
	}

	/** Launches the app, logs in and closes the first-run help screen. */
	private void startApp() throws Exception {
		main = launchAndLogIn().get();
		closeHelp(main);
	}

	/** Settings, then its Contacts entry. */
	private UploadContactsScreen openContacts() {
		PreferencesScreen settings = openSettings(main);
		// Position 1 of the settings list is the Contacts entry; the class-name check below fails
		// if that order changes.
		settings.getListView().performItemClick(null, 1, 1);
		Intent contacts = shadowOf(settings).getNextStartedActivity();
		assertEquals(UploadContactsScreen.class.getName(), contacts.getComponent().getClassName());
		// Robolectric does not start the next activity by itself, so it is built from the captured
		// intent and taken through setup.
		uploadScreen = Robolectric.buildActivity(UploadContactsScreen.class, contacts).setup();
		return uploadScreen.get();
	}

	private PickContactsScreen openPicker(UploadContactsScreen mUpload) throws Exception {
		mUpload.findViewById(R.id.btnSelectContacts).performClick();
		PickContactsScreen picker = open(mUpload, PickContactsScreen.class, 5004);
		// The picker fills its adapter asynchronously, so the test waits up to 10 s before reading
		// rows.
		assertTrue(Phone.runUntil(() -> picker.getListAdapter() != null, 10000));
		return picker;
	}

	/** The rows the pick list shows, each name followed by x when its check box is ticked. */
	private static String rows(PickContactsScreen mPicker) {
		ListView list = mPicker.getListView();
		// The ListView has no child views until populateItems lays them out, so without this call
		// the loop would find no rows.
		shadowOf(list).populateItems();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			sb.append(((TextView) row.findViewById(R.id.tvContactDisplayName)).getText())
					.append(((CheckBox) row.findViewById(R.id.chkSelected)).isChecked() ? " x" : "").append(", ");
		}
		return sb.toString();
	}

	private static void tapRow(PickContactsScreen mPicker, int mPosition) {
		shadowOf(mPicker.getListView()).performItemClick(mPosition);
		// idle lets the work posted by the click run before the rows are read again.
		idle();
	}

	/** Saves the picks (confirming), hands 1112 back and waits for the upload's closing dialog. */
	private AlertDialog saveAndUpload(UploadContactsScreen mUpload, PickContactsScreen mPicker) throws Exception {
		mPicker.findViewById(R.id.btnSaveContactList).performClick();
		idle();
		// Save first asks for confirmation, and only its positive button sends the picks on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// 1112 is the result after a save, against the 1111 that a cancel gives in the test below.
		assertEquals(1112, shadowOf(mPicker).getResultCode());
		back(mUpload, mPicker);
		return uploadOutcome();
	}

	private AlertDialog uploadOutcome() throws Exception {
		String success = texts.t("upload_contacts_title_success"), fail = texts.t("upload_contacts_title_fail");
		assertTrue(Phone.runUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Either title ends the wait and the caller checks which it was. The dialog must also
			// be showing, because the latest dialog can be the progress spinner or an older one.
			return d.isShowing() && d instanceof AlertDialog && (success.equals(title(d)) || fail.equals(title(d)));
		}, 20000));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String title(Dialog mDialog) {
		return String.valueOf(shadowOf((AlertDialog) mDialog).getTitle());
	}

	/** The names of the contacts the server holds for the user, in its order. */
	private String onServer() throws Exception {
		// Asks StandInServer directly with the current user's token, so it shows the server's
		// state without going through the app.
		String xml = StandInServer.post("/hapi/get_contacts.xml", "user_token=" + D2dUser.getCurrentUser(app).getToken());
		StringBuilder names = new StringBuilder();
		// The group is non-greedy so each name stops at its own closing tag; names are appended in
		// the server's order.
		for (Matcher m = Pattern.compile("<display_name>(.*?)</display_name>").matcher(xml); m.find(); ) names.append(m.group(1)).append(", ");
		return names.toString();
	}

	/** The local contacts table: server id, address book id and name of each row. */
	private String stored() {
		// Rows are read in the cursor's order, which the patterns below expect to run through
		// address book ids 1, 2 and 3.
		Cursor c = D2dContactList.getContactsFromDb(app);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(c.getString(c.getColumnIndex("contact_id"))).append('/').append(c.getString(c.getColumnIndex("contact_android_id")))
					.append(' ').append(c.getString(c.getColumnIndex("display_name"))).append(", ");
		}
		c.close();
		return sb.toString();
	}

	/** An address book of mCount people, written for the phone stand-in. */
	private static File book(String mName, int mCount) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Each line gives a name, numeric fields and a phone entry; for example, i = 12 gives
		// Person 12 with +155501012. The second field, 1 here, is the one the last test sets to 0
		// to hide a contact.
		for (int i = 1; i <= mCount; i++) sb.append("Person ").append(i).append("|0|1|0|0|2:+1555010").append(i).append("|\n");
		File file = new File("target/" + mName);
		Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void uploadAllSendsTheAddressBookAndKeepsTheServersList() throws Exception {
		startApp();
		UploadContactsScreen upload = openContacts();
		// 0/3 means nothing is uploaded yet out of the three contacts the screen counts.
		assertEquals(texts.t("upload_contacts_count") + " : 0/3", ((TextView) upload.findViewById(R.id.tvUploadContactsCount)).getText().toString());
		upload.findViewById(R.id.btnUploadAllContacts).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog done = uploadOutcome();
		assertEquals(texts.t("upload_contacts_title_success"), title(done));

		// the hidden contact stays on the phone; the server's ids are kept beside the phone's
		assertEquals("Ann Archer, Bob Baker, Test User, ", onServer());
		String xml = StandInServer.post("/hapi/get_contacts.xml", "user_token=" + D2dUser.getCurrentUser(app).getToken());
		// One contact's capabilities are checked to show they reach the server together with the
		// name.
		assertTrue(xml.contains("<display_name>Ann Archer</display_name><capabilities>email,text,phone</capabilities>"));
		// Server ids vary, so they are matched as any digits, while the phone's ids 1 to 3 must
		// line up with the names.
		assertTrue(stored().matches("(\\d+)/1 Ann Archer, (\\d+)/2 Bob Baker, (\\d+)/3 Test User, "));

		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(upload.isFinishing());
	}

	@Test
	public void uploadAllGoesOnWhenTheScreenIsLeft() throws Exception {
		startApp();
		UploadContactsScreen upload = openContacts();
		upload.findViewById(R.id.btnUploadAllContacts).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Back closes the spinner, then the screen
		ShadowDialog.getLatestDialog().cancel();
		upload.onBackPressed();
		// The activity is fully torn down while the upload task is still running.
		uploadScreen.pause().stop().destroy();
		// the upload goes on to its end, which has no screen to show its outcome on
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Both the stored rows and an idle AsyncTask pool are required, so the save has finished,
		// and not only begun, before the server is read.
		assertTrue(Phone.runUntil(() -> stored().matches("(\\d+)/1 Ann Archer, (\\d+)/2 Bob Baker, (\\d+)/3 Test User, ") && tasks.getActiveCount() == 0, 20000));
		idle();
		assertEquals("Ann Archer, Bob Baker, Test User, ", onServer());
	}

	@Test
	public void emptyOrOver400AddressBookLeavesOnlyWhatCanBeDone() throws Exception {
		// The empty book is installed before startApp, so the first Contacts screen sees zero
		// contacts.
		Phone.install(app, book("no-contacts.txt", 0));
		startApp();
		UploadContactsScreen upload = openContacts();
		assertEquals(texts.t("upload_contacts_no_contacts"), ((TextView) upload.findViewById(R.id.tvUploadContactsCount)).getText().toString());
		assertFalse(upload.findViewById(R.id.btnUploadAllContacts).isEnabled());
		assertFalse(upload.findViewById(R.id.btnSelectContacts).isEnabled());

		// 401 is one above the limit: upload-all turns off while picking stays on, so a smaller
		// set can still be sent.
		Phone.install(app, book("401-contacts.txt", 401));
		upload = openContacts();
		assertEquals(texts.t("upload_contacts_count") + " : 0/401", ((TextView) upload.findViewById(R.id.tvUploadContactsCount)).getText().toString());
		assertFalse(upload.findViewById(R.id.btnUploadAllContacts).isEnabled());
		assertTrue(upload.findViewById(R.id.btnSelectContacts).isEnabled());
	}

	@Test
	public void pickedContactsAreTickedFilteredClearedAndUploaded() throws Exception {
		startApp();
		UploadContactsScreen upload = openContacts();
		PickContactsScreen picker = openPicker(upload);
		assertEquals("Ann Archer, Bob Baker, Test User, ", rows(picker));
		assertFalse(picker.findViewById(R.id.btnSaveContactList).isEnabled());

		tapRow(picker, 0);
		assertEquals("Ann Archer x, Bob Baker, Test User, ", rows(picker));
		tapRow(picker, 2);
		// Tapping the same row a second time unticks it.
		tapRow(picker, 2);
		assertEquals("Ann Archer x, Bob Baker, Test User, ", rows(picker));
		((EditText) picker.findViewById(R.id.search_box)).setText("bo");
		idle();
		// The lower-case "bo" still finds Bob Baker, so the filter ignores case; his row is now
		// position 0, which the next tap ticks.
		assertEquals("Bob Baker, ", rows(picker));
		tapRow(picker, 0);
		((EditText) picker.findViewById(R.id.search_box)).setText("");
		idle();
		// Clearing the filter keeps both Ann's tick from before the filter and Bob's tick from
		// within it.
		assertEquals("Ann Archer x, Bob Baker x, Test User, ", rows(picker));
		assertEquals(texts.t("upload_contacts_title_success"), title(saveAndUpload(upload, picker)));
		// Only the picked contacts reach the server; Test User stays off it.
		assertEquals("Ann Archer, Bob Baker, ", onServer());

		// the saved picks come back ticked; clearing them and cancelling changes nothing
		picker = openPicker(upload);
		assertEquals("Ann Archer x, Bob Baker x, Test User, ", rows(picker));
		pick(picker, 1000);
		idle();
		assertEquals("Ann Archer, Bob Baker, Test User, ", rows(picker));
		picker.findViewById(R.id.btnCancelContactList).performClick();
		assertEquals(1111, shadowOf(picker).getResultCode());
		back(upload, picker);
		// Waits 300 ms with a condition that is never true, giving any upload started by the
		// cancel time to reach the server.
		Phone.runUntil(() -> false, 300);
		assertEquals("Ann Archer, Bob Baker, ", onServer());
		assertEquals(2, D2dContactList.getCountFromDb(app));
	}

	@Test
	public void contactListUploadsWhatIsStillInTheAddressBookAndFailsWithoutContacts() throws Exception {
		startApp();
		UploadContactsScreen upload = openContacts();
		PickContactsScreen picker = openPicker(upload);
		tapRow(picker, 0);
		tapRow(picker, 1);
		saveAndUpload(upload, picker);

		// Bob leaves the phone's visible contacts: the next upload of the table leaves him out
		String book = new String(Files.readAllBytes(BOOK.toPath()), StandardCharsets.UTF_8).replace("Bob Baker|0|1|", "Bob Baker|0|0|");
		File changed = new File("target/contacts-bob-hidden.txt");
		Files.write(changed.toPath(), book.getBytes(StandardCharsets.UTF_8));
		Phone.install(app, changed);
		// Called directly, without the screens, with a null second argument; 200 is the HTTP
		// success code.
		assertEquals(200, D2dContactList.uploadContactsToServer(app, null).getResponseCode());
		D2dContactList download = D2dContactList.getContactsFromServer(app, null);
		assertEquals(1, download.getCount());
		assertEquals("1", download.getContacts().get(0).getAndroidId());
		// After save(true), the table holds only Ann, as the next check shows.
		download.save(true);
		assertTrue(stored().matches("\\d+/1 Ann Archer, "));

		// saving no picks uploads an empty list; the server then has none to give back: failure
		picker = openPicker(upload);
		pick(picker, 1000);
		AlertDialog failed = saveAndUpload(upload, picker);
		assertEquals(texts.t("upload_contacts_title_fail"), title(failed));
		// This null is the failure that an empty server list produces.
		assertNull(D2dContactList.getContactsFromServer(app, null));
		// After a failure both actions stay on and the screen stays open, unlike success, where
		// confirming the dialog finishes it.
		assertTrue(upload.findViewById(R.id.btnUploadAllContacts).isEnabled());
		assertTrue(upload.findViewById(R.id.btnSelectContacts).isEnabled());
		assertFalse(upload.isFinishing());
	}
}
