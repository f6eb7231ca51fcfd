/*
 * Full-screen dialog where the user names the main trip journal, sets its privacy and auto-sync,
 * and publishes it. onViewCreated wires each control to a small listener class that writes
 * straight to the journal DAO or to preferences. onActivityCreated loads the journal summary on a
 * background task and fills the name field; after that, each edit renames the journal.
 * tripNameField is shared with PublishButtonListener and nulled in onDestroy, and the load checks
 * it before touching the view.
 */
package com.velbevik.view.fragment.journal;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.aruba.guide.R;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class PublishJournalFragment extends BaseDialogFragment
{

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.guide_publish_journal_activity, container, false);
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    view.findViewById(R.id.backBtn).setOnClickListener(new BackButtonListener(this));
    tripNameField = (EditText) view.findViewById(R.id.yourTripNameET);
    view.findViewById(R.id.publishJournalBtn).setOnClickListener(new PublishButtonListener(this));

    RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.tripJournalPrivacyRG);
    // The posted restore runs after this method returns, so the listener attached on the next line
    // is already in place when the restore calls check.
    radioGroup.post(new RestorePrivacyCheckTask(this, radioGroup));
    radioGroup.setOnCheckedChangeListener(new PrivacyChangeListener(this));

    SwitchButton autoSyncSB = (SwitchButton) view.findViewById(R.id.autoSyncJournalSB);
    // The switch is set from preferences before AutoSyncListener is attached, so loading the
    // stored value does not pass through that listener.
    autoSyncSB.setChecked(AppPreferences.isAutoSyncEnabled(getContext()));
    autoSyncSB.setOnCheckedChangeListener(new AutoSyncListener(this));
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // A load that finishes after destruction sees null here and stops in onPostExecute.
    tripNameField = null;
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    AsyncTask<Void, Void, JournalSettingsDialog.JournalSettings> journalLoad = new AsyncTask<Void, Void, JournalSettingsDialog.JournalSettings>()
    {
      @Override
      protected JournalSettingsDialog.JournalSettings doInBackground(final Void... params)
      {
        return loadJournalEntry();
      }

      @Override
      protected void onPostExecute(final JournalSettingsDialog.JournalSettings journal)
      {
        super.onPostExecute(journal);

        // Stops if the load failed and returned null, if the activity is finishing, or if the view
        // was already destroyed.
        if (journal == null || isActivityFinishing() || tripNameField == null)
        {
          return;
        }

        // The text is set before the watcher is added, so filling in the loaded name does not
        // trigger a rename.
        tripNameField.setText(journal.name);
        tripNameField.addTextChangedListener(new TextWatcher()
        {
          @Override
          public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
          {
          }

          @Override
          public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
          {
          }

          @Override
          public void afterTextChanged(final Editable s)
          {
            getJournalDao().renameMainJournal(s.toString());
          }
        });
      }

      private JournalSettingsDialog.JournalSettings loadJournalEntry()
      {
        // Any exception is reported and turned into null, which onPostExecute treats as nothing to
        // show.
        try
        {
          return getJournalDao().getMainJournalSummary();
        }
        catch (Exception e)
        {
          AndroidUtils.reportException(e, false);
          return null;
        }
      }
    };

    journalLoad.execute();
  }

  /**
   * Package-private so PublishButtonListener can read the typed name. It is null before
   * onViewCreated and after onDestroy.
   */
  EditText tripNameField;

  public static void showPublishJournal(final FragmentManager fragmentManager)
  {
    // Passes removeExistingDialog the same tag that show uses below.
    removeExistingDialog(fragmentManager, PublishJournalFragment.class.toString());
    PublishJournalFragment fragmentToAdd = new PublishJournalFragment();
    fragmentToAdd.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
    fragmentToAdd.setArguments(new Bundle());
    fragmentToAdd.show(fragmentManager, PublishJournalFragment.class.toString());
  }
}
