package jp.co.velralio.tamago.clicker.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.model.PushTagElement;

/**
 * Array adapter to handle Push Tag selection spinner elements.<br>
 * This class takes care of the initialization of the label and select options.
 */
public class PushTagOptionArrayAdapter extends ArrayAdapter<PushTagElement>
{
    /**
     * Unused in the shown code.
     */
    private static final String TAG = PushTagOptionArrayAdapter.class.getSimpleName();

    /* Current selected option */
    private PushTagElement pushTagSelectedOption;

    /* Current title */
    private PushTagElement pushTagTitle;


    /**
     * Set only through init. While true, both the title and the selected option are drawn in the
     * error color.
     */
    private boolean isUnset = false;

    private Context context;

    /**
     * Default constructor
     * @param context                   current context.
     * @param resource                  layout resource.
     * @param pushTagSelectOptionList   select options and label.
     */
    public PushTagOptionArrayAdapter(Context context, int resource, List<PushTagElement> pushTagSelectOptionList)
    {
        super(context, resource, pushTagSelectOptionList);
        this.context = context;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Inflate an independent checked text view for each dropdown item.
        CheckedTextView checkedTxtView = (CheckedTextView) View.inflate(context, android.R.layout.simple_spinner_dropdown_item, null);

        String language = getItem(position).getDisplayName();
        checkedTxtView.setText(language);

        int textColor = ResourceUtils.getResourceId(context, "zclicker_adaptive_foreground", ResourceType.COLOR);
        checkedTxtView.setTextColor(ContextCompat.getColor(context, textColor));

        int backgroundColor = ResourceUtils.getResourceId(context, "zclicker_webtab_bg_color", ResourceType.COLOR);
        checkedTxtView.setBackgroundColor(ContextCompat.getColor(context, backgroundColor));

        // Width and parent styling are applied only on API 28 and above, and only when a parent is
        // given.
        if (AppUtils.isDeviceRunningPieAndAbove() && parent != null) {
            // Setting width of the dropdown view based on the parent's width.
            checkedTxtView.setWidth(parent.getWidth());

            if (AppUtils.isDeviceRunningDarkMode(context)) {
                // Create new layout params for the parent.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Small top margin between display and dropdown.
                layoutParams.setMargins(0, 2, 0,0);
                // Replaces the parent's layout params each time a row is built. setMargins takes
                // pixels, so the top gap is 2 px.
                parent.setLayoutParams(layoutParams);

                // Give the parent the secondary color so that the dropdown view appears bordered.
                int drawable = ResourceUtils.getResourceId(context, "zclicker_adaptive_secondary", ResourceType.COLOR);
                parent.setBackgroundColor(ContextCompat.getColor(context, drawable));
            }
        }

        // One line with an end ellipsis keeps long names from growing the row height.
        checkedTxtView.setMaxLines(1);
        checkedTxtView.setEllipsize(TextUtils.TruncateAt.END);

        return checkedTxtView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Kept in a field that initializeSelectedOption reads. It is overwritten on every call
        // with the item at the requested position.
        pushTagSelectedOption = getItem(position);
        if (convertView == null) {
            convertView = initializeView();
        }

        // Title and option are rewritten on every call, so a recycled convertView never shows
        // another position's text.
        initializeTitle(convertView);
        initializeSelectedOption(convertView);
        return convertView;
    }

    /**
     * Initialize contents with the given values.
     * @param pushTagTitle  label.
     * @param isUnset       indicate whether the value is unset.
     */
    public void init(PushTagElement pushTagTitle, Boolean isUnset)
    {
        this.pushTagTitle = pushTagTitle;
        // isUnset is a Boolean parameter, so passing null throws NullPointerException on unboxing.
        this.isUnset = isUnset;
    }

    /**
     * Initialize selected option.
     * @param parent    parent view.
     */
    protected void initializeSelectedOption(View parent)
    {
        // A null list item leaves the view's existing text and color unchanged.
        if (pushTagSelectedOption == null)
        {
            return;
        }

        TextView pushTagSelectedOptionView = (TextView) parent.findViewById(ResourceUtils.getResourceId(context, "zclicker_pushTagSelectedOption",
                ResourceType.VIEW));
        pushTagSelectedOptionView.setText(pushTagSelectedOption.getDisplayName());

        int colorResId;
        if (isUnset)
        {
            colorResId = ResourceUtils.getResourceId(context, "zclicker_pushtag_settings_error_color", ResourceType.COLOR);
        }
        else
        {
            // When set, the option uses the secondary color while the title uses the foreground
            // color.
            colorResId = ResourceUtils.getResourceId(context, "zclicker_adaptive_secondary", ResourceType.COLOR);
        }
        pushTagSelectedOptionView.setTextColor(ContextCompat.getColor(context, colorResId));
    }

    /**
     * Initialize title.
     * @param parent    parent view.
     */
    protected void initializeTitle(View parent) {
        // Until init is called, the title keeps whatever text the layout gives it.
        if (pushTagTitle == null) {
            return;
        }

        TextView pushTagTitleView = (TextView) parent.findViewById(ResourceUtils.getResourceId(context, "zclicker_pushTagTitle",
                ResourceType.VIEW));
        pushTagTitleView.setText(pushTagTitle.getDisplayName());

        int colorResId;
        if (isUnset)
        {
            colorResId = ResourceUtils.getResourceId(context, "zclicker_pushtag_settings_error_color", ResourceType.COLOR);
        }
        else
        {
            colorResId = ResourceUtils.getResourceId(context, "zclicker_adaptive_foreground", ResourceType.COLOR);
        }
        pushTagTitleView.setTextColor(ContextCompat.getColor(context, colorResId));
    }

    protected View initializeView()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int resId = ResourceUtils.getResourceId(context, "zclicker_spinner_pushtag", ResourceType.LAYOUT);
        // With a null root, the layout_ attributes on the inflated root are not applied.
        return inflater.inflate(resId, null);
    }
}
