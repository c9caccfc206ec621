/*
 * Shows a horizontal strip of link buttons for the links passed in the host activity's intent,
 * highlights the selected one, and forwards selection and bookmark state to a WebDisplayFragment
 * in the same activity. onCreate reads either a list plus an index or a single link, taking them
 * from saved state on relaunch. onCreateView adds a button for each internally viewable link and
 * tags it with its Link. A click moves the highlight and, when a display fragment has been set,
 * loads the new link's URL there.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.link.LinkIntentFactory;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.model.Link;

public final class WebLinksFragment extends Fragment implements View.OnClickListener
{
   static final String TAG = WebLinksFragment.class.getSimpleName();

   /**
    * Keys read from the host activity's intent extras.
    */
   public final static String EXTRA_KEY_LINKS = "links";
   public final static String EXTRA_KEY_LINK = "link";
   public final static String EXTRA_KEY_LINK_INDEX = "linkIdx";

   // for SavedInstance() and ParecelabeArrayList
   static final String KEY_LINKS = "links";
   static final String KEY_LINK = "link";
   static final String KEY_LINK_INDEX = "linkIdx";
   static final String KEY_LINKS_SCROLL_VALUE = "linksScrollValue";
   static final String KEY_LINKS_DISPLAYED = "linksDisplayed";

   /**
    * Visibility of the strip is driven by setDisplayLinks, and displayLinks mirrors it so it can
    * be saved.
    */
   HorizontalScrollView linkScrollView;
   LinearLayout linkLayout;
   boolean displayLinks = false;

   /**
    * links is null when only a single link was passed, and the strip is then hidden. link holds
    * that single link. selectedLink is the link currently shown.
    */
   List<Link> links = null;
   Link link = null;
   Link selectedLink = null;

	/**
	 * Set from outside through setWebDisplayFragment. While it is null, a selection change only
	 * moves the highlight and openInClicked does nothing.
	 */
	WebDisplayFragment webDisplayFragment = null;
   /**
    * Follows the selected link through setSelectedLink and is pushed to the display fragment in
    * onCreateView.
    */
   boolean bookmarked = false;

   @Override
   public void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );

      Bundle bundle = getActivity().getIntent().getExtras();
      boolean containsArray = bundle != null && (ArrayList<? extends Parcelable>) bundle.getParcelableArrayList(EXTRA_KEY_LINKS) != null;
      boolean containsCurrent = bundle != null && bundle.getParcelable(EXTRA_KEY_LINK) != null;

      // The list is checked first, so it takes precedence when both a list and a single link are
      // present. With neither, selectedLink stays null.
      if( containsArray )
      {
         int linkIdx = 0;

         // retrieve data from bundle
         if( savedInstanceState == null )
         {
            // first launch
            links = bundle.getParcelableArrayList(EXTRA_KEY_LINKS);
            // Bundle.getInt returns 0 when the key is absent, so the first link is selected by
            // default.
            linkIdx = bundle.getInt(EXTRA_KEY_LINK_INDEX);
         }
         else
         {
            // relaunch
            links = savedInstanceState.getParcelableArrayList(KEY_LINKS);
            linkIdx = savedInstanceState.getInt(KEY_LINK_INDEX);
         }

         // linkIdx must be a valid index into links.
         this.setSelectedLink(links.get(linkIdx));
      }
      else if(containsCurrent)
      {
         Link currentLink = null;

         // retrieve data from bundle
         if( savedInstanceState == null )
         {
            // first launch
            currentLink = bundle.getParcelable(EXTRA_KEY_LINK);
         }
         else
         {
            currentLink = savedInstanceState.getParcelable(KEY_LINK);
         }

         link = currentLink;
         this.setSelectedLink(link);
      }
   }

   @Override
   public void onSaveInstanceState( Bundle outState )
   {
      super.onSaveInstanceState(outState);

      if( links != null )
      {
         outState.putInt(KEY_LINK_INDEX, links.indexOf(selectedLink));
         outState.putParcelableArrayList( KEY_LINKS, (ArrayList< ? extends Parcelable>) links );
      }

      outState.putParcelable(KEY_LINK, selectedLink);

      outState.putBoolean(KEY_LINKS_DISPLAYED, displayLinks);
      // The scroll offset is restored in onCreateView with scrollTo.
      outState.putInt(KEY_LINKS_SCROLL_VALUE, linkScrollView.getScrollX());
   }

   @Override
   public View onCreateView( LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState )
   {
      int layout = ResourceUtils.getResourceId(getActivity(), "zclicker_fragment_weblinks", ResourceType.LAYOUT);
      View rootView = inflater.inflate(layout, container, false);

      linkScrollView = (HorizontalScrollView) rootView.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_linkScrollView", ResourceType.VIEW));
      linkLayout = (LinearLayout) rootView.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_linkLayout", ResourceType.VIEW));

      if( links != null )
      {
         int linkLayoutId = ResourceUtils.getResourceId(getActivity(), "zclicker_view_web_link", ResourceType.LAYOUT);
         for( Link link : links )
         {
            // Links that cannot be viewed internally get no button, so the strip can hold fewer
            // entries than the list.
            if( LinkIntentFactory.isViewableInternally(link.getType()) )
            {
               View v = inflater.inflate(linkLayoutId, linkLayout, false);
               linkLayout.addView(v);

               Button backgroundButton = (Button) v.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_backgroundButton", ResourceType.VIEW));
               // The initial highlight is decided here. Later changes go through selectView and
               // unselectView.
               if (selectedLink.equals(link)) {
                  int bgRes = ResourceUtils.getResourceId(getActivity(), "zclicker_bg_weblink_frame_selected", ResourceType.DRAWABLE);
                  backgroundButton.setBackgroundResource(bgRes);
               }

               ImageView linkIcon = (ImageView) v.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_linkIcon", ResourceType.VIEW));
               linkIcon.setImageResource(Link.getLinkResId(getActivity(), link));

               TextView linkLabel = (TextView) v.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_linkLabel", ResourceType.VIEW));
               String label = StringUtils.formatCaretWithNewLine(link.getLocalizedTitle());
               linkLabel.setText(label);

               // The row's tag lets changeSelectedLink find it with findViewWithTag, which
               // compares tags with equals. The button's tag tells onClick which link was pressed.
               v.setTag(link);
               backgroundButton.setTag(link);

               backgroundButton.setOnClickListener(this);
            }
         }

      }
      else
      {
         rootView.setVisibility(View.GONE);
      }

      // On relaunch, the saved scroll offset and strip visibility are restored after the buttons
      // exist.
      if( savedInstanceState != null )
      {
         linkScrollView.scrollTo(savedInstanceState.getInt(KEY_LINKS_SCROLL_VALUE, 0), 0);
         setDisplayLinks(savedInstanceState.getBoolean(KEY_LINKS_DISPLAYED, false));
      }

		// Pushes the bookmark state, derived from the selected link in onCreate, to the display
		// fragment.
		setBookmarked(bookmarked);

      setDisplayableLinks(links != null);

      return rootView;
   }

   /**
    * The display fragment is looked up by its layout id on every call instead of using the
    * webDisplayFragment field.
    */
   public void setBookmarked(boolean isBookmarked)
   {
      bookmarked = isBookmarked;

      WebDisplayFragment webDisplayFragment = (WebDisplayFragment) getFragmentManager()
         .findFragmentById(ResourceUtils.getResourceId(getActivity(), "zclicker_fragment_webdisplay", ResourceType.VIEW));
      webDisplayFragment.setBookmarked(isBookmarked);
   }

   public void setDisplayableLinks(boolean displayable)
   {
      WebDisplayFragment webDisplayFragment = (WebDisplayFragment) getFragmentManager()
         .findFragmentById(ResourceUtils.getResourceId(getActivity(), "zclicker_fragment_webdisplay", ResourceType.VIEW));
      webDisplayFragment.setDisplayableLinks(displayable);
   }

   public void setDisplayLinks( boolean display )
   {
      this.displayLinks = display;
      linkScrollView.setVisibility(this.displayLinks ? View.VISIBLE : View.GONE);
   }



   public Link getSelectedLink()
   {
      return this.selectedLink;
   }

   /**
    * bookmarked is taken from link.hasCategory(), so link must not be null.
    */
   public void setSelectedLink( Link link )
   {
      this.selectedLink = link;
      this.bookmarked = link.hasCategory();
   }

   /**
    * Selecting the link that is already selected does nothing. If A is selected and B is clicked,
    * A's row gets the state selector, B's row gets the selected frame, and the display fragment
    * loads B.
    */
   public void changeSelectedLink( Link link )
   {
      if( !selectedLink.equals(link) )
      {
         unselectView(linkLayout.findViewWithTag(selectedLink));

         setSelectedLink(link);

         View v = linkLayout.findViewWithTag(selectedLink);
         selectView(v);

         if( webDisplayFragment != null )
         {
            // The URL passed on is the data URI of the intent the factory builds for the link.
            LinkIntentFactory factory = new LinkIntentFactory(getActivity(), null, null, null, null);
            Intent linkIntent = factory.createIntent(selectedLink, null);

            webDisplayFragment.update(linkIntent.getData().toString(), selectedLink);
         }
      }
   }

   public void setWebDisplayFragment(WebDisplayFragment fragment)
   {
      this.webDisplayFragment = fragment;
   }

   public void toggleLinkBookmarked( Link link )
   {
      // Not supported
      String.format("(%s) Bookmark action for Web is currently not supported.", WebLinksFragment.class.getSimpleName());
   }

   @Override
   public void onClick( View v )
   {
      // Only views tagged with a Link react to clicks, and of those only the background buttons
      // have this listener.
      Object tag = v.getTag();

      if( tag != null && tag instanceof Link )
      {
         changeSelectedLink((Link) tag);
      }
   }

   /**
    * A null view, such as one for a link that has no button, is ignored.
    */
   public void selectView( View v )
   {
      if (v != null) {
         Button backgroundButton = (Button) v.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_backgroundButton", ResourceType.VIEW));
         int selectedBgRes = ResourceUtils.getResourceId(getActivity(), "zclicker_bg_weblink_frame_selected", ResourceType.DRAWABLE);
         backgroundButton.setBackgroundResource(selectedBgRes);
      }
   }

   public void unselectView( View v )
   {
      if( v != null )
      {
         Button backgroundButton = (Button) v.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_backgroundButton", ResourceType.VIEW));
         // Unselected rows go back to the state selector drawable, not to a fixed frame.
         int bgRes = ResourceUtils.getResourceId(getActivity(), "zclicker_selector_weblink_frame_states", ResourceType.DRAWABLE);
         backgroundButton.setBackgroundResource(bgRes);
      }
   }

   /**
    * Asks the display fragment to show a yes/no confirmation for opening the link externally,
    * using string ids resolved by name.
    */
   public void openInClicked()
	{
		if (webDisplayFragment != null)
		{
			webDisplayFragment.promptAlertDialog(
				  ResourceUtils.getResourceId(getActivity(), "zclicker_ids_conf_open_external", ResourceType.STRING),
				  ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_yes", ResourceType.STRING),
				  ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_no", ResourceType.STRING),
				  webDisplayFragment);
		}
	}
}
