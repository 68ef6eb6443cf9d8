package common.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button of a section chooser; subclasses decorate its compound drawables.
 */
public class SectionButtonView extends Button {

	public SectionButtonView(Context context) {
		super(context);
	}

	public SectionButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
