/*
 * Exercises SequenceManager and VerbList without any screen. The main menu and the news sequence
 * are parsed from the server's data files and handed to a manager. The tests drive verbs through
 * getCurrentVerb, verbComplete and the list moves, and check where control lands. Two smaller
 * tests cover the order of EasyHandler updates and how a recognition result becomes a match and a
 * contact. Lists are processed in a proxy host that answers only for the context, the handler, the
 * audio manager and the sequence manager.
 */
package com.bellevio.hfp_message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Message;

import com.bellevio.audio.D2dAudioManager;
import com.bellevio.interfaces.HfpMessageInterface;
import com.bellevio.model.D2dContact;
import com.bellevio.model.EasyHandler;
import com.bellevio.stubs.server.StandInServer;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

/**
 * The rules the voice runtime rests on: where SequenceManager goes when a verb completes, how a
 * list moves through its items, how updates reach the runtime's handler and what a recognition
 * result gives. Menus and sequences are the stand-in server's own data.
 */
@RunWith(RobolectricTestRunner.class)
public class SequenceRulesTest {

	private Application app;
	private SequenceManager manager;
	private VerbList news;

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start();
	}

	@Before
	public void loadMenuAndNews() throws Exception {
		app = RuntimeEnvironment.getApplication();
		manager = new SequenceManager(app, new EasyHandler());
		MainMenu menu = MainMenu.deserialize(data("main_menu.xml"));
		// Parents are set before the menu is handed over, so verbComplete can climb from a
		// finished verb to its list and on up.
		menu.setParentVerbOnChildren();
		manager.initMainMenu(menu);
		// The news sequence's first verb is its list.
		news = (VerbList) manager.setCurrentSequence(news());
	}

	@Test
	public void verbCompleteClimbsFromAFinishedItemToItsListAndOutOfTheSequence() {
		// "save" on the first story: its post ends the item's sequence, and the list moves on
		assertTrue(manager.getCurrentVerb("save") instanceof VerbPost);
		// Completing the post ends the item's sequence; the climb returns the list, which has
		// already moved to its next item.
		assertSame(news, manager.verbComplete());
		assertEquals("story_2", news.getCurrentListItem().getId());

		// asked again, the item's sequence starts over; on the last story nothing is left
		assertTrue(manager.getCurrentVerb("save") instanceof VerbPost);
		// On the last story the list cannot move on, so the climb runs out of the sequence and
		// gives null.
		assertNull(manager.verbComplete());
		assertNull(manager.getCurrentVerb());
		assertNull(news.getParentSequence().getCurrentVerb());
		// With the sequence ended, control is back with the user.
		assertEquals(SequenceManager.INIT_SOURCE_USER, manager.getInitSource());

		// an id the current verb does not hold is looked for in the main menu
		manager.setCurrentVerb(news);
		assertTrue(manager.getCurrentVerb("help") instanceof VerbHelp);

		// with nothing current and no main menu to load (no user), there is nothing to run
		assertNull(new SequenceManager(app, new EasyHandler()).getCurrentVerb("news"));
	}

	@Test
	public void listStaysWithinItsItemsAndJumpsOnItsFirstRunOnly() throws Exception {
		// no next after the last item; previous on the first item stays there, to play it again
		assertTrue(news.incrementCurrentListItem());
		// There are only two stories, so the second increment fails and the item stays.
		assertFalse(news.incrementCurrentListItem());
		assertEquals("story_2", news.getCurrentListItem().getId());
		assertTrue(news.decrementCurrentListItem());
		assertTrue(news.decrementCurrentListItem());
		assertEquals("story_1", news.getCurrentListItem().getId());

		HfpMessageInterface host = host();
		// Each pair is a jump target and the item it must land on: an exact id, Start, an id not
		// in the list, which falls back to the first item, and end, which gives the last.
		String[][] jumps = { { "story_2", "story_2" }, { "Start", "story_1" }, { "story_9", "story_1" }, { "end", "story_2" } };
		VerbList list = null;
		for (String[] jump : jumps) {
			// A fresh parse each time, so every jump is a first run.
			list = (VerbList) news().getFirstVerb();
			list.setJumpTo(jump[0]);
			list.process(host);
			// halt stops what process started before the next pair runs.
			list.halt();
			assertEquals(jump[0], jump[1], list.getCurrentListItem().getId());
		}
		// After the loop the list is on story_2 from end; moved back and processed a second time,
		// it stays on story_1, so the jump is not applied again.
		list.decrementCurrentListItem();
		list.process(host);
		list.halt();
		assertEquals("story_1", list.getCurrentListItem().getId());
	}

	@Test
	public void queuedUpdatesKeepTheirOwnTypeAndANowUpdateGoesFirst() {
		final List<Integer> handled = new ArrayList<Integer>();
		EasyHandler handler = new EasyHandler() {
			@Override
			public void handleMessage(Message mMessage) {
				handled.add(mMessage.getData().getInt(EasyHandler.KEY_UPDATE_TYPE));
			}
		};
		// Two updates are queued and one is sent now; after idle the now update comes first, and
		// the queued ones keep their order and types.
		handler.sendUpdate(2001);
		handler.sendUpdate(2002);
		handler.sendUpdateNow(1006);
		// The handler runs on the main looper, so nothing is handled until that looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[1006, 2001, 2002]", handled.toString());
	}

	@Test
	public void onlyAHighOrLowMatchCountsAndItsContactTakesTheCapabilitiesItHas() throws Exception {
		Persister xml = new Persister();
		String match = "<match><id>2</id><name>Bob+Baker</name><contact_id>2</contact_id><contact_name>Bob+Baker</contact_name><contact_phone_number>+15550103</contact_phone_number></match>";
		// A low match counts as a match.
		assertTrue(xml.read(RecognitionResult.class, "<recognition><result>match_low</result>" + match + "</recognition>", false).gotMatch());
		assertFalse(xml.read(RecognitionResult.class, "<recognition><result>match_none</result>" + match + "</recognition>", false).gotMatch());
		// A high result with no match element gives no match.
		assertFalse(xml.read(RecognitionResult.class, "<recognition><result>match_high</result></recognition>", false).gotMatch());

		D2dContact bob = D2dContact.contactFromRecognitionResult(xml.read(RecognitionResult.class, "<recognition><result>match_high</result>" + match + "</recognition>", false));
		// The plus signs in the name read back as spaces.
		assertEquals("Bob Baker", bob.getDisplayName());
		// The match holds only a phone number, so the contact gets text but not email.
		assertFalse(bob.getCapabilities().contains("email"));
		assertTrue(bob.getCapabilities().contains("text"));
	}

	private static String data(String mName) throws Exception {
		// Read relative to the working directory, as UTF-8.
		return new String(Files.readAllBytes(Paths.get("stubs/data", mName)), "UTF-8");
	}

	private static Sequence news() throws Exception {
		// Non-strict read, so elements the class does not map are skipped.
		return new Persister().read(Sequence.class, data("sequences/news.xml"), false);
	}

	/** The host a verb is processed in, as far as a list needs one. */
	private HfpMessageInterface host() {
		final EasyHandler handler = new EasyHandler();
		final D2dAudioManager am = new D2dAudioManager(app, handler);
		// Every other method returns null; a list needs only these four.
		return (HfpMessageInterface) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HfpMessageInterface.class }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getContext":
				return app;
			case "getHandler":
				return handler;
			case "getAudioManager":
				return am;
			case "getSequenceManager":
				return manager;
			default:
				return null;
			}
		});
	}
}
