/*
 * Checks the local data helpers against the bundled database and the two preference stores. It
 * covers area lookups by parent, by id list and by id, the one-level lists, the merge rules of
 * stored user info, and the login name and splash version in the default preferences. setUp takes
 * the database held by AssetsDatabaseManager and clears user info before each test, so no test
 * sees a user stored by another.
 */
package com.lanvinex.gztwoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lanvinex.gztwoa.data_stroage.database.AssetsDatabaseController;
import com.lanvinex.gztwoa.data_stroage.database.AssetsDatabaseManager;
import com.lanvinex.gztwoa.data_stroage.sharedpreferences.Default_SP_Util;
import com.lanvinex.gztwoa.data_stroage.sharedpreferences.UserInfo_SF_Util;
import com.lanvinex.gztwoa.model.Area;
import com.lanvinex.gztwoa.model.Data;
import com.lanvinex.gztwoa.model.OneLevel;
import com.lanvinex.gztwoa.model.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** The local data calls on the gzoa.db that the application copies at start, and the preferences. */
@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {

	private Context app;
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		db = AssetsDatabaseManager.getManager().getDatabase(AssetsDatabaseController.DB_NAME);
		// Clearing here keeps a user stored by an earlier test out of the getString and getInt
		// results below.
		UserInfo_SF_Util.clean(app);
	}

	@Test
	public void areasUnderAParentHaveChildCountsAndFullNames() {
		// Parent id 1 yields two cities. The first has two children and a full name that joins the
		// parent and the child with a hyphen. A top-level area (parent 0) has no full name at all.
		List<Area> cities = AssetsDatabaseController.getAreas(db, 1);
		assertEquals(2, cities.size());
		assertEquals("贵阳市", cities.get(0).getName());
		assertEquals(2, cities.get(0).getChildCount());
		assertEquals("贵州省-贵阳市", cities.get(0).getAbsName());
		assertEquals(1, cities.get(1).getChildCount());
		Area province = AssetsDatabaseController.getAreas(db, 0).get(0);
		assertNull(province.getAbsName());
		// Area 4 is a leaf, so its child count is zero.
		assertEquals(0, AssetsDatabaseController.getAreaChildCount(db, 4));
	}

	@Test
	public void areasByIdsAndById() {
		// The id list is read leniently: spaces are ignored, and the repeated 4 still gives one
		// entry, so two keys come back. One unparsable item ("x") makes the whole call return an
		// empty map rather than a partial one.
		Map<Integer, Area> areas = AssetsDatabaseController.getAreasByIDs(db, " 4, 9,4");
		assertEquals(2, areas.size());
		assertEquals("贵阳市-南明区", areas.get(4).getAbsName());
		assertEquals("北京市-东城区", areas.get(9).getAbsName());
		assertTrue(AssetsDatabaseController.getAreasByIDs(db, "4,x").isEmpty());

		assertEquals("东城区", AssetsDatabaseController.getAreaByID(db, 9).getName());
		// An unknown id gives null rather than an exception.
		assertNull(AssetsDatabaseController.getAreaByID(db, 999));
	}

	@Test
	public void oneLevelListsKeepTheDeletedFlag() {
		// Deleted rows stay in the list with their flag set: 9 degrees come back, and the last one
		// has isDeleted 1.
		List<OneLevel> degrees = AssetsDatabaseController.getOneLevelList(db, AssetsDatabaseController.TABLE_NAME_DEGREE);
		assertEquals(9, degrees.size());
		assertEquals("本科", degrees.get(5).getName());
		assertEquals(1, degrees.get(8).getIsDeleted());
		List<OneLevel> nations = AssetsDatabaseController.getOneLevelList(db, AssetsDatabaseController.TABLE_NAME_NATION);
		assertEquals("汉族", nations.get(0).getName());
		assertEquals(0, nations.get(0).getIsDeleted());
	}

	@Test
	public void storedUserInfoKeepsEarlierStringsAndCleanClearsAll() {
		Data data = new Data();
		data.strRealName = "张三";
		data.strMobile = "13800000000";
		data.nAreaID = 4;
		// Saving twice shows the merge rule. The second save's empty real name leaves the first
		// one in place, while the new mobile overwrites the old one, and an area id of 0 is stored
		// as 0 rather than skipped.
		UserInfo_SF_Util.localizeUserInfo(app, new UserInfo(data));
		data.strRealName = "";
		data.strMobile = "13900000000";
		data.nAreaID = 0;
		UserInfo_SF_Util.localizeUserInfo(app, new UserInfo(data));
		assertEquals("张三", UserInfo_SF_Util.getString(app, R.string.GZTWOA_USER_strRealName));
		assertEquals("13900000000", UserInfo_SF_Util.getString(app, R.string.GZTWOA_USER_strMobile));
		assertEquals(0, UserInfo_SF_Util.getInt(app, R.string.GZTWOA_USER_nAreaId));
		// setString refuses null and reports that by returning false.
		assertFalse(UserInfo_SF_Util.setString(app, R.string.GZTWOA_USER_strRealName, null));

		UserInfo_SF_Util.clean(app);
		assertEquals("", UserInfo_SF_Util.getString(app, R.string.GZTWOA_USER_strRealName));
	}

	@Test
	public void lastLoginNameAndSplashVersion() {
		// With nothing stored, the login name reads as an empty string, not null.
		assertEquals("", Default_SP_Util.getLoginName(app));
		Default_SP_Util.putLoginName(app, "zhangsan");
		assertEquals("zhangsan", Default_SP_Util.getLoginName(app));

		// getSplashVersion compares the stored version with its argument. With none stored, an
		// empty string matches. Once "2" is stored, null does not match. After clearSplashVersion,
		// "2" no longer matches.
		assertTrue(Default_SP_Util.getSplashVersion(app, ""));
		Default_SP_Util.setSplashVersion(app, "2");
		assertTrue(Default_SP_Util.getSplashVersion(app, "2"));
		assertFalse(Default_SP_Util.getSplashVersion(app, null));
		Default_SP_Util.clearSplashVersion(app);
		assertFalse(Default_SP_Util.getSplashVersion(app, "2"));
	}
}
