package jp.co.velralio.tamago.clicker.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Locale;

import jp.co.velralio.tamago.clicker.controller.tabs.MainTab;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.view.MoreMenuActivity;
import jp.co.velralio.tamago.clicker.view.custom.MoreMenuTableRow;

/**
 * Fragment used to create the "More" menu in the Tab layout.
 */
public class MoreMenuFragment extends Fragment {
    private static final String TAG = MoreMenuActivity.class.getSimpleName();

    private static final String MOREMENU_TITLE_STRING_ID = "zclicker_ids_lbl_title_more_android";

    private static final String MOREMENU_TABLE_VIEW_ID = "zclicker_moremenu_table";

    private static final String MOREMENU_FRAGMENT_LAYOUT_ID = "zclicker_fragment_moremenu";

    /**
     * Assigned in onCreate by casting the host activity, so this fragment only works inside a
     * MoreMenuActivity. Every row, divider and touch listener depends on it.
     */
    private MoreMenuActivity moreMenuActivity;
    /**
     * Filled from the host intent in onCreateView and null when the extra is absent.
     * transitionToMoreMenuEntry iterates it, so it needs onCreateView to have run with a non-null
     * extra.
     */
    private ArrayList<MainTab> moreMenuEntries;

    /**
     * Construct a new {@link MoreMenuTableRow} with the given table row label and insert it
     * inside the given {@link TableLayout}.
     *
     * @param tab
     *            the tag name, label and fragment to be used to construct the {@link MoreMenuTableRow}
     * @param table
     *            The table inside which to insert the newly constructed {@link MoreMenuTableRow}
     */
    private void addTableRow(MainTab tab, TableLayout table) {
        // The class is resolved before the row is built and added. An entry whose fragment class
        // cannot be loaded therefore gets no row, and the remaining entries are still processed.
        try {
            MoreMenuTableRow tableRow = new MoreMenuTableRow(moreMenuActivity, tab.getText());
            initializeTableRowListener(tab.getTag(), tableRow,
                                        Class.forName(tab.getFragmentCanonicalClassPath()));
            table.addView(tableRow);
        } catch (ClassNotFoundException e) {
            String.format(Locale.getDefault(),
                    "More menu table row activity class not found: %s. Skipping..", tab);
        }
    }

    /**
     * Insert a horizontal line between two adjacent Table rows.
     *
     * @param table
     *            The table to insert the horizontal line to.
     */
    private void addTableRowDivision(TableLayout table) {
        View tableDivision = new View(moreMenuActivity);
        // getDimension returns pixels as a float and the cast truncates, so 1.5px becomes 1 and
        // anything below 1px becomes 0.
        int borderSize = (int) this.getResources().getDimension(
                ResourceUtils.getResourceId(moreMenuActivity,
                        "zclicker_settings_table_border_size", ResourceType.DIMENSION));
        tableDivision.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, borderSize));
        tableDivision.setBackgroundColor(this.getResources().getColor(
                ResourceUtils.getResourceId(moreMenuActivity, "zclicker_table_border",
                        ResourceType.COLOR)));
        table.addView(tableDivision);

        tableDivision.requestLayout();
        table.requestLayout();
    }

    /**
     * Handle the transition to the target {@link Fragment} when tapping on a specific
     * {@link MoreMenuTableRow}.
     *
     * @param tag
     *            the tag associated with the current table row
     * @param tableRow
     *            the instance of the current table row
     * @param fragmentClass
     *            the {@link Class} to transition to
     */
    private void initializeTableRowListener(final String tag, MoreMenuTableRow tableRow,
            final Class<?> fragmentClass) {
        tableRow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The fragment opens on ACTION_DOWN, as soon as the finger touches the row rather
                // than on release. Returning true for the down event keeps the rest of that
                // gesture on this listener.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    moreMenuActivity.openFragment(tag, fragmentClass);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Create the {@link MoreMenuTableRow}s and add them to the "more menu" table layout.
     *
     * @param moreMenuTabs
     *            The menu entries to create the table rows from.
     * @param fragmentLayout
     *            The Fragment layout used to locate the table container view from.
     */
    private void initializeTableRows(ArrayList<MainTab> moreMenuTabs, View fragmentLayout) {
        TableLayout moreMenuTable = (TableLayout) fragmentLayout
                .findViewById(ResourceUtils.getResourceId(moreMenuActivity, MOREMENU_TABLE_VIEW_ID,
                        ResourceType.VIEW));

        final int tabsSize = moreMenuTabs.size();

        // Dividers go only between rows, so n entries give n-1 dividers. For example, 3 entries
        // produce row, divider, row, divider, row.
        for (int i = 0; i < tabsSize; i++) {
            addTableRow(moreMenuTabs.get(i), moreMenuTable);
            if (i < (tabsSize - 1)) {
                addTableRowDivision(moreMenuTable);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.moreMenuActivity = (MoreMenuActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentLayout =
                inflater.inflate(ResourceUtils.getResourceId(getActivity(), MOREMENU_FRAGMENT_LAYOUT_ID,
                        ResourceType.LAYOUT), container, false);
        moreMenuEntries = moreMenuActivity.getIntent().getParcelableArrayListExtra("moremenu_entries");

        // A missing or empty entry list leaves the table without rows, but the inflated layout is
        // still returned.
        if (moreMenuEntries != null && moreMenuEntries.size() > 0) {
            initializeTableRows(moreMenuEntries, fragmentLayout);
        }
        return fragmentLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs in onResume, so the title is applied again each time the fragment comes back
        // to the foreground.
        moreMenuActivity.setTitle(ResourceUtils.getResourceId(moreMenuActivity, MOREMENU_TITLE_STRING_ID, ResourceType.STRING));
    }

    /***
     * Method used to transition to a specific menu entry given the tag key.
     *
     * @param tag the tag of the menu entry from {@link MainTab#getTag()}
     */
    public void transitionToMoreMenuEntry( final String tag) {
        MainTab moreEntry = null;

        // Tags are compared with equals on each entry's tag, so every entry needs a non-null tag.
        // The first matching entry wins, and an unknown tag opens nothing.
        for (MainTab moreMenuEntry : moreMenuEntries) {
            if (moreMenuEntry.getTag().equals(tag)) {
                moreEntry = moreMenuEntry;
                 break;
            }
        }

        if (moreEntry != null) {
            try {
                moreMenuActivity.openFragment(tag, Class.forName(moreEntry.getFragmentCanonicalClassPath()));
            } catch (ClassNotFoundException e) {
                String.format(Locale.getDefault(),
                        "More menu table row activity class not found for tag: %s. URL Scheme screen not applied.", tag);
            }
        }
    }

}
