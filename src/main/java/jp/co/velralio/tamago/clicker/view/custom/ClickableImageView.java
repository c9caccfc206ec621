package jp.co.velralio.tamago.clicker.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Our custom ImageView. Can be clicked with color fill.
 *
 */
public class ClickableImageView extends ImageView {

    /**
     * See super
     * @param context - see super
     */
    public ClickableImageView(Context context) {
        super(context);
    }

    /**
     * See super
     * @param context - see super
     * @param attrs - see super
     */
    public ClickableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * See super
     * @param context - see super
     * @param attrs - see super
     * @param defStyle - see super
     */
    public ClickableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Convenience method for setting image view pressed. If selected,
     * put a color fill over this image view, OR unselected, reset.
     * @param isSelected if we're selected or not (true if we are selected)
     * @param selectedColor the selected color
     */
    public void setImageViewPressed(boolean isSelected, int selectedColor) {
        if (isSelected) {
            // The int overload tints the image with the given color.
            this.setColorFilter(selectedColor);
        } else {
            // Passing null removes the tint, so the image draws in its own colors.
            this.setColorFilter(null);
        }
        // Pressed state follows selection, so state-dependent drawables agree with the tint.
        this.setPressed(isSelected);
    }
}
