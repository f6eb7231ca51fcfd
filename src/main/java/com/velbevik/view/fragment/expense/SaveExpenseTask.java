/*
 * Saves an ExpenseFragment form as a WaitingButton task. validate checks the form and marks the
 * first failing field, and doInBackground copies the field values into the fragment's expense,
 * writes a resized receipt picture into the local receipt folder and saves the expense to the
 * database. onResult handles the outcome: after a successful save with a receipt name, the local
 * file is uploaded to S3 and the parent is refreshed when the transfer completes, and without a
 * receipt it is refreshed at once. Every step reads the fragment's fields directly, so the
 * fragment's expense must have loaded.
 */
package com.velbevik.view.fragment.expense;

import android.content.Context;
import android.support.design.widget.Snackbar;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.core.AppPaths;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.dao.JournalDao;
import com.velbevik.model.expense.ExpenseSync;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.S3Uploader;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;

import java.io.File;
import java.util.Date;
import java.util.UUID;

final class SaveExpenseTask implements WaitingButton.WaitingTask {
    final ExpenseFragment fragment;

    SaveExpenseTask( ExpenseFragment fragment ) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onResult( Object o ) {
        // The cast holds because doInBackground always returns the ApiResponse built by
        // saveExpense.
        return handleSaveResult( ( ApiResponse<Boolean> ) o );
    }

    @Override
    public final Object doInBackground() {
        return saveExpense();
    }

    @Override
    public final void onStart() {
    }

    @Override
    public final boolean validate() {
        // Checks run in the order amount, date, category, payment method, currency, and stop at
        // the first failure with the same message on that field. For example, "0.5" fails the
        // below-1 test, and "abc" throws while parsing and is caught.
        boolean formIsValid = false;
        try {
            formIsValid = !AndroidUtils.isEmptyText( fragment.amountField.getText() );
            if( !formIsValid || Double.valueOf( fragment.amountField.getText().toString() ) < 1 ) {
                fragment.amountField.setError( fragment.getString( R.string.Please_fill_every_fields ) );
                return false;
            }
        } catch( Exception e ) {
            fragment.amountField.setError( fragment.getString( R.string.Please_fill_every_fields ) );
            return false;
        }

        // Only onDateSelected sets this tag, so a missing tag means no date has been chosen.
        if( fragment.dateView.getTag() == null || ( Long ) fragment.dateView.getTag() < 1 ) {
            fragment.dateView.setError( fragment.getString( R.string.Please_fill_every_fields ) );
            return false;
        }

        // Category and payment mode come from the expense, not from the view tags; setOption keeps
        // the two in step. A category id of 0 or less counts as missing.
        formIsValid &= fragment.expense.category != null && fragment.expense.category.id > 0;
        if( !formIsValid ) {
            fragment.categoryView.setError( fragment.getString( R.string.Please_fill_every_fields ) );
            return false;
        }

        formIsValid &= fragment.expense.paymentMode != null;
        if( !formIsValid ) {
            fragment.paymentMethodView.setError( fragment.getString( R.string.Please_fill_every_fields ) );
            return false;
        }

        formIsValid &= fragment.expense.currency != null && fragment.expense.currency.isValid();
        if( !formIsValid ) {
            fragment.currencyButton.setError( fragment.getString( R.string.Please_fill_every_fields ) );
            return false;
        }
        return formIsValid;
    }

    private ApiResponse<Boolean> saveExpense() {
        // The code is 200 when ExpenseSync.saveExpense returns true, and -500 when it returns
        // false or anything throws.
        ApiResponse<Boolean> result = new ApiResponse<>();
        try {
            fragment.expense.amount = Double.valueOf( fragment.amountField.getText().toString() );
            fragment.expense.date = new Date( ( Long ) fragment.dateView.getTag() );
            fragment.expense.updatedAt = AppUtils.nowAsGmtDate();
            fragment.expense.note = fragment.noteField.getText().toString();
            fragment.expense.vendor = fragment.vendorField.getText().toString();

            // A voyageId of 0 or less becomes -1, the same value the fragment's loader gives new
            // expenses.
            if( fragment.expense.voyageId <= 0 ) {
                fragment.getDatabase();
                SettingsManager.isDevBuild();
                fragment.expense.voyageId = -1;
            }

            final Context applicationContext = fragment.getActivity().getApplicationContext();
            // The owner falls back to the signed-in user's rank, as for new expenses.
            if( fragment.expense.ownerId <= 0 ) {
                fragment.expense.ownerId = AppPreferences.getInstance(
                        applicationContext ).loadUser(
                        applicationContext ).rank;
            }

            if( fragment.imageUri != null ) {
                // The picture is copied only when the Uri resolves to a non-blank path; otherwise
                // the receipt fields are left as they were.
                boolean needCreatePicFile = AppUtils.isBlank( AndroidUtils.getPathFromUri( fragment.imageUri, fragment.getActivity() ) );
                if( !needCreatePicFile ) {
                    // An existing receipt name is kept, and if its file already exists, that file
                    // is used as it is; otherwise a random "local_" name with ".jpg" is made.
                    if( AppUtils.isBlank( fragment.expense.receiptName ) ) {
                        fragment.expense.receiptName = "local_" + UUID.randomUUID().toString() + ".jpg";
                    }
                    File resizeFile = new File( AppPaths.getInstance( applicationContext ).getReceiptPicPath( fragment.expense.voyageId, fragment.expense.ownerId, fragment.expense.receiptName ) );
                    if( !resizeFile.exists() ) {
                        JournalDao.saveBitmap(
                                AndroidUtils.loadThumbnail( fragment.imageUri, applicationContext )
                                , resizeFile );
                    }
                    // receiptPath is built from the same owner id, voyage id and name as the
                    // upload key in handleSaveResult.
                    fragment.expense.receiptPath = String.format( "https://cdn.guideapp.example/user_pictures/%d/voyages/%d/%s", fragment.expense.ownerId, fragment.expense.voyageId, fragment.expense.receiptName );
                }
            }

            result.code = ExpenseSync.saveExpense( fragment.getDatabase(), fragment.expense , false) ? 200 : -500;

        } catch( Exception e ) {
            result.code = -500;
            AndroidUtils.reportException( e, true );
        }
        return result;
    }

    private boolean handleSaveResult( ApiResponse<Boolean> result ) {
        // Always returns false, and does nothing once the activity is finishing. A failed save
        // shows a snackbar, and any exception in the block ends in an OK dialog on the activity.
        final boolean alive = !fragment.isActivityFinishing();
        if( !alive ) {
            return false;
        }
        try {
            if( result.isSuccessful() ) {
                // A receipt name means there is a local file to upload; its local path is where
                // saveExpense wrote it.
                if( fragment.expense != null && !AppUtils.isBlank( fragment.expense.receiptName ) ) {
                    final TransferListener onFileCopiedListener = new TransferListener() {
                        @Override
                        public void onError( int id, Exception ex ) {
                            // An error with an exception opens a message screen that includes its
                            // text; an error without one shows a short snackbar.
                            if( !fragment.isActivityFinishing() ) {
                                if( ex != null ) {
                                    Navigator.openWriteMessage( ( BaseMtripActivity ) fragment.getActivity(),
                                            fragment.getString( R.string.An_error_has_occured__please_try_later ) + "\n" + ex.getMessage() );
                                } else {
                                    Snackbar.make( fragment.coordinatorLayout,
                                            fragment.getString( R.string.An_error_has_occured__please_try_later ), Snackbar.LENGTH_SHORT ).show();
                                }
                            }
                        }

                        @Override
                        public void onProgressChanged( int arg0, long arg1, long arg2 ) {
                        }

                        @Override
                        public void onStateChanged( int id, TransferState newState ) {
                            // Only the COMPLETED state triggers the parent refresh.
                            if( newState == TransferState.COMPLETED ) {
                                if( !fragment.isActivityFinishing() ) {
                                    fragment.notifyParent();
                                }
                            }
                        }
                    };
                    final Context context = fragment.getActivity().getApplicationContext();
                    try {
                        // A repeat of the receipt-name check, so the else branch reports a missing
                        // name through the same listener.
                        if( fragment.expense != null && fragment.expense.receiptName != null && fragment.expense.receiptName.length() > 0 ) {
                            final ObjectMetadata objectMetadata = new ObjectMetadata();
                            objectMetadata.setContentType( "image/jpeg" );
                            S3Uploader.getInstance( fragment.getActivity().getApplicationContext() ).upload(
                                    "cdn.guideapp.example",
                                    String.format( "user_pictures/%d/voyages/%d/%s", fragment.expense.ownerId, fragment.expense.voyageId, fragment.expense.receiptName ),
                                    new File( AppPaths.getInstance( context )
                                            .getReceiptPicPath( fragment.expense.voyageId, fragment.expense.ownerId, fragment.expense.receiptName ) ),
                                    objectMetadata, CannedAccessControlList.AuthenticatedRead
                            ).setTransferListener( onFileCopiedListener );
                        } else {
                            onFileCopiedListener.onError( -1, null );
                        }
                    } catch( Exception e ) {
                        // Failures while starting the upload take the same onError path as
                        // transfer errors.
                        onFileCopiedListener.onError( -1, e );
                    }
                } else {
                    fragment.notifyParent();
                }
            } else {
                Snackbar.make( fragment.coordinatorLayout, fragment.getString( R.string.An_error_has_occured__please_try_later ), Snackbar.LENGTH_SHORT ).show();
            }
        } catch( Exception e ) {
            ( ( BaseMtripActivity ) fragment.getActivity() ).showOkDialogSimple( R.string.An_error_has_occured__please_try_later );
            AndroidUtils.reportException( e, false );
        }
        return false;
    }
}
