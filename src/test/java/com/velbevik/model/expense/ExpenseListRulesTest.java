/*
 * Seeds two voyages, two categories and four expenses, then lists them through ExpenseSync under
 * two sort keys and checks deletion by local id. The listed helper reads each cursor row into a
 * VoyageExpense and joins its category and currency names. An expected string therefore fixes both
 * which rows appear and their order.
 */
package com.velbevik.model.expense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.velbevik.GuideDatabase;
import com.velbevik.dao.TripDao;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the expense list shows: the user's expenses of the main voyage in the chosen order, and a deleted one gone. */
@RunWith(RobolectricTestRunner.class)
public class ExpenseListRulesTest {
	@Rule
	public final GuideDatabase guide = new GuideDatabase();
	private TripDao db;

	@Before
	public void setUp() throws Exception {
		db = TripDao.getInstance(RuntimeEnvironment.getApplication());
		// Voyage 7 is flagged main and 8 is not, so expense d, which belongs to voyage 8, must
		// never be listed.
		db.execSQL("INSERT INTO ZVOYAGE (ZIDMTRIP, ZISMAIN) VALUES (7, 1), (8, 0)");
		db.execSQL("INSERT INTO ZEXPENSECATEGORIES (ZIDMTRIP, ZACTIVE, zname) VALUES (1, 1, 'Food'), (2, 1, 'Taxi')");
		// Food paid in USD (currency 2), Taxi in AWG (currency 1); then another user's and another voyage's
		db.execSQL("INSERT INTO ZEXPENSE (ZDATE, ZAMOUNT, ZVOYAGEID, ZUSERID, ZEXPENSECATEGORYID, ZCURRENCYID, ZLOCALID) VALUES"
				+ " (1, 10, 7, 5, 1, 2, 'a'), (2, 20, 7, 5, 2, 1, 'b'), (3, 30, 7, 6, 1, 1, 'c'), (4, 40, 8, 5, 1, 1, 'd')");
	}

	private String listed(ExpenseSortKey key) {
		final StringBuilder out = new StringBuilder();
		// Try-with-resources closes the cursor after each listing. The 5 selects user 5, so
		// expense c of user 6 is left out.
		try (Cursor c = ExpenseSync.queryExpenses(db, key, 5)) {
			while (c.moveToNext()) {
				final VoyageExpense e = ExpenseSync.readExpense(c);
				out.append(e.category.name).append('/').append(e.currency.name).append(' ');
			}
		}
		return out.toString().trim();
	}

	@Test
	public void listIsSortedByTheChosenKeyAndADeletedExpenseLeavesIt() {
		assertEquals("Food/USD Taxi/AWG", listed(ExpenseSortKey.TYPE));
		assertEquals("Taxi/AWG Food/USD", listed(ExpenseSortKey.CURRENCY));
		final VoyageExpense taxi = new VoyageExpense();
		taxi.localId = "b";
		assertTrue(ExpenseSync.deleteExpense(db, taxi));
		assertEquals("Food/USD", listed(ExpenseSortKey.TYPE));
		// A second delete of the same local id returns false because no row is left to remove.
		assertFalse(ExpenseSync.deleteExpense(db, taxi));
	}
}
