/*
 * Stores access numbers as XML in the preferences, builds AccessNumbers from them and checks which
 * id is the default and which phone number the selected id gives. It also checks what a list with
 * no usable numbers yields. The same instance sees a selection stored after it was built; a new
 * one is built after the XML changes.
 */
package com.bellevio.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of the access numbers that the first-run pull stores and the basic menu dials.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessNumbersTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final D2dPreference pref = new D2dPreference(context);

	@Test
	public void theDefaultIsPickedAndTheSelectionDialsItsNumber() {
		// The unknown extra attribute is accepted alongside the known ones.
		pref.setPref("pref_key_user_access_numbers", "<access_numbers><number id=\"7\" country=\"Spain\" phone_number=\"+34555\"/>"
				+ "<number id=\"8\" country=\"Chile\" phone_number=\"+56555\" is_default=\"true\" extra=\"x\"/>"
				+ "<number id=\"9\" country=\"Bhutan\" phone_number=\"+975555\" is_default=\"false\"/></access_numbers>");
		AccessNumbers numbers = new AccessNumbers(context);
		assertEquals("8", numbers.getDefaultAccessNumberId());
		// With no selection stored the result is null, even though a default exists.
		assertNull(numbers.getSelectedAccessNumber());
		pref.setPref("pref_key_selected_access_number", "9");
		// Selected id 9 gives that number's phone number.
		assertEquals("+975555", numbers.getSelectedAccessNumber());

		// no number marked default: nothing is selected
		pref.setPref("pref_key_user_access_numbers", "<access_numbers><number id=\"7\" phone_number=\"+34555\"/></access_numbers>");
		assertNull(new AccessNumbers(context).getDefaultAccessNumberId());
	}

	@Test
	public void unreadableNumbersGiveAnEmptyListAndNoListForTheSettings() {
		// A number with neither an id nor a phone number is not kept.
		pref.setPref("pref_key_user_access_numbers", "<access_numbers><number country=\"Spain\"/></access_numbers>");
		AccessNumbers numbers = new AccessNumbers(context);
		assertTrue(numbers.getAccessNumbers().isEmpty());
		assertNull(numbers.getDefaultAccessNumberId());
		// The static form used by the settings gives null, not an empty list.
		assertNull(AccessNumbers.getAccessNumbers(context));
	}
}
