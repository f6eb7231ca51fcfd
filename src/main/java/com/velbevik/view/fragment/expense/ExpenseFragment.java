/*
 * Shows one expense for editing. In onActivityCreated a background load fetches the expense by the
 * local id in the "KY_DATA" argument, or builds a new one from ids stored in preferences, and then
 * fills the amount, note, vendor, date, currency, payment method and category views. Picker
 * callbacks write the chosen id to preferences and update both the matching view's tag and the
 * expense. A receipt picture arrives through onActivityResult and is decoded as a thumbnail in the
 * background while a progress view shows. SaveExpenseTask reads most of these package-visible
 * fields directly when it validates and saves.
 */
package com.velbevik.view.fragment.expense;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.core.AppPaths;
import com.velbevik.model.Currency2;
import com.velbevik.model.expense.ExpenseOption;
import com.velbevik.model.expense.ExpenseSync;
import com.velbevik.model.expense.VoyageExpense;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.FontCache;
import com.velbevik.tools.SettingsManager;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.police.TextViewKelsonBold;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.DateSelector;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * Current selections are kept twice: as view tags (a Long time on dateView, an ExpenseOption on
 * categoryView and paymentMethodView, a Currency2 on currencyButton) and as fields of expense.
 * SaveExpenseTask reads the date from the tag and the category, payment mode and currency from
 * expense.
 */
public class ExpenseFragment extends BaseMtripFragment implements DateSelector.CurrencySelectionListener, PickerDialog.PickerListener, OptionPicker.OptionListener {

    View coordinatorLayout;
    /**
     * Null until the background load succeeds; each setter checks it, so a picker result that
     * arrives earlier only updates the views.
     */
    VoyageExpense expense;
    Button currencyButton;
    TextView dateView;
    EditTextMtrip vendorField;
    TextView categoryView;
    TextView paymentMethodView;
    EditTextMtrip amountField;
    EditTextMtrip noteField;
    /**
     * Uri of the last receipt picture chosen or taken; when it is non-null, SaveExpenseTask copies
     * it into the receipt folder.
     */
    Uri imageUri;
    ImageViewWithCallBack thumbnailView;
    private TextView paymentMethodIcon;
    private TextViewKelsonBold amountIcon;
    /**
     * Progress view for thumbnail loading; the loader's callbacks also test it for null before
     * touching the UI.
     */
    View waitingView;
    private DateFormat dateFormat;

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Cancelled or failed results are ignored, so the current receipt and thumbnail stay.
        if( resultCode == Activity.RESULT_OK ) {
            switch( requestCode ) {
                // picture picked: its Uri comes with the result intent
                case 81:
                // Both request codes take the Uri from the intent; a null intent leaves the
                // receipt unchanged.
                case 83:
                    try {
                        if( data != null ) {
                            loadReceipt( data.getData() );
                        }
                    } catch( Exception e ) {
                        AndroidUtils.reportException( e, false );
                    }
                    break;
                // camera shot: saved to the file whose name is kept in the preferences
                case 84: {
                    try {
                        // The camera's result intent is not read here, so the file path must have
                        // been stored under this preference key before the camera started. It is
                        // turned into a FileProvider Uri so that loadReceipt handles it like a
                        // picked picture.
                        final String cameraFileName = ((BaseMtripActivity) getActivity()).getPreferences()
                                .getString( "C_IMAGE_FILE_NAME_" );
                        final Uri cameraFileUri = AndroidUtils.getFileProviderUri(
                                getActivity().getApplicationContext(),
                                new File( cameraFileName ) );
                        loadReceipt( cameraFileUri );
                    } catch( Exception e ) {
                        AndroidUtils.reportException( e, false );
                    }
                    break;
                }
            }
        }
    }

    /**
     * Asks the parent fragment, or failing that the activity, to refresh. The parent fragment wins
     * when both implement Listener, and nothing happens when neither does; SaveExpenseTask calls
     * this after a save.
     */
    public final void notifyParent() {
        if( getParentFragment() instanceof Listener ) {
            ((Listener) getParentFragment()).onRefreshRequested();
        } else {
            if( getActivity() instanceof Listener ) {
                ((Listener) getActivity()).onRefreshRequested();
            }
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Medium date style in the default locale, used by onDateSelected; it is created here so
        // it exists before the loader posts its date.
        dateFormat = DateFormat.getDateInstance( DateFormat.MEDIUM );
    }

    @Override
    public void onDestroy() {
        // Dropping the references means late async callbacks find nulls; loadReceipt's callbacks
        // check waitingView for null before using it.
        super.onDestroy();
        dateFormat = null;
        dateView = null;
        thumbnailView = null;
        currencyButton = null;
        paymentMethodIcon = null;
        paymentMethodView = null;
        categoryView = null;
        amountField = null;
        noteField = null;
        vendorField = null;
        expense = null;
        imageUri = null;
        amountIcon = null;
        waitingView = null;
        coordinatorLayout = null;
    }

    /**
     * The Uri is stored first, so a later save can use it even if thumbnail decoding fails.
     * onPreExecute shows the progress view, and onPostExecute hands a non-null bitmap to
     * ResultHandler; with a null bitmap nothing further happens.
     */
    private void loadReceipt( Uri uri ) {
        imageUri = uri;
        final AsyncTask<Uri, Void, Bitmap> t = new AsyncTask<Uri, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground( Uri... params ) {
                Bitmap result = null;
                try {
                    Thread.sleep( 1500 );
                    // Any exception, including one from getActivity() returning null, is reported
                    // and makes the result null.
                    result = AndroidUtils.loadThumbnail( params[ 0 ],
                            getActivity().getApplicationContext() );
                } catch( Exception e ) {
                    AndroidUtils.reportException( e, false );
                }
                return result;
            }

            @Override
            protected void onPreExecute() {
                final boolean alive = isActivityFinishing() == false;
                if( alive && waitingView != null ) {
                    waitingView.setVisibility( View.VISIBLE );
                }
            }

            @Override
            protected void onPostExecute( Bitmap bitmap ) {

                final boolean alive = isActivityFinishing() == false;
                if( alive && waitingView != null && bitmap != null ) {
                    // onPostExecute already runs on the main thread, so runOnUiThread runs
                    // ResultHandler at once instead of posting it.
                    getActivity().runOnUiThread( new ResultHandler( ExpenseFragment.this, bitmap ) );
                }
            }
        };
        t.execute( uri );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        return inflater.inflate( R.layout.expense_fragment, container, false );
    }

    /**
     * Binds every view field and gives each click listener this fragment. This runs before
     * onActivityCreated, so the loader's onPostExecute can rely on these fields being set.
     */
    @Override
    public void onViewCreated( View view, Bundle savedInstanceState ) {
        super.onViewCreated( view, savedInstanceState );
        coordinatorLayout = view.findViewById( R.id.myCoordinatorLayout );
        amountIcon = view.findViewById( R.id.amountIconIETV );
        amountField = view.findViewById( R.id.amountET );
        noteField = view.findViewById( R.id.noteET );
        vendorField = view.findViewById( R.id.vendorET );
        currencyButton = view.findViewById( R.id.currencyBtn );
        currencyButton.setOnClickListener( new CurrencyClickListener( this ) );
        dateView = view.findViewById( R.id.dateTV );
        final View changeDateLL = view.findViewById( R.id.changeDateLL );
        changeDateLL.setOnClickListener( new DateClickListener( this ) );
        paymentMethodIcon = view.findViewById( R.id.paymentMethodIconTV );
        // setOption later writes the option's symbol text into this view, which uses the expenses
        // font.
        paymentMethodIcon.setTypeface( (FontCache.getExpensesFont( getActivity().getApplicationContext() )) );
        paymentMethodView = view.findViewById( R.id.paymentMethodTV );
        categoryView = view.findViewById( R.id.expenseCategory );
        final View changeExpenseCategory = view.findViewById( R.id.changeExpenseCategory );
        changeExpenseCategory.setOnClickListener( new CategoryClickListener( this ) );
        final View changePaymentMethod = view.findViewById( R.id.changePaymentMethod );
        changePaymentMethod.setOnClickListener( new PaymentMethodClickListener( this ) );
        thumbnailView = view.findViewById( R.id.thumbnailsImageView );
        waitingView = view.findViewById( R.id.waitingPicturePB );
        final View addAPictureBtn = view.findViewById( R.id.addAPictureBtn );
        addAPictureBtn.setOnClickListener( new AddPictureClickListener( this ) );
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
        // Loads or creates the expense in the background and returns null on any exception; in
        // that case onPostExecute does nothing and expense stays null.
        final AsyncTask<Void, Void, VoyageExpense> voyageInfoLoader = new AsyncTask<Void, Void, VoyageExpense>() {

            @Override
            protected VoyageExpense doInBackground( Void... params ) {
                VoyageExpense result = null;
                getClass().getName();
                new Diagnostics();
                try {
                    // When the lookup gives null, a new expense is built from the last category id
                    // ("currencyKey3") and payment method id ("currencyKey2"), which
                    // onOptionSelected stores.
                    result = ExpenseSync.findExpenseByLocalId( getDatabase(), getArguments().getString( "KY_DATA" ) );
                    final AppPreferences preferences = ( (BaseMtripActivity) getActivity() ).getPreferences();
                    if( result == null ) {
                        result = ExpenseSync.loadTranslatedLabels( getDatabase(),
                                preferences.getIntValue( "currencyKey3" ),
                                preferences.getIntValue( "currencyKey2" ) );
                        getDatabase();
                        SettingsManager.isDevBuild();
                        // A new expense gets voyageId -1 and the signed-in user's rank as ownerId;
                        // this pair also selects the receipt folder and the upload key.
                        result.voyageId = -1;
                        result.ownerId = preferences
                                .loadUser( getActivity().getApplicationContext() )
                                .rank;
                    }
                    // Fallback order: the currency id stored by onCurrencySelected, if it is
                    // positive and found, otherwise the locale's currency. For example, a stored 0
                    // skips the lookup.
                    if( result.currency == null ) {
                        int currencyId = preferences.getIntValue( "currencyKey1" );
                        if( currencyId > 0 ) {
                            result.currency = Currency2.findById( getDatabase(), currencyId );
                        }
                        if( result.currency == null ) {
                            result.currency = Currency2.getLocaleCurrency( getDatabase() );
                        }
                    }
                    // A missing date becomes now, so after a successful load the date view always
                    // gets a value.
                    if( result.date == null ) {
                        result.date = new Date();
                    }
                } catch( Exception e ) {
                    result = null;
                    AndroidUtils.reportException( e, false );
                }

                return result;
            }

            @Override
            protected void onPostExecute( VoyageExpense result ) {
                super.onPostExecute( result );
                final boolean alive = isActivityFinishing() == false;
                if( alive && result != null ) {
                    // Reached only when the activity is alive and loading succeeded; from here on,
                    // picker callbacks also update the expense.
                    expense = result;

                    // An amount of zero or less leaves the field empty and focuses it; otherwise
                    // Double.toString is used, so 12 shows as "12.0".
                    if( expense.amount > 0 ) {
                        amountField.setText( ( Double.valueOf( expense.amount ) ).toString() );
                    } else {
                        UiHelper.focusEditText( amountField.getEditText() );
                    }
                    noteField.setText( expense.note );
                    vendorField.setText( expense.vendor );
                    noteField.setText( expense.note );

                    if( result.date != null ) {
                        // alive is true at this point, so immediately is passed as false.
                        onDateSelected( result.date.getTime(), !alive );
                    }
                    // These setters write the same values back into expense and fill the view tags
                    // that validation and saving read.
                    setCurrency( result.currency );
                    setOption( R.id.changePaymentMethod, result.paymentMode );
                    setOption( R.id.changeExpenseCategory, result.category );

                    // Same lookup order as notifyParent: parent fragment first, then activity.
                    if( getParentFragment() instanceof ExpenseLoadedListener ) {
                        ((ExpenseLoadedListener) getParentFragment()).onExpenseLoaded();
                    } else {
                        if( getActivity() instanceof ExpenseLoadedListener ) {
                            ((ExpenseLoadedListener) getActivity()).onExpenseLoaded();
                        }
                    }

                    // Hides the progress view, then shows the stored receipt if the expense has a
                    // receipt name, or hides the thumbnail otherwise.
                    ExpenseFragment.showThumbnail( result, waitingView, thumbnailView );
                }
            }
        };
        voyageInfoLoader.execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * A null currency or a finishing activity changes nothing; otherwise the Currency2 object is
     * kept as the button's tag.
     */
    private void setCurrency( Currency2 currency ) {
        if( !isActivityFinishing() && currency != null ) {
            if( expense != null ) {
                expense.currency = currency;
            }
            currencyButton.setTag( currency );
            currencyButton.setText( currency.name );
            amountIcon.setText( currency.symbol );
        }
    }


    /**
     * Dispatches on the picker's resource id, and any other id is ignored. Clearing the error
     * removes a message left by SaveExpenseTask.validate.
     */
    private void setOption( int resourceId, ExpenseOption selectedItem ) {
        if( selectedItem == null ) {
            return;
        }
        switch( resourceId ) {
            case R.id.changeExpenseCategory:
                if( expense != null ) {
                    expense.category = selectedItem;
                }
                categoryView.setError( null );
                categoryView.setTag( selectedItem );
                categoryView.setText( selectedItem.displayName );
                break;
            case R.id.changePaymentMethod:
                if( expense != null ) {
                    expense.paymentMode = selectedItem;
                }
                paymentMethodView.setError( null );
                paymentMethodView.setTag( selectedItem );
                paymentMethodIcon.setText( selectedItem.symbol );
                paymentMethodView.setText( selectedItem.displayName );
                break;
        }
    }

    /**
     * Uses only the views passed in. The receipt folder is chosen by voyageId and ownerId, the
     * same pair SaveExpenseTask uses when it writes the file.
     */
    private static void showThumbnail( final VoyageExpense expense, final View waitingView,
                                       final ImageViewWithCallBack thumbnailsImageView ) {
        if( waitingView != null ) {
            waitingView.setVisibility( View.GONE );
        }
        if( thumbnailsImageView != null ) {
            if( expense != null && !AppUtils.isBlank( expense.receiptName ) ) {
                final Context context = thumbnailsImageView.getContext();
                ImageLoader.load( expense.receiptName, expense.receiptPath, thumbnailsImageView,
                        AppPaths.getInstance( context ).getReceiptPicFolder( expense.voyageId, expense.ownerId ) );
            } else {
                thumbnailsImageView.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Saving the id under "currencyKey1" makes it the default currency for the next new expense,
     * through the loader's fallback.
     */
    @Override
    public final void onCurrencySelected( Currency2 currency ) {
        AppPreferences.getInstance( getActivity().getApplicationContext() )
                .putInt( "currencyKey1", currency.id );
        setCurrency( currency );
    }

    @Override
    public final void onOptionSelected( int resourceId, ExpenseOption selectedItem ) {
        // The category id goes to "currencyKey3" and any other option id to "currencyKey2",
        // matching the order in which the loader passes them to loadTranslatedLabels.
        if( resourceId == R.id.changeExpenseCategory ) {
            AppPreferences.getInstance( getActivity().getApplicationContext() )
                    .putInt( "currencyKey3", selectedItem.id );
        } else {
            AppPreferences.getInstance( getActivity().getApplicationContext() )
                    .putInt( "currencyKey2", selectedItem.id );
        }
        setOption( resourceId, selectedItem );
    }

    @Override
    public final void onDateSelected( long _selectedDate, boolean immediately ) {
        if( !isActivityFinishing() ) {
            final Long selectedDate = _selectedDate;
            dateView.setTag( selectedDate );
            dateView.setText( dateFormat.format( new Date( selectedDate ) ) );
        }
    }

    /**
     * -1 is passed when no expense or currency is set yet; the option pickers below do the same.
     */
    void showCurrencyPicker() {
        PickerDialog.show( getChildFragmentManager(),
                expense != null && expense.currency != null ? expense.currency.id : -1 );
    }

    void showDatePicker() {
        final Object tag = dateView.getTag();
        // -1 is passed as the initial date when no date has been selected.
        final long selectedDate = tag != null ? (Long) tag : -1L;
        Navigator.showDatePicker( getChildFragmentManager(), false, selectedDate, true, -1L, -1L );
    }

    void showCategoryPicker() {
        OptionPicker.show( getChildFragmentManager(), R.id.changeExpenseCategory,
                expense != null && expense.category != null ? expense.category.id : -1 );
    }

    void showPaymentMethodPicker() {
        OptionPicker.show( getChildFragmentManager(), R.id.changePaymentMethod,
                expense != null && expense.paymentMode != null ? expense.paymentMode.id : -1 );
    }

    /**
     * The parent fragment must be a BaseDialogFragment, otherwise the cast throws.
     */
    void showPictureSelection() {
        Navigator.choosePhotoSource( (BaseDialogFragment) getParentFragment(),
                getActivity().getApplicationContext() );
    }

    /**
     * Implemented by the parent fragment or activity that should reload after a save.
     */
    public interface Listener {
        void onRefreshRequested();
    }

}
