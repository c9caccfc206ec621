/*
 * Shows the saved categories as a grid, each cell carrying a link count and up to three page ids
 * taken from that category's links, and swaps in an empty-state label when no category has a name.
 * The categories list is handed to the adapter in onCreateView, so reloads clear and refill that
 * same list in place and then notify the adapter. Tapping a cell pushes a bookmarks fragment. A
 * long press opens an edit dialog whose callbacks lead either to a rename dialog (ending in
 * onRenameCategory) or to a delete confirmation whose buttons come back to onClick. Between those
 * steps the long-pressed index and the name to delete are kept in fields.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.controller.db.CategoryHelper;
import jp.co.velralio.tamago.clicker.controller.db.LinkCategoryHelper;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.AlertUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.DimensionUtils;
import jp.co.velralio.tamago.clicker.debug.DebugKey;
import jp.co.velralio.tamago.clicker.debug.DebugTrace;
import jp.co.velralio.tamago.clicker.model.Category;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.view.adapter.CategoriesArrayAdapter;
import jp.co.velralio.tamago.clicker.view.base.BaseActivity;
import jp.co.velralio.tamago.clicker.view.base.BaseTabActivity;
import jp.co.velralio.tamago.clicker.view.dialog.EditCategoryDialog;
import jp.co.velralio.tamago.clicker.view.dialog.RenameCategoryDialog;

public final class CategoriesFragment extends Fragment implements DialogInterface.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        EditCategoryDialog.EditCategoryDialogListener, RenameCategoryDialog.RenameDialogListener {

    static final String TAG = "CategoriesFragment";
    /**
     * Bundle key under which onSaveInstanceState stores the category list and onCreate reads it
     * back, so a recreated fragment skips the database load.
     */
    public static final String KEY_CATEGORY_PARCELS = "categoryParcels";

    /**
     * Shared with the adapter by reference, which is why reloads clear and refill it instead of
     * assigning a new list; within this class only onCreate assigns a new one, and it does so
     * before onCreateView builds the adapter.
     */
    List<Category> categories = new ArrayList<Category>();
    CategoriesArrayAdapter adapter;
    GridView gridView;
    TextView emptyCategoriesLabel;
    /**
     * The last fragment pushed by goToBookmarksView; it stays null until the first tap on a cell.
     */
    Fragment bookmarksFragment;
    /**
     * Index into categories of the last long-pressed item. The rename callback reads it, so it
     * assumes the list order has not changed since the long press.
     */
    int position;
    /**
     * Name of the category whose delete confirmation is showing.
     */
    private String categoryToDelete;

    /**
     * Get cell width.
     *
     * @return Width of the cell
     */
    private int getCellWidth() {
        // The cell width is the smaller of the preferred dimension and half the screen width, e.g.
        // a 1080 px screen with a 600 px preference gives min(600, 540) = 540.
        int viewPortWidth = DimensionUtils.getScreenDimensions(getActivity()).x;
        int referenceWidth = getResources().getDimensionPixelSize(ResourceUtils
                .getResourceId(getActivity(), "zclicker_categories_preferred_width",
                        ResourceType.DIMENSION));
        // at most half the screen width, so at least 2 columns fit
        return Math.min(referenceWidth, viewPortWidth >> 1);
    }

    /**
     * Fills the category's three page id slots from the end of links: slot 0 gets the last link,
     * slot 1 the one before it, and so on. Each slot is reset to -1 first, so with two links slot
     * 0 = links[1], slot 1 = links[0] and slot 2 = -1, and with no links all three are -1.
     */
    private void setLastBookmarkImage(Category category, List<Link> links) {
        for (int imageCount = 0; imageCount < 3; ++imageCount) {
            int linkIndex = links.size() - 1 - imageCount;
            category.setPageId(imageCount, -1);
            if (linkIndex >= 0) {
                category.setPageId(imageCount, links.get(linkIndex).getPageId());
            }
        }
    }

    public final Fragment getBookmarksFragment() {
        return bookmarksFragment;
    }

    /**
     * Relies on gridView and emptyCategoriesLabel from onCreateView, which is why the reload
     * methods call it only once the adapter exists.
     */
    private void updateDisplayedView() {
        if (categories.size() > 0) {
            gridView.setVisibility(View.VISIBLE);
            emptyCategoriesLabel.setVisibility(View.GONE);
        } else {
            gridView.setVisibility(View.GONE);
            emptyCategoriesLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update the visible categories.
     */
    public void updateCategories() {
        // Rebuilds the list from the category and link helpers. Categories with an empty name are
        // dropped. A null link list gives a size of 0 and leaves the page id slots as loaded.
        clearCategories();
        // This local shadows the field; results are copied into this.categories one by one, so the
        // adapter's list object is kept.
        List<Category> categories = CategoryHelper.getCategories(getActivity());
        if (categories != null) {
            for (Category category : categories) {
                List<Link> links = LinkCategoryHelper.getAllLinksByCategory(this.getActivity(),
                        category.getId());
                if (!category.getName().isEmpty()) {
                    int size = 0;
                    if (links != null) {
                        size = links.size();
                        setLastBookmarkImage(category, links);
                    }
                    category.setSize(size);
                    this.categories.add(category);
                }
            }
        }
        // The adapter is null when this runs from onCreate before any view exists; only the list
        // is filled then, and onCreateView shows it.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            updateDisplayedView();
        }
    }

    /**
     * Initialize category structure.
     */
    public void initializeCategories() {
        // Does the same load as updateCategories; onCreate calls it when there is no saved state.
        clearCategories();
        List<Category> categories =
                CategoryHelper.getCategories(getActivity());
        if (categories != null) {
            for (Category category : categories) {
                List<Link> links =
                        LinkCategoryHelper.getAllLinksByCategory(this.getActivity(),
                                category.getId());
                if (!category.getName().isEmpty()) {
                    int size = 0;
                    if (links != null) {
                        size = links.size();
                        setLastBookmarkImage(category, links);
                    }
                    category.setSize(size);
                    this.categories.add(category);
                }
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            updateDisplayedView();
        }
    }

    /**
     * Clear categories.
     */
    public void clearCategories() {
        categories.clear();
    }

    /**
     * Navigate to the Bookmarks view.
     *
     * @param itemPosition Position of the category in the grid.
     */
    public void goToBookmarksView(int itemPosition) {
        DebugTrace.logEventWithLabel(getActivity(), DebugKey.TAB_SWITCH_CATEGORY_LINKS,
                "Switch Tab: CATEGORY LINKS");
        Intent intent = new Intent();
        // The cell is resolved through the adapter. The Intent only carries extras: the category
        // name and allBookmarks = true become the new fragment's arguments.
        Category category = adapter.getItem(itemPosition);
        intent.putExtra("category", category.getName());
        intent.putExtra("allBookmarks", true);
        // The cast requires the host activity to be a BaseActivity, which owns pushFragment.
        BaseActivity activity = (BaseActivity) getActivity();
        bookmarksFragment = new BookmarksFragment();
        bookmarksFragment.setArguments(intent.getExtras());
        activity.pushFragment(bookmarksFragment);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Deletes by the name passed to onDelete. The grid is reloaded afterwards
                // whatever the delete returned.
                if (!CategoryHelper.deleteCategoryByName(getActivity(), categoryToDelete).equals("")) {
                    AlertUtils.displayToast(getActivity(), getString(ResourceUtils.getResourceId(
                            getActivity(), "zclicker_ids_err_msg_cannot_write_db", ResourceType.STRING)));
                }
                updateCategories();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            default:
                String.format("(%s) action not supported", CategoriesFragment.class.getSimpleName());
                break;
        }
    }

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // A saved bundle restores the list as it was saved; otherwise the list is loaded from the
        // database. No view exists yet in either case.
        if (paramBundle != null) {
            categories = paramBundle.getParcelableArrayList(KEY_CATEGORY_PARCELS);
        } else {
            initializeCategories();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getResourceId(getActivity(), "zclicker_fragment_categories",
                ResourceType.LAYOUT), container, false);
        // The adapter receives the categories field itself, so later in-place reloads reach the
        // grid after notifyDataSetChanged.
        adapter = new CategoriesArrayAdapter(getActivity(),
                android.R.layout.simple_list_item_1, categories);
        Point screenDimensions = DimensionUtils.getScreenDimensions(getActivity());
        int verticalSpacing = getResources().getDimensionPixelSize(ResourceUtils
                .getResourceId(getActivity(), "zclicker_categories_grid_vertical_space",
                        ResourceType.DIMENSION));
        int cellWidth = getCellWidth();
        adapter.setViewWidth(cellWidth);
        gridView = view.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_categoriesGridView",
                ResourceType.VIEW));
        // Integer division gives the column count, e.g. 1080 / 540 = 2, or 3 columns for a 300 px
        // cell on the same screen. Because the cell is at most half the width, there are at least
        // two columns.
        gridView.setNumColumns(screenDimensions.x / cellWidth);
        gridView.setVerticalSpacing(verticalSpacing);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        emptyCategoriesLabel = view.findViewById(ResourceUtils.getResourceId(getActivity(),
                "zclicker_emptyCategoriesLabel", ResourceType.VIEW));
        emptyCategoriesLabel.setTextColor(SharedPreferencesUtils.getCustomFontColor(getActivity()));
        // Runs after both views are found, so the grid or the empty label matches whatever
        // onCreate loaded or restored.
        updateDisplayedView();
        return view;
    }

    @Override
    public void onDelete(String categoryName) {
        // Kept for onClick, which receives only the button id.
        categoryToDelete = categoryName;
        AlertDialog.Builder builder;
        // On Pie and later the dialog uses the app's alert style and a wrap-content window;
        // earlier versions use the default builder.
        if (AppUtils.isDeviceRunningPieAndAbove()) {
            builder = new AlertDialog.Builder(getActivity(), ResourceUtils.getResourceId(getActivity(),
                    "zclicker_AlertStyle", ResourceType.STYLE));
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }
        builder.setTitle(String.format(getString(ResourceUtils.getResourceId(getActivity(),
                "zclicker_ids_lbl_title_delete_category", ResourceType.STRING)), categoryName));
        builder.setMessage(String.format(getString(ResourceUtils.getResourceId(getActivity(),
                "zclicker_ids_conf_delete_category", ResourceType.STRING)), categoryName));
        builder.setPositiveButton(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_delete"
                , ResourceType.STRING), this);
        builder.setNegativeButton(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_cancel"
                , ResourceType.STRING), this);
        AlertDialog dialog = builder.create();
        // Touches outside the dialog do not dismiss it, so only the two buttons or the back key
        // close it.
        dialog.setCanceledOnTouchOutside(false);
        if (AppUtils.isDeviceRunningPieAndAbove()) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties the shared list when the fragment is destroyed.
        clearCategories();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition, long l) {
        goToBookmarksView(itemPosition);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Stored for the rename callback that follows from the dialog.
        this.position = position;
        // The position indexes the categories field directly, which matches the adapter because
        // both share the same list.
        EditCategoryDialog dialog = EditCategoryDialog.newInstance(categories.get(position).getName());
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), EditCategoryDialog.TAG);
        // Returning true consumes the long press, so onItemClick is not also fired for it.
        return true;
    }

    @Override
    public void onRename(String categoryName) {
        // Change category name
        RenameCategoryDialog dialog = RenameCategoryDialog.newInstance(categoryName);
        // Setting this fragment as the target lets the rename dialog call back onRenameCategory
        // here.
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), RenameCategoryDialog.TAG);
    }

    @Override
    public void onRenameCategory(String newCategoryName) {
        // Uses the index stored by the last long press. The edited object is then replaced when
        // updateCategories reloads every category from the helpers.
        Category category = categories.get(position);
        category.setName(newCategoryName);
        List<Link> links = LinkCategoryHelper
                .getAllLinksByCategory(getActivity(), category.getId());
        if (links != null) {
            setLastBookmarkImage(category, links);
        }
        updateCategories();
    }

    @Override
    public void onResume() {
        super.onResume();
        String title = getActivity().getString(ResourceUtils
                .getResourceId(getActivity(), "zclicker_ids_lbl_title_collection", ResourceType.STRING));
        // The title is set, and the parent tab activity's back button hidden, only when the
        // current title differs.
        if (title != null && !title.equals(getActivity().getTitle())) {
            getActivity().setTitle(title);
            ((BaseTabActivity) getActivity().getParent()).hideBackButton();
        }
        // Reloads on every resume, so changes made in pushed screens appear when the user returns.
        updateCategories();
        DebugTrace.logEvent(getActivity(), DebugKey.TAB_SWITCH_COLLECTION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle paramBundle) {
        super.onSaveInstanceState(paramBundle);
        // The cast holds because the list is either the ArrayList from the field initializer or
        // the one returned by getParcelableArrayList.
        paramBundle.putParcelableArrayList(KEY_CATEGORY_PARCELS, (ArrayList<? extends Parcelable>) categories);
    }
}
