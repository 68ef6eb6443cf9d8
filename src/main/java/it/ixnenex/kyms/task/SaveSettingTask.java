/*
 * Stores one value through SettingsManager.setCredentials under a section and key on the data
 * executor, showing a progress dialog, then passes the task to activity.onEvent.
 */
package it.ixnenex.kyms.task;

import it.ixnenex.kyms.data.SettingsManager;
import it.ixnenex.kyms.util.ThreadPools;

public class SaveSettingTask extends BackgroundDialog<Void> implements TaskOutput {
	
	private String section;
	private String key;
	private String value;

	@Override
	public void onResult(Void unused) {
		onSaved(unused);
	}
	
	public static SaveSettingTask create(String section, String key, String value) {
		SaveSettingTask task = new SaveSettingTask();
		task.autoStart = true;
		task.executor = ThreadPools.DATA_EXECUTOR;
		task.section = section;
		task.key = key;
		task.value = value;
		return task;
	}
	
	@Override
	public Void doInBackground() {
		return saveSetting();
	}
	
	public Void saveSetting() {
		SettingsManager.getInstance().setCredentials(section, key, value);
		// The task has no result value, so it returns null and onSaved only notifies the activity.
		return null;
	}
	
	public void onSaved(Void v) {
		activity.onEvent(this);
	}
}
