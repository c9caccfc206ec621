package jp.co.velralio.tamago.clicker.controller.util.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.CustomizableSettingsUtils;

/**
 * Utility for handling operations regarding Augmented Reality in Zclicker
 *
 */
public final class ARUtils {

	private ARUtils() {
	}

	/**
	 * Draw the date onto the image
	 *
	 * @param imageCanvas - Canvas object to draw the text onto, or null to draw onto a new bitmap
	 * @param imageWidth - Width of the whole image
	 * @param imageHeight - Height of the whole image
	 * @param augmentedRealitySettings - AR settings string
	 * @param context - Context
	 * @return a new bitmap containing only the date text if imageCanvas is null, otherwise null
	 */
	public static Bitmap drawDateText(Canvas imageCanvas, int imageWidth, int imageHeight, String augmentedRealitySettings, Context context) {

		// The settings string must be non-null, because each getter calls toLowerCase on it.
		String dateTimeString = getARDateFormat(augmentedRealitySettings);
		// This is always a two-character string, either a matched "[sml][1-6]" or DEFAULT_SIZEPOS,
		// so charAt(0) and charAt(1) are in range.
		String dateSizePositionString = getARDateSizePos(augmentedRealitySettings);
		int[] rgbArray = getARDateColor(augmentedRealitySettings);

		if(StringUtils.isValidString(dateTimeString)) {

			Paint p = new Paint();
			p.setColor(Color.rgb(rgbArray[0],rgbArray[1],rgbArray[2]));
			p.setTypeface(Typeface.DEFAULT_BOLD);
			float paintSize;
			// Both sizes are fractions of the longer image side. With a 4000x3000 image and the
			// defaults 0.04 and 0.02, 's' gives 160, 'm' gives 240 and 'l' gives 320.
			float defaultSize = getDefaultSize(context);
			float incrementSize = getIncrementSize(context);
			switch(dateSizePositionString.charAt(0)) {
			case 's':
				paintSize = Math.max(imageWidth,imageHeight)*(defaultSize);
				break;
			case 'm':
				paintSize = Math.max(imageWidth,imageHeight)*(defaultSize+incrementSize);
				break;
			case 'l':
				paintSize = Math.max(imageWidth,imageHeight)*(defaultSize+incrementSize+incrementSize);
				break;
			default:
				paintSize = Math.max(imageWidth,imageHeight)*(defaultSize);
			}
			p.setTextSize(paintSize);
			// Padding grows with the selected text size
			float padding = paintSize;

			Rect boundsRect = new Rect();

			p.getTextBounds(dateTimeString, 0, dateTimeString.length(), boundsRect);
			// top lies above the baseline, so detHeight is negative. abs() below undoes the sign.
			float detHeight = boundsRect.top-boundsRect.bottom;
			// This computes padding² / glyphHeight, which rescales the text so its glyph height
			// comes out close to padding. For example, size 160 with a glyph height of 120 becomes
			// about 213.3, giving glyphs about 160 tall.
			float detResize = padding/(detHeight/padding);

			p.setTextSize(Math.abs(detResize));

			//Recalculate bounds
			p.getTextBounds(dateTimeString, 0, dateTimeString.length(), boundsRect);

			ARDatePosition dateStringPosition;
			try {
				// Digits 1–6 map to the enum order UPPER_LEFT, UPPER_RIGHT, LOWER_LEFT,
				// LOWER_RIGHT, UPPER_CENTER, LOWER_CENTER. Because of that order, reordering the
				// enum changes where the date is placed.
				dateStringPosition = ARDatePosition.values()[(Character.getNumericValue((dateSizePositionString.charAt(1))))-1];    // Character position - 1
			} catch (Exception e) {
				// A non-digit gives getNumericValue -1, and the resulting out-of-range index lands
				// here.
				dateStringPosition = ARDatePosition.values()[3]; // Default to LOWER_RIGHT
			}

			//Create corresponding text bitmap
			if(imageCanvas==null) {
				Bitmap dateTimeBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
				Canvas canBM = new Canvas(dateTimeBitmap);
				switch(dateStringPosition) {

					case UPPER_LEFT:
						// Subtracting the bounds offsets puts the glyph's edges, not its baseline
						// origin, at padding from the image edges.
						canBM.drawText(dateTimeString, padding-boundsRect.left, padding-boundsRect.top, p);
						break;
					case UPPER_CENTER:
						// Integer division, so centring may be off by one pixel.
						final int width = (dateTimeBitmap.getWidth()/2)-(boundsRect.width()/2);
						canBM.drawText(dateTimeString, width-boundsRect.left, padding-boundsRect.top, p);
						break;
					case UPPER_RIGHT:
						canBM.drawText(dateTimeString, (dateTimeBitmap.getWidth()-boundsRect.right)-padding, padding-boundsRect.top, p);
						break;
					case LOWER_RIGHT:
						canBM.drawText(dateTimeString, (dateTimeBitmap.getWidth()-boundsRect.right)-padding, (dateTimeBitmap.getHeight()-boundsRect.bottom)-padding, p);
						break;
					case LOWER_CENTER:
						final int lowerWidth = (dateTimeBitmap.getWidth()/2)-(boundsRect.width()/2);
						canBM.drawText(dateTimeString, lowerWidth-boundsRect.left, (dateTimeBitmap.getHeight()-boundsRect.bottom)-padding, p);
						break;
					case LOWER_LEFT:
						canBM.drawText(dateTimeString, padding-boundsRect.left, (dateTimeBitmap.getHeight()-boundsRect.bottom)-padding, p);
						break;
					default:
						canBM.drawText(dateTimeString, (dateTimeBitmap.getWidth()-boundsRect.right)-padding, (dateTimeBitmap.getHeight()-boundsRect.bottom)-padding, p);
				}
				return dateTimeBitmap;
			} else {
				// This applies the same placement rules as the bitmap branch, using the given
				// image size instead of the bitmap's.
				switch(dateStringPosition) {

					case UPPER_LEFT:
						imageCanvas.drawText(dateTimeString, padding-boundsRect.left, padding-boundsRect.top, p);
						break;
					case UPPER_CENTER:
						final int width = (imageWidth/2)-(boundsRect.width()/2);
						imageCanvas.drawText(dateTimeString, width-boundsRect.left, padding-boundsRect.top, p);
						break;
					case UPPER_RIGHT:
						imageCanvas.drawText(dateTimeString, (imageWidth-boundsRect.right)-padding, padding-boundsRect.top, p);
						break;
					case LOWER_RIGHT:
						imageCanvas.drawText(dateTimeString, (imageWidth-boundsRect.right)-padding, (imageHeight-boundsRect.bottom)-padding, p);
						break;
					case LOWER_CENTER:
						final int lowerWidth = (imageWidth/2)-(boundsRect.width()/2);
						imageCanvas.drawText(dateTimeString, lowerWidth-boundsRect.left, (imageHeight-boundsRect.bottom)-padding, p);
						break;
					case LOWER_LEFT:
						imageCanvas.drawText(dateTimeString, padding-boundsRect.left, (imageHeight-boundsRect.bottom)-padding, p);
						break;
					default:
						imageCanvas.drawText(dateTimeString, (imageWidth-boundsRect.right)-padding, (imageHeight-boundsRect.bottom)-padding, p);
				}
				return null;
			}
		}

		return null;
	}


	/**
	 *  LASTPARAM_FORMAT_PATTERN: Pattern to identify the AR Date Settings where it is the last parameter 
	 *       Format: "...dateformat=[1-3]"
	 *  MIDPARAM_FORMAT_PATTERN: Pattern to identify the AR Date Settings where it is not the last parameter 
	 *       Format: "...dateformat=[1-3]&..."
	 */
	public static final String LASTPARAM_FORMAT_PATTERN = "\\bdateformat=([1-3]$)"; 
	public static final String MIDPARAM_FORMAT_PATTERN = "\\bdateformat=([1-3])&";
	public static final String ARDATEFORMAT = "dateformat=";
	public enum ARDateFormat {DATE_YMD, DATE_MDY, DATE_DMY}; // Settings Date Format

	/**
	 * Extract which Date Format is set from the AR settings
	 *
	 * @param augmentedRealitySettings - AR settings string
	 * @return today's date in the format provided that will be rendered in the image, or null if no format is set
	 */
	public static String getARDateFormat(String augmentedRealitySettings) {
		// The string is only lowercased; surrounding whitespace is kept.
		final String trimAndLowerCaseSettings = augmentedRealitySettings.toLowerCase();
		// "dateformat=" without a valid digit after it still produces a date, in DATE_YMD.
		if(!trimAndLowerCaseSettings.contains(ARDATEFORMAT)) {
			return null;
		}

		ARDateFormat enumDateFormat = ARDateFormat.values()[0]; //Default

		Pattern lastParamDateFormatPattern = Pattern.compile(LASTPARAM_FORMAT_PATTERN);
		Pattern midParamDateFormatPattern = Pattern.compile(MIDPARAM_FORMAT_PATTERN);

		Matcher lastParamDateFormatMatcher = lastParamDateFormatPattern.matcher(trimAndLowerCaseSettings);
		Matcher midParamDateFormatMatcher = midParamDateFormatPattern.matcher(trimAndLowerCaseSettings);

		// A mid-string match takes precedence over a trailing one. The group admits only 1–3, so
		// parseInt and the index cannot fail.
		if(midParamDateFormatMatcher.find()) {
			int dateFormat = Integer.parseInt(midParamDateFormatMatcher.group(1));
			enumDateFormat = ARDateFormat.values()[dateFormat-1];
		} else if(lastParamDateFormatMatcher.find()) {
			int dateFormat = Integer.parseInt(lastParamDateFormatMatcher.group(1));
			enumDateFormat = ARDateFormat.values()[dateFormat-1];
		}

		final SimpleDateFormat sdf;
		final Date todayDate;
		switch(enumDateFormat) {
		case DATE_MDY:
			sdf = new SimpleDateFormat("M.d.yyyy");
			todayDate = new Date();
			break;
		case DATE_DMY:
			sdf = new SimpleDateFormat("d.M.yyyy");
			todayDate = new Date();
			break;
		case DATE_YMD:
		default:
			// Uses the default locale and time zone. Month and day are not zero-padded.
			sdf = new SimpleDateFormat("yyyy.M.d");
			todayDate = new Date();
			break;
		}

		return sdf.format(todayDate);
	}


	/**
	 * Extract the string taken from AR settings for color
	 *
	 * @param augmentedRealitySettings - AR settings string
	 * @return RGB array with the corressponding values. If invalid values are detected, it will default to 255,255,255
	 */
	public static int[] getARDateColor(String augmentedRealitySettings) {
		// The string is only lowercased; surrounding whitespace is kept.
		final String trimAndLowerCaseSettings = augmentedRealitySettings.toLowerCase();

		// Default to RGB with value 255 (white)
		int rgbArray[] = new int[]{255, 255, 255};
		
		if(!trimAndLowerCaseSettings.contains(ARDATECOLOR)) {
			return rgbArray;
		}

		Pattern lastParamColorPattern = Pattern.compile(LASTPARAM_COLOR_PATTERN);
		Pattern midParamColorPattern = Pattern.compile(MIDPARAM_COLOR_PATTERN);

		Matcher lastParamColorMatcher = lastParamColorPattern.matcher(trimAndLowerCaseSettings);
		Matcher midParamColorMatcher = midParamColorPattern.matcher(trimAndLowerCaseSettings);

		// Skips parameters with a component above 255 and returns the first valid mid-string
		// color. If none is valid, the trailing parameter is tried next.
		while(midParamColorMatcher.find()) {
			rgbArray = getRGB(midParamColorMatcher.group(1));
			if(rgbArray[3]==1) {
				return rgbArray;
			}
		}

		if(lastParamColorMatcher.find()) {
			 return getRGB(lastParamColorMatcher.group(1));
		}

		// This is either the initial white or the last invalid result, which is also white.
		return rgbArray;
	}


	/**
	 *  Color value format: red,green,blue
	 -    \\w\\d* -> first value (word character followed by digits)
	 -    ,       -> comma
	 -    \\d*    -> second value
	 -    ,       -> comma
	 -    \\d*    -> third value
	 */
	public static final String LASTPARAM_COLOR_PATTERN = "\\bcolor=(\\w\\d*,\\d*,\\d*$)";     
	public static final String MIDPARAM_COLOR_PATTERN = "\\bcolor=(\\w\\d*,\\d*,\\d*)&";     
	public static final String ARDATECOLOR = "color=";

	/**
	 * Convert string format of RGB (xx,xx,xx) to an array
	 *
	 * @param rgbString - String containing RGB values
	 * @return int array containing the RGB values for Red at index 0, Green at index 1 and Blue at index 2, and 1 at index 3 if the values are valid
	 */
	public static int[] getRGB(String rgbString) {

		//Set up default values to fall back to white color
		int[] rgbArray = new int[]{255, 255, 255, 0};

		final String redValue = StringUtils.getStringFirstToken(rgbString,",");
		final String tempGreenAndBlueValues = StringUtils.getStringAfterFirstDelimiter(rgbString,",");
		final String greenValue = StringUtils.getStringFirstToken(tempGreenAndBlueValues,",");
		final String blueValue = StringUtils.getStringAfterFirstDelimiter(tempGreenAndBlueValues,",");

		//Populating array with valid values
		try {
			rgbArray[0] = Integer.parseInt(redValue);
			rgbArray[1] = Integer.parseInt(greenValue);
			rgbArray[2] = Integer.parseInt(blueValue);
		} catch (NumberFormatException e) {
			return new int[]{255, 255, 255, 0};  // invalid values
		}
		rgbArray[3] = 1;  // valid values

		//Will default to white if individual color value exceeds 255
		if((rgbArray[0]>255)||(rgbArray[1]>255)||(rgbArray[2]>255)) {
			rgbArray[0] = 255;
			rgbArray[1] = 255;
			rgbArray[2] = 255;
			rgbArray[3] = 0;  // invalid values
		}

		return rgbArray;
	}


	public static final String ARDATESIZEPOS = "sizepos=";
	public static final String LASTPARAM_SIZEPOS_PATTERN = "\\bsizepos=([sml][1-6]$)";     
	public static final String MIDPARAM_SIZEPOS_PATTERN = "\\bsizepos=([sml][1-6])&";

	/**
	 * Extract the string taken from AR settings for date size and position on the image
	 *
	 * @param augmentedRealitySettings - AR settings string
	 * @return size and position value, DEFAULT_SIZEPOS if none is set
	 */
	public static String getARDateSizePos(String augmentedRealitySettings) {
		final String trimAndLowerCaseSettings = augmentedRealitySettings.toLowerCase();
		if(!trimAndLowerCaseSettings.contains(ARDATESIZEPOS)) {
			return DEFAULT_SIZEPOS;
		}

		Pattern lastParamSizeposPattern = Pattern.compile(LASTPARAM_SIZEPOS_PATTERN);
		Pattern midParamSizeposPattern = Pattern.compile(MIDPARAM_SIZEPOS_PATTERN);

		Matcher lastParamSizeposMatcher = lastParamSizeposPattern.matcher(trimAndLowerCaseSettings);
		Matcher midParamSizeposMatcher = midParamSizeposPattern.matcher(trimAndLowerCaseSettings);

		// Mid-string takes precedence over a trailing parameter, matching the date format lookup.
		if(midParamSizeposMatcher.find()) {
			return midParamSizeposMatcher.group(1);
		} else if(lastParamSizeposMatcher.find()) {
			return lastParamSizeposMatcher.group(1);
		} 

		return DEFAULT_SIZEPOS;
	}


	/**
	 * Small text in position 4, LOWER_RIGHT.
	 */
	public static final String DEFAULT_SIZEPOS = "s4";
	public static final Integer DEFAULT_SMALL_FONTSIZE = 4;
	public static final Integer DEFAULT_SMALL_MINSIZE = 3;
	public static final Integer DEFAULT_SMALL_MAXSIZE = 5;

	public static final Integer DEFAULT_INCREMENT_FONTSIZE = 2;
	public static final Integer DEFAULT_INCREMENT_MINSIZE = 1;
	public static final Integer DEFAULT_INCREMENT_MAXSIZE = 2;

	public static float getDefaultSize(Context context) {
		if(context==null) {
			// Values are percentages of the longer image side, so 4 becomes 0.04.
			return DEFAULT_SMALL_FONTSIZE*0.01F;
		}

		// The lower bound passed is 3 and the upper bound is 5, giving a fraction of 0.03–0.05
		// when the value is within them.
		final Integer dateSmallSizeOffset = CustomizableSettingsUtils.getCustomizableIntegerInRange((String)ResourceUtils.readRawResource(context, 
				"zclicker_settings"), 
				"DateDefaultFontSize", 
				DEFAULT_SMALL_FONTSIZE, 
				DEFAULT_SMALL_MINSIZE, 
				DEFAULT_SMALL_MAXSIZE);

		return dateSmallSizeOffset*0.01F;
	}

	public static float getIncrementSize(Context context) {
		if(context==null) {
			return DEFAULT_INCREMENT_FONTSIZE*0.01F;
		}

		// The bounds passed are 1–2, with a default of 2. Each size step adds 0.01–0.02 of the
		// longer side.
		final Integer dateIncrementSizeOffset = CustomizableSettingsUtils.getCustomizableIntegerInRange((String)ResourceUtils.readRawResource(context, 
				"zclicker_settings"), 
				"DateIncrementFontSize", 
				DEFAULT_INCREMENT_FONTSIZE, 
				DEFAULT_INCREMENT_MINSIZE, 
				DEFAULT_INCREMENT_MAXSIZE);

		return dateIncrementSizeOffset*0.01F;
	}

	/**
	 * Order matters here, because the sizepos digit minus one indexes values().
	 */
	public enum ARDatePosition {UPPER_LEFT, UPPER_RIGHT, LOWER_LEFT, LOWER_RIGHT, UPPER_CENTER, LOWER_CENTER};
}
