/*
 * A themed alert dialog showing a progress bar, a count and a message. Setters called before
 * onCreate keep their values in fields, and onCreate inflates the layout and replays them onto the
 * views; after that they go straight to the bar. Changes to progress, secondary progress and max
 * schedule a handler message that rewrites the count text, so a burst of updates collapses into
 * one text refresh.
 */
package it.ixnenex.kyms.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.ixnenex.kyms.R;

import java.text.NumberFormat;

public class ProgressDialog extends ThemedDialog
{
    private ProgressBar progressBar;
    private TextView progressNumberView;
    private TextView messageView;

    private String progressFormat;
    private NumberFormat percentFormat;

    private int max;
    private int progress;
    private int secondaryProgress;

    private CharSequence message;

    private Drawable progressDrawable;
    private Drawable indeterminateDrawable;

    private boolean indeterminate;
    private boolean showing;

    private Handler updateHandler;

    public ProgressDialog(Context context) {
        super(context);
        initFormat();
    }

    private void initFormat() {
        progressFormat = "%1d/%2d";
        percentFormat = NumberFormat.getPercentInstance();
        percentFormat.setMaximumFractionDigits(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Created in onCreate, so it is bound to that thread's looper. It reads progress and max
        // back from the bar, so the text always matches what the bar shows.
        updateHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                int progress = progressBar.getProgress();
                int max = progressBar.getMax();
                if (progressFormat != null) {
                    String format = progressFormat;
                    progressNumberView.setText(String.format(format, progress, max));
                }
                else {
                    progressNumberView.setText("");
                }
            }
        };
        View view = inflater.inflate(R.layout.dlg_progress, null);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        progressNumberView = (TextView) view.findViewById(R.id.progress_number);
        messageView = (TextView) view.findViewById(R.id.message);
        setView(view);
        // Stored values are replayed only when positive or non-null, so zero and null mean not
        // set. The indeterminate flag is always applied.
        if (max > 0) {
            setMax(max);
        }
        if (progress > 0) {
            progressBar.setProgress(progress);
        }
        if (secondaryProgress > 0) {
            setSecondaryProgress(secondaryProgress);
        }
        if (progressDrawable != null) {
            setProgressDrawable(progressDrawable);
        }
        if (indeterminateDrawable != null) {
            setIndeterminateDrawable(indeterminateDrawable);
        }
        if (message != null) {
            setMessage(message);
        }
        setIndeterminate(indeterminate);
        scheduleUpdate();
        // setView runs before super.onCreate because AlertDialog installs its content, including a
        // custom view, during onCreate.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        showing = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        showing = false;
    }

    public void setProgress(int value) {
        // Progress goes to the bar only between onStart and onStop. At other times it is kept in
        // the field that onCreate replays.
        if (showing) {
            progressBar.setProgress(value);
            scheduleUpdate();
        }
        else {
            progress = value;
        }
    }

    public void setSecondaryProgress(int secondaryProgress) {
        if (progressBar != null) {
            progressBar.setSecondaryProgress(secondaryProgress);
            scheduleUpdate();
        }
        else {
            this.secondaryProgress = secondaryProgress;
        }
    }

    public void setMax(int max) {
        if (progressBar != null) {
            progressBar.setMax(max);
            scheduleUpdate();
        }
        else {
            this.max = max;
        }
    }

    public void setProgressDrawable(Drawable d) {
        if (progressBar != null) {
            progressBar.setProgressDrawable(d);
        }
        else {
            progressDrawable = d;
        }
    }

    public void setIndeterminateDrawable(Drawable d) {
        if (progressBar != null) {
            progressBar.setIndeterminateDrawable(d);
        }
        else {
            indeterminateDrawable = d;
        }
    }

    public void setIndeterminate(boolean indeterminate) {
        if (progressBar != null) {
            progressBar.setIndeterminate(indeterminate);
        }
        else {
            this.indeterminate = indeterminate;
        }
    }

    @Override
    public void setMessage(CharSequence message) {
        // progressBar and messageView are assigned together in onCreate, so a non-null bar means
        // the message view exists.
        if (progressBar != null) {
            messageView.setText(message);
        }
        else {
            this.message = message;
        }
    }

    private void scheduleUpdate() {
        // hasMessages keeps at most one update pending. Calls made before onCreate do nothing
        // because the handler does not yet exist.
        if (updateHandler != null && !updateHandler.hasMessages(0)) {
            updateHandler.sendEmptyMessage(0);
        }
    }
}
