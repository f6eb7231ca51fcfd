/*
 * Dialog that lists the transport options for one accommodation id. show() sends the id through
 * the fragment arguments, and onCreate reads it back. loadData fetches the selected and default
 * currency, builds a number format for the selected one, and returns the options list.
 * createAdapter wraps that list, and onLoadFinished titles the dialog from its first entry. Each
 * row's price is formatted from the currency fields set in loadData, so the adapter shares that
 * state with the loading step.
 */
package com.velbevik.view.fragment.travel;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.entity.TransportOptionBase;
import com.velbevik.model.Currency2;
import com.velbevik.model.TransportOption;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.fragment.dialog.RecyclerListFragment;

import java.text.NumberFormat;
import java.util.ArrayList;

public class TransportOptionDialog extends RecyclerListFragment { 
	/**
	 * Stays 0 when the dialog was created without arguments, because onCreate only reads it when a
	 * Bundle is present.
	 */
	private int    accommodationId;
	private NumberFormat numberFormat;
	/**
	 * Set in loadData and read by the adapter in onBindViewHolder for price text. numberFormat
	 * stays null when no currency is selected.
	 */
	private Currency2 selectedOption;
	private Currency2 defaultOption;
	public TextView titleView; 

	public static void show(FragmentManager fragmentManager, int accommodationId) {
		// The same tag string is used for removal and for show, so both calls refer to one dialog
		// slot.
		removeExistingDialog(fragmentManager, TransportOptionDialog.class.toString());
		TransportOptionDialog dialog = new TransportOptionDialog();
		Bundle args = new Bundle();
		// The key must match the one read in onCreate, or accommodationId silently stays 0.
		args.putInt("accommodationIdMtrip", accommodationId);
	    dialog.setArguments(args);
		dialog.show(fragmentManager, TransportOptionDialog.class.toString());
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 Bundle args = getArguments();
		 if(args != null){
		  accommodationId = args.getInt("accommodationIdMtrip");
		 }
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		 titleView = (TextView) view.findViewById(R.id.titleTV);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dropping these references after destroy means a destroyed dialog keeps no view, currency
		// or format objects alive.
		titleView = null;
		selectedOption = null;
		defaultOption = null;
		numberFormat = null;
	}


	@Override
	protected int getLayoutResId() {
		return R.layout.transport_option_dialog;
	}
	

	@Override
	protected Object loadData() {
		selectedOption = Currency2.getSelected(TripDao.getInstance(this.getContext()));
		// Reset before the optional assignment so a format left from an earlier load is not reused
		// once no currency is selected.
		numberFormat = null;
		if(selectedOption != null){
			numberFormat = TripUtils.getCurrencyFormatForCode(selectedOption.name, TripDao.getInstance(this.getContext()).context);
		}
		defaultOption = Currency2.getDefault(TripDao.getInstance(this.getContext()));
	
		// Returns the list that createAdapter and onLoadFinished later cast to
		// ArrayList<TransportOptionBase>.
		return TransportOption.loadTransportOptions(accommodationId, TripDao.getInstance(this.getContext()));
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		ArrayList<TransportOptionBase> list = (ArrayList<TransportOptionBase>) data;
		// The list is handed to the superclass before the title is set, so the base list handling
		// runs first.
		super.onLoadFinished(loader, list);
		boolean isFinishing = isActivityFinishing();
		// Skips the title when the activity is finishing or the list is null or empty. Otherwise
		// the first option's title is used, or an empty string when that title is null.
		if (!isFinishing && list != null && !list.isEmpty()) {
			titleView.setText(AppUtils.emptyIfNull(list.get(0).title));
		}  
	}
	

	@SuppressWarnings("unchecked")
	@Override
	protected RecyclerView.Adapter createAdapter(Object data) {
		ArrayList<TransportOptionBase> list = (ArrayList<TransportOptionBase>) data;
		return new TransportOptionAdapter(list);
	}
		
	
	protected final class TransportOptionAdapter extends RecyclerView.Adapter {    
		private final ArrayList<TransportOptionBase> transports;
	
	    private TransportOptionAdapter(ArrayList<TransportOptionBase> transports) { 
	        this.transports = transports;
	    }
	    
	
	    @Override
	    public int getItemCount() {
	    	// A null list is shown as zero rows, not as an error.
	    	if (transports != null) {
	    		return transports.size();
	    	}
	        return 0;
	    }
	
	    @Override 
	    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		    LayoutInflater layoutInflater = (LayoutInflater)TransportOptionDialog.this.getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		    // attachToRoot is false because RecyclerView attaches the row view itself.
		    View itemLayoutView = layoutInflater.inflate(R.layout.list_view_transport_option, parent, false);
		    return new TransportOptionViewHolder(itemLayoutView);
	    }
	
	
	    @Override
	    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
	    	TransportOptionViewHolder transportViewHolder = (TransportOptionViewHolder) holder;
	    	TransportOptionBase transportOption = null;
	    	if(transports != null && position < transports.size()){
		          transportOption = transports.get(position);
	    	}
	        transportViewHolder.iconView.setText(transportOption.symbol);
	        // The option's note field is passed as a colour string for the icon background.
	        transportViewHolder.iconView.setBackgroundColor(AndroidUtils.parseColorSafe(transportOption.note));
	        transportViewHolder.nameView.setText(transportOption.title);
	        // totalDuration is narrowed to int before being formatted as minutes.
	        transportViewHolder.durationView.setText(AndroidUtils.formatMinutesDuration((int)transportOption.totalDuration, getContext(), false));
	        // The single price and the low/high range are combined with the selected and default
	        // currency into one display string.
	        String formatPriceRange = TransportOption.formatPriceRange(selectedOption, defaultOption, numberFormat, transportOption.price,  transportOption.priceLow,  transportOption.priceHigh);
	        transportViewHolder.priceView.setText(formatPriceRange);
	    }    
    }
	

    public final class TransportOptionViewHolder extends RecyclerView.ViewHolder {
        public TextView iconView;
        private final TextView nameView;
        public TextView durationView;
        public TextView priceView;

        public TransportOptionViewHolder(View view) {
            super(view);
            iconView = (TextView)view.findViewById(R.id.iconITV);
            nameView = (TextView)view.findViewById(R.id.transportTileTV);
            durationView = (TextView)view.findViewById(R.id.durationTV);
            priceView = (TextView)view.findViewById(R.id.priceTV);
        }
    }
	
}
