/*
 * Holds the export counts and the message in fields and copies them into the inflated views
 * through updateViews, which every setter calls. Before onCreate the view references are null, so
 * updates are only stored. onCreate inflates the layout, sets it as the dialog's view and applies
 * the stored values.
 */
package it.ixnenex.kyms.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.ixnenex.kyms.R;

/**
 * Progress of an export: the current file's progress bar and "processed/count" files. Values set
 * before onCreate are kept and applied once the views exist.
 */
public class ExportProgressDialog extends ThemedDialog
{
    private ProgressBar fileProgressBar;
    private TextView countView;
    private TextView messageView;

    private int fileCount;
    private int filesProcessed;
    private int maxFileProgress;
    private int fileProgress;
    private CharSequence message;

    public ExportProgressDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dlg_export_progress, null);
        fileProgressBar = (ProgressBar) view.findViewById(R.id.progress);
        countView = (TextView) view.findViewById(R.id.progress_number);
        messageView = (TextView) view.findViewById(R.id.message);
        setView(view);
        // Values given before the dialog was created appear here on its first show.
        updateViews();
        super.onCreate(savedInstanceState);
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
        updateViews();
    }

    public void setFilesProcessed(int filesProcessed) {
        this.filesProcessed = filesProcessed;
        updateViews();
    }

    public void setMaxFileProgress(int maxFileProgress) {
        this.maxFileProgress = maxFileProgress;
        updateViews();
    }

    public void setFileProgress(int fileProgress) {
        this.fileProgress = fileProgress;
        updateViews();
    }

    @Override
    public void setMessage(CharSequence message) {
        this.message = message;
        updateViews();
    }

    private void updateViews() {
        // fileProgressBar stands as the check for all three views, because onCreate assigns them
        // together.
        if (fileProgressBar != null) {
            // Max is set before progress so a value above the old max is not clamped: with an old
            // max of 100, a new max of 500 and progress 300, reversing the order would show 100.
            fileProgressBar.setMax(maxFileProgress);
            fileProgressBar.setProgress(fileProgress);
            // Shows, for example, "3/10"; both counts start at 0, so an untouched dialog shows
            // "0/0".
            countView.setText(filesProcessed + "/" + fileCount);
            messageView.setText(message);
        }
    }
}
