/*
 * Keeps a voyage's local ZEXPENSE rows in step with the server and reads expenses back for
 * display. importVoyageExpenses is the sync path. Inside one database transaction it writes server
 * expenses through saveExpense, removes synced rows the server no longer lists, and stores
 * categories, payment modes and their translations. It then walks local rows from queryExpenses to
 * download missing receipt images and to push new or locally newer expenses through ExpenseApi.
 * queryExpenses and findExpenseByLocalId select the shared columns array plus the translated-name
 * subqueries from translatedColumns, and readExpense maps those rows back by alias. saveExpense
 * stores dates through utcToLocal and readExpense reverses this with localToUtc, so the two must
 * change together.
 */
package com.velbevik.model.expense;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.velbevik.api.ExpenseApi;
import com.velbevik.core.AppPaths;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.dao.Database;
import com.velbevik.dao.TripQueries;
import com.velbevik.model.Currency2;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.HexCharConverter;
import com.velbevik.tools.S3Uploader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final public class ExpenseSync {

    /**
     * Select list for expense queries joined with categories, currencies and payment modes. The
     * aliases are the names readExpense looks up. ZEXPENSE_ZIDMTRIP and ZEXPENSE_ZUPDATEAT give
     * the expense's own id and update time names distinct from the same-named columns of the
     * joined tables.
     */
    public final static String[] columns = new String[]{
            "ZEXPENSE.Z_PK",
            "ZDATE",
            "ZUPDATEAT",
            "ZAMOUNT",
            "ZCURRENCYID",
            "ZEXPENSECATEGORYID",
            "ZEXPENSEPAYMENTMODEID",
            "ZLOCALID",
            "ZVENDOR",
            "ZIMAGEFILENAME",
            "ZNOTE",
            "ZVOYAGEID",
            "ZUSERID",
            "ZIMAGEURL",
            "ZEXPENSECATEGORIES.zname as ZEXPENSECATEGORIES_zname",
            "ZPAYMENTMODES.zsymbol as ZPAYMENTMODES_zsymbol ",
            "ZPAYMENTMODES.zname as ZPAYMENTMODES_zname",
            "ZCURRENCY.ZRATE as ZCURRENCY_ZRATE",
            "ZCURRENCY.ZSYMBOL as ZCURRENCY_ZSYMBOL",
            "ZCURRENCY.ZLONGNAME as ZCURRENCY_ZLONGNAME",
            "ZCURRENCY.ZNAME as ZCURRENCY_ZNAME",
            "ZCURRENCY.ZIDMTRIP as ZCURRENCY_ZIDMTRIP",
            "ZEXPENSE.ZIDMTRIP as ZEXPENSE_ZIDMTRIP",
            "ZEXPENSE.ZUPDATEAT as ZEXPENSE_ZUPDATEAT"
    } ;

    /**
     * Builds a payment-mode option from the current cursor row. selected is true only when id is
     * positive and equals the option's id, so passing 0 marks nothing as selected.
     */
    public static ExpenseOption readPaymentMode (Cursor c , int id) {
        ExpenseOption ret = new ExpenseOption ( c.getInt ( c.getColumnIndex ( "ZPAYMENTMODES_ZIDMTRIP") ) ) ;

        ret .displayName  = c .getString ( c .getColumnIndex  ( "ZPAYMENTMODES_ZNAME" ) ) ;
        ret .symbol  = c .getString ( c .getColumnIndex  ( "ZPAYMENTMODES_ZSYMBOL" ) ) ;

        ret . selected  =   id > 0 && id == ret.id  ? true : false  ;
        return ret ;
    }
    /**
     * Works like readPaymentMode but on the category columns: id 7 against a row whose id is 7
     * gives selected true, and id 0 gives false whatever the row holds.
     */
    public static ExpenseOption   readCategory (Cursor c , int id) {
        ExpenseOption ret = new ExpenseOption ( c.getInt ( c.getColumnIndex ( "ZEXPENSECATEGORIES_ZIDMTRIP") ) ) ;

        ret . displayName = c .getString ( c .getColumnIndex ( "ZEXPENSECATEGORIES_ZNAME" ) ) ;
        ret . symbol = c .getString ( c .getColumnIndex ( "ZEXPENSECATEGORIES_ZSYMBOL") ) ;

        ret . selected  =   id > 0 && id == ret.id  ? true : false  ;
        return ret ;
    }



    /**
     * @param database          = database
     * @param data              = json voyage data
     * @param voyageId          = voyage id
     * @param currentUserId     = id of the current user
     * @param cxt               = context
     * @param uploadingListener = the listener for receipt image download progress
     * @return = true if every step succeeded otherwise false
     */
    public final static boolean importVoyageExpenses(final Database database, final JSONObject data, final int voyageId, int currentUserId, Context cxt, final TransferListener uploadingListener) {
        database.getClass().getName();
        new Diagnostics();
        try {
            // The day-only pattern is passed to VoyageExpense and also to toJson when expenses are
            // sent back. The second pattern is a full UTC timestamp, and only the VoyageExpense
            // constructor receives it.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            // All local writes below share this transaction. An exception that reaches the outer
            // catch skips setTransactionSuccessful, while endTransaction in the finally block runs
            // on every path.
            database.beginTransaction();
            // Success is combined with &=, so one failed step makes the result false while later
            // steps still run.
            boolean isAllSucc = true;
            JSONArray arrExp = data.optJSONArray("expense");
            // Holds the server expenses keyed by remote id, for the pruning query and for the
            // later update-time comparison. If an id repeats, the last entry wins.
            SparseArray<VoyageExpense> list = new SparseArray<>();
            for (int i = 0; i < arrExp.length(); i++) {
                JSONObject jsonObject = arrExp.optJSONObject(i);
                VoyageExpense expense = new VoyageExpense(jsonObject, format, format2, voyageId, currentUserId);
                list.put(expense.remoteId, expense);
                // Because updateIfNewer is true, an existing row with the same local id is
                // rewritten only when the server copy is newer.
                isAllSucc &= saveExpense(database, expense, true);
            }
            // remove synced expenses that are no longer on the server
            database.delete("ZEXPENSE",
                    "ZEXPENSE.ZIDMTRIP>0 "
                            + " and ZEXPENSE.ZIDMTRIP not IN (" + joinExpenseIds(list) + ") "
                            + " and ZEXPENSE.ZVOYAGEID="
                            + voyageId + " and ZEXPENSE.ZUSERID="
                            + currentUserId, null);
            //get expense_categories

            JSONArray expense_categories = data.optJSONArray("expense_categories");
            // Each category goes to CategorySync.importCategory, then its translations are stored
            // under EXPENSE_CATEGORIES, then a ZEXPENSECATEGORIES row is inserted. A failed insert
            // clears isAllSucc.
            for (int i = 0; i < expense_categories.length(); i++) {
                JSONObject jsonObject = expense_categories.optJSONObject(i);
                CategorySync.importCategory(database, jsonObject, voyageId);
                importTranslations(database, jsonObject.optJSONObject("translations"), jsonObject.optInt("id"), TranslationType.EXPENSE_CATEGORIES);
                ContentValues c = new ContentValues();
                c.put("ZIDMTRIP", jsonObject.optInt("id"));
                c.put("ZACTIVE", jsonObject.optBoolean("active") ? 1 : 0);
                c.put("ZNAME", jsonObject.optString("name"));

                // The numeric symbol field is turned into a character by HexCharConverter before
                // it is stored.
                c.put("ZSYMBOL", HexCharConverter.hexToChar(jsonObject.optInt("symbol")));

                isAllSucc &= database.insert("ZEXPENSECATEGORIES", c) > 0;
            }

            //get the expenses payment modes
            JSONArray payment_modes = data.optJSONArray("payment_modes");
            // Payment modes go through the same steps as categories, with
            // ExpenseDao.insertRelation first and translations stored under PAYMENT_METHOD.
            for (int i = 0; i < payment_modes.length(); i++) {
                JSONObject jsonObject = payment_modes.optJSONObject(i);
                ExpenseDao.insertRelation(database, jsonObject, voyageId);
                ContentValues c = new ContentValues();
                JSONObject translations = jsonObject.optJSONObject("translations");
                importTranslations(database, translations, jsonObject.optInt("id"), TranslationType.PAYMENT_METHOD);
                c.clear();
                c.put("ZIDMTRIP", jsonObject.optInt("id"));
                c.put("ZNAME", jsonObject.optString("name"));

                int symbol = jsonObject.optInt("symbol");
                // A missing or non-positive symbol falls back to a fixed code, so every stored
                // mode has a symbol.
                c.put("ZSYMBOL", HexCharConverter.hexToChar(symbol > 0 ? symbol : 0x65));
                isAllSucc &= database.insert("ZPAYMENTMODES", c) > 0;
            }

            Cursor cursor = null;

            try {

                // Second phase, which walks the local rows. queryExpenses limits them to the
                // current user and to the voyage flagged ZISMAIN=1 in ZVOYAGE, and the TYPE sort
                // key only sets their order.
                cursor = queryExpenses(database, ExpenseSortKey.TYPE , currentUserId);
                // One TransferUtility instance is reused for every receipt download in the loop.
                TransferUtility transferUtility = S3Uploader.getTransferUtility(cxt);

                while (cursor != null && cursor.moveToNext()) {

                    final VoyageExpense expense = readExpense(cursor);

                    // A row that has only a path gets its name from the path's last segment, so
                    // ".../r/abc.jpg" gives "abc.jpg". A path without "/" is used whole, because
                    // lastIndexOf returns -1 and the substring starts at 0.
                    if(AppUtils.isBlank(expense.receiptName)&&!AppUtils.isBlank(expense.receiptPath)){

                        expense.receiptName=expense.receiptPath.substring( expense.receiptPath.lastIndexOf("/")+1,expense.receiptPath.length() );
                    }
                    // isPlainFileName stops a name that carries directory parts from reaching
                    // either the local receipt path or the download key.
                    if(!AppUtils.isBlank(expense.receiptName) && isPlainFileName(expense.receiptName)){

                        // The local target path comes from AppPaths and is built from the
                        // expense's voyage id, owner id and receipt name.
                        File file =new File(AppPaths. getInstance (cxt).getReceiptPicPath (expense.voyageId,  expense. ownerId, expense.receiptName)) ;
                        // download the receipt when it is missing locally
                        if (!file.exists()){
                            // The key is built from owner id, voyage id and receipt name: owner 3,
                            // voyage 12 and "abc.jpg" give user_pictures/3/voyages/12/abc.jpg. The
                            // transfer runs asynchronously and reports to uploadingListener, so
                            // this method does not wait for it.
                            TransferObserver observer = transferUtility.download("cdn.expenses.example",
                                    String.format("user_pictures/%d/voyages/%d/%s", expense.ownerId,expense.voyageId,  expense.receiptName),
                                    file);
                            //set listener
                            observer.setTransferListener(uploadingListener);
                        }
                    }

                    // A remoteId of 0 or below means the row has never been created on the server.
                    if (expense.remoteId <= 0) {
                        // not on the server yet: create it and store the returned id
                        ApiResponse<String> res = ExpenseApi.createExpense(voyageId, expense.toJson(format), cxt);
                        if (res != null && res.isSuccessful()) {
                            // The new id is read from the response's "expense" object and written
                            // to the row matched by local id, so the next sync treats that row as
                            // synced.
                            JSONObject json = new JSONObject(res.body);
                            ContentValues cv2 = new ContentValues();
                            cv2.put("ZIDMTRIP", json.optJSONObject("expense").optInt("id"));
                            database.update("ZEXPENSE", "ZLOCALID" + " like '" + expense.localId + "'", cv2);
                        } else {
                            // Marks the sync as failed, and the loop continues with the next row.
                            isAllSucc &= false;
                        }

                    } else {
                        // Only expenses the server also returned are compared, using millisecond
                        // update times. A local copy with the later updatedAt is sent as an
                        // update; otherwise nothing is sent.
                        VoyageExpense voyageExpense = list.get(expense.remoteId);
                        if (voyageExpense != null && expense.updatedAt.getTime() > voyageExpense.updatedAt.getTime()) {
                            ApiResponse<String> res = ExpenseApi.updateExpense(voyageId, expense.remoteId, expense.toJson(format), cxt);
                            isAllSucc &= (res != null && res.isSuccessful());
                        }
                    }

                }

            } catch (Exception e) {
                // An exception in this phase is reported and swallowed, so the rows imported above
                // are still committed. isAllSucc then reflects only the failures recorded before
                // the exception.
                AndroidUtils.reportException(e, false);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Reached even when network steps failed, so the server data written in the first
            // phase is kept.
            database.setTransactionSuccessful();
            return isAllSucc;
        } catch (Throwable e) {
            // Any error outside the inner block ends here and returns false before
            // setTransactionSuccessful runs. This includes a null "expense", "expense_categories"
            // or "payment_modes" array.
            AndroidUtils.reportException(e, false);
            return false;
        } finally {
            if (database != null)
                database.endTransaction();
        }
    }

    /**
     * Maps a VoyageExpense onto ZEXPENSE columns and inserts it. date and updatedAt are stored
     * after utcToLocal and left out when null. Currency, category and payment-mode ids are
     * likewise left out when those objects are null.
     */
    public static boolean saveExpense(Database db, VoyageExpense voyageExpense, boolean updateIfNewer) {
        ContentValues value = new ContentValues();
        if (voyageExpense.date != null)
            value.put("ZDATE", AppUtils.utcToLocal(voyageExpense.date.getTime()));

        if (voyageExpense.updatedAt != null)
            value.put("ZUPDATEAT", AppUtils.utcToLocal(voyageExpense.updatedAt.getTime()));

        value.put("ZAMOUNT", voyageExpense.amount);
        if (voyageExpense.currency != null)
            value.put("ZCURRENCYID", voyageExpense.currency.id);

        if (voyageExpense.category != null)
            value.put("ZEXPENSECATEGORYID", voyageExpense.category.id);

        if (voyageExpense.paymentMode != null)
            value.put("ZEXPENSEPAYMENTMODEID", voyageExpense.paymentMode.id);

        value.put("ZLOCALID", voyageExpense.localId);
        value.put("ZVENDOR", voyageExpense.vendor);
        value.put("ZIMAGEFILENAME", voyageExpense.receiptName);
        value.put("ZIMAGEURL", voyageExpense.receiptPath);
        value.put("ZNOTE", voyageExpense.note);
        value.put("ZVOYAGEID", voyageExpense.voyageId);
        value.put("ZUSERID", voyageExpense.ownerId);
        value.put("ZIDMTRIP", voyageExpense.remoteId);
        // When the expense has a remote id and updateIfNewer is set, the stored row is looked up
        // by local id first. With stored 1000 and incoming 2000 the row is written; with stored
        // 2000 and incoming 1000 it is skipped. A stored row without updatedAt is also skipped.
        if (voyageExpense.remoteId > 0 && updateIfNewer) {
            // keep the stored row unless the incoming one is newer
            VoyageExpense newExpense = findExpenseByLocalId(db, voyageExpense.localId);
            if (newExpense != null) {

                if (newExpense.updatedAt != null && newExpense.updatedAt.getTime() < voyageExpense.updatedAt.getTime()) {

                    return db.insert("ZEXPENSE", value) > 0;

                }
            } else {
                return db.insert("ZEXPENSE", value) > 0;
            }
        } else
            return db.insert("ZEXPENSE", value) > 0;

        // Only reached when the stored row was kept, which still counts as success.
        return true;
    }

    /**
     * True only for a bare file name. "abc.jpg" passes, and "a/abc.jpg" fails because File.getName
     * returns "abc.jpg". "." and ".." are rejected explicitly.
     */
    private static boolean isPlainFileName(String name) {
        return name.equals(new File(name).getName()) && !".".equals(name) && !"..".equals(name);
    }

    /**
     * Joins remote ids for the SQL IN list. Ids 5 and 9 build "5,9,", and the string is then
     * handed to removeTrailingSeparator with ",". SparseArray yields its values in ascending key
     * order.
     */
    private static String joinExpenseIds(SparseArray<VoyageExpense> voyageSparseArray) {
        StringBuilder joinCommissionId = new StringBuilder();
        for (int i = 0; i < voyageSparseArray.size(); i++) {
            VoyageExpense voyageSoftDeal = voyageSparseArray.valueAt(i);
            joinCommissionId.append(voyageSoftDeal.remoteId);
            joinCommissionId.append(",");

        }
        return AppUtils.removeTrailingSeparator(",", joinCommissionId.toString());
    }

    /**
     * Returns a cursor that the caller must close, or null after the error is reported. Each sort
     * key orders by its own column first and then by category name, using the translated name
     * where one exists and the stored name otherwise.
     */
    public static Cursor queryExpenses(final Database db,
                                       final ExpenseSortKey sortKey, int currentUserId) {
        try {
            String orderBy = null;
            switch (sortKey) {
                case DATE:
                    orderBy = "ZDATE desc , case when ZEXPENSECATEGORIES_TRANSLATION not null then ZEXPENSECATEGORIES_TRANSLATION else ZEXPENSECATEGORIES_zname end asc ";
                    break;
                case PAYMENT_METHOD:
                    orderBy = "  case when ZPAYMENTMODES_TRANSLATION not null then ZPAYMENTMODES_TRANSLATION else ZPAYMENTMODES_zname end asc , case when ZEXPENSECATEGORIES_TRANSLATION not null then ZEXPENSECATEGORIES_TRANSLATION else ZEXPENSECATEGORIES_zname end asc ";
                    break;
                case CURRENCY:
                    orderBy = " ZCURRENCY_ZNAME asc , case when ZEXPENSECATEGORIES_TRANSLATION not null then ZEXPENSECATEGORIES_TRANSLATION else ZEXPENSECATEGORIES_zname end asc ";
                    break;
                case TYPE:
                    orderBy = " case when ZEXPENSECATEGORIES_TRANSLATION not null then ZEXPENSECATEGORIES_TRANSLATION else ZEXPENSECATEGORIES_zname end asc ";
                    break;
            }


            // The left join on ZVOYAGE with ZISMAIN=1, together with the where clause, keeps only
            // expenses of the main voyage. currentUserId is concatenated into the SQL as an int.
            return db.rawQuery(

                    "select "+ translatedColumns() + " from ZEXPENSE" +
                            " left join ZEXPENSECATEGORIES on ZEXPENSECATEGORIES.ZIDMTRIP= ZEXPENSECATEGORYID" +
                            " left join ZCURRENCY on ZCURRENCY.ZIDMTRIP= ZCURRENCYID" +
                            " left join ZPAYMENTMODES on ZPAYMENTMODES.ZIDMTRIP= ZEXPENSEPAYMENTMODEID" +
                            " left join ZVOYAGE on ZVOYAGE.ZISMAIN=1 " +
                            " where  ZEXPENSE.ZVOYAGEID=ZVOYAGE.ZIDMTRIP " +
                            " and ZEXPENSE.ZUSERID ="+ currentUserId + "  order by " + orderBy, null);

        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
            return null;
        }
    }

    /**
     * Expects a row from a query built with translatedColumns, because it reads aliases such as
     * ZEXPENSECATEGORIES_TRANSLATION. A blank translation falls back to the stored name, for
     * category and payment mode alike.
     */
    public static VoyageExpense readExpense(Cursor cursor) {
        VoyageExpense voyageExpense = new VoyageExpense();
        voyageExpense.category = new ExpenseOption(cursor.getInt(cursor.getColumnIndex("ZEXPENSECATEGORYID")));
        voyageExpense.category.name = cursor.getString(cursor.getColumnIndex("ZEXPENSECATEGORIES_zname"));
        voyageExpense.category.displayName = cursor.getString(cursor.getColumnIndex("ZEXPENSECATEGORIES_TRANSLATION"));
        if (AppUtils.isBlank(voyageExpense.category.displayName)) voyageExpense.category.displayName = voyageExpense.category.name;

        voyageExpense.paymentMode = new ExpenseOption(cursor.getInt(cursor.getColumnIndex("ZEXPENSEPAYMENTMODEID")));
        voyageExpense.paymentMode.name = cursor.getString(cursor.getColumnIndex("ZPAYMENTMODES_zname"));
        voyageExpense.paymentMode.displayName = cursor.getString(cursor.getColumnIndex("ZPAYMENTMODES_TRANSLATION"));
        if (AppUtils.isBlank(voyageExpense.paymentMode.displayName)) voyageExpense.paymentMode.displayName = voyageExpense.paymentMode.name;

        voyageExpense.paymentMode.symbol = cursor.getString(cursor.getColumnIndex("ZPAYMENTMODES_zsymbol"));

        voyageExpense.currency = new Currency2();
        voyageExpense.currency.id = cursor.getInt(cursor.getColumnIndex("ZCURRENCY_ZIDMTRIP"));
        voyageExpense.currency.name = cursor.getString(cursor.getColumnIndex("ZCURRENCY_ZNAME"));
        voyageExpense.currency.symbol = cursor.getString(cursor.getColumnIndex("ZCURRENCY_ZSYMBOL"));
        voyageExpense.currency.rate = cursor.getDouble(cursor.getColumnIndex("ZCURRENCY_ZRATE"));
        voyageExpense.currency.longName = cursor.getString(cursor.getColumnIndex("ZCURRENCY_ZLONGNAME"));

        // A stored value of 0 or less leaves date and updatedAt null. Any other value is converted
        // back with localToUtc, reversing the conversion in saveExpense.
        long date = cursor.getLong(cursor.getColumnIndex("ZDATE"));
        if (date > 0) voyageExpense.date = new Date(AppUtils.localToUtc(date));
        long updatedAt = cursor.getLong(cursor.getColumnIndex("ZEXPENSE_ZUPDATEAT"));
        if (updatedAt > 0) voyageExpense.updatedAt = new Date(AppUtils.localToUtc(updatedAt));
        voyageExpense.voyageId = cursor.getInt(cursor.getColumnIndex("ZVOYAGEID"));
        voyageExpense.ownerId = cursor.getInt(cursor.getColumnIndex("ZUSERID"));
        voyageExpense.amount = cursor.getDouble(cursor.getColumnIndex("ZAMOUNT"));
        // remoteId is read from the ZEXPENSE_ZIDMTRIP alias so that the joined tables' ZIDMTRIP
        // columns cannot shadow it.
        voyageExpense.remoteId = cursor.getInt(cursor.getColumnIndex("ZEXPENSE_ZIDMTRIP"));
        voyageExpense.localId = cursor.getString(cursor.getColumnIndex("ZLOCALID"));
        voyageExpense.vendor = cursor.getString(cursor.getColumnIndex("ZVENDOR"));
        voyageExpense.receiptName = cursor.getString(cursor.getColumnIndex("ZIMAGEFILENAME"));
        voyageExpense.receiptPath = cursor.getString(cursor.getColumnIndex("ZIMAGEURL"));
        voyageExpense.note = cursor.getString(cursor.getColumnIndex("ZNOTE"));
        return voyageExpense;
    }

    /**
     * Returns the first row whose ZLOCALID contains localId, since the pattern wraps it in %. It
     * returns null when localId is blank, nothing matches or the query fails. Errors are reported
     * rather than thrown, and the cursor is passed to closeCursor on every path.
     */
    public static VoyageExpense findExpenseByLocalId(Database db, final String localId) {

        VoyageExpense expense = null;
        Cursor cursor = null;

        try {

            if (!AppUtils.isBlank(localId)) {
                cursor = db.rawQuery( "select " + translatedColumns() +  " from ZEXPENSE" +
                                " left join ZEXPENSECATEGORIES on ZEXPENSECATEGORIES.ZIDMTRIP= ZEXPENSECATEGORYID" +
                                " left join ZCURRENCY on ZCURRENCY.ZIDMTRIP= ZCURRENCYID" +
                                " left join ZPAYMENTMODES on ZPAYMENTMODES.ZIDMTRIP= ZEXPENSEPAYMENTMODEID" +
                                " where  ZLOCALID like ?", new String[]{"%" + localId + "%"});


                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        expense = readExpense(cursor);
                    }
                }

            }

        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return expense;
    }

    /**
     * Inserts one ZTRANSLATION row per language key with a non-blank value, so
     * {"en":"Food","fr":""} inserts only the en row. Reusing one ContentValues works because all
     * five keys are overwritten on each round. Insert results are not checked, and the method
     * returns true.
     */
    private static boolean importTranslations(Database db, JSONObject translations, int modelId, TranslationType type) {

        ContentValues translationValues = new ContentValues();
        Iterator<String> iterator = translations.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = translations.optString(key);
            if (AppUtils.isBlank(value)) continue;
            translationValues.put("ZLANGUAGE", key);
            translationValues.put("ZMODELTYPE", type.getKey());
            translationValues.put("ZMODELID", modelId);
            translationValues.put("ZMODELIDSHARE", -1);
            translationValues.put("ZNAME", value);
            db.insert("ZTRANSLATION", translationValues);
        }
        return true;
    }

    // expense columns plus the translated category and payment mode names in the selected guide language
    private static String translatedColumns(){
        // Scalar subquery for a category's translated name. It picks the ZTRANSLATION name whose
        // model id is the row's category id and whose model type is EXPENSE_CATEGORIES. The
        // language comes from the selected guide's language configuration, with that
        // configuration's default language used when no other language code is found.
        String CATEGORYTRANSLATION =  "(select ztranslation.zname from ztranslation  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  where  ztranslation.zmodelid=ZEXPENSECATEGORIES.ZIDMTRIP and case when ifnull( LANGUAGE.ZCODE , '') = ''  then  ztranslation.zlanguage=LANGUAGEDEFAULT.ZCODE else ztranslation.zlanguage=LANGUAGE.ZCODE end   and ZMODELTYPE= '"
                + TranslationType. EXPENSE_CATEGORIES.getKey() + "' ) as ZEXPENSECATEGORIES_TRANSLATION ";
        // The same subquery for payment modes, matched on ZPAYMENTMODES.ZIDMTRIP and the
        // PAYMENT_METHOD type.
        String PAYMENTMODESTRANSLATION =  "(select ztranslation.zname from ztranslation  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  where  ztranslation.zmodelid=ZPAYMENTMODES.ZIDMTRIP  and case when ifnull( LANGUAGE.ZCODE , '') = ''  then  ztranslation.zlanguage=LANGUAGEDEFAULT.ZCODE else ztranslation.zlanguage=LANGUAGE.ZCODE end  and ZMODELTYPE= '"
                + TranslationType. PAYMENT_METHOD.getKey() + "' )  as ZPAYMENTMODES_TRANSLATION";

        // Appends both subqueries to columns and joins everything into one select list, so the
        // translation aliases sit beside the plain columns.
        return TripQueries.joinColumns(TripQueries.concatColumns(columns,CATEGORYTRANSLATION,PAYMENTMODESTRANSLATION)) ;
    }

    /**
     * Prepares a new expense with the current date and a random local id, then fills the category
     * and payment-mode labels for the given ids. Unlike translatedColumns, each subquery starts
     * from the category or payment-mode table, left joins ztranslation, and passes the translated
     * and stored names to coalesceTwo. An id of 0 or less leaves that option null. Errors are
     * reported, and the partly filled expense is still returned.
     */
    public static VoyageExpense loadTranslatedLabels(Database db , int categoryId , int paymentModeId ){
        VoyageExpense voyageExpense = new VoyageExpense ( ) ;
        Cursor cursor = null;
        try {
            voyageExpense. date =new Date();
            voyageExpense.localId = AppUtils.randomUuid();

            String CATEGORYTRANSLATION =  "(select "+ TripQueries.coalesceTwo ("ztranslation.zname" , "ZEXPENSECATEGORIES.zname")
                    + " from ZEXPENSECATEGORIES  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ztranslation on ztranslation.zmodelid=ZEXPENSECATEGORIES.zidmtrip  and case when ifnull( LANGUAGE.ZCODE , '') = ''  then  ztranslation.zlanguage=LANGUAGEDEFAULT.ZCODE  else ztranslation.zlanguage=LANGUAGE.ZCODE end and ztranslation.ZMODELTYPE= '"
                    + TranslationType. EXPENSE_CATEGORIES.getKey() + "'  where ZEXPENSECATEGORIES.zidmtrip=" + categoryId
                    + "   ) as ZEXPENSECATEGORIES_TRANSLATION";

            String PAYMENTMODES =  "(select "+  TripQueries.coalesceTwo ("ztranslation.zname" , "ZPAYMENTMODES.zname" )
                    + " from ZPAYMENTMODES  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ztranslation on ztranslation.zmodelid=ZPAYMENTMODES.zidmtrip  and case when ifnull( LANGUAGE.ZCODE , '') = ''  then  ztranslation.zlanguage=LANGUAGEDEFAULT.ZCODE  else ztranslation.zlanguage=LANGUAGE.ZCODE end  and ztranslation.ZMODELTYPE= '"
                    + TranslationType. PAYMENT_METHOD.getKey() + "'  where ZPAYMENTMODES.zidmtrip=" + paymentModeId
                    + "   ) as ZPAYMENTMODES_TRANSLATION";


            // A SELECT without FROM yields exactly one row, holding NULLs where an id matches
            // nothing, so moveToNext succeeds whenever the query runs.
            cursor = db.rawQuery("select "+CATEGORYTRANSLATION + " , "+PAYMENTMODES +", (select ZPAYMENTMODES.zsymbol from ZPAYMENTMODES where ZPAYMENTMODES.zidmtrip="+ paymentModeId  +" limit 1 ) as ZPAYMENTMODES_zsymbol" , null ) ;
            if (cursor!=null && cursor. moveToNext() ) {
                if (categoryId >0 ) {
                    voyageExpense .category     = new ExpenseOption ( categoryId  ) ;
                    voyageExpense .category .displayName  =cursor .getString  ( cursor .getColumnIndex ( "ZEXPENSECATEGORIES_TRANSLATION" )  )  ;
                }
                if (paymentModeId >0 ) {
                    voyageExpense .paymentMode      = new ExpenseOption ( paymentModeId  ) ;
                    voyageExpense .paymentMode .displayName  =cursor .getString  ( cursor .getColumnIndex ( "ZPAYMENTMODES_TRANSLATION" )  )  ;
                    voyageExpense .paymentMode .symbol  =cursor .getString  ( cursor .getColumnIndex ( "ZPAYMENTMODES_zsymbol" )  )  ;
                }
            }
        }catch (Throwable t2){
            AndroidUtils.reportException(t2, false);
        }finally {
            AndroidUtils.closeCursor(cursor);
        }
        return voyageExpense ;
    }

    /**
     * Tries the remote id first and then the local id, returning true as soon as one delete
     * reports success. An expense with neither id set, or with no matching row, yields false.
     */
    public static boolean deleteExpense(Database db, VoyageExpense expense) {
        if (expense.remoteId > 0) {
            boolean isDeleted = db.delete("ZEXPENSE", "zidmtrip=" + expense.remoteId, null);
            if (isDeleted) return isDeleted;
        }
        if (!AppUtils.isBlank(expense.localId)) {
            boolean isDeleted = db.delete("ZEXPENSE", "ZLOCALID" + "=?", new String[]{expense.localId});
            if (isDeleted) return isDeleted;
        }

        return false;
    }

    /**
     * True when at least one of the user's expenses on this voyage has both a non-empty image URL
     * and a non-empty file name; limit 1 stops at the first such row.
     */
    public static boolean hasExpenseImages (Database db ,int voyageId , int currentUserId){

        boolean hasImages = false ;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select zexpense.z_pk"
                    +" from zexpense"
                    +" where (zexpense.ZIMAGEURL not null and zexpense.ZIMAGEFILENAME not null and zexpense.ZIMAGEURL !='' and zexpense.ZIMAGEFILENAME !='' )"
                    +" and zexpense.ZVOYAGEID="+ voyageId +" and zexpense.ZUSERID="+ currentUserId +" limit 1 ", null) ;
            if (cursor==null  )
                return hasImages;

            if (cursor .moveToNext()  )
                hasImages = true;
            if (!hasImages) return hasImages ;
            // A found row whose z_pk is 0 or less is still treated as having no images.
            if (cursor .getInt(0) <=0  )
                hasImages = false;

        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }



        return hasImages ;
    }
    /**
     * Totals the user's expenses on the voyage in selectedCurrency. Amounts in another currency
     * are multiplied by the selected rate and divided by their own rate, so 100 at rate 2 with a
     * selected rate of 4 gives 200. Amounts already in the selected currency are added as they
     * are.
     */
    public static double sumInCurrency(Database db, int voyageId, int currentUserId, Currency2 selectedCurrency) {
        Cursor cursor = null;
        double sum = -1 ;
        try {


            String whereClause= "select sum(" +

                    "case when zcurrency.zidmtrip!="+ selectedCurrency. id+ " then ((zexpense.ZAMOUNT*";
            // The selected rate and id are concatenated into the SQL as Java number text.
            whereClause += selectedCurrency. rate+ " )";
            whereClause += "/zcurrency.zrate)";
            whereClause += " else zexpense.ZAMOUNT end" +
                    ")"
                    + " from zexpense"
                    +" left join zcurrency on zcurrency.zidmtrip=zexpense.ZCURRENCYID "
                    + "where "
                    + "zexpense.ZVOYAGEID="+ voyageId +
                    " and zexpense.ZUSERID="+ currentUserId;

            cursor = db.rawQuery(whereClause, null);
            if ( cursor == null  )
                return sum;
            // If the query fails, returns no cursor or yields no row, the result stays -1, which
            // callers can tell apart from a real total of 0.
            if (cursor .moveToNext()) {
                sum = cursor.getDouble(0 );
            }else {
                sum = -1 ;
            }

        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }

        return  sum ;

    }
}
