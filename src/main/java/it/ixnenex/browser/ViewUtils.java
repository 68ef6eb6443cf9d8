/*
 * Static view helpers: load drawables, with a separate copy for layered drawables on API 17; load
 * a tinted drawable; scale a canvas to fit; cross-fade two views; set up a vertical RecyclerView
 * with dividers; and provide an animatable top-margin property.
 */
package it.ixnenex.browser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Property;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import it.ixnenex.kyms.R;


public final class ViewUtils {
    public static Drawable loadDrawable(Context context, int id) {
        final Resources res = context.getResources();
        final Drawable drawable = ResourcesCompat.getDrawable(res, id, context.getTheme());
        final int SDK = Build.VERSION.SDK_INT;
        // On API 17, drawables containing layers are returned as a new copy of their constant state.
        if (SDK == Build.VERSION_CODES.JELLY_BEAN_MR1 && hasLayers(drawable))
            return drawable.getConstantState().newDrawable();
        return drawable;
    }

    /**
     * The drawable is wrapped before tinting so that DrawableCompat tinting also applies on older
     * platform versions. The wrapper is returned, not the loaded resource.
     */
    public static Drawable loadTintedDrawable(Context context, int id, int tint) {
        final Resources res = context.getResources();
        final Drawable drawable = DrawableCompat.wrap(ResourcesCompat.getDrawable(res, id, context.getTheme()));
        DrawableCompat.setTint(drawable, tint);
        return drawable;
    }

    /**
     * Searches recursively: a LayerDrawable counts directly, and a container such as a selector
     * counts if any non-null child at any depth is a LayerDrawable.
     */
    public static boolean hasLayers(Drawable drawable) {
        if (drawable instanceof LayerDrawable) {
            return true;
        }
        else if (drawable instanceof DrawableContainer) {
            final DrawableContainer dr = (DrawableContainer) drawable;
            final DrawableContainer.DrawableContainerState cs = (DrawableContainer.DrawableContainerState) dr.getConstantState();
            final Drawable[] children = cs.getChildren();
            if (children != null) {
                for (Drawable child : children) {
                    if (child != null) {
                        if (hasLayers(child))
                            return true;
                    }
                }
            }
        }
        return false;
    }

    public static int getShortAnimTime(Context context) {
        return context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    // Scales the source to fill the target height (centering it horizontally) or the target width.
    public static void scaleToFit(Canvas canvas, int sourceWidth, int sourceHeight, int width, int height) {
        float scale;
        float dx, dy;
        if (sourceWidth * height > width * sourceHeight) {
            scale = (float) height / sourceHeight;
            dx = (width - sourceWidth * scale) * 0.5f;
            dy = 0f;
        }
        else {
            scale = (float) width / sourceWidth;
            dx = 0f;
            dy = 0f;
        }
        canvas.translate(Math.round(dx), Math.round(dy));
        canvas.scale(scale, scale);
    }

    /**
     * With fade set, the hidden view fades to 0 and only becomes GONE when the animation ends. The
     * shown view starts at 0 alpha and fades in.
     */
    public static void crossFade(final View shown, final View hidden, boolean fade) {
        if (fade) {
            hidden.setAlpha(1);
            hidden.animate().alpha(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            hidden.setVisibility(View.GONE);
                        }
                    });

            shown.setAlpha(0);
            shown.setVisibility(View.VISIBLE);
            // Clearing the listener matters because animator listeners persist: if this view was
            // the hidden side of an earlier fade, the old listener would set it to GONE when this
            // fade-in ends.
            shown.animate().alpha(1).setListener(null);
        }
        else {
            // Pending fades are cancelled first, and the alpha and visibility are set after the
            // cancels, so the final state does not depend on animations still in flight.
            hidden.animate().cancel();
            shown.animate().cancel();
            shown.setAlpha(1);
            hidden.setVisibility(View.GONE);
            shown.setVisibility(View.VISIBLE);
        }
    }

    public static void setupRecycler(RecyclerView recyclerView) {
        final Context context = recyclerView.getContext();
        // Uses a vertical LinearLayoutManager and a fixed size, and adds a divider decoration
        // whose two overrides must agree on where the dividers go.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        final Drawable divider = ResourcesCompat.getDrawable(context.getResources(), R.drawable.list_divider, context.getTheme());
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                final int count = parent.getChildCount();
                if (count >= 2) {
                    // Draws a divider under each visible child except the last, filling the gap
                    // that getItemOffsets reserves above the next item.
                    for (int i=0; i<count-1; i++) {
                        final View child = parent.getChildAt(i);
                        divider.setBounds(0,                 child.getBottom(),
                                          child.getRight(),  child.getBottom() + divider.getIntrinsicHeight());
                        divider.draw(c);
                    }
                }
            }

            @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(0, 0, 0, 0);
                // Every item except the first in the adapter gets top space equal to the divider
                // height, so each divider has room between two items.
                if (parent.getChildAdapterPosition(view) > 0)
                    outRect.top = divider.getIntrinsicHeight();
            }
        });
    }

    /**
     * The cast requires FrameLayout.LayoutParams, so it fails with a ClassCastException for views
     * in other parents. Writing the params back with setLayoutParams triggers a new layout, so
     * animating this property moves the view.
     */
    public static final Property<View, Integer> TOP_MARGIN = new IntProperty<View>("topMargin" ) {
        @Override public void applyValue(View view, int value) {
            final ViewGroup.MarginLayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
            layoutParams.topMargin = value;
            view.setLayoutParams(layoutParams);
        }
        @Override public Integer get(View view) { return ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin; }
    };

    /**
     * Lets subclasses handle a primitive int: set unboxes the value and calls applyValue, so a
     * null value throws.
     */
    public static abstract class IntProperty<T> extends Property<T, Integer> {
        public IntProperty(String name) {
            super(Integer.class, name);
        }

        @Override public void set(T object, Integer value) {
            setValue(object, value);
        }

        public final void setValue(T object, Integer value) {
            applyValue(object, value.intValue());
        }

        abstract public void applyValue(T object, int value);
    }
}
