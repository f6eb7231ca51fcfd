/*
 * Queues one ZGROUPANCILLARY row that links a travel group to an ancillary. The ancillary's
 * primary key is looked up inside the insert itself, so its ZANCILLARY row must already be written
 * when this statement runs.
 */
package com.velbevik.dao.entity.relation;

import com.velbevik.dao.BindContext;
import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.entity.AncillaryModel;
import com.velbevik.dao.sqlite.StatementBinder;

/** Offers an ancillary (its row, saved before) to a travel group, with its affiliate ids. */
public final class TravelAncillaryLink extends SqlRecord {
	private final int groupId;
	private final AncillaryModel ancillary;

	public TravelAncillaryLink(int groupId, AncillaryModel ancillary) {
		this.groupId = groupId;
		this.ancillary = ancillary;
	}

	@Override
	public void bind(StatementBinder binder, int index, BindContext context) throws Exception {
		binder.bindInt(1, groupId);
		// This value feeds the subselect, not a column: it picks the ancillary row whose ZIDMTRIP
		// matches.
		binder.bindInt(2, ancillary.id);
		binder.bindString(3, ancillary.affiliateId);
		binder.bindString(4, ancillary.affiliateSubId);
	}

	@Override
	public String insertSql() {
		// The subselect takes the newest Z_PK for that ZIDMTRIP, so the latest import of the
		// ancillary wins; with no match, ZANCILLARYPK gets null. A plain insert adds a new row
		// each time.
		return "insert into ZGROUPANCILLARY (ZGROUPID, ZANCILLARYPK, ZAFFILIATEID, ZAFFILIATESUBID)"
				+ " VALUES (?, (select Z_PK from ZANCILLARY where ZIDMTRIP=? order by Z_PK desc limit 1), ?, ?)";
	}
}
