/*
 * Hosts the browser's address field and its suggestion dropdown. Typing in the focused UrlBar goes
 * through a text watcher that debounces a request to the shared SuggestionProvider. Its results
 * come back through showSuggestions into a lazily created list inside a results container looked
 * up from the root view. Focus changes fade a scrim over the page in or out, and losing focus puts
 * back the current tab's URL in a shortened form. Layout code keeps the URL field between its
 * siblings. setToolbar must be called before inflateUrlBar, and setWindowDelegate before editing
 * state or suggestion heights change.
 */
package it.ixnenex.browser.omnibox;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import it.ixnenex.browser.AnimationInterpolators;
import it.ixnenex.browser.BrowserTab;
import it.ixnenex.browser.KeyboardUtils;
import it.ixnenex.browser.SuggestionProvider;
import it.ixnenex.browser.VisibilityListener;
import it.ixnenex.browser.WindowHelper;
import it.ixnenex.browser.toolbar.ToolbarController;
import it.ixnenex.browser.widget.TintedImageButton;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import it.ixnenex.kyms.R;

/**
 * Controller for the location bar.
 */
public class LocationBar extends FrameLayout implements SuggestionProvider.SuggestionListener, UrlBar.UrlBarDelegate {

  /**
   * Semi-transparent black (alpha 166 of 255, about 65%) set as the results container background
   * behind the suggestions.
   */
  private static int scrimColor = Color.argb(166, 0, 0, 0);
  private static final int suggestionBackgroundColor = Color.rgb(245, 245, 246);

  private static final Pattern googleSearchPattern = Pattern.compile("https?:\\/\\/www\\.google\\..+\\/search.*(?:\\?|&)q=([^&\\/]+)");

  private WindowHelper windowDelegate;

  private UrlBar urlBar;
  private ImageView navigationButton;
  private TintedImageButton deleteButton;
  private ViewGroup resultsContainer;
  private SuggestionListView suggestionList;
  private boolean urlFocused; // Main edit text has focus, but suggestions might not be active
  /**
   * Set on every focus change and cleared at the end of onEditingChanged; while true the delete
   * button can stay visible even after the field has lost focus.
   */
  private boolean editingActive;
  private ViewGroup urlActionContainer;
  /**
   * True only while refreshUrlText writes the field, so the text watcher starts no suggestion
   * request for text the user did not type.
   */
  private boolean updatingText;
  /**
   * Delayed switch back to ADJUST_RESIZE after editing ends; kept so that a new editing session
   * can cancel it before it runs.
   */
  private Runnable pendingModeReset;
  private boolean textDeleted;

  /**
   * Reused buffer for getLocationOnScreen, so no array is allocated per call.
   */
  private final int[] urlBarLocation = new int[2];
  /**
   * Kept so a color set before the adapter exists is applied when onFinishInflate creates the
   * adapter.
   */
  private int suggestionUrlColor;

  private TextWatcher urlTextWatcher;
  /**
   * Debounced suggestion request currently posted on this view's handler, or null when none is
   * waiting.
   */
  private Runnable pendingQuery;

  /**
   * Backing list shared with suggestionAdapter; showSuggestions and clearSuggestionList change it
   * in place and then notify the adapter.
   */
  private List<Suggestion> suggestions;
  private SuggestionAdapter suggestionAdapter;

  private SuggestionProvider suggestionProvider;

  private View firstViewVisibleWhenFocused;
  private VisibilityListener urlFocusListener;

  private ToolbarController toolbarController;

  /**
   * Animator last started by runAnimator; runAnimator lets only one fade run at a time.
   */
  private Animator runningAnimator;
  private Animator fadeOutAnimator;
  private Animator fadeInAnimator;

  public LocationBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    navigationButton = (ImageView)findViewById(R.id.navigation_button);
    urlActionContainer = (ViewGroup) findViewById(R.id.url_action_container);
    deleteButton = (TintedImageButton) findViewById(R.id.delete_button);
    deleteButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        urlBar.setText("");
      }
    });

    // Attached only while the field has focus (see onUrlFocusChanged), so text set while the field
    // is unfocused never reaches it.
    urlTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        cancelPendingQuery();
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // True when the change inserted no characters, that is, a pure deletion.
        textDeleted = count == 0;
      }

      @Override
      public void afterTextChanged(Editable s) {
        updateDeleteButton();
        suggestionProvider.clear();
        cancelPendingQuery();
        // Text written by refreshUrlText still updates the button and clears old results, but it
        // starts no query.
        if (updatingText) {
          return;
        }
        final String query = urlBar.getText().toString();
        if (TextUtils.isEmpty(query.trim())) {
          resetSuggestions();
          return;
        }

        // Debounce: each edit cancels the previous request, so several characters typed within 30
        // ms send one request, for the text captured when the last edit posted it.
        pendingQuery = new Runnable() {

          @Override
          public void run() {
            pendingQuery = null;
            suggestionProvider.requestSuggestions("", query);
          }
        };
        postDelayed(pendingQuery, 30);
      }
    };

    suggestions = new ArrayList<Suggestion>();
    suggestionAdapter = new SuggestionAdapter(getContext(), this, suggestions, new SuggestionAdapter.OnSuggestionClickListener() {

      @Override
      public void onSuggestionClick(Suggestion suggestion) {
        openSuggestion(suggestion);
      }
    });
    suggestionAdapter.setSuggestionUrlColor(suggestionUrlColor);

    // The layout editor preview gets no provider, so suggestionProvider stays null there;
    // resetSuggestions checks for that.
    if(!isInEditMode()) {
      suggestionProvider = SuggestionProvider.getInstance(getContext());
      suggestionProvider.addListener(this);
    }
  }

  /**
   * Replaces the URL field with one inflated under the given theme, where 0 means this view's own
   * context. Listeners are detached from the old field first so it no longer calls back into this
   * bar. The new field is added at child index 1, and that order matters because
   * measureUrlBarSiblings places every earlier child before it. refreshUrlText then fills it from
   * the current tab, so setToolbar must already have been called.
   */
  public void inflateUrlBar(int style) {
    if (urlBar != null) {
      urlBar.setDelegate(null);
      urlBar.setOnFocusChangeListener(null);
      urlBar.setOnKeyListener(null);
      removeView(urlBar);
    }
    final Context themedContext;
    if (style == 0) {
      themedContext = getContext();
    } else {
      themedContext = new ContextThemeWrapper(getContext(), style);
    }
    LayoutInflater inflater = LayoutInflater.from(themedContext);
    urlBar = (UrlBar) inflater.inflate(R.layout.browser_urlbar, null);
    firstViewVisibleWhenFocused = urlBar;
    urlBar.setDelegate(this);
    // The cursor stays hidden until focus arrives; onUrlFocusChanged turns it on.
    urlBar.setCursorVisible(false);
    urlBar.setSelectAllOnFocus(true);
    urlBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        onUrlFocusChanged(hasFocus);
      }
    });
    urlBar.setOnKeyListener(new OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean keyHandled = false;
        // Enter is always consumed. Its key down opens the provider's match for the exact text,
        // and does nothing more if there is none.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
          KeyboardUtils.hideKeyboard(urlBar);
          if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Suggestion suggestion = suggestionProvider.getSuggestion(urlBar.getText().toString());
            if (suggestion != null) {
              openSuggestion(suggestion);
            }
          }
          keyHandled = true;
        }
        return keyHandled;
      }
    });
    addView(urlBar, 1);
    refreshUrlText();
  }

  public void setUrlFocusChangeListener(VisibilityListener urlFocusChangeListener) {
    urlFocusListener = urlFocusChangeListener;
  }

  public void setWindowDelegate(WindowHelper window) {
    windowDelegate = window;
  }

  public void setToolbar(ToolbarController toolbar) {
    toolbarController = toolbar;
  }

  /**
   * Loads the chosen suggestion in the current tab and then moves focus to the page.
   * refreshUrlText rewrites the text only if the field has already lost focus; otherwise the
   * focus-loss path in onUrlFocusChanged does it.
   */
  private void openSuggestion(Suggestion suggestion) {
    toolbarController.getCurrentTab().loadUrl(suggestion.getUrl());
    refreshUrlText();
    getCurrentTab().focusWebView();
  }

  public void refreshUrlText() {
    if (urlBar.hasFocus()) {
      return;
    }
    String url = getCurrentTab() == null ? null : getCurrentTab().getUrl();
    if (url == null) {
      url = "";
    }
    Matcher matcher = googleSearchPattern.matcher(url);
    if (matcher.find() && matcher.groupCount() == 1) {
      navigationButton.setVisibility(View.VISIBLE);
      try {
        url = URLDecoder.decode(matcher.group(1), "utf-8");
      } catch (UnsupportedEncodingException exception) {
        // UTF-8 is always supported, so we can ignore this.
      }
    } else {
      navigationButton.setVisibility(View.GONE);
      try {
        URL parsedUrl = new URL(url);
        url = url.replace("http://", "");
        if (parsedUrl.getPath() != null
          && parsedUrl.getPath().equals("/")
          && url.endsWith("/")) {
          url = url.substring(0, url.length() - 1);
        }
      } catch (MalformedURLException exception) {
        // Not a URL, don't alter.
      }
    }
    getParent().requestLayout();
    // The flag brackets setText, so the watcher, if it is attached, ignores this change.
    updatingText = true;
    urlBar.setText(url);
    updatingText = false;
  }

  /**
   * Clears the provider's results, drops any queued request and hides the list; it does nothing
   * when no provider exists, as in the layout preview.
   */
  public void resetSuggestions() {
    if(suggestionProvider != null) {
      suggestionProvider.clear();
      cancelPendingQuery();
      if(suggestionList != null) {
        suggestionList.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Removes the queued request from the handler so that a stale query is not sent after the text
   * has changed again.
   */
  private void cancelPendingQuery() {
    if(pendingQuery != null) {
      removeCallbacks(pendingQuery);
      pendingQuery = null;
    }
  }

  /**
   * Runs on every focus change of the field. Gaining focus shows the action container and starts
   * listening to edits. Losing focus stops listening, clears suggestions and restores the tab's
   * URL, in that order so the restored text cannot trigger a query. The scrim and list are updated
   * last, from urlFocused.
   */
  private void onUrlFocusChanged(boolean hasFocus) {
    urlFocused = hasFocus;
    // The delete button logic treats the field as being edited until onEditingChanged clears this
    // flag.
    editingActive = true;

    updateDeleteButton();

    urlBar.setCursorVisible(hasFocus);

    if (urlFocusListener != null) {
      urlFocusListener.onStateChanged(hasFocus);
    }

    if (hasFocus) {
      urlActionContainer.setVisibility(View.VISIBLE);
      urlBar.addTextChangedListener(urlTextWatcher);
    } else {
      urlBar.removeTextChangedListener(urlTextWatcher);
      resetSuggestions();
      refreshUrlText();
    }
    updateSuggestionsVisibility();
  }

  /**
   * Creates the list on first use inside resultsContainer, which updateSuggestionsVisibility must
   * already have found. The control container's layout listener posts a height update, so the list
   * is resized after that container's layout settles, and only while the list is shown.
   */
  private void ensureSuggestionList() {
    if(suggestionList == null) {
      suggestionList = new SuggestionListView(getContext());
      resultsContainer.addView(suggestionList);
      suggestionList.setAdapter(suggestionAdapter);
      suggestionList.setClipToPadding(false);

      getRootView().findViewById(R.id.control_container).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(
          View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
          post(new Runnable() {

            @Override
            public void run() {
              if (suggestionList.getVisibility() == View.VISIBLE) {
                suggestionList.updateHeight();
              }
            }
          });
        }
      });
    }
  }

  private View getToolbarView() {
    return getRootView().findViewById(R.id.toolbar);
  }

  /**
   * Called by the provider with new results. The shared list is replaced in place before the
   * adapter is notified; an empty result hides the list instead of showing an empty box.
   */
  @Override
  public void showSuggestions(List<Suggestion> suggestions) {
    this.suggestions.clear();
    this.suggestions.addAll(suggestions);

    ensureSuggestionList();

    suggestionAdapter.notifyDataSetChanged();
    if(this.suggestions.size() > 0) {
      suggestionList.setVisibility(View.VISIBLE);
      suggestionList.updateHeight();
    } else {
      suggestionList.setVisibility(View.GONE);
    }
  }

  private void clearSuggestionList(boolean notify) {
    suggestions.clear();
    if (notify) {
      suggestionAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Finds the results container once from the root view, since it lies outside this view's
   * children, and gives it the scrim and a touch handler. With focus, the container is shown and
   * the scrim fades in. Without focus, the list is emptied and hidden and the scrim fades out; the
   * container is hidden only when that fade ends.
   */
  private void updateSuggestionsVisibility() {
    if (resultsContainer == null) {
      resultsContainer = (ViewGroup)getRootView().findViewById(R.id.omnibox_results_container);
      if (resultsContainer != null) {
        resultsContainer.setBackgroundColor(scrimColor);
        resultsContainer.setOnTouchListener(new OnTouchListener() {

          // Every touch on the scrim is consumed so it never reaches the page beneath; lifting or
          // cancelling the touch clears the field's focus, which ends editing.
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
              case MotionEvent.ACTION_UP:
              case MotionEvent.ACTION_CANCEL:
                urlBar.clearFocus();
                break;
            }
            return true;
          }
        });
      }
    }

    if (resultsContainer != null) {
      if (!urlFocused) {
        if(suggestionList != null) {
          suggestionList.setVisibility(View.GONE);
          clearSuggestionList(true);
        }
        fadeOutResults();
      } else {
        {
          resultsContainer.setVisibility(View.VISIBLE);
          fadeInResults();
        }
      }
    }
  }

  /**
   * Created on first use because the container's background drawable exists only after
   * updateSuggestionsVisibility sets it. Animates that drawable's alpha from 0 to 255 over 250 ms.
   */
  private void fadeInResults() {
    if(fadeInAnimator == null) {
      fadeInAnimator = ObjectAnimator.ofInt(resultsContainer.getBackground(), "alpha", 0, 255);
      fadeInAnimator.setDuration(250);
      fadeInAnimator.setInterpolator(AnimationInterpolators.fadeIn);
    }
    runAnimator(fadeInAnimator);
  }

  private void fadeOutResults() {
    if(fadeOutAnimator == null) {
      fadeOutAnimator = ObjectAnimator.ofInt(resultsContainer.getBackground(), "alpha", 255, 0);
      fadeOutAnimator.setDuration(250);
      fadeOutAnimator.setInterpolator(AnimationInterpolators.fadeOut);
      fadeOutAnimator.addListener(new AnimatorListenerAdapter() {

        // cancel also ends an animation through this callback, so this check stops a fade-out cut
        // short by refocusing from hiding the container.
        @Override
        public void onAnimationEnd(Animator animation) {
          if (!urlFocused) {
            resultsContainer.setVisibility(View.INVISIBLE);
          }
        }
      });
    }
    runAnimator(fadeOutAnimator);
  }

  /**
   * Asking for the fade already in progress does nothing, so repeated focus events do not restart
   * it. Any other running fade is cancelled first, and the new one starts from its initial value.
   */
  private void runAnimator(Animator fade) {
    if (runningAnimator != fade || !runningAnimator.isRunning()) {
      if (runningAnimator != null) {
        runningAnimator.cancel();
      }
      runningAnimator = fade;
      runningAnimator.start();
    }
  }

  /**
   * Switches the keyboard and window soft input mode as editing starts or stops. On stop the
   * selection collapses to the start and the keyboard hides 150 ms later. ADJUST_RESIZE returns
   * after 300 ms unless a reset is already pending or the mode already matches, and the action
   * container hides. On start any pending reset is cancelled so it cannot override ADJUST_PAN,
   * which is set before the keyboard is shown. Either way editingActive ends false.
   */
  public void onEditingChanged(boolean editingActive) {
    if (!editingActive) {
      Selection.setSelection(urlBar.getText(), 0);
      postDelayed(new Runnable() {

        @Override
        public void run() {
          KeyboardUtils.hideKeyboard(urlBar);
        }
      }, 150);
      if (pendingModeReset == null && windowDelegate.getSoftInputMode() != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
        pendingModeReset = new Runnable() {

          @Override
          public void run() {
            windowDelegate.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            pendingModeReset = null;
          }
        };
        postDelayed(pendingModeReset, 300);
      }
      urlActionContainer.setVisibility(View.GONE);
    } else {

      if (pendingModeReset != null) {
        removeCallbacks(pendingModeReset);
        pendingModeReset = null;
      }
      if (windowDelegate.getSoftInputMode() != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN) {
        windowDelegate.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
      }
      KeyboardUtils.showKeyboard(urlBar);
    }
    this.editingActive = false;
    updateDeleteButton();
  }

  private BrowserTab getCurrentTab() {
    return toolbarController.getCurrentTab();
  }

  /**
   * Back pressed in the field, reported by UrlBar before the keyboard handles it: hides the
   * keyboard and gives focus to the page.
   */
  @Override
  public void onBackKey() {
    KeyboardUtils.hideKeyboard(urlBar);
    getCurrentTab().focusWebView();
  }

  public UrlBar getUrlBar() {
    return urlBar;
  }

  /**
   * While the action container is shown, the URL field is clipped to the side away from it, so its
   * text never draws under the buttons. If the field starts left of the container, it keeps x from
   * 0 up to the container's left edge; otherwise it keeps x from the container's right edge to
   * this view's width. The canvas is restored only when it was saved.
   */
  @Override
  protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
    boolean clipped = false;
    if(child == urlBar) {
      if(urlActionContainer.getVisibility() == View.VISIBLE) {
        canvas.save();
        if(urlBar.getLeft() < urlActionContainer.getLeft()) {
          canvas.clipRect(0, 0, (int)urlActionContainer.getX(), getBottom());
        } else {
          canvas.clipRect(urlActionContainer.getX() + urlActionContainer.getWidth(), 0.0F, getWidth(), getBottom());
        }
        clipped = true;
      }
    }

    boolean retValue = super.drawChild(canvas, child, drawingTime);
    if(clipped) {
      canvas.restore();
    }
    return retValue;
  }

  /**
   * Sibling margins are set before the normal FrameLayout pass, so that pass lays the children out
   * with them.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    measureUrlBarSiblings();
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  /**
   * Lines up the children along the start edge, up to and including the URL field. Each visible
   * child gets a start margin equal to the summed measured widths of the visible children before
   * it; for example, a 48 px button puts the field at start margin 48. Children are measured
   * against this view's size from the previous measure pass. The field's end margin is then the
   * largest start margin plus width plus end margin of any later visible child, so a 96 px
   * container with no margins gives end margin 96.
   */
  protected void measureUrlBarSiblings() {
    int measuredStartWidths = 0;
    final int childCount = getChildCount();
    for(int i = 0; i < childCount; i++) {
      View child = getChildAt(i);
      if(child.getVisibility() != View.GONE) {
        LayoutParams childLayoutParams = (LayoutParams)child.getLayoutParams();
        if(MarginCompat.getStartMargin(childLayoutParams) != measuredStartWidths) {
          MarginCompat.setStartMargin(childLayoutParams, measuredStartWidths);
          // Layout params are reassigned only when they change, because setLayoutParams requests
          // another layout.
          child.setLayoutParams(childLayoutParams);
        }

        int childWidthSpec;
        int childHeightSpec;
        if(childLayoutParams.width == LayoutParams.WRAP_CONTENT) {
          childWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST);
        } else if(childLayoutParams.width == LayoutParams.MATCH_PARENT) {
          childWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        } else {
          childWidthSpec = MeasureSpec.makeMeasureSpec(childLayoutParams.width, MeasureSpec.EXACTLY);
        }
        if(childLayoutParams.height == LayoutParams.WRAP_CONTENT) {
          childHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST);
        } else if(childLayoutParams.height == LayoutParams.MATCH_PARENT) {
          childHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        } else {
          childHeightSpec = MeasureSpec.makeMeasureSpec(childLayoutParams.height, MeasureSpec.EXACTLY);
        }

        child.measure(childWidthSpec, childHeightSpec);
        measuredStartWidths += child.getMeasuredWidth();
      }

      if (child == urlBar) {
        int measuredEndWidths = 0;
        for (int i2 = i + 1; i2 < getChildCount(); i2++) {
          View child2 = getChildAt(i2);
          if (child2.getVisibility() == View.GONE) {
            continue;
          }
          LayoutParams childLayoutParams2 = (LayoutParams)child2.getLayoutParams();
          int endMargin = MarginCompat.getStartMargin(childLayoutParams2) + childLayoutParams2.width;
          endMargin += MarginCompat.getEndMargin(childLayoutParams2);
          measuredEndWidths = Math.max(measuredEndWidths, endMargin);
        }
        LayoutParams childLayoutParams3 = (LayoutParams)urlBar.getLayoutParams();
        if (MarginCompat.getEndMargin(childLayoutParams3) != measuredEndWidths) {
          MarginCompat.setEndMargin(childLayoutParams3, measuredEndWidths);
          urlBar.setLayoutParams(childLayoutParams3);
        }
        break;
      }
    }
  }

  public View getFirstViewVisibleWhenFocused() {
    return firstViewVisibleWhenFocused;
  }

  /**
   * True when the field has text and either has focus or editing is still marked active; the
   * delete button follows this value.
   */
  private boolean shouldShowSuggestions() {
    if (TextUtils.isEmpty(urlBar.getText())) {
      return false;
    }

    if (TextUtils.isEmpty(urlBar.getText())) {
      return false;
    }
    if(urlBar.hasFocus()) {
      return true;
    }
    if (editingActive) {
      return true;
    }
    return false;
  }

  public void setSuggestionUrlColor(int color) {
    this.suggestionUrlColor = color;
    if (suggestionAdapter != null) {
      suggestionAdapter.setSuggestionUrlColor(color);
    }
  }

  private void updateDeleteButton() {
    boolean shouldShowDeleteButton = shouldShowSuggestions();
    deleteButton.setEnabled(shouldShowDeleteButton);
    // INVISIBLE rather than GONE keeps the button's layout space, so hiding it does not change the
    // sizes measured around it.
    deleteButton.setVisibility(shouldShowDeleteButton ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Screen x where the field's text begins: its on-screen left edge plus its left padding.
   */
  public int getUrlBarTextLeftPosition() {
    urlBar.getLocationOnScreen(urlBarLocation);
    return urlBarLocation[0] + urlBar.getPaddingLeft();
  }

  /**
   * Dropdown sized to fit its rows but kept within the visible window below the control container.
   */
  private class SuggestionListView extends ListView {

    private int itemHeight;
    private final Rect bounds;
    private View controlContainer;

    public SuggestionListView(Context context) {
      super(context);
      setBackgroundColor(suggestionBackgroundColor);
      setDivider(null);
      setFocusable(true);
      setFocusableInTouchMode(true);
      bounds = new Rect();
      itemHeight = context.getResources().getDimensionPixelSize(R.dimen.omnibox_suggestion_height);
      controlContainer = LocationBar.this.getRootView().findViewById(R.id.control_container);
    }

    /**
     * The height is the smaller of all rows and the space left. For example, 5 rows of 56 px want
     * 280 px; with a visible frame 900 px tall, a decor 1200 px tall and a 112 px control
     * container, the limit is 900 - 112 = 788, so 280 is used. The top margin follows the control
     * container's top. Layout is requested only when either value changed.
     */
    private void updateHeight() {
      int itemHeight = this.itemHeight;
      int maxHeight = suggestions.size() * itemHeight;

      windowDelegate.getVisibleFrame(bounds);

      MarginLayoutParams lp = (MarginLayoutParams)getLayoutParams();
      int height = Math.min(maxHeight, Math.min(bounds.height(), windowDelegate.getDecorHeight()) - controlContainer.getMeasuredHeight());
      int topMargin = controlContainer.getTop();
      if (lp.height != height || lp.topMargin != topMargin) {

        lp.height = height;
        lp.topMargin = topMargin;
        requestLayout();
      }
    }
  }

  /**
   * Start and end margin accessors that fall back to the left and right
   * margins before API level 17.
  */
  private static class MarginCompat {

    public static int getEndMargin(MarginLayoutParams lp) {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        return lp.getMarginEnd();
      } else {
        return lp.rightMargin;
      }
    }

    public static int getStartMargin(MarginLayoutParams lp) {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        return lp.getMarginStart();
      } else {
        return lp.leftMargin;
      }
    }

    public static void setEndMargin(MarginLayoutParams lp, int margin) {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        lp.setMarginEnd(margin);
      } else {
        lp.rightMargin = margin;
      }
    }

    public static void setStartMargin(MarginLayoutParams lp, int margin) {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        lp.setMarginStart(margin);
      } else {
        lp.leftMargin = margin;
      }
    }
  }
}
