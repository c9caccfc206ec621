package jp.co.velralio.tamago.clicker.model;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.controller.util.LocalizationUtils;
import jp.co.velralio.tamago.clicker.controller.util.link.LinkUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.DimensionUtils;

/**
 * Represents a page with its hotspots. Implements Parcelable.
 * 
 */
public final class Page implements Parcelable
{
	/** Default revision value (could be overriden). */
	public static final String DEFAULT_REVISION = "0";
	
	/** Page internal identifier */
	private int id;
	/** Document name */
	private String docName;
	/** Page name */
	private String pageTitle;
	/** Page revision */
	private String revision;
	/** Page identifier as used by server */
	private String serverPageId;
	/** Preview of page content */
	private byte[] thumbnail;
	/** Center of page. */
	private double centerX;
	/**
	 * Center is kept as doubles but getCenter and getPrimaryHotspot truncate it to int pixels.
	 */
	private double centerY;
	/** List of defined hotspots */
	private List<Hotspot> hotspots = new ArrayList<Hotspot>();
	/** Page flag enabling (true) or disabling (false) the display of history. */
	private boolean isHistoryEnabled = true;
	
	private String date;
	private String docType;
	private String documentName;
	private String editor;
	private String hash;
	private String height;
	private String imageScale;
	private String pageNo;
	private String pages;
	private String printDoc;
	private String printDocTitle;
	private String version;
	private String width;
	private String mimeType;
	private List<DisableOption> disableOptions = new ArrayList<DisableOption>();
	private PageCaptureLocation location;
	private boolean gpsSettingFlag;
	
	private boolean hasDisplayableLink;
	private boolean hasGpsAcquisitionErrorDialog;
	private RVSInfo rvsInfo = null;
	private Campaign campaign = null; 
	
	/**
     * Counter used to assign identifiers to generated pages.
     */
	static int idCounter = 0;

	/**
	 * Constructor.
	 * 
	 * @param id
	 *            unique identifier for the page.
	 * @param docName
	 *            document name.
	 * @param pageTitle
	 *            page title.
	 * @param serverPageId
	 *            page identifier from the server.
	 * @param thumbnail
	 *            the thumbnail (bytearray) of the page.
	 */
	public Page(int id, String docName, String pageTitle, String serverPageId, byte[] thumbnail, double centerX, double centerY, String width) {
		// Passes null hotspots, so the page keeps its empty default list.
		this(id, docName, pageTitle, DEFAULT_REVISION, serverPageId, thumbnail, centerX, centerY, null, width);
	}
	
	public Page(int id, String docName, String pageTitle, String serverPageId, byte[] thumbnail, double centerX, double centerY, ArrayList<Hotspot> hotspots, String width) {
		this(id, docName, pageTitle, DEFAULT_REVISION, serverPageId, thumbnail, centerX, centerY, hotspots, width);
	}

    public Page(int id,
                String docName, String pageTitle, String revision, String serverPageId, byte[] thumbnail,
                double centerX, double centerY, ArrayList<Hotspot> hotspots, String width) {
        // Every metadata string except width is set to CONST_UNSET_STRING. Location, disable
        // options, campaign and rvsInfo become null, the GPS flag false and history enabled.
        // disableOptions ends up null here, not the empty default list.
        this(id, docName, pageTitle, revision, serverPageId, thumbnail, centerX, centerY, hotspots,
                AppConstants.CONST_UNSET_STRING, AppConstants.CONST_UNSET_STRING, AppConstants.CONST_UNSET_STRING,
                AppConstants.CONST_UNSET_STRING, AppConstants.CONST_UNSET_STRING, AppConstants.CONST_UNSET_STRING,
                AppConstants.CONST_UNSET_STRING, AppConstants.CONST_UNSET_STRING, AppConstants.CONST_UNSET_STRING,
                AppConstants.CONST_UNSET_STRING, AppConstants.CONST_UNSET_STRING, AppConstants.CONST_UNSET_STRING, width,
                AppConstants.CONST_UNSET_STRING, null, null, false, true, null, null);
    }

    /**
	 * Constructor.
	 * 
	 * @param id
	 *            unique identifier for the page.
	 * @param docName
	 *            document name.
	 * @param pageTitle
	 *            page title.
	 * @param serverPageId
	 *            page identifier from the server.
	 * @param thumbnail
	 *            the thumbnail (bytearray) of the page.
	 * @param hotspots list of displayable hotspots
	 */
	public Page(int id, String docName, String pageTitle, String revision, String serverPageId, byte[] thumbnail, double centerX, double centerY, 
            ArrayList<Hotspot> hotspots, String createdDate, String docType,
            String documentName, String editor, String hash, String height, String imageScale, String pageNo,
            String pages, String printDoc, String printDocTitle, String version, String width,
            String mimeType, List<DisableOption> disableOptions, PageCaptureLocation location, boolean gpsSettingFlag,
            boolean isHistoryEnabled, Campaign campaign, RVSInfo rvsInfo)
    {
		this.id = id;		
		this.docName = docName;
		this.pageTitle = pageTitle;
		this.revision = revision;
		this.serverPageId = serverPageId;
		this.thumbnail = thumbnail;
		this.centerX = centerX;
		this.centerY = centerY;
		
		// A null list keeps the empty list from the field initializer. A non-null list is stored
		// by reference, so later changes by the caller show in this page.
		if (hotspots != null) {
			this.hotspots = hotspots;
		}
		
		this.date = createdDate;
        this.docType = docType;
        this.documentName = documentName;
        this.editor = editor;
        this.hash = hash;
        this.height = height;
        this.imageScale = imageScale;
        this.pageNo = pageNo;
        this.pages = pages;
        this.printDoc = printDoc;
        this.printDocTitle = printDocTitle;
        this.version = version;
        this.width = width;
        this.mimeType = mimeType;
        // Assigned without a null check, so a null argument replaces the empty default list.
        this.disableOptions = disableOptions;
        this.location = location;
        this.gpsSettingFlag = gpsSettingFlag;
        this.isHistoryEnabled = isHistoryEnabled;
        this.campaign = campaign;
        this.rvsInfo = rvsInfo;
	}

	/**
	 * Constructor using only id.
	 * 
	 * @param id of the page
	 */
	public Page(int id) {
		// Every other field takes the defaults of the delegated constructors, with the center at
		// (-1, -1).
		this(id, null, null, DEFAULT_REVISION, null, null, -1, -1, null, AppConstants.CONST_UNSET_STRING);
	}
	
	/**
	 * Create a random page for testing purposes.
	 * 
	 * @return random page
	 */
	public static Page createRandomPage() {
		return createRandomPage(null, 10, 10);
	}
	
	/**
	 * Create a random page for dummy purposes.
	 * 
	 * @param thumbnail bitmap thumbnail
	 * @param width of the bitmap
	 * @param height of the bitmap
	 * @return random page
	 */
	public static Page createRandomPage(byte[] thumbnail, int width, int height) {
		// The post-increment gives the first generated page id 0. The counter is static and shared
		// by every call.
		Page p = new Page(idCounter++);

		Random r = new Random();
		if (thumbnail != null) {
			p.setThumbnail(thumbnail);
		}

		// nextInt(3) yields 0..2, so a page gets 2 to 4 hotspots. That keeps hotspotNum / 2 at 1
		// or more and the divisions below safe.
		int hotspotNum = Math.abs(r.nextInt(3)) + 2; // Hotspot number
		for(int j=0;j<hotspotNum;j++)
		{
			// Without a thumbnail every hotspot keeps this 1x1 rectangle at the origin.
			Rect rect = new Rect(0,0,1,1);

			int hotspotWidth = width/2;
			// Hotspots are laid out two per row, so the row count is hotspotNum / 2, rounded up
			// for an odd count. Example: height 10 with 3 hotspots gives 2 rows of height 5.
			int hotspotHeight = height/(hotspotNum/2);

			if (hotspotNum % 2 == 1) {
				hotspotHeight = height/((hotspotNum+1)/2);
			}

			if (thumbnail != null) {
				// Odd j goes in the right column and even j in the left one. j / 2 is the row
				// index, so j = 3 lands in row 1, right.
				int hotspotX = (j % 2 == 1) ? hotspotWidth : 0;
				int hotspotY = (j / 2) * hotspotHeight;

				// The 5-pixel inset on every side makes each rectangle 10 pixels narrower and
				// shorter than its grid cell.
				rect.left = hotspotX + 5;
				rect.top = hotspotY + 5;
				rect.right = rect.left + hotspotWidth - 10;
				rect.bottom = rect.top + hotspotHeight - 10;
			}

			Hotspot hotspot = new Hotspot(j, rect, p.getId()); 
			// The link count bound is drawn anew on every iteration
			for(int i=0; i < Math.abs(r.nextInt(5))+1; i++) 
			{
				String label;
				Link.LinkType urlType;
				// Values 0..5 are possible. Value 5 falls to the default branch, so INFO is drawn
				// twice as often as the other types.
				switch(Math.abs(r.nextInt(6)))
				{
				case 0:
					label= "Facebook";
					urlType = Link.LinkType.FACEBOOK;
					break;
				case 1:
					label= "Maps";
					urlType = Link.LinkType.MAP;
					break;
				case 2:
					label = "Google";
					urlType = Link.LinkType.INFO;
					break;
				case 3:
					label= "Video";
					urlType = Link.LinkType.MULTIMEDIA;
					break;
				case 4:
					label= "Phone";
					urlType = Link.LinkType.PHONE;
					break;
				default:
					label= "Yahoo";
					urlType = Link.LinkType.INFO;
					break;
				}					
				// Each generated link has id -1 and the same URL. Only the label and type vary.
				Link link = new Link(-1,label, urlType, "https://mail.google.com/", hotspot.getNum());
				hotspot.getLinks().add(link);
			}
			p.getHotspots().add(hotspot);
		}

		return p;
	}

    // --------------------------- GETTER METHODS ------------------------------------------------

	/**
	 * Class equality: same id.
	 */
	@Override
	public final boolean equals(Object o) {
		// Pages compare by internal id only, whatever their other fields hold.
		return o instanceof Page && ((Page)o).getId() == this.id;
	}
	
	/**
	 * Hash code consistent with equals: based on id.
	 */
	@Override
	public final int hashCode() {
		return this.id;
	}
	
	/**
	 * Returns the campaign.
	 * @return {@link Campaign}
	 */
	public final Campaign getCampaign()
	{
		return this.campaign;
	}
	
	/**
	 * Returns the center point of the page.
	 * @return Point
	 */
	public final Point getCenter() {
		// Casting truncates toward zero, so a center of (12.9, -0.5) becomes (12, 0).
		return new Point((int) centerX, (int) centerY);
	}
	
	public final String getDate()
    {
        return this.date;
    }
	
	/**
	 * Returns the list of disable options.
	 * @return List<{@link DisableOption}>
	 */
	public final List<DisableOption> getDisableOptions()
	{
		return this.disableOptions;
	}
	
	public final String getDocName()
    {
        return this.docName;
    }
	
    public final String getDocType()
    {
        return this.docType;
    }

    public final String getDocumentName()
    {
        return this.documentName;
    }

    public final String getEditor()
    {
        return this.editor;
    }
    
    /**
     * Returns the gpsSettingFlag
     * @return boolean
     */
    public final boolean getGpsSettingFlag() {
        return this.gpsSettingFlag;
    }

    public final String getHash()
    {
        return this.hash;
    }

    public final String getHeight()
    {
        return this.height;
    }
    
    /**
     * Matches on the hotspot's num, not a separate id. Returns the first match in list order, or
     * null if none matches.
     */
    public final Hotspot getHotspot(int id) {
		for (Hotspot h : this.hotspots) {
			if (h.getNum() == id) {
				return h;
			}
		}
		return null;
	}
    
	/**
	 * Returns the hotspots collection.
	 * 
	 * @return {@link List} of {@link Hotspot}
	 */
	public final List<Hotspot> getHotspots() {
		return this.hotspots;
	}
	
	/**
	 * Returns the page's internal identifier.
	 * @return int
	 */
	public final int getId() {
		return this.id;
	}
	
	public final String getImageScale()
    {
        return this.imageScale;
    }
	
    /**
     * Returns the document with current Locale.
     * @return the document name.
     */
    public final String getLocalizedDocName() {
        return LocalizationUtils.getLocalizedWording(docName);
    }

    /**
     * Returns the location of the page.
     * @return {@link PageCaptureLocation}
     */
    public final PageCaptureLocation getLocation()
    {
    	return this.location;
    }

    public final String getMimeType()
    {
        return this.mimeType;
    }
    
	public final String getPageNo()
    {
        return this.pageNo;
    }
    
	/**
     * Returns the page title.
     * @return String
     */
	public final String getPageTitle() {
		return this.pageTitle;
	}

	public final String getPages()
    {
        return this.pages;
    }
	
    /**
     * Returns the primary hotspot (closest to center).
     * @return {@link Hotspot}
     */
	public final Hotspot getPrimaryHotspot() {
		// First choice is the first hotspot, in list order, whose area contains the truncated
		// center and that has available links. Otherwise the nearest such hotspot by point-to-rect
		// distance is chosen. Returns null when no hotspot has available links, which
		// inspectPage(true) refreshes.
		Hotspot h = null;
		
		Iterator<Hotspot> hsIterator = this.hotspots.iterator();
		while (hsIterator.hasNext())
		{
			Hotspot hotspot = hsIterator.next();
			if (hotspot.getArea().contains((int)this.centerX, (int)this.centerY)
					&& hotspot.isWithAvailableLinks()) {
				h = hotspot;
				break;
			}
		}
		
		// The 0 is only a placeholder. It is replaced by the first candidate's distance before any
		// comparison.
		double primaryHotspotDistance = 0;
		Point pageCenter = getCenter();		
		if (h == null) {			
			hsIterator = this.hotspots.iterator();
			while (hsIterator.hasNext()) {
				Hotspot hotspot = hsIterator.next();
				if (hotspot.isWithAvailableLinks()==false) {
					continue;
				}
				if (h == null) {
					h = hotspot;				
					//Get distance from pageCenter to HotspotRect
					primaryHotspotDistance = DimensionUtils.getPointRectDistance(h.getArea(), pageCenter);
				} else {
					//Get distance from pageCenter to HotspotRect
					double hotspotDistance = DimensionUtils.getPointRectDistance(hotspot.getArea(), pageCenter);
					// Strict comparison keeps the earlier hotspot when distances tie.
					if (hotspotDistance < primaryHotspotDistance) {
						h = hotspot;
						primaryHotspotDistance = hotspotDistance;
					}					
				}
			}
		}
		
		return h;
	}
	
	public final String getPrintDoc()
    {
        return this.printDoc;
    }
	
	public final String getPrintDocTitle()
    {
        return this.printDocTitle;
    }
	
    /**
     * Returns the current revision (as String)
     * @return String.
     */
    public final String getRevision() {
        return this.revision;
    }
	
    public final RVSInfo getRvsInfo()
    {
        return this.rvsInfo;
    }
    
	/**
	 * Returns the page's server identifier.
	 * @return String
	 */
	public final String getServerPageId() {
		return this.serverPageId;
	}
	
	/**
	 * Returns the thumbnail data.
	 * @return byte array representing the page preview
	 */
	public final byte[] getThumbnail() {
		return this.thumbnail;
	}

	public final String getVersion()
    {
        return this.version;
    }

	public final String getWidth()
    {
        return this.width;
    }

	/**
	 * Returns whether the page contains a link to be displayed or not.
	 * @return boolean
	 */
	public final boolean hasDisplayableLink()
	{
		return this.hasDisplayableLink;
	}
	
	/**
	 * Returns whether the gps acquisition error dialog is visible or not.
	 * @return boolean
	 */
	public final boolean hasGpsAcquisitionErrorDialog()
	{
		return this.hasGpsAcquisitionErrorDialog;
	}
	
	/**
	 * Returns whether the page has captured location or not.
	 * @return boolean.
	 */
	public final boolean hasLocation()
	{
		return this.location != null;
	}
	
	// ------------------------------------- PAGE OPERATION FOR DISPLAYING HOTSPOT -----------------------------------
    /**
     * Inspects the links of all hotspots of the page.
     * @return boolean[] holding: has info link, has feeless link, has displayable link,
     *         has gps acquisition error dialog.
     */
	public final boolean[] inspectPage(boolean updateHotspotInfo) {
		
		// Index order is fixed: 0 info link, 1 feeless link, 2 displayable link, 3 GPS acquisition
		// error dialog.
		boolean[] linkResult = new boolean[4];
		
		boolean hasInfoLink = false;
        boolean hasFeelessLink = false;
        boolean hasDisplayableLink = false;
        boolean hasGpsAcquisitionErrorDialog = false;
        
        // A null hotspot list skips the loop and every result stays false.
        if (this.hotspots != null) {
			for (int i=0; i<this.hotspots.size(); i++) {
				Hotspot hotspot = this.hotspots.get(i);
				boolean[] hotspotInspectResult = LinkUtils.inspectLinks(hotspot.getLinks(), location, updateHotspotInfo);
			
				boolean hotspotHasInfoLink = hotspotInspectResult[0];
				boolean hotspotHasFeelessLink = hotspotInspectResult[1];
				boolean hotspotHasDisplayableLink = hotspotInspectResult[2];
				// Each flag is an OR over all hotspots and never returns to false once set.
				if (!hasInfoLink && hotspotHasInfoLink) {
					hasInfoLink = true;
				}
				
				if (!hasDisplayableLink && hotspotHasDisplayableLink) {
					hasDisplayableLink = true;
				}
		
				if (!hasFeelessLink && hotspotHasFeelessLink) {
					hasFeelessLink = true;
				}
							
				if (updateHotspotInfo) {
				    // A hotspot counts as having available links when it has a feeless link or
				    // index 3 of its inspection result is true.
				    boolean isWithAvailableLinks = hotspotHasFeelessLink || hotspotInspectResult[3];
					hotspot.setWithAvailableLinks(isWithAvailableLinks);
				}
			}
		}
        
        //Update gps acquisition error dialog flag:
        //needed when info and feeless links exist but no location was captured.
        if (hasInfoLink && hasFeelessLink && !hasLocation()) {
            hasGpsAcquisitionErrorDialog = true;
        } 
        
        // With updateHotspotInfo false, neither this page's flags nor the hotspots' availability
        // flags are written.
        if (updateHotspotInfo) {
			this.setHasGpsAcquisitionErrorDialog(hasGpsAcquisitionErrorDialog);
			this.setHasDisplayableLink(hasDisplayableLink);
		}
		
		linkResult[0] = hasInfoLink;
		linkResult[1] = hasFeelessLink;
		linkResult[2] = hasDisplayableLink;
		linkResult[3] = hasGpsAcquisitionErrorDialog;
		
		return linkResult;
	}

    /**
     * Returns whether the page will display entries in the history or not.
     * @return boolean. If no value is specified for this, will return true.
     */
	public final boolean isHistoryEnabled() {
		return this.isHistoryEnabled;
	}
	
	
    // --------------------------- SETTER METHODS ----------------------------------	
    /**
     * Allows to set the campaign.
     * @param campaign {@link Campaign}
     */
    public final void setCampaign(Campaign campaign)
    {
        this.campaign = campaign;
    }
    
    /**
     * Allows to set the center point.
     * @param center
     *        the point representing the approximate center of the page.
     */
    public final void setCenter(Point center) {
        // The int point is widened to doubles. A null point throws NullPointerException.
        this.centerX = center.x;
        this.centerY = center.y;
    }

    public final void setDate(String date)
    {
        this.date = date;
    }
    
    /**
	 * Allows to set the list of disable options.
	 * @param disableOptions
	 *        the list of disable options.
	 */
    public final void setDisableOptions(List<DisableOption> disableOptions)
    {
    	this.disableOptions = disableOptions;
    }
    
    /**
     * Allows to set the document name.
     * @param docName document name.
     */
    public final void setDocName(String docName) {
        this.docName = docName;
    }
    
    public final void setDocType(String docType)
    {
        this.docType = docType;
    }

    public final void setDocumentName(String documentName)
    {
        this.documentName = documentName;
    }
    
    public final void setEditor(String editor)
    {
        this.editor = editor;
    }
    
	/**
	 * Allows to set the gpsSettingFlag with the specified value.
	 * @param gpsSettingFlag
	 *        boolean.
	 */
	public final void setGpsSettingFlag(boolean gpsSettingFlag) {
		this.gpsSettingFlag = gpsSettingFlag;
	}

    public final void setHash(String hash)
    {
        this.hash = hash;
    }
	
	public final void setHasDisplayableLink(boolean hasDisplayableLink) {
		
		this.hasDisplayableLink = hasDisplayableLink;
	}
	
	public final void setHasGpsAcquisitionErrorDialog(boolean hasGpsAcquisitionErrorDialog)
	{
		this.hasGpsAcquisitionErrorDialog = hasGpsAcquisitionErrorDialog;
	}
	
    public final void setHeight(String height)
    {
        this.height = height;
    }
	
	/**
	 * Stored by reference without a null check. setId and getPrimaryHotspot iterate this list and
	 * need it non-null, while inspectPage accepts null.
	 */
	public final void setHotspots(List<Hotspot> hotspots) {
		this.hotspots = hotspots;
	}

    /**
     * Allows to set the local page internal identifier.
     * @param id value.
     */
    public final void setId(int id) {
        // Each hotspot's page id is updated too, so hotspots keep pointing at this page after a
        // renumbering.
        this.id = id;

        // Iterate through page's hotspots and set pageId
        Iterator<Hotspot> hsIterator = this.hotspots.iterator();
        while (hsIterator.hasNext()) {
            Hotspot hotspot = hsIterator.next();
            hotspot.setPageId(id);
        }
    }
    
    public final void setImageScale(String imageScale)
    {
        this.imageScale = imageScale;
    }
    
    /**
     * Allows to set the location of the page.
     * @param location
     *        {@link PageCaptureLocation}.
     */
    public final void setLocation(PageCaptureLocation location)
    {
    	this.location = location;
    }

    public final void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }
    
	public final void setPageNo(String pageNo)
    {
        this.pageNo = pageNo;
    }

	/**
     * Allows to set the page title.
     * @param pageTitle String
     */
	public final void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
	}
	
	public final void setPages(String pages)
    {
        this.pages = pages;
    }
	
	public final void setPrintDoc(String printDoc)
    {
        this.printDoc = printDoc;
    }
	
	public final void setPrintDocTitle(String printDocTitle)
    {
        this.printDocTitle = printDocTitle;
    }

    /**
     * Sets the current revision (as String)
     * @param revision The revision to be set
     */
    public final void setRevision(String revision) {
        this.revision = revision;
    }
	
    public final void setRvsInfo(RVSInfo rvsInfo)
    {
        this.rvsInfo = rvsInfo;
    }
    
	/*
     * Allows to set the server page id.
     * @param pageId
     */
	public final void setServerPageId(String pageId) {
		this.serverPageId = pageId;
	}

	/**
     * Allows to set the thumbnail in memory.
     * @param bytes
     *        byte array representing the thumbnail.
     */
	public final void setThumbnail(byte[] bytes) {
		this.thumbnail = bytes;		
	}
	
	public final void setVersion(String version)
    {
        this.version = version;
    }

	public final void setWidth(String width)
    {
        this.width = width;
    }
	
    // --------------------------- PARCELABLE METHODS --------------------------------------------
	@Override
	public final int describeContents() {
		return 0;
	}
	
	/**
     * Function to get the Page object from a parcel.
     */
	private Page(Parcel in) {
		// Fields are read in exactly the order writeToParcel writes them. campaign and rvsInfo are
		// never written, so a page read back has both null.
		this.id = in.readInt();
		this.docName = in.readString();
		this.pageTitle = in.readString();
		this.revision = in.readString();
		this.serverPageId = in.readString();
		this.centerX = in.readDouble();
		this.centerY = in.readDouble();
		
		// A size of 0 stands for both a null and an empty thumbnail. Either reads back as null.
		int byteSize = in.readInt(); // byte array size
		if (byteSize > 0) {
			this.thumbnail = new byte[byteSize];
			// The array is presized from the written length because Parcel.readByteArray needs a
			// destination of exactly the stored length.
			in.readByteArray(this.thumbnail);
		}
		
		this.hotspots = new ArrayList<Hotspot>();
		// A fresh list is created because readList appends into an existing list and the field has
		// no value yet.
		in.readList(this.hotspots, Hotspot.class.getClassLoader());
		
		this.date = in.readString();
		this.docType = in.readString();
        this.documentName = in.readString();
        this.editor = in.readString();
        this.hash = in.readString();
        this.height = in.readString();
        this.imageScale = in.readString();
        this.pageNo = in.readString();
        this.pages = in.readString();
        this.printDoc = in.readString();
        this.printDocTitle = in.readString();
        this.version = in.readString();
        this.width = in.readString();
        this.mimeType = in.readString();
        
		this.disableOptions = new ArrayList<DisableOption>();
        in.readList(this.disableOptions, DisableOption.class.getClassLoader());
		this.location = in.readParcelable(PageCaptureLocation.class.getClassLoader());
		// Only a byte of exactly 1 reads as true, matching the 1/0 bytes writeToParcel writes.
		this.gpsSettingFlag = in.readByte() == 1;
		this.hasDisplayableLink = in.readByte() == 1;
		this.hasGpsAcquisitionErrorDialog = in.readByte() == 1;
		this.isHistoryEnabled = in.readByte() == 1;
	}
	
	/**
     * Function to write the Page object to a parcel.
     */
	@Override
	public final void writeToParcel(Parcel out, int flags) {
		// A null parcel writes nothing at all, not even the id.
		if (out == null) {
			return;
		}
		
		out.writeInt(this.id);
		out.writeString(this.docName);
		out.writeString(this.pageTitle);
		out.writeString(this.revision);
		out.writeString(this.serverPageId);
		out.writeDouble(this.centerX);
		out.writeDouble(this.centerY);
		
		// byte array size
		if (this.thumbnail == null || this.thumbnail.length == 0) {
			out.writeInt(0);
		} else {
			out.writeInt(this.thumbnail.length);
			out.writeByteArray(this.thumbnail);
		}
		
		out.writeList(this.hotspots);
		
		out.writeString(this.date);
        out.writeString(this.docType);
        out.writeString(this.documentName);
        out.writeString(this.editor);
        out.writeString(this.hash);
        out.writeString(this.height);
        out.writeString(this.imageScale);
        out.writeString(this.pageNo);
        out.writeString(this.pages);
        out.writeString(this.printDoc);
        out.writeString(this.printDocTitle);
        out.writeString(this.version);
        out.writeString(this.width);
        out.writeString(this.mimeType);
        
        out.writeList(this.disableOptions);
        // writeParcelable accepts a null location, and readParcelable then returns null, which
        // keeps hasLocation false.
        out.writeParcelable(this.location, flags);
        
        out.writeByte((byte) (gpsSettingFlag ? 1 : 0));
        out.writeByte((byte) (hasDisplayableLink ? 1 : 0));
        out.writeByte((byte) (hasGpsAcquisitionErrorDialog ? 1 : 0));
       
        // This byte must stay last to match the read order in the parcel constructor.
        out.writeByte((byte) (isHistoryEnabled ? 1 : 0));
	}
	
	/** Parcelable.Creator interface implementation. */
	public static final Parcelable.Creator<Page> CREATOR = new Parcelable.Creator<Page>() {
		public Page createFromParcel(Parcel in) {
			return new Page(in);
		}
		
		public Page[] newArray(int size) {
			return new Page[size];
		}
	};
}
