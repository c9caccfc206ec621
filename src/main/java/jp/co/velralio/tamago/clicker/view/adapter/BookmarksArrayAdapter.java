package jp.co.velralio.tamago.clicker.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import jp.co.velralio.tamago.clicker.controller.db.PageHelper;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.image.BmpCacheType;
import jp.co.velralio.tamago.clicker.controller.util.image.ImageUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.DimensionUtils;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.Page;

/**
 * List adapter for bookmark rows. Row views are recycled, and each view tag holds the row
 * position, which the click and touch handlers read back.
 */
public class BookmarksArrayAdapter extends ArrayAdapter<Link> implements View.OnClickListener, View.OnTouchListener {

	OnBookmarkActionClickListener listener = null;

	/**
	 * Time of the last accepted item tap, in elapsedRealtime milliseconds.
	 */
	long lastClickTime = 0;

	/**
	 * The preferred constructor when using a single TextView item.
	 * 
	 * @param context
	 *            Context
	 * @param resourceId
	 *            Resource ID
	 * @param bookmarks
	 *            Bookmark list
	 */
	public BookmarksArrayAdapter(Context context, int resourceId, List<Link> bookmarks) {
		super(context, resourceId, bookmarks);
		
	}

	/**
	 * The preferred constructor when using a single TextView item.
	 * 
	 * @param context
	 *            Context
	 * @param resourceId
	 *            Resource ID
	 * @param bookmarks
	 *            Bookmark array
	 */
	public BookmarksArrayAdapter(Context context, int resourceId, Link[] bookmarks) {
		super(context, resourceId, bookmarks);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final  Link bookmark = getItem(position);
		// Recycled rows keep their old state, so every view below is set again on each call.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(ResourceUtils.getResourceId(
					getContext(), "zclicker_view_bookmark", ResourceType.LAYOUT),
					null);
		}
		TextView bookmarkName = (TextView) convertView.findViewById(
				ResourceUtils.getResourceId(
						getContext(), "zclicker_bookmarkName", ResourceType.VIEW));
		bookmarkName.setText(StringUtils.formatCaretWithNewLine(bookmark.getLocalizedTitle()));

		final ImageView previewIcon = (ImageView) convertView.findViewById(
				ResourceUtils.getResourceId(
						getContext(), "zclicker_previewIcon", ResourceType.VIEW));

		final ImageView typeIcon = (ImageView) convertView
				.findViewById(ResourceUtils.getResourceId(
						getContext(), "zclicker_typeIcon", ResourceType.VIEW));

		ProgressBar indeterminateProgress = (ProgressBar) convertView.findViewById(
				ResourceUtils.getResourceId(
						getContext(), "zclicker_progressBar", ResourceType.VIEW));

		// The position tag is read back in onTouch to find the tapped bookmark.
		convertView
				.findViewById(ResourceUtils.getResourceId(
						getContext(), "zclicker_linkLayout", ResourceType.VIEW)).setTag(position);
		convertView.findViewById(ResourceUtils.getResourceId(
				getContext(), "zclicker_linkLayout",
				ResourceType.VIEW)).setOnTouchListener(this);

		// This resets visibility that a recycled row may have changed.
		previewIcon.setVisibility(View.VISIBLE);
		typeIcon.setVisibility(View.VISIBLE);
		indeterminateProgress.setVisibility(View.GONE);

		// On a cache miss, the page thumbnail is decoded at reduced size and cached for later
		// rows.
		Bitmap bmp = ImageUtils.getBitmap(getContext(), BmpCacheType.VIEW, bookmark);
		if (bmp == null) {

			Resources resources = getContext().getResources();
			int previewWidth = resources.getDimensionPixelSize(ResourceUtils
					.getResourceId(getContext(),
							"zclicker_bookmarks_preview_width",
							ResourceType.DIMENSION));
			int previewHeight = resources.getDimensionPixelSize(ResourceUtils
					.getResourceId(getContext(),
							"zclicker_bookmarks_preview_height",
							ResourceType.DIMENSION));

			// Load bitmap
			Page page = PageHelper.getPage(getContext(), bookmark.getPageId());

			// Decode file and resize it to match preview size
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inSampleSize divides each dimension: a value of 2 decodes a 400x300 thumbnail as
			// 200x150.
			options.inSampleSize = ImageUtils.getBitmapSampleSize(page.getThumbnail(),
					previewWidth, previewHeight);
			bmp = BitmapFactory.decodeByteArray(page.getThumbnail(), 0,
					page.getThumbnail().length, options);
			ImageUtils.addBitmap(getContext(), BmpCacheType.VIEW, bookmark, bmp);
		}

		// apply the bitmap preview
		previewIcon.setImageBitmap(bmp);

		typeIcon.setImageResource(Link.getLinkResId(getContext(), bookmark));

		
		ImageButton actionButton = (ImageButton) convertView.findViewById(ResourceUtils.getResourceId(
						getContext(), "zclicker_actionButton", ResourceType.VIEW));
		actionButton.setOnClickListener(this);
		actionButton.setTag(position);

		if(bookmark.isDisabledAll(getContext())) {
			actionButton.setVisibility(View.GONE);
		} else {
			actionButton.setVisibility(View.VISIBLE);
		}

		Button deleteButton = (Button) convertView.findViewById (ResourceUtils.getResourceId(
				getContext(), "zclicker_deleteButton", ResourceType.VIEW));
		deleteButton.setOnClickListener(this);
		deleteButton.setTag(position);

		// Set up bookmark link icon
		updateBookmarkLinkIcon(actionButton, bookmark.hasCategory());
		
		boolean isTablet = DimensionUtils.isTablet(getContext());
		// On phones, styles alternate every row. On tablets they alternate every two rows:
		// positions 0 and 1 use style 1, 2 and 3 use style 2, 4 and 5 use style 1 again.
		boolean isPattern1 = isTablet 
				? (position % 4 <= 1) 
				: (position % 2 == 0);
		// Set the background of the link
		int layoutRes = ResourceUtils.getResourceId(
				getContext(), isPattern1
					? "zclicker_selector_link_list_style1_states"
					: "zclicker_selector_link_list_style2_states",
				ResourceType.DRAWABLE);
		convertView.findViewById(ResourceUtils.getResourceId(
				getContext(), "zclicker_bookmarkLayout", ResourceType.VIEW))
			.setBackgroundResource(layoutRes);
		return convertView;
	}

	/**
	 * Update the bookmark link icon Actually, the corresponding image contents.
	 * 
	 * @param bookmarkLinkIcon
	 *            Bookmark link icon
	 * @param hasCategory
	 *            True if the bookmark has an associated category
	 */
	private void updateBookmarkLinkIcon(View bookmarkLinkIcon, boolean hasCategory) {
		((ImageView) bookmarkLinkIcon).setImageResource(ResourceUtils
				.getResourceId(
						getContext(),
						"zclicker_selector_link_list_action_states",
						ResourceType.DRAWABLE));
	}

	/**
	 * Callback when user clicked on an item.
	 */
	public interface OnBookmarkActionClickListener {
		/**
		 * The user clicks on the action icon of a bookmark.
		 * 
		 * @param bookmark
		 *            Bookmark
		 * @param bookmarkLinkIcon
		 *            Bookmark linked icon
		 * @param position
		 *            Position
		 */
		void onActionClick(Link bookmark, View bookmarkLinkIcon, int position);
		
		/**
		 * The user deletes on the delete button of a bookmark.
		 * 
		 * @param bookmark
		 *            Bookmark
		 * @param position
		 *            Position
		 */
		void onDeleteClick(Link bookmark,  int position);
		
		/**
		 * The user clicks on a bookmark.
		 * 
		 * @param bookmark
		 *            Bookmark
		 */
		void onItemClick(Link bookmark, int position);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == ResourceUtils
				.getResourceId(getContext(), "zclicker_actionButton", ResourceType.VIEW)) {
			if (listener != null) {
				// Retrieve bookmark position from tag
				int position = (Integer) view.getTag();
				// The action button is an ImageButton, which is an ImageView, so this cast holds.
				ImageView bookmarkLinkIcon = (ImageView) view;
				Link bookmark = getItem(position);
				listener.onActionClick(bookmark, bookmarkLinkIcon, position);
			}
		}

		// Only one of the two ids can match a given view.
		if (view.getId() == ResourceUtils
				.getResourceId(getContext(), "zclicker_deleteButton", ResourceType.VIEW)) {
			if (listener != null) {
				// Retrieve bookmark position from tag
				int position = (Integer) view.getTag();
				Link bookmark = getItem(position);
				listener.onDeleteClick(bookmark, position);
			}
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View view, MotionEvent event) {

		// Masking drops the pointer-index bits, so multi-touch variants compare equal to the base
		// actions.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Pressed state is set by hand because this listener returns true, so the view's own
			// touch handling does not run.
			view.setPressed(true);
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_CANCEL:
			view.setPressed(false);
			break;

		case MotionEvent.ACTION_UP:
			view.setPressed(false);

			// Ignore repeated taps within a short interval
			if (SystemClock.elapsedRealtime() - lastClickTime < 1200) {
				return false;
			}

			lastClickTime = SystemClock.elapsedRealtime();
			int position = (Integer) view.getTag();
			Link bookmark = getItem(position);
			listener.onItemClick(bookmark, position);
			break;

		default: {
			// Other actions, such as secondary pointer events, are left to the view.
			return false;
		}
		}
		return true;
	}
	/**
	 * Set the listener to provide bookmark list item events to
	 * 
	 * @param onBookmarkClickListener
	 *            onBookmarkClickListener
	 */
	public void setListener(OnBookmarkActionClickListener onBookmarkClickListener) {
		listener = onBookmarkClickListener;
	}
}
