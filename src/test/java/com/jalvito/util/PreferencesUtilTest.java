/*
 * Tests values kept through PreferencesUtil: the signed-in state follows USER_ID, and a color
 * category is looked up by its stored id.
 */
package com.jalvito.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnomex.conference.model.ColorCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesUtilTest {

	@Test
	public void signedInOnlyWhileUserIdIsNotNegative() {
		assertFalse(Util.isLogged());
		// Zero already counts as signed in; before any put and after clearPreferences, isLogged is
		// false and USER_TOKEN reads as an empty string.
		PreferencesUtil.putInt("USER_ID", 0);
		assertTrue(Util.isLogged());
		PreferencesUtil.clearPreferences();
		assertFalse(Util.isLogged());
		assertEquals("", PreferencesUtil.getString("USER_TOKEN"));
	}

	@Test
	public void colorCategoryIsReadByItsIdNotItsIndex() {
		// Categories are stored as a count, ids under indexes 0 to count-1, and name and color
		// keyed by id; id 9 sits at index 1 here.
		PreferencesUtil.putInt("COLOR_CAT_COUNT", 2);
		PreferencesUtil.putInt("COLOR_CAT_ID_0", 7);
		PreferencesUtil.putInt("COLOR_CAT_ID_1", 9);
		PreferencesUtil.putString("COLOR_CAT_NAME_7", "Keynote");
		PreferencesUtil.putInt("COLOR_CAT_COLOR_7", 0xff112233);
		PreferencesUtil.putString("COLOR_CAT_NAME_9", "Workshop");
		PreferencesUtil.putInt("COLOR_CAT_COLOR_9", 0xff445566);

		ColorCategory cc = ActionBarUtil.getColorCategory(9);
		assertEquals(9, cc.getId());
		assertEquals("Workshop", cc.getName());
		assertEquals(0xff445566, cc.getColor());
	}
}
