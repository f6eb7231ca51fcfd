/*
 * Full-screen settings screen for the main journal. Once the activity is created, a background
 * task loads the journal summary. The result fills the name field, which renames the journal on
 * every edit. Only when the journal has entries does it also show the link, the privacy radio
 * group and an auto-sync switch backed by AppPreferences. The delete button opens a confirmation
 * whose title id comes back through handleDelayedEvent, which deletes the main journal and
 * notifies a JournalDeleteListener host.
 */
package com.velbevik.view.fragment.journal;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class JournalSettingsDialog extends BaseDialogFragment implements BaseDialogFragment.LocationListener {
    public static void showSettingsDialog(FragmentManager fragmentManager) {
        // The tag used for this lookup is the same one given to show below, so the lookup targets
        // an earlier settings dialog.
        com.velbevik.view.fragment.dialog.BaseDialogFragment.removeExistingDialog(fragmentManager, com.velbevik.view.fragment.journal.JournalSettingsDialog.class.toString());

        final JournalSettingsDialog fragment = new JournalSettingsDialog();
        fragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        // An empty bundle is attached, so getArguments returns non-null for this dialog.
        fragment.setArguments(args);
        fragment.show(fragmentManager, com.velbevik.view.fragment.journal.JournalSettingsDialog.class.toString());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_trip_journal_settings_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(new CloseClickListener(this));
        view.findViewById(R.id.deleteBtn).setOnClickListener(new DeleteClickListener(this));
    }

    @Override
    public final void handleDelayedEvent(int mTitleResId, String mActionLabel, Object mActionArg) {
        // Only the delete confirmation is acted on; any other delayed event has no effect.
        if(mTitleResId == R.string.Are_you_sure_you_want_to_delete_this_journal) {
            getJournalDao().deleteJournal(getJournalDao().getMainJournalId());
            // The activity takes precedence over the parent fragment, and at most one of them is
            // notified. If neither is a listener, the journal is still deleted but nothing is
            // told.
            if(getActivity() instanceof JournalDeleteListener) {
                ((JournalDeleteListener) getActivity()).onJournalDeleted();
            } else if(getParentFragment() instanceof JournalDeleteListener) {
                ((JournalDeleteListener) getParentFragment()).onJournalDeleted();
            }
        }
    }

    /**
     * Immediate events are ignored; the deletion happens only through the delayed callback.
     */
    @Override
    public final void handleEvent(int mTitleResId, String mActionLabel, Object mActionArg) {

    }

    @Override
    public final void onEventIgnored(int state) {

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final int private_mode_resource = R.id.tripJournalPrivacyRG;
        new AsyncTask<Void, Void, JournalSettings>() {
            @Override
            protected JournalSettings doInBackground(Void... params) {
                return fetchSettings();
            }

            @Nullable
            private JournalSettings fetchSettings() {
                // Any failure is reported without being rethrown and becomes null, which
                // onPostExecute ignores.
                try {
                    return getJournalDao().getMainJournalSummary();
                } catch(Exception e) {
                    AndroidUtils.reportException(e, false);
                }
                return null;
            }

            @Override
            protected final void onPostExecute(JournalSettings settings) {
                super.onPostExecute(settings);
                if(settings != null) {
                    final boolean atla = !JournalSettingsDialog.this.isActivityFinishing();
                    if(atla) {
                        final View view = JournalSettingsDialog.this.getView();
                        ((EditText) view.findViewById(R.id.yourTripNameET)).setText(settings.name);
                        final int rioft = R.id.yourTripNameET;
                        EditText editText = (EditText) view.findViewById(rioft);
                        editText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public final void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public final void afterTextChanged(Editable s) {
                                // Each edit renames the main journal to the full current text,
                                // including an empty string when the field is cleared.
                                getJournalDao().renameMainJournal(s.toString());
                            }
                        });
                        // Example: a journal with zero entries hides the link row here and, in the
                        // else branch below, the sync row, privacy group, instructions and
                        // separator. With one or more entries, all of them are shown.
                        if(settings.entryCount > 0) {
                            ((TextView) view.findViewById(R.id.journalLinkTV)).setText(TripUtils.getJournalPath(getJournalDao(), getContext()));
                        } else {
                            view.findViewById(R.id.linkJournalLL).setVisibility(View.GONE);
                        }
                        final RadioGroup radioGroup = (RadioGroup) view.findViewById(private_mode_resource);
                        if(settings.entryCount > 0) {
                            view.findViewById(R.id.autoSyncJournalLL).setVisibility(View.VISIBLE);
                            view.findViewById(private_mode_resource).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.instructVisitesJTTV).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.autoSyncJournalSeparator).setVisibility(View.VISIBLE);

                            // Privacy 1 is shown as private, every other value as public
                            radioGroup.post(new RestoreRadioCheckTask(JournalSettingsDialog.this, radioGroup));
                            radioGroup.setOnCheckedChangeListener(new PrivacyCheckListener(JournalSettingsDialog.this));

                            final int autoSync_resource = R.id.autoSyncJournalSB;
                            SwitchButton autoSyncSB = (SwitchButton) view.findViewById(autoSync_resource);
                            // The switch starts from the stored auto-sync preference and writes
                            // every toggle straight back to it.
                            autoSyncSB.setChecked(AppPreferences.isAutoSyncEnabled(JournalSettingsDialog.this.getContext()));
                            autoSyncSB.setOnCheckedChangeListener(new SwitchButton.CheckedListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    AppPreferences.setAutoSyncEnabled(getContext(), isChecked);
                                }
                            });
                        } else {
                            view.findViewById(R.id.autoSyncJournalLL).setVisibility(View.GONE);
                            view.findViewById(R.id.tripJournalPrivacyRG).setVisibility(View.GONE);
                            view.findViewById(R.id.instructVisitesJTTV).setVisibility(View.GONE);
                            view.findViewById(R.id.autoSyncJournalSeparator).setVisibility(View.GONE);
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Filled by getMainJournalSummary; this dialog reads only name and entryCount.
     */
    public static final class JournalSettings {
        public String name;
        public int entryCount;
        public int linkCount;
    }

    /**
     * Implemented by the host activity or parent fragment to learn that the main journal was
     * deleted.
     */
    public interface JournalDeleteListener {
        void onJournalDeleted();
    }
}
