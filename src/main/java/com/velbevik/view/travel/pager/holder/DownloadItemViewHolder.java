package com.velbevik.view.travel.pager.holder;

import android.content.Intent;
import android.view.View;

import com.aruba.guide.R;
import com.velbevik.model.DestinationQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.adapter.BaseViewAdapter;
import com.velbevik.view.component.waiting.CircularDownloadProgressView;
import com.velbevik.view.travel.pager.TripRecordLoader;

/**
 * Viewholder for showing/action download status for the city
 * 
 */
public abstract class DownloadItemViewHolder<T extends DownloadItemViewHolder.Callbacks> extends BaseViewAdapter implements View.OnClickListener {
	public int status;	
	
	/**
	 * Progress view for showing status
	 */
 	protected CircularDownloadProgressView progressView;

 	/**
 	 * View mode
 	 */
 	private int mode;
 	
 	/**
 	 * Cities
 	 */
 	public String[] cityNames;
 	
 	/**
 	 * Callback 
 	 */
 	protected T callback;
 	
	
 	/**
 	 * Download info entries separated by "_#_", fields separated by "---###---"
 	 */
 	public String downloadInfo;
 	
	/**
 	 * Session id
 	 */
 	public int sessionId;
 	
 	/**
 	 * Create new instance
 	 * @param itemView Item view
 	 * @param callback Callback
 	 */
	public DownloadItemViewHolder(final View itemView, final T callback) {
		super(itemView);
		progressView = (CircularDownloadProgressView)itemView.findViewById(R.id.circularDownloadProgressview);
		progressView.setOnClickListener(this);
		this.callback = callback;
	}

	/**
	 * Check the session id of the intent
	 * @param cities City ids
	 * @param intent Intent
	 * @return True if the intent belongs to the session of this viewholder
	 */
	private boolean matchesSpeed(final String[] cities, final Intent intent) {
    	// Only a positive session extra equal to this holder's sessionId matches. A missing extra
    	// (-1) never matches, and neither does a holder whose sessionId is 0 or negative.
    	if (cities != null && intent != null) {
	    	final int s2P = intent.getIntExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", -1);
	    	if (s2P > 0 && sessionId == s2P) {
	    		return true; 
	    	}
    	} 
    	return false;
    }
 		
	/**
	 * Bind viewholder content
	 * @param cities City
	 * @param mode Mode
	 * @param sessionId Session id
	 * @param intent Intent to update status
	 * @param status Status
	 */
	public final void bind(final String[] cities, final int mode, final int sessionId,
			final Intent intent, final int status) {
		// The fields are stored before any early return so that handleResult can re-run bind with
		// the same values.
		this.sessionId = sessionId;
		cityNames = cities;
		this.mode = mode;
		
		// Modes 144 and 145 never show the download progress
		final boolean ghosted = (mode == 144 || 
				mode == 145);
			
		// Ghosted modes or an empty city list hide the view and ignore status and intent.
		// INVISIBLE keeps the layout space and GONE collapses it; subclasses choose through
		// shouldHideProgress.
		if (ghosted || AppUtils.isEmptyArray(cities)) {
			progressView.setVisibility(shouldHideProgress() ? View.INVISIBLE : View.GONE);
			return;
		}
		
		progressView.setVisibility(View.VISIBLE);
		final boolean completed = status == 10;
		if (completed) {
			progressView.setVisibility(shouldHideProgress() ? View.INVISIBLE : View.GONE);
		}
			
		// Status 4 with a matching intent returns early and skips the status dispatch below. Any
		// exception is reported, not rethrown.
		if (status == 4) {
			boolean accepted = matchesSpeed(cities, intent);

			if (accepted) {
				try {
					if (intent == null) {
						if (progressView!=null) {
							progressView.showIdle();
						}
					} else {
						// handleResult(null) re-enters bind with a null intent, which never
						// matches, so it ends in the dispatch below instead of recursing.
						switch (intent.getIntExtra("fbMode", -1)) {
						case 121:
						case 125:
						case 130:
						case 131:
							handleResult(null);
							break;
						// This mode carries a double array with at least two entries, consumed by
						// addTextLabelBidsProgress.
						case 124:
							double[] ret = intent.getDoubleArrayExtra(
									"BRODCAST_INFO_INTENT");
							addTextLabelBidsProgress(ret);
							break;
						}
					}
				} catch (final Exception e) {
					AndroidUtils.reportException(e, false);
				}
				return;
			}
		}
					
		if (status == 2) {
			progressView.showError();
		} else if (!completed) {
			progressView.showIdle();
		} else {
			progressView.setVisibility(shouldHideProgress() ? View.INVISIBLE : View.GONE);
		}
	}
	
	/**
	 * Handle action result
	 * @param intent Intent to update status, may be null
	 */
	public void handleResult(final Intent intent) {
		// The completed state is captured before status changes. Bind is skipped only when status
		// was 10 and is still 10, so a change to 10 re-binds once.
		final boolean isCompleted = status == 10;
		if (intent != null) {
			final boolean accepted = matchesSpeed(cityNames, intent);
			
			if (accepted) {
					final boolean isDownloading =  intent
							.getIntExtra("fbMode", -1) == 126126126  || 
							(intent
							.getIntExtra("fbMode", -1) == 124);
					final boolean isReady = (intent
							.getIntExtra("fbMode", -1) == 122);
										
					// A ready intent (122) wins over downloading. A downloading intent sets 4 even
					// when status was already 10.
					if (status != 10 && isReady) {												
						status = 10;
					} else if (isDownloading) {
						status = 4;
					}
				
			}			
		}
		
		if (!isCompleted || status!=10) {
			bind(cityNames, mode, sessionId, intent, status);
		}
	}
		
	/**
	 * Update progress value
	 * @param ret Progress values
	 */
	private void addTextLabelBidsProgress(final double[] ret) {
		if (progressView != null && ret!=null) {
			progressView.setVisibility(View.VISIBLE);
			// Example: {200, 50} gives have = 2 and 50/200*100 = 25%. With ret[1] = 0 the value is
			// floored at have/ret[0], i.e. 1% for a positive ret[0].
			final double have = Math.abs(ret[0] / 100.0);
			progressView.setProgressValue((int) ((Math.max(ret[1], have) / ret[0]) * 100.0));
		}
	}

	/**
	 * Find the first download info entry whose fourth field is set
	 * @return Entry fields or null if there is none
	 */
	protected final String[] parseDownloadInfo() {
		if (AppUtils.isBlank(downloadInfo)) {
			return null;
		}

		final String sep = "---###---";
		// An entry counts only if its field count equals DestinationQueries.retryCount.
		// String.split drops trailing empty fields, so an entry ending in empty fields fails the
		// count.
		final String[] infos = downloadInfo.split("_#_");
		for (final String info : infos) {
			final String[] data = info.split(sep);
			if (data.length == DestinationQueries.retryCount) {
				if (!AppUtils.isBlank(data[3]) && 
						!"-1".equalsIgnoreCase(data[3])) {
					return data;		
				}
			}
		}
		
		return null;
	}
	
	@Override
	public void onClick(final View v) {
		boolean proceedMainAction = true;		
		if (v.getId() == R.id.circularDownloadProgressview) {
			// Retry applies only outside modes 142, 144 and 14222, with a real city and status 4
			// or 2. In that case a null callback means the click does nothing at all.
			if (!(mode == 142) &&
					!(mode == 144) &&
					!(mode == 14222) &&
					!isCityUnset()) {
				if (status == 4 || 
						status == 2) {
					proceedMainAction = false;
					if (callback != null) {
						callback.onRetry();
					}
				} 
			}
		}
		if (proceedMainAction) {
			onItemClick(v);
		}
	}
	
	/**
	 * Check is city unset
	 * @return True if no city is set other than "ghost_city"
	 */
	public final boolean isCityUnset() {
		if (cityNames == null) {
			return true;
		}
		
		// Blank names and "ghost_city" (any case) do not count, so an empty array is also treated
		// as unset.
		for (final String cityName : cityNames) {
			if (!AppUtils.isBlank(cityName) && !"ghost_city".equalsIgnoreCase(cityName)) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Handle item clicked action 
	 * @param v Item view
	 */
	protected abstract void onItemClick(View v);
			
	/**
	 * Check is completed
	 * @return True or false
	 */
	protected final boolean isCompleted() {
		return status == 10;
	}
	
	/**
	 * Download callback
	 */
	public interface Callbacks {
		/**
		 * Handle retry
		 */
		void onRetry();

		/**
		 * Handle item action
		 * @param v Item view
		 * @param item Item
		 * @param sessionId Session id
		 */
		void onItemAction(View v, final TripRecordLoader.TripItem item, final int sessionId);
		
		/**
		 * Action item details
		 * @param v Item view
		 * @param item Item
		 */
		void onItemDetail(View v, final TripRecordLoader.GhostItem item);

		/**
		 * Display selected from map
		 * @param coord Map coordinate
		 */
		void onMapSelected(org.mapsforge.geo.GeoCoordinate coord);
	}

	/**
	 * Check progress should be hidden or not.
	 * @return True/false.
	 */
	protected boolean shouldHideProgress() {
		return false;
	}
}
