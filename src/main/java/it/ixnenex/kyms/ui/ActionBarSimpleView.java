/*
 * Builds a three-part action bar in code: a back image button on the left, a text done button on
 * the right and a title centered between them. Both clicks are forwarded to an ActionBarListener.
 * init creates and styles the children once. onMeasure limits the title so it cannot run under
 * either button, and onLayout places all three at the top edge. The bar takes the sizes carried by
 * its measure specs.
 */
package it.ixnenex.kyms.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.devspark.robototextview.widget.RobotoButton;
import com.devspark.robototextview.widget.RobotoTextView;

import it.ixnenex.browser.ViewUtils;
import it.ixnenex.kyms.R;
import it.ixnenex.kyms.util.UiUtils;

public class ActionBarSimpleView extends ViewGroup {

    private PressableImageView backButton;
    private Button doneButton;
    private TextView titleView;
    private int buttonPadding;
    private ActionBarListener listener;

    public ActionBarSimpleView(Context context) {
        super(context);
        init(context);
    }

    public ActionBarSimpleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ActionBarSimpleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        Resources res = context.getResources();
        int edgePadding = res.getDimensionPixelSize(R.dimen.actionbar_padding_edge);
        buttonPadding = res.getDimensionPixelSize(R.dimen.actionbar_button_padding);
        // Resolves the borderless selectable background from the theme. getResourceId yields 0
        // when the theme lacks it, and the TypedArray must be recycled once read.
        TypedArray a = context.obtainStyledAttributes(
                new int[]{R.attr.selectableItemBackgroundBorderless});
        int backgroundResId = a.getResourceId(0, 0);
        a.recycle();

        backButton = new PressableImageView(context, ImageView.ScaleType.CENTER);
        backButton.setBackgroundDrawable(ViewUtils.loadDrawable(context, backgroundResId));
        // Edge padding goes on the outer left side, and buttonPadding goes on the side facing the
        // title.
        backButton.setPadding(edgePadding, 0, buttonPadding, 0);
        addView(backButton);

        doneButton = new RobotoButton(context);
        doneButton.setBackgroundDrawable(ViewUtils.loadDrawable(context, backgroundResId));
        doneButton.setAllCaps(true);
        doneButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.btn_txt_size));
        doneButton.setTextColor(UiUtils.getTextColors());
        // Zero padding plus both minimums cleared (setMinWidth on TextView and setMinimumWidth on
        // View) lets the done button measure to its text alone, instead of a minimum width from
        // the button style.
        doneButton.setPadding(0, 0, 0, 0);
        doneButton.setMinWidth(0);
        doneButton.setMinimumWidth(0);
        // Typeface index 6 from RobotoTypefaces is applied to the done button.
        Typeface robotoMed = com.devspark.robototextview.RobotoTypefaces.obtainTypeface(context, 6);
        com.devspark.robototextview.RobotoTypefaces.setUpTypeface(doneButton, robotoMed);
        addView(doneButton);

        titleView = new RobotoTextView(context);
        titleView.setTextColor(res.getColor(R.color.default_text_normal));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                res.getDimensionPixelSize(R.dimen.actionbar_title_txt_size));
        titleView.setGravity(Gravity.CENTER);
        addView(titleView);

        // Clicks that arrive while no listener is set are ignored.
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onBack();
            }
        });
        doneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onDone();
            }
        });
    }

    public void setListener(ActionBarListener listener) {
        this.listener = listener;
    }

    public void setBackDrawable(int resId) {
        backButton.setImageResource(resId);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    /**
     * GONE hides the title, but onMeasure and onLayout still measure and place it.
     */
    public void hideTitle() {
        titleView.setVisibility(GONE);
    }

    public void setDoneText(int resId) {
        doneButton.setText(resId);
    }

    /**
     * Buttons measure at their natural width. The title gets at most the bar width minus twice the
     * wider button, reserving equal room on both sides so a centered title clears both. At 1080 px
     * with buttons of 150 and 200 px, it may use 1080 - 400 = 680 px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int widthMeasureSpecAuto = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        backButton.measure(widthMeasureSpecAuto, heightMeasureSpec);
        doneButton.measure(widthMeasureSpecAuto, heightMeasureSpec);

        int widthRemain = width - Math.max(backButton.getMeasuredWidth(),
                doneButton.getMeasuredWidth()) * 2;
        int widthRemainMeasureSpec = MeasureSpec.makeMeasureSpec(widthRemain,
                MeasureSpec.AT_MOST);

        titleView.measure(widthRemainMeasureSpec, heightMeasureSpec);
        // Takes the spec sizes as they are, whatever the spec mode.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        backButton.layout(0, 0,
                backButton.getMeasuredWidth(), backButton.getMeasuredHeight());

        // Centers on the full bar width, not the gap between the buttons. The limit from onMeasure
        // keeps the title clear of both. With 1080 px and a 680 px title, left = 540 - 340 = 200.
        int left = ((r - l) / 2) - (titleView.getMeasuredWidth() / 2);
        titleView.layout(left, 0,
                left + titleView.getMeasuredWidth(), titleView.getMeasuredHeight());

        // Right-aligns the done button, leaving a 28 dp gap to the right edge.
        left = (r - l) - (doneButton.getMeasuredWidth() + UiUtils.dpToPx(28));
        doneButton.layout(left, 0,
                left + doneButton.getMeasuredWidth(), doneButton.getMeasuredHeight());
    }

    public interface ActionBarListener {
        void onBack();

        void onDone();
    }
}
