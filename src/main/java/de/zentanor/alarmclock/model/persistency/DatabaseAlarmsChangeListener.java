/*
 * Callbacks fired around changes to alarm rows: "will" methods run before an update or delete is
 * written, "did" methods after it, and inserts get only a "did" callback.
 */
package de.zentanor.alarmclock.model.persistency;

import android.content.Context;

public interface DatabaseAlarmsChangeListener
{
	public void databaseWillUpdateAlarm(Context context, long alarmId);
	public void databaseDidUpdateAlarm(Context context, long alarmId);
	
	public void databaseWillDeleteAlarm(Context context, long alarmId);
	public void databaseDidDeleteAlarm(Context context, long alarmId);
	
	public void databaseDidAddAlarm(Context context, long alarmId);
}
