package de.zentanor.alarmclock.service.background;

/**
 * Observer of the actions received by the {@link OS_ResetReceiver}.
 */
interface OS_ResetReceiverObserver {
	
	/**
	 * Is called when an action is received which refers to Intent.ACTION_TIME_SET.
	 */
	public void received_OSAction_TIME_SET();
	
	/**
	 * Is called when an action is received which refers to Intent.ACTION_BOOT_COMPLETED.
	 */
	public void received_OSAction_BOOT_COMPLETED();
	
	/**
	 * Is called when an action is received which refers to Intent.ACTION_TIMEZONE_CHANGED.
	 */
	public void received_OSAction_TIMEZONE_CHANGED();
	
	/**
	 * Is called when an action is received which refers to Intent.ACTION_LOCALE_CHANGED.
	 */
	public void received_OSAction_LOCALE_CHANGED();
}
