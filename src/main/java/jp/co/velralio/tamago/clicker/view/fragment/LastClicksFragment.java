/*
 * Shows a strip of up to fifty recently opened pages as thumbnail icons next to a label, sized
 * from the width the host passes in. initializeHistory loads the history rows from the database
 * and puts a decoded page thumbnail into the bitmap cache for each row that has none yet.
 * updateView works out the label and icon sizes, inflates the fifty slot views once and binds
 * cached bitmaps to the leading slots. Tapping an icon opens PageDisplayActivity for that page,
 * and a long press asks to confirm deletion, then reloads and redraws. The list and width survive
 * recreation through the saved-state bundle, and while width is zero every computed size is zero.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.controller.db.HistoryHelper;
import jp.co.velralio.tamago.clicker.controller.db.PageHelper;
import jp.co.velralio.tamago.clicker.controller.rvs.RVSSendLogs;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.image.BmpCacheType;
import jp.co.velralio.tamago.clicker.controller.util.image.ImageUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.DimensionUtils;
import jp.co.velralio.tamago.clicker.debug.DebugKey;
import jp.co.velralio.tamago.clicker.debug.DebugTrace;
import jp.co.velralio.tamago.clicker.model.History;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;
import jp.co.velralio.tamago.clicker.view.custom.ClickableImageView;

public final class LastClicksFragment extends Fragment implements
    View.OnClickListener,
    View.OnLongClickListener,
    View.OnTouchListener,
    DialogInterface.OnClickListener {

  static final String   TAG                   = "LastClicksFragment";
  static final String   KEY_WIDTH             = "width";
  static final String   KEY_HISTORIES         = "histories";
  /**
   * Number of icons meant to fit across the icon area for each device class; a fractional count
   * leaves the last icon partly shown, so 4.5 gives four whole icons and half of a fifth.
   */
  static final double   VISIBLE_COUNT_PHABLET = 6.33;
  static final double   VISIBLE_COUNT_PHONE   = 4.5;
  static final double   VISIBLE_COUNT_TABLET  = 7.5;
  /**
   * Number of slots always built in the strip; history entries past this count are not shown.
   */
  static final int      LAST_CLICK_COUNT      = 50;

  /**
   * Loaded from the database or restored from saved state; entry i is bound to slot i.
   */
  List<History>                 histories;
  /**
   * Full strip width in pixels, set through setWidth and saved across recreation.
   */
  int                           width;
  /**
   * Slot width computed by updateView and reused by initializeHistory to size thumbnail decoding;
   * it stays 0.0 until updateView has run.
   */
  private double                targetIconWidth       = 0.0;
  /**
   * Icon last long-pressed; its History tag is what the confirm dialog deletes.
   */
  ClickableImageView            deleteView            = null;

  /**
   * Handles the delete dialog buttons. Positive deletes the History tagged on deleteView, then
   * reloads the list and rebinds the current view so the removed entry no longer shows. Negative
   * does nothing, because the dialog closes itself.
   */
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    switch (which) {
    case DialogInterface.BUTTON_POSITIVE:
      History history = (History) deleteView.getTag();
      HistoryHelper.deleteHistoryById(getActivity(), history.getId(), true);
      initializeHistory();
      updateView(getView());
      break;

    case DialogInterface.BUTTON_NEGATIVE:
      break;

    default:
      String.format("(%s) action not supported", LastClicksFragment.class.getSimpleName());
      break;
    }
  }

  /**
   * Records "history" as the requester, both in RVSSendLogs and in shared preferences, before
   * launching PageDisplayActivity with the page id.
   */
  @Override
  public final void onClick(View v) {
    DebugTrace.logEventWithLabel(getActivity(), DebugKey.PAGEHOTSPOTS_DISPLAY, "Page Hotspots");
    // Only icons bound by updateView get this listener, and each one carries its History as the
    // tag, so the cast holds.
    final History history = (History) v.getTag();
    RVSSendLogs.setRvsRequester("history");
    SharedPreferences.Editor editor = SharedPreferencesUtils.getSharedPref(getActivity()).edit();
    editor.putString("pref_rvs_log_recent_requester", "history");
    editor.apply();
    final Intent displayPageIntent = new Intent(getActivity(), PageDisplayActivity.class);
    displayPageIntent.putExtra("dbPageId", history.getPageId());
    startActivityForResult(displayPageIntent, 4);
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Restoring the list and width lets the updateView call in onCreateView size and bind slots
    // before onResume reloads from the database.
    if (savedInstanceState != null) {
      histories = savedInstanceState.getParcelableArrayList(KEY_HISTORIES);
      width = savedInstanceState.getInt(KEY_WIDTH);
    }
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater
        .inflate(ResourceUtils.getResourceId(getActivity(), "zclicker_fragment_lastclicks",
            ResourceType.LAYOUT), container, false);
    // Besides laying out the view, this sets targetIconWidth, which the initializeHistory call in
    // onResume needs for thumbnail sizing.
    updateView(view);
    return view;
  }

  @Override
  public final void onDestroyView() {
    super.onDestroyView();
  }

  /**
   * Remembers the pressed icon and shows a confirm dialog that a touch outside cannot dismiss; its
   * buttons route back to onClick(DialogInterface, int). Returning true consumes the long press,
   * so onClick(View) does not also fire.
   */
  @Override
  public final boolean onLongClick(View view) {
    deleteView = (ClickableImageView) view;

    AlertDialog.Builder builder = null;
    // On Pie and above the dialog gets a themed style here and a wrap-content window size below.
    if (AppUtils.isDeviceRunningPieAndAbove()) {
      builder = new AlertDialog.Builder(getActivity(),
          ResourceUtils.getResourceId(getActivity(), "zclicker_AlertStyle",
              ResourceType.STYLE));
    } else {
      builder = new AlertDialog.Builder(getActivity());
    }


    builder.setTitle(ResourceUtils.getResourceId(getActivity(),
        "zclicker_ids_conf_delete_recent_item",
        ResourceType.STRING));
    builder.setPositiveButton(ResourceUtils.getResourceId(getActivity(),
            "zclicker_ids_lbl_delete", ResourceType.STRING),
            this);
    builder.setNegativeButton(ResourceUtils.getResourceId(getActivity(),
            "zclicker_ids_lbl_cancel", ResourceType.STRING),
            this);

    AlertDialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(false);
    if (AppUtils.isDeviceRunningPieAndAbove()) {
      dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
              WindowManager.LayoutParams.WRAP_CONTENT);
    }
    dialog.show();

    deleteView.setImageViewPressed(false, 0);
    return true;
  }

  /**
   * Reloads on every resume so that pages opened elsewhere show up; the redraw is skipped when no
   * view exists yet.
   */
  @Override
  public final void onResume() {
    super.onResume();
    initializeHistory();
    if (getView() != null) {
      updateView(getView());
    }
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The list is null when the database returned none, and then the key is left out. The cast
    // requires the list to be an ArrayList.
    if (histories != null) {
      outState.putParcelableArrayList(KEY_HISTORIES, (ArrayList<History>) histories);
    }
    outState.putInt(KEY_WIDTH, width);
  }

  /**
   * Tints an icon with a translucent highlight on press and clears it on release or cancel.
   * Returning false lets the click and long-click listeners still get the event.
   */
  @Override
  @SuppressLint("ClickableViewAccessibility")
  public final boolean onTouch(View view, MotionEvent event) {
    if (view.getId() == ResourceUtils.getResourceId(getActivity(),
            "zclicker_lastClickContent",
            ResourceType.VIEW)) {
      ImageView imageView = (ImageView) view;

      // Masking strips the pointer-index bits from the action value.
      switch (event.getAction() & MotionEvent.ACTION_MASK) {

      case MotionEvent.ACTION_DOWN:
        imageView.setColorFilter(getResources().getColor(
            ResourceUtils.getResourceId(getActivity(), "zclicker_highlight_transparent",
                ResourceType.COLOR)));
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        imageView.setColorFilter(null);
        break;
      }
    }
    return false;
  }

  /**
   * Takes effect only on the next updateView call and does not redraw by itself.
   */
  public final void setWidth(int width) {
    this.width = width;
  }

  /**
   * Reload recent icons from database, if already downloaded just show from cache
   */
  public final void initializeHistory() {
    // Replaces the list wholesale. Entries already in the cache are skipped, so updateView can
    // then read every bitmap from the cache.
    histories = HistoryHelper.getAllHistoryItems(getActivity());

    if (histories != null) {
      for (History history : histories) {
        Bitmap bitmap = ImageUtils.getBitmap(getActivity(), BmpCacheType.BMP, history);
        if (bitmap == null) {
          // Relies on the page existing and having thumbnail bytes; the whole byte array is
          // decoded.
          Page page = PageHelper.getPage(getActivity(), history.getPageId());
          // With targetIconWidth 150.0 the sample size targets 75 by 75 pixels; before updateView
          // has run it targets 0.
          int scaleWidth = (int) (targetIconWidth / 2);

          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inSampleSize = ImageUtils.getBitmapSampleSize(
              page.getThumbnail(),
              scaleWidth, scaleWidth);
          bitmap = BitmapFactory.decodeByteArray(page.getThumbnail(), 0,
              page.getThumbnail().length, options);

          ImageUtils.addBitmap(getActivity(), BmpCacheType.BMP, history, bitmap);
        }
      }
    }
  }

  /**
   * Set layout parameters
   *
   * @param view the fragment's root view
   */
  public final void updateView(View view) {
    /**
     * Note: here target means the target grid model, the target width is the desired width of each recent downloads item in the grid.
     */

    Resources res = getActivity().getResources();
    // All target values come from a reference design in pixels; only their ratios are used, scaled
    // onto the real width.
    int targetContentWidth = res
            .getDimensionPixelSize(ResourceUtils.getResourceId(getActivity(),
                                                               "zclicker_home_lastclick_label_width",
                                                               ResourceType.DIMENSION));

    // target grid model dimensions
    int targetBaseWidth = res
            .getDimensionPixelSize(ResourceUtils.getResourceId(getActivity(),
                                                               "zclicker_home_lastclick_base_width",
                                                               ResourceType.DIMENSION));
    int targetIconHeight = res
            .getDimensionPixelSize(ResourceUtils.getResourceId(getActivity(),
                                                               "zclicker_home_lastclick_icon_height",
                                                               ResourceType.DIMENSION));
    int targetIconWidthDimension = res
            .getDimensionPixelSize(ResourceUtils.getResourceId(getActivity(),
                                                               "zclicker_home_lastclick_icon_width",
                                                               ResourceType.DIMENSION));
    int targetBaseHeight = res
            .getDimensionPixelSize(ResourceUtils.getResourceId(getActivity(),
                                                               "zclicker_home_lastclick_base_height",
                                                               ResourceType.DIMENSION));


    // Traced: icon height 80, icon width 100 and base height 120 give iconXRatio 0.8 and
    // iconYRatio about 0.667.
    float iconXRatio = targetIconHeight / (float) targetIconWidthDimension;
    float iconYRatio = targetIconHeight / (float) targetBaseHeight;

    // The label takes the same share of the real width as it does in the reference design.
    int contentWidth = (int) (width * (targetContentWidth / (float) targetBaseWidth));
    // Tablet is checked before phablet, and the first match wins.
    double visibleCount = DimensionUtils.isTablet(getActivity()) ? VISIBLE_COUNT_TABLET
        : DimensionUtils.isPhablet(getActivity()) ? VISIBLE_COUNT_PHABLET : VISIBLE_COUNT_PHONE;
        // With width 1080, label 100 and base 1000, contentWidth is 108. On a phone that gives
        // (1080 - 108) / 4.5 = 216, so iconWidth = 172 and iconHeight = 258 with the ratios above.
        targetIconWidth = (double) (width - contentWidth) / visibleCount;
        int iconWidth = (int) (targetIconWidth * iconXRatio);
        // iconHeight sets the root height and each new slot height, while iconWidth becomes the
        // label height.
        int iconHeight = (int) (iconWidth / iconYRatio);

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = iconHeight;

        TextView title = (TextView) view.findViewById(ResourceUtils.getResourceId(getActivity(),
            "zclicker_lastClickLabel",
            ResourceType.VIEW));

        lp = title.getLayoutParams();
        lp.width = contentWidth;
        lp.height = iconWidth;

        LinearLayout layout = (LinearLayout) view.findViewById(ResourceUtils.getResourceId(getActivity(),
            "zclicker_lastClickLayout",
            ResourceType.VIEW));
        // Slots are inflated only on the first pass; later passes reuse the fifty children and
        // only rebind them, keeping the sizes they were given when inflated. Any child count other
        // than exactly fifty inflates and appends a new set.
        boolean hasItems = layout.getChildCount() == LAST_CLICK_COUNT ? true : false;
        for (int i = 0; i < LAST_CLICK_COUNT; i++) {
          View child = null;
          if (hasItems) {
            child = layout.getChildAt(i);
          } else {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                android.content.Context.LAYOUT_INFLATER_SERVICE);
            child = inflater.inflate(ResourceUtils.getResourceId(getActivity(),
                "zclicker_view_lastclick",
                ResourceType.LAYOUT), layout, false);
            // The slot tag is its index; the inner icon views get History tags separately.
            child.setTag(i);

            child.getLayoutParams().width = (int) targetIconWidth;
            child.getLayoutParams().height = iconHeight;

            layout.addView(child);
          }

          ImageView emptyImage = (ImageView) child.findViewById(ResourceUtils
              .getResourceId(getActivity(), "zclicker_emptyImage",
                  ResourceType.VIEW));
          ViewGroup nonEmptyLayout = (ViewGroup) child.findViewById(ResourceUtils
              .getResourceId(getActivity(), "zclicker_nonEmptyLayout",
                  ResourceType.VIEW));
          ImageView imageView = (ImageView) child
              .findViewById(ResourceUtils.getResourceId(getActivity(),
                  "zclicker_lastClickContent",
                  ResourceType.VIEW));

          // Every slot is reset to the empty placeholder first, so slots past the end of the list
          // show empty after a deletion. A hidden non-empty layout keeps its old bitmap and
          // listeners but, being gone, gets no touches.
          emptyImage.setVisibility(View.VISIBLE);
          nonEmptyLayout.setVisibility(View.GONE);

          if (histories != null && i < histories.size()) {
            emptyImage.setVisibility(View.GONE);
            nonEmptyLayout.setVisibility(View.VISIBLE);

            // Reads only from the cache that initializeHistory fills.
            Bitmap bmp = ImageUtils.getBitmap(getActivity(), BmpCacheType.BMP, histories.get(i));
            imageView.setImageBitmap(bmp);
            imageView.setTag(histories.get(i));

            imageView.setOnTouchListener(this);
            imageView.setOnLongClickListener(this);
            imageView.setOnClickListener(this);
          }
        }
  }

}

/* vim: set tabstop=2 shiftwidth=2 expandtab :*/
