package com.velbevik.view.fragment.browse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.constants.ActionType;
import com.velbevik.constants.DayPart;
import com.velbevik.dao.Database;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.TripClauses;
import com.velbevik.model.Currency2;
import com.velbevik.model.FilterCriteria;
import com.velbevik.model.GuideSubject;
import com.velbevik.model.OperationHour;
import com.velbevik.model.PeriodTypeQueries;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.TagSelector;
import com.velbevik.model.Trip;
import com.velbevik.model.TripVisit;
import com.velbevik.core.CursorQuery;
import com.velbevik.session.AppSession;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.FontCache;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.SettingsManager;
import com.velbevik.tools.TripUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.ArticleInfo;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.SpacingDecoration;
import com.velbevik.view.adapter.decorator.StickyHeaderDecoration;
import com.velbevik.view.component.AddRemoveButtonTextView;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PriceIconTextView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.component.sections.SectionedCursorAdapter;
import com.velbevik.view.fragment.BaseLocationFragment;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.browse.holder.BrowseRowBase;
import com.velbevik.view.fragment.browse.holder.HeaderRowHolder;
import com.velbevik.view.fragment.browse.holder.RowDetails;
import com.velbevik.view.fragment.browse.tag.BrowseListFragment;
import com.velbevik.view.fragment.browse.tag.BrowseListFragment2;
import com.velbevik.view.fragment.browse.tag.CityFilterDialogFragment;
import com.velbevik.view.fragment.browse.tag.LoadSaveDialogFragment;
import com.velbevik.view.fragment.browse.tag.TagFilterFragment;
import com.velbevik.view.fragment.dialog.AddDialog;
import com.velbevik.view.fragment.dialog.AddPoiDialog;
import com.velbevik.view.fragment.dialog.AlertDialogFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.DateSelector;
import com.velbevik.view.fragment.subject.DisplayAllSubjectsDialog;
import com.velbevik.view.fragment.login.LoginSelectionDialog;
import com.velbevik.view.fragment.login.LoginSelectionFragment;
import com.velbevik.view.fragment.preview.PreviewFooterFragment;
import com.velbevik.view.loader.AsyncCursorLoader;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Abstract base that declares itself as the listener for many dialogs, loaders and row views while
 * defining no body. Every method these interfaces declare must therefore come from
 * BaseLocationFragment or be written in each concrete subclass, and adding an interface here
 * obliges every concrete subclass to implement it. LoaderCallbacks is raw, so subclasses receive
 * loader data as Object.
 */
public abstract class BaseBrowserListFragment extends BaseLocationFragment
        implements LoaderManager.LoaderCallbacks, View.OnClickListener, BrowseListFragment.ListCallback,
        CityFilterDialogFragment.CityFilterListener, BrowseListFragment2.SelectionHost, BrowseRowBase.RowListener,
        BaseMtripFragment.Callback2,
        AddDialog.DialogCallback,
        AddPoiDialog.PoiDialogListener, DateSelector.CurrencySelectionListener, DisplayAllSubjectsDialog.SubjectsChangedListener,
        BaseDialogFragment.LocationListener,
        AlertDialogFragment.AlertDialogListener, LoginSelectionFragment.LoginResultListener, ArticleInfo {
}
