package com.brirodor.shared.event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Listeners are kept in registration order under the list's own monitor; duplicates are allowed
 * and remove drops only the first match.
 */
public class EventSupport<E extends Enum<E>, O> {

	private final List<EventListener<E, O>> mListeners;

	public EventSupport() {
		super();
		mListeners = new ArrayList<>();
	}

	public void add(final EventListener<E, O> eventListener) {
		synchronized (mListeners) {
			mListeners.add(eventListener);
		}
	}

	public void remove(final EventListener<E, O> eventListener) {
		synchronized (mListeners) {
			mListeners.remove(eventListener);
		}
	}

	public void clear() {
		synchronized (mListeners) {
			mListeners.clear();
		}
	}

	public void fireEvent(final E eventType, final O object) throws EventException {
		final List<EventListener<E, O>> listenersCopy;
		synchronized (mListeners) {
			// Delivering to a snapshot lets listeners add or remove listeners during delivery
			// without a ConcurrentModificationException.
			listenersCopy = new ArrayList<>(mListeners);
		}
		// Listeners run on the calling thread in order.
		for (int i = 0, endi = listenersCopy.size(); i < endi; i++) {
			listenersCopy.get(i).onEvent(eventType, object);
		}
	}

	/**
	 * Similar to {@link #fireEvent(Enum, Object)} except that the listeners
	 * are called in parallel and cancelled if they do not finish within the
	 * time limit.
	 * 
	 * @param eventType
	 *            The type of event triggered.
	 * @param object
	 *            An optional object instance of a particular type.
	 * @param ms
	 *            The time limit in milliseconds.
	 * @throws TimeoutException
	 *             A listener did not finish within the time limit.
	 * @throws InterruptedException
	 *             Interrupted while waiting for the listeners.
	 */
	public void fireEvent(final E eventType, final O object, final long ms)
			throws EventException, TimeoutException, InterruptedException {
		final List<Callable<Void>> tasks = new ArrayList<>();

		synchronized (mListeners) {
			for (final EventListener<E, O> listener : mListeners) {
				tasks.add(new Callable<Void>() {
					@Override
					public Void call() throws EventException {
						listener.onEvent(eventType, object);
						return null;
					}
				});
			}
		}

		// One thread per listener so all start at once; at least one because a fixed pool of zero
		// threads is rejected.
		final ExecutorService executor =
				Executors.newFixedThreadPool(tasks.size() == 0 ? 1 : tasks.size());
		try {
			final List<Future<Void>> futures = executor.invokeAll(tasks, ms, TimeUnit.MILLISECONDS);
			for (final Future<Void> future : futures) {
				// invokeAll cancels the tasks that did not finish in time
				if (future.isCancelled()) {
					// One late listener fails the whole event even if all others completed.
					throw new TimeoutException();
				}
				try {
					future.get();
				} catch (final ExecutionException e) {
					final Throwable cause = e.getCause();
					if (cause instanceof EventException) {
						throw (EventException) cause;
					}
					if (cause instanceof RuntimeException) {
						throw (RuntimeException) cause;
					}
					if (cause instanceof Error) {
						throw (Error) cause;
					}
					throw new RuntimeException(cause);
				}
			}
		} finally {
			// Interrupts listeners still running and waits for them, so no pool thread outlives
			// the call.
			executor.shutdownNow();
			executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
		}
	}

	public int size() {
		synchronized (mListeners) {
			return mListeners.size();
		}
	}
}
