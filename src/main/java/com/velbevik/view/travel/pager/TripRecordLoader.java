/*
 * Binds each row of a destination cursor to a plain text row holding the destination's name and,
 * when known, its start date. Rows are read into TripItem snapshots by readItem. A click passes
 * the snapshot to the listener, as a GhostItem when its type key marks a ghost city and as a
 * TripItem otherwise. The adapter owns its cursor: swapCursor, updateResult and release close the
 * old one, and a null or closed cursor counts as an empty list. The nested types and listener
 * interfaces carry what the destination rows and their hosts exchange.
 */
package com.velbevik.view.travel.pager;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbevik.dao.TripDao;
import com.velbevik.dao.entity.AncillaryModel;
import com.velbevik.model.AncillaryInfo;
import com.velbevik.model.Currency2;
import com.velbevik.model.travel.VoyageInfo;
import com.velbevik.model.travel.VoyageMenuItem;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.loader.VoyageLoader;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

/**
 * Voyage home list: one row per destination of the voyage cursor (DestinationQueries.queryDestinationList).
 * A click hands the row's destination to the listener as a trip, voyage or ghost item.
 */
public final class TripRecordLoader extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Cursor cursor;
	private VoyageInfo voyage;
	private Context context;
	private VoyageAdapterListener listener;
	private final Currency2 portInfo;
	private final Currency2 secondaryPortInfo;
	private final NumberFormat numberFormat;

	/**
	 * The adapter takes over the cursor: a later swapCursor or release closes it.
	 */
	public TripRecordLoader(Cursor cursor, VoyageInfo voyage, Context context, VoyageAdapterListener listener,
			Currency2 portInfo, Currency2 secondaryPortInfo, NumberFormat numberFormat) {
		this.cursor = cursor;
		this.voyage = voyage;
		this.context = context;
		this.listener = listener;
		this.portInfo = portInfo;
		this.secondaryPortInfo = secondaryPortInfo;
		this.numberFormat = numberFormat;
	}

	public VoyageInfo getVoyage() {
		return voyage;
	}

	public void updateResult(VoyageLoader.LoaderResult<VoyageInfo> result) {
		// The voyage is set before the swap, so the redraw triggered by swapCursor sees both new
		// values.
		voyage = result.data;
		swapCursor(result.cursor);
	}

	public void swapCursor(Cursor newCursor) {
		// Swapping in the same cursor must not close it, since it stays in use.
		if (cursor != null && cursor != newCursor) {
			cursor.close();
		}
		cursor = newCursor;
		notifyDataSetChanged();
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	/** The header stays pinned while the voyage can still be edited by its owner. */
	public boolean isPinned() {
		return voyage != null && voyage.enabled;
	}

	/**
	 * Closes the cursor and drops the listener and context; clicks on rows still on screen then do
	 * nothing, as the click handler checks the listener.
	 */
	public void release() {
		swapCursor(null);
		listener = null;
		context = null;
	}

	@Override
	public int getItemCount() {
		// A closed cursor counts as empty, so the list shows no rows after release or an outside
		// close.
		return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		TextView tv = new TextView(parent.getContext());
		// setPadding takes pixels, not dp.
		tv.setPadding(24, 24, 24, 24);
		return new RecyclerView.ViewHolder(tv) {
		};
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// A position the cursor cannot reach leaves the holder unbound.
		if (!cursor.moveToPosition(position)) {
			return;
		}
		// The item is read now and captured by the click handler, so a click uses the values from
		// bind time even if the cursor moves later.
		final TripItem item = readItem(cursor, position);
		// A checkIn of 0 or less, as a missing column gives, shows no date; otherwise it is
		// formatted as a medium date in the default locale.
		final String dates = item.checkIn > 0 ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(item.checkIn)) : "";
		((TextView) holder.itemView).setText(AppUtils.emptyIfNull(item.title) + (dates.isEmpty() ? "" : "\n" + dates));
		holder.itemView.setOnClickListener(v -> {
			if (listener == null) {
				return;
			}
			if (item.isDownloadable()) {
				listener.onGhostItemClicked(v, item.toGhost());
			} else {
				// The row's trip id is passed as the third argument.
				listener.onTripItemClicked(v, item, item.tripId);
			}
		});
	}

	static String column(Cursor c, String name) {
		int i = c.getColumnIndex(name);
		// getColumnIndex gives -1 for an absent column, which becomes null here and 0 in
		// longColumn.
		return i < 0 ? null : c.getString(i);
	}

	static long longColumn(Cursor c, String name) {
		int i = c.getColumnIndex(name);
		return i < 0 ? 0 : c.getLong(i);
	}

	/** The destination of the current row. */
	static TripItem readItem(Cursor c, int position) {
		TripItem item = new TripItem();
		item.position = position;
		item.title = column(c, "ZDS_ZNAME");
		item.tripId = (int) longColumn(c, "ZDS_ZIDM");
		item.typeKey = AppUtils.emptyIfNull(column(c, "ZGUIDE_SKU"));
		item.ancillaryType = column(c, "ZDS_TRANSPORT_TYPE");
		item.checkIn = longColumn(c, "zdestinations_zstartdate");
		item.checkOut = longColumn(c, "ZDESTINATIONS_zenddate");
		item.startDay = (int) longColumn(c, "ZDS_ZDAY");
		// Whole days between check-in and check-out plus one, at least 1. From 0 to 172800000 ms
		// (2 days) gives 3 days, endDay startDay + 2 and 2 nights. A gap of 1.5 days truncates to
		// 1 and gives 2 days. A check-out not after check-in gives 1 day and 0 nights.
		item.tripDays = item.checkOut > item.checkIn ? (int) ((item.checkOut - item.checkIn) / 86400000L) + 1 : 1;
		item.endDay = item.startDay + item.tripDays - 1;
		item.nights = Math.max(0, item.tripDays - 1);
		// Departure city first, arrival city second; either may be null.
		item.cities = new String[] {column(c, "ZDES_DEPARTURE_CITY"), column(c, "ZDES_ARRIVAL_CITY")};
		item.guideIds = item.typeKey;
		item.mapIds = item.typeKey;
		item.hasGuide = !AppUtils.isBlank(item.typeKey);
		item.sourceTag = "organized_trip_2";
		return item;
	}

	/** The survey ancillary of the voyage, or null. */
	public static AncillaryModel readModel(Context context, Cursor cur) {
		return AncillaryInfo.getAncillaryByType("satisfaction_survey", true, TripDao.getInstance(context));
	}

	/** A destination of the list, with what the guide and download steps need. */
	public static class RecordItem {
		public String title;
		public int position;
		public int tripId;
		public String typeKey;
		public int startDay;
		public int endDay;
		public int nights;
		public String[] cities;
		public String mapIds;
		public String guideIds;
		public boolean hasGuide;
		public boolean multiCity;
		public boolean standalone;
		public String sourceTag;
		int viewType;

		public int getItemViewType() {
			return viewType;
		}

		/** A ghost city has no guide in the device yet: it is downloaded first. */
		public boolean isDownloadable() {
			// Compared ignoring case, and null-safe because the literal is the receiver.
			return "ghost_city".equalsIgnoreCase(typeKey);
		}
	}

	public static final class TripItem extends RecordItem {
		public String ancillaryType;
		public long checkIn;
		public long checkOut;
		public int tripDays;

		/**
		 * Copies the shared fields; the cities array is the same object, not a copy, and the
		 * guide, map and flag fields keep their defaults.
		 */
		GhostItem toGhost() {
			GhostItem g = new GhostItem();
			g.title = title;
			g.position = position;
			g.tripId = tripId;
			g.typeKey = typeKey;
			g.startDay = startDay;
			g.endDay = endDay;
			g.nights = nights;
			g.cities = cities;
			g.sourceTag = sourceTag;
			return g;
		}
	}

	public static final class VoyageItem extends RecordItem {
	}

	public static final class GhostItem extends RecordItem {
	}

	/** Placeholder shown while the list is empty. */
	public static final class EmptyStateHolder {
		private final View view;

		public EmptyStateHolder(View view) {
			this.view = view;
		}

		public void reset() {
			view.setVisibility(View.VISIBLE);
		}
	}

	/** A row with a survey button. */
	public interface SurveyTarget {
		int getAdapterPosition();
	}

	/** The list's host for survey clicks. */
	public interface SurveyController {
		void onSatisfactionRequested();

		static void handleTargetClick(SurveyController host, SurveyTarget holder) {
			// A holder whose adapter position is NO_POSITION, such as one being removed, triggers
			// nothing.
			if (host != null && holder != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
				host.onSatisfactionRequested();
			}
		}
	}

	public interface VoyageAdapterListener extends SurveyController {
		void onMenuItemClicked(VoyageMenuItem item);

		void onVoyageMenuRequested(int dragIndex);

		void onAbortRequested();

		void onTripItemClicked(View imageView, TripItem item, int guideDownloadedCounter);

		void onVoyageItemClicked(View imageView, VoyageItem item);

		void onCoordinateClicked(org.mapsforge.geo.GeoCoordinate coordinate);

		void onGuideDownloadRequested(int increment, int requestCode, int guideItemId, int guideId, int poiId,
				boolean syncData, int itemId, String userSelected);

		void onGuideRequested(int guideDownloadId);

		void onTransportOptionRequested(int voyageItemId);

		void onGhostItemClicked(View imageView, GhostItem item);

		void onTripIdClicked(String destinationValues, int destinationImage);

		int getHeaderHeight();

		void onColorsChanged(ColorStateList cl);

		void onAmenitiesRequested(String destinationValues, String destinationPortId, int destinationImage);

		void onTransportRequested(String destinationValues, int destinationImage);

		void onCruiseRequested(int destinationImage);

		void onOfflineMapRequested(int dataOfflineUpdateTime, String dataOfflineUrlObject);
	}
}
