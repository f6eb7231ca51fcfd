/*
 * Drives one expense through the local store and the server kept by AppRun: saveExpense writes it
 * locally, importVoyageExpenses merges the server's list for the voyage, and deleteExpense removes
 * it on the server and then locally. The server starts once per class and AppRun.reset runs after
 * each test, so state does not carry between tests.
 */
package com.velbevik.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velbevik.dao.TripDao;
import com.velbevik.model.Currency2;
import com.velbevik.model.expense.ExpenseOption;
import com.velbevik.model.expense.ExpenseSync;
import com.velbevik.model.expense.VoyageExpense;
import com.velbevik.tools.AppPreferences;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.AppRun;

/** Job 21: an expense saved on the phone is created on the server by the expense sync, listed there, and deleted as DeleteExpenseTask does. */
@RunWith(RobolectricTestRunner.class)
public class ExpenseApiTest {

	@BeforeClass
	public static void start() throws Exception {
		AppRun.server();
	}

	/**
	 * Reads the expense array from the body of the server's expense list for one voyage.
	 */
	private static JSONArray serverList(int voyageId, Context ctx) throws Exception {
		return new JSONObject(ExpenseApi.getExpenses(voyageId, ctx).body).getJSONArray("expense");
	}

	@After
	public void reset() {
		AppRun.reset();
	}

	@Test
	public void savedExpenseIsCreatedListedAndDeleted() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		TripDao dao = AppRun.mainDatabase();
		// The expense belongs to voyage 701, so that voyage is inserted as the main one first.
		dao.execSQL("INSERT INTO ZVOYAGE (ZIDMTRIP, ZISMAIN) VALUES (701, 1)");
		// The stored user's rank serves both as the expense owner and as the user argument to the
		// import.
		int userId = AppPreferences.getInstance(ctx).loadUser(ctx).rank;
		VoyageExpense expense = new VoyageExpense();
		expense.localId = "exp-1";
		expense.voyageId = 701;
		expense.ownerId = userId;
		expense.amount = 25.5;
		expense.vendor = "Beach bar";
		expense.category = new ExpenseOption(1);
		expense.currency = new Currency2(3);
		expense.date = expense.updatedAt = new Date();
		assertTrue(ExpenseSync.saveExpense(dao, expense, false));

		assertTrue(ExpenseSync.importVoyageExpenses(dao, new JSONObject(ExpenseApi.getExpenses(701, ctx).body), 701, userId, ctx, null));
		VoyageExpense saved = ExpenseSync.findExpenseByLocalId(dao, "exp-1");
		// After the import the local row carries a positive remoteId, and the id the server lists
		// must match it.
		assertTrue(saved.remoteId > 0);
		JSONArray listed = serverList(701, ctx);
		assertEquals(1, listed.length());
		assertEquals("Beach bar", listed.getJSONObject(0).getString("vendor"));
		assertEquals(saved.remoteId, listed.getJSONObject(0).getInt("id"));

		assertEquals(200, ExpenseApi.deleteExpense(701, saved.remoteId, ctx).code);
		assertTrue(ExpenseSync.deleteExpense(dao, saved));
		assertEquals(0, serverList(701, ctx).length());
	}
}
