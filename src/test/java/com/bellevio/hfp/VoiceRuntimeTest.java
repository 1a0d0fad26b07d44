/*
 * Drives the main runtime screen end to end under Robolectric. Each test starts logged in, with
 * beta mode on and the main menu listening. It then acts as a user would, by tapping visible text
 * or by feeding tone bursts into the microphone through Mouth. It checks what shows, which audio
 * the app played since a mark, and the last activity the StandInServer logged. The until loop is
 * the only clock: it pumps Phone, moves the main looper on by the wall time that has passed, and
 * fails after 30 s.
 */
package com.bellevio.hfp;

import static com.bellevio.hfp.UserSteps.back;
import static com.bellevio.hfp.UserSteps.open;
import static com.bellevio.hfp.UserSteps.pressLogin;
import static com.bellevio.hfp.UserSteps.speech;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellevio.hfp_message.MainMenu;
import com.bellevio.hfp_message.VerbNothing;
import com.bellevio.model.AddressBookData;
import com.bellevio.model.AudioFile;
import com.bellevio.model.D2dContact;
import com.bellevio.model.D2dContactList;
import com.bellevio.stubs.phone.Phone;
import com.bellevio.stubs.server.StandInServer;
import com.bellevio.utils.DeviceUtils;
import com.bellevio.utils.FileUtils;
import com.bellevio.utils.StringUtils;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 13-15 in beta mode, after login and the first-run pull, against the stand-in server: the
 * main menu, spoken commands and the verbs of a sequence. The user speaks into Robolectric's
 * AudioRecord: n bursts of tone pick the nth item at the stand-in recogniser.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceRuntimeTest {

	/**
	 * The microphone: silence, or the words asked for, each a burst of 0.24 s of tone every 0.4 s.
	 * Words a recording stops before hearing are said again 0.6 s into the next one.
	 */
	private static class Mouth implements ShadowAudioRecord.AudioRecordSourceProvider {
		/**
		 * The AudioRecord being fed now; when a different one reads, a new recording has begun,
		 * and heard and from are reset.
		 */
		private AudioRecord record;
		/**
		 * heard counts the samples handed to the current recording, and from is the sample where
		 * the words begin. A burst slot of 0.4 s is 3200 samples, so the rate is 8000 samples a
		 * second and 4800 is 0.6 s.
		 */
		private long heard, from;
		/**
		 * The bursts still to be said; 0 is silence. It is kept when the recording changes, which
		 * is how unheard words carry over into the next recording.
		 */
		private int words;

		@Override
		public ShadowAudioRecord.AudioRecordSource get(final AudioRecord mRecord) {
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
					// Every read goes through the synchronized read, so it never interleaves with
					// say() called from the test thread.
					return read(mRecord, data, offset, size);
				}
			};
		}

		/**
		 * Always fills the whole request and returns size, so the recording never sees a short
		 * read.
		 */
		private synchronized int read(AudioRecord mRecord, short[] data, int offset, int size) {
			if (mRecord != record) {
				record = mRecord;
				heard = 0;
				from = 4800;
			}
			// heard advances with every sample, so the offset passed to speech runs on across
			// reads.
			for (int i = 0; i < size; i++, heard++) data[offset + i] = speech(heard - from, words);
			// Checked once per chunk: two words end at from + 6400, after which the words are
			// cleared and later recordings hear silence. While say() holds from far ahead, the
			// difference stays negative and the words are kept.
			if (heard - from >= words * 3200) words = 0;
			return size;
		}

		/** Speaks 0.4 s from now into a recording that began less than a second ago, else into the next. */
		synchronized void say(int mWords) {
			words = mWords;
			// At heard 1000 the words start at 4200, 0.4 s on. At heard 9000, over a second in,
			// from is pushed so far ahead that this recording stays silent until a new one resets
			// from to 4800. Half of Long.MAX_VALUE keeps heard - from from overflowing.
			from = heard < 8000 ? heard + 3200 : Long.MAX_VALUE / 2;
		}
	}

	private final Mouth mouth = new Mouth();
	private MainRuntimeScreen main;
	private String since;

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start();
	}

	/** Logs in, turns beta mode on and uploads the address book; the main menu then listens. */
	@Before
	public void startInBetaMode() throws Exception {
		// Set before the activity is built, so the very first recording already reads from the
		// mouth.
		ShadowAudioRecord.setSourceProvider(mouth);
		android.app.Application app = RuntimeEnvironment.getApplication();
		Phone.install(app);
		main = Robolectric.buildActivity(MainRuntimeScreen.class).setup().get();
		LoginScreen login = open(main, LoginScreen.class, 501);
		pressLogin(login);
		// Waits on the login screen closing itself, not on a fixed delay.
		until(login::isFinishing);
		DeviceUtils.setBetaModeOn(app, true);
		// as UploadContactsScreen's "upload all" does
		for (D2dContact contact : new AddressBookData(app).readContactsToArray(false)) contact.save();
		D2dContactList.uploadContactsToServer(app, null);
		D2dContactList.getContactsFromServer(app, null).save(true);
		back(main, login);
		// after the first-run pull the help screen opens; closing it starts the main menu
		until(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		// Takes the help screen's started intent off the queue and hands a result straight back,
		// without running that activity.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 5021, null);
		// Both conditions are needed: the menu text can show before the recording has started.
		until(() -> shows("Messages") && listening());
	}

	/** Halts what plays or listens, as a call coming in does, so that nothing runs on into the next test. */
	@After
	public void haltAll() throws Exception {
		main.haltAll();
		main.cancelIdleTimer();
		// Waits until nothing records or recognizes, so no recording of this test still reads
		// through the source provider that the next test replaces.
		until(() -> !listening() && !main.getRecognizer().isCurrentlyWorking());
	}

	@Test
	public void mainMenuShowsItsItemsWithIconsAndATapRunsTheItem() throws Exception {
		ListView menu = mainMenuList();
		String[] names = { "Messages", "News", "Help", "Coming soon", "Memos" };
		// getChildCount counts only the rows laid out, so this also needs all five rows to fit on
		// the default screen.
		assertEquals(names.length, menu.getChildCount());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], ((TextView) menu.getChildAt(i).findViewById(R.id.tvMainMenuItemText)).getText());
			ImageView icon = (ImageView) menu.getChildAt(i).findViewById(R.id.ivMainMenuItemIcon);
			// The cast fails unless every icon is a bitmap; 48 is the width each must have.
			assertEquals(48, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		}

		// a disabled item (its sequence does nothing) takes no tap
		tap("Coming soon");
		// Half a second of running with the verb unchanged shows that the tap did nothing.
		run(500);
		assertTrue(main.getSequenceManager().getCurrentVerb() instanceof MainMenu);

		tap("News");
		// The story's title and its menu items must show together, with the list listening.
		until(() -> shows("Harbour reopens") && shows("Local") && shows("Save") && listening());
	}

	/** On a screen of under two rows, the disabled row scrolled into view is a recycled row, and a tap on it starts nothing. */
	@Test
	@Config(qualifiers = "h200dp")
	public void aDisabledRowScrolledIntoViewTakesNoTap() throws Exception {
		ListView menu = mainMenuList();
		assertFalse(shows("Coming soon"));
		// a finger scrolls it down: the rows scrolled off are reused for the rows scrolled on
		while (!shows("Coming soon")) menu.scrollListBy(10);
		tap("Coming soon");
		run(500);
		assertTrue(main.getSequenceManager().getCurrentVerb() instanceof MainMenu);
	}

	/** Each item of a list has its own menu with the same command: on the 2nd item it is the 2nd item's. */
	@Test
	public void aCommandOnTheSecondListItemIsThatItems() throws Exception {
		tap("News");
		until(() -> shows("Harbour reopens") && listening());
		tap("Next");
		until(() -> shows("Rain tomorrow") && listening());
		tap("Save");
		until(() -> shows("Memos") && listening());
		// The posted story is story_2, not the first one.
		assertEquals("sub_id=news service=save_story story=story_2 bursts=none", lastActivity());
	}

	@Test
	public void spokenCommandsRunTheirItemOrTakeTheirBranch() throws Exception {
		// more bursts than items: no match, its prompt, and the main menu listens again
		mark();
		// Six bursts, one more than the five items.
		say(6);
		until(() -> toasted("voice_rec_no_match"));
		// played() lists file paths, so contains matches a prompt name inside a path.
		until(() -> played().contains("no_match") && listening());

		// the 5th item, Memos, runs: its menu shows and listens
		say(5);
		until(() -> shows("Goodbye") && listening());
		// its 2nd item is the main menu
		say(2);
		until(() -> shows("Coming soon") && listening());

		// silence in the memos menu: no input, and it stops listening
		say(5);
		until(() -> shows("Goodbye") && listening());
		until(() -> toasted("voice_rec_no_input"));
		// A second of running after the no-input prompt shows that the menu does not start
		// listening again on its own.
		run(1000);
		assertFalse(listening());
		assertTrue(shows("Goodbye"));

		// the listen button listens again; goodbye stops, and the idle timer runs
		main.findViewById(R.id.ivListeningStatus).performClick();
		until(this::listening);
		say(3);
		// Waits for the recognizer to finish and for the just-listened flag to clear before timing
		// the second of quiet.
		until(() -> !main.getRecognizer().isCurrentlyWorking() && !main.getAudioManager().haveJustBeenListening());
		run(1000);
		assertFalse(listening());
		assertTrue(shows("Goodbye"));
	}

	@Test
	public void sequenceVerbsPlayOutAndEndOnTheMainMenu() throws Exception {
		// Messages: get_contact by tap, record (expanded for the contact), send, play
		tap("Messages");
		until(() -> shows("Bob Baker") && listening());
		// Marked before the tap, so the message prompts count but the earlier menu prompts do not.
		mark();
		tap("Ann Archer");
		until(() -> shows("Record Your Message For Ann Archer") && listening());
		say(1);
		until(() -> played().contains("thats_done") && shows("Memos") && listening());
		assertTrue(played().contains("message_sent"));
		// The contact id comes from the app's own selection; bursts=1 matches the single burst
		// said.
		assertEquals("sub_id=messages service=voice_message contact_id=" + main.getSelectedContact().getId() + " audio_format=amr bursts=1", lastActivity());

		// by voice the 2nd contact, Bob, who has no email: its error, then the main menu
		tap("Messages");
		until(() -> shows("Bob Baker") && listening());
		mark();
		say(2);
		until(() -> played().contains("no_email") && shows("Memos") && listening());

		// News, a list: its intro (jump_to start), then next, previous and repeat tapped
		mark();
		tap("News");
		until(() -> shows("Harbour reopens") && listening());
		assertTrue(played().contains("news_intro") && played().contains("story_1"));
		// The list's menu fetched the next icon into the icon cache.
		assertTrue(new File(FileUtils.getIconFullPath(main, "next")).exists());
		tap("Next");
		until(() -> shows("Rain tomorrow") && listening());
		// Marked again before each tap, so played() shows that story_1 was played anew.
		mark();
		tap("Previous");
		until(() -> shows("Harbour reopens") && listening() && played().contains("story_1"));
		mark();
		tap("Repeat");
		until(() -> shows("Harbour reopens") && listening() && played().contains("story_1"));
		// "save" spoken posts the story, and the list moves on; silence on the last item ends it
		say(4);
		until(() -> shows("Rain tomorrow") && listening());
		assertEquals("sub_id=news service=save_story story=story_1 bursts=none", lastActivity());
		// Nothing more is said: the silence on the last story is what ends the list.
		mark();
		until(() -> played().contains("thats_done") && shows("Memos") && listening());

		// Memos, a menu: record with its own prompt, then post the recording
		tap("Memos");
		until(() -> shows("Record a memo") && listening());
		tap("Record a memo");
		until(() -> shows("Say Your Memo") && listening());
		say(2);
		until(() -> shows("Memos") && listening());
		// bursts=2 matches the two bursts said for the memo.
		assertEquals("sub_id=memos service=memo audio_format=amr bursts=2", lastActivity());

		// Help: the main menu again, with its help prompt
		mark();
		tap("Help");
		until(() -> played().contains("main_menu_help") && listening());

		// Coming soon spoken: its verb does nothing, the main menu stays and stops listening
		say(4);
		// Four bursts pick the 4th main item; spoken, unlike tapped, its verb becomes current.
		until(() -> main.getSequenceManager().getCurrentVerb() instanceof VerbNothing);
		run(1000);
		assertFalse(listening());
	}

	/** The main menu's list, as MainMenuListView holds it in the main area. */
	private ListView mainMenuList() {
		// Rests on the layout: the list is the first child of the first child of llMainArea, and
		// any other nesting breaks the cast.
		return (ListView) ((ViewGroup) ((ViewGroup) main.findViewById(R.id.llMainArea)).getChildAt(0)).getChildAt(0);
	}

	private boolean listening() {
		return main.getAudioManager().isRecordingAudio();
	}

	private void say(int mBursts) throws InterruptedException {
		// Waits for a running recording, so Mouth.say times the words from one that is live.
		until(this::listening);
		mouth.say(mBursts);
	}

	private boolean toasted(String mCode) {
		// Compares the translated text of the code with the latest toast only.
		return main.getI18n().t(mCode).equals(ShadowToast.getTextOfLatestToast());
	}

	private void mark() throws InterruptedException {
		since = StringUtils.getTimeStamp();
		// The 2 ms pause lets the clock move past since, so a play just after the mark is not
		// stamped with the same time.
		Thread.sleep(2);
	}

	/** The audio the app played (or fetched) since mark(), from its file cache. */
	private String played() {
		StringBuilder sb = new StringBuilder();
		// Every cached file whose last_played is after since, with the paths joined by spaces.
		for (AudioFile file : AudioFile.findAll(main, "last_played > ?", new String[] { since })) sb.append(file.getPath()).append(' ');
		return sb.toString();
	}

	private static String lastActivity() throws Exception {
		String[] lines = StandInServer.activities().split("\n");
		// Only the last line counts, so each check reads the activity its own step just posted.
		return lines[lines.length - 1];
	}

	private boolean shows(String mText) {
		// Only shown views count, so text on a screen hidden under the current one is ignored.
		return find(main.findViewById(R.id.llMainArea), mText) != null;
	}

	private static View find(View mView, String mText) {
		// Exact text on a shown TextView; the search is depth first, so the first match in child
		// order wins.
		if (mView instanceof TextView && mText.equals(((TextView) mView).getText().toString()) && mView.isShown()) return mView;
		for (int i = 0; mView instanceof ViewGroup && i < ((ViewGroup) mView).getChildCount(); i++) {
			View found = find(((ViewGroup) mView).getChildAt(i), mText);
			if (found != null) return found;
		}
		return null;
	}

	/** Taps the text as a finger would: the nearest view that takes clicks, or the list row. */
	private void tap(String mText) {
		View view = find(main.findViewById(R.id.llMainArea), mText);
		// The text must be shown, or find gives null. A row of an adapter view has no click
		// listener of its own, so the climb stops at the row's parent and clicks the item there.
		while (!view.hasOnClickListeners()) {
			View parent = (View) view.getParent();
			if (parent instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) parent;
				// The position is taken from the view, so a recycled row is clicked at the
				// position it shows now.
				int position = list.getPositionForView(view);
				list.performItemClick(view, position, list.getItemIdAtPosition(position));
				return;
			}
			view = parent;
		}
		view.performClick();
	}

	private static void run(long mMs) throws InterruptedException {
		long end = System.currentTimeMillis() + mMs;
		// Keeps pumping while it waits, so time passes for the app as well.
		until(() -> System.currentTimeMillis() > end);
	}

	/** Runs the phone, its main looper keeping time with the clock, until mDone holds. */
	private static void until(BooleanSupplier mDone) throws InterruptedException {
		long start = System.currentTimeMillis(), last = start;
		while (!mDone.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() - start < 30000);
			Phone.pump();
			long now = System.currentTimeMillis();
			// Moves the looper on by exactly the wall time since the last step, so posted delays
			// and timers fire when they would on a device.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			// The 10 ms between steps lets the app's other threads run.
			Thread.sleep(10);
		}
	}
}
