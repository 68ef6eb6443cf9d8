/*
 * Empty marker interface, implemented by tasks that pass themselves to activity.onEvent.
 */
package it.ixnenex.kyms.task;

public interface TaskOutput {
	
	
}
