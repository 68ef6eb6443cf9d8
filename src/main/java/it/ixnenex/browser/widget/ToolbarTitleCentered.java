/*
 * A Toolbar that draws its title in its own centered text view instead of the built-in title. It
 * can also add an optional end-aligned save button. Title text, text appearance and color set
 * before inflation finishes are kept in fields. onFinishInflate then creates the title view and
 * applies those values, and later setters go straight to the view. The centered view exists only
 * after onFinishInflate, so a toolbar built in code keeps its title only in the field. The save
 * button is created lazily by whichever save setter is called first.
 */
package it.ixnenex.browser.widget;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import it.ixnenex.kyms.R;

public class ToolbarTitleCentered extends Toolbar {
    private AppCompatTextView titleView;
    private int titleAppearance;
    private CharSequence title;
    private int titleColor;

    private Button saveButton;

    public ToolbarTitleCentered(Context context) {
        super(context);
    }

    public ToolbarTitleCentered(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolbarTitleCentered(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Content insets are zeroed so the centered title isn't shifted by the Toolbar's default start
     * inset. Styling is layered in order: the stock toolbar title appearance, a fixed 20sp size,
     * then any custom appearance, which may override that size, and finally any explicit color.
     */
    @Override
    protected void onFinishInflate() {
        final Context context = getContext();
        setContentInsetsAbsolute(0, 0);
        setContentInsetsRelative(0, 0);
        titleView = new AppCompatTextView(context);
        titleView.setLayoutParams(new Toolbar.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        titleView.setTextAppearance(context,
                R.style.TextAppearance_Widget_AppCompat_Toolbar_Title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        if (titleAppearance != 0) {
            titleView.setTextAppearance(context, titleAppearance);
        }
        // 0 counts as "no color set", so a stored color value of 0 is not applied here.
        if (titleColor != 0) {
            titleView.setTextColor(titleColor);
        }
        titleView.setText(title);
        addView(titleView);
    }

    @Override
    public CharSequence getTitle() {
        // Before the title view exists, the stored field is returned; afterwards, the view's
        // current text is returned.
        return titleView != null ? titleView.getText() : title;
    }


    @Override
    public void setTitle(int resId) {
        setTitle(getContext().getText(resId));
    }

    /**
     * The text is always stored, so a title set before inflation finishes still appears once the
     * view is created.
     */
    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void setTitleTextAppearance(Context context, int resId) {
        titleAppearance = resId;
        if (titleView != null) {
            titleView.setTextAppearance(context, resId);
        }
    }

    @Override
    public void setTitleTextColor(int color) {
        titleColor = color;
        if (titleView != null) {
            titleView.setTextColor(color);
        }
    }

    /**
     * The button is inflated with this toolbar as parent only so its layout params resolve, then
     * attached explicitly. Minimum widths are cleared so a short label doesn't leave a wide
     * button.
     */
    private void ensureSaveButton() {
        if (saveButton == null) {
            saveButton = (Button) LayoutInflater.from(getContext())
                    .inflate(R.layout.flat_button, this, false);
            saveButton.setAllCaps(true);
            saveButton.setMinWidth(0);
            saveButton.setMinimumWidth(0);
            Toolbar.LayoutParams params = new Toolbar.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                    Gravity.END | Gravity.CENTER_VERTICAL);
            // 28dp is converted to pixels and rounded to nearest. For example, at density 1.5 it
            // gives 42 + 0.5 = 42.5, which truncates to 42.
            params.rightMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    28, getResources().getDisplayMetrics()) + 0.5f);
            saveButton.setLayoutParams(params);
            addView(saveButton);
        }
    }

    public void setSaveButtonText(int resId) {
        setSaveButtonText(getResources().getText(resId));
    }

    /**
     * Each save setter first ensures the button exists, so either one may be called first.
     */
    public void setSaveButtonText(CharSequence text) {
        ensureSaveButton();
        saveButton.setText(text);
    }

    public void setSaveOnClickListener(View.OnClickListener listener) {
        ensureSaveButton();
        saveButton.setOnClickListener(listener);
    }
}
