package com.brirodor.shared.event;

/**
 * Callback parameterised by an enum of event kinds and the firing object.
 */
public interface EventListener<E extends Enum<E>, O> {

	/**
	 * Called from <code>fireEvent()</code> when a fired event is received.
	 * 
	 * @param eventType
	 *            The type of event that occurred.
	 * @param object
	 *            The object that fired the event.
	 */
	void onEvent(final E eventType, final O object) throws EventException;
}
