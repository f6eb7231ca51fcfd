/*
 * Holds one expense of a voyage and converts it between the server JSON form and this model. The
 * JSON constructor fills the fields from a server object plus the voyage and owner ids that the
 * caller supplies. toJson builds the upload form and leaves out blank or null optional values.
 * Both conversions report exceptions instead of throwing them.
 */
package com.velbevik.model.expense;

import com.velbevik.model.Currency2;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import static com.velbevik.tools.AndroidUtils.reportException;
import static com.velbevik.tools.AppUtils.emptyIfNull;
import static com.velbevik.tools.AppUtils.isBlank;

public final class VoyageExpense {
    public String label;
    public String localId;
    public int voyageId;
    public int ownerId;
    public String note;
    public String receiptName;
    public String receiptPath;
    public ExpenseOption category;
    public double amount;
    public Date date;
    public String vendor;
    public Date updatedAt;
    public int remoteId;
    public Currency2 currency;
    public ExpenseOption paymentMode;
    public boolean synced;
    public boolean deleted = false;
    public int position;

    public VoyageExpense() {
    }

    /**
     * sdfTransform parses the expense date and sdfServer parses the update timestamp. Fields are
     * filled in order, so if one step throws, such as a date that does not parse, the later fields
     * keep their defaults and the exception is only reported.
     */
    public VoyageExpense(JSONObject json, SimpleDateFormat sdfTransform, SimpleDateFormat sdfServer, int voyageId,
                         int ownerId) {
        try {
            this.voyageId = voyageId;
            this.ownerId = ownerId;
            remoteId = json.optInt("id");
            amount = json.optDouble("amount");
            currency = new Currency2(json.optInt("currency_id"));
            note = emptyIfNull(json.optString("note"));
            receiptName = emptyIfNull(json.optString("receipt_name"));
            receiptPath = emptyIfNull(json.optString("receipt"));
            // When no receipt name is sent, the name is taken from after the last slash of the
            // receipt path: 'files/r/scan.jpg' gives 'scan.jpg'.
            if ((isBlank(receiptName)) && (!isBlank(receiptPath)) && (receiptPath.lastIndexOf("/") != -1))
                receiptName = receiptPath.substring(receiptPath.lastIndexOf("/") + 1, receiptPath.length());
            vendor = emptyIfNull(json.optString("vendor"));
            // Category and payment mode hold only their ids here; missing ids become 0.
            category = new ExpenseOption(json.optInt("voyage_expense_category_id"));
            paymentMode = new ExpenseOption(json.optInt("voyage_expense_payment_mode_id"));
            date = sdfTransform.parse(json.optString("date"));
            updatedAt = sdfServer.parse(json.optString("updated_at"));
            localId = emptyIfNull(json.optString("id_local"));
        } catch (Exception e) {
            reportException(e, false);
        }
    }

    /**
     * Formats the date with the single format passed in and writes id_local unconditionally. If a
     * put throws, the exception is reported and the object built so far is returned.
     */
    public final JSONObject toJson(SimpleDateFormat sdf) {
        final JSONObject json = new JSONObject();
        try {
            json.put("amount", this.amount);
            if (currency != null) json.put("currency_id", currency.id);
            if (!isBlank(note)) json.put("note", note);
            if (!isBlank(receiptPath)) {
                json.put("receipt", receiptPath);
            }
            if (!isBlank(receiptName)) {
                json.put("receipt_name", receiptName);
            }
            if (!isBlank(vendor)) json.put("vendor", vendor);
            if (category != null) json.put("voyage_expense_category_id", category.id);
            if (paymentMode != null) json.put("voyage_expense_payment_mode_id", paymentMode.id);
            json.put("id_local", localId);
            if (date != null) json.put("date", sdf.format(date));
        } catch (Exception e) {
            reportException(e, false);
        }
        return json;
    }
}
