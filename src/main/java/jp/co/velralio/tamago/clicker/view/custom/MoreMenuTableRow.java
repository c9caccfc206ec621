package jp.co.velralio.tamago.clicker.view.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;

/**
 * Custom {@link TableRow} for the more menu.
 */
public class MoreMenuTableRow extends TableRow {

    /**
     * Layout id for more menu table row.
     */
    private static final String MOREMENU_LAYOUT_ID = "zclicker_table_row_moremenu";

    /**
     * Text view id in more menu table row.
     */
    private static final String MOREMENU_TEXT_VIEW_ID = "zclicker_moremenu_row_text";

    /**
     * Creates new instance.
     * @param context Application context
     * @param labelText Label text for row
     */
    public MoreMenuTableRow(Context context, String labelText) {
        super(context);

        initializeLayout(context, labelText);
    }

    /**
     * Configures layout for row
     * @param context Application context
     * @param labelText Text which is to be shown in row
     */
    private void initializeLayout(Context context, String labelText) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, the returned view is this row itself, so the text view lookup
        // below searches inside the row.
        View view = inflater.inflate(ResourceUtils.getResourceId(context,
                MOREMENU_LAYOUT_ID, ResourceType.LAYOUT), this, true);
        TextView menuText = (TextView) view.findViewById(ResourceUtils.getResourceId(context,
                MOREMENU_TEXT_VIEW_ID, ResourceType.VIEW));
        // The inflated layout must contain the text view id, otherwise findViewById returns null
        // and setText throws.
        menuText.setText(labelText);
    }
}
