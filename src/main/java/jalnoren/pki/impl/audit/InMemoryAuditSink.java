/*
 * Keeps audit events in memory in arrival order, up to a fixed maximum count, and lets callers
 * search them or look one up by id. Each call to record appends one event; once the store is full,
 * the oldest event is evicted first. Search keeps the events that match the query and sorts them.
 * Lookup by id compares the id that AuditEventCodec derives for each stored event. All methods
 * that read or change the deque are synchronized on the instance, so they share one lock.
 */
package jalnoren.pki.impl.audit;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.audit.AuditEvent;
import jalnoren.pki.api.audit.AuditQuery;
import jalnoren.pki.spi.audit.AuditSink;

/**
 * In-memory implementation of {@link AuditSink}.
 *
 * <p>It prevents unbounded growth by enforcing a hard capacity limit; once the
 * limit is reached, the oldest events are dropped.</p>
 */
public final class InMemoryAuditSink implements AuditSink, SearchableAuditSink {
	private static final Logger LOG = Logger.getLogger(InMemoryAuditSink.class.getName());

	static final int DEFAULT_MAX_EVENTS = 10_000;

	private final int maxEvents;
	private final Deque<AuditEvent> events;
	/**
	 * Set on the first eviction and never cleared, so the capacity warning is logged at most once
	 * for each instance.
	 */
	private boolean overflowLogged;

	public InMemoryAuditSink() {
		this(DEFAULT_MAX_EVENTS);
	}

	public InMemoryAuditSink(int maxEvents) {
		if (maxEvents <= 0) {
			throw new IllegalArgumentException("maxEvents must be positive");
		}
		this.maxEvents = maxEvents;
		// The initial capacity is capped at 1024 so a large limit does not allocate up front; the
		// deque grows as events arrive.
		this.events = new ArrayDeque<>(Math.min(maxEvents, 1024));
		this.overflowLogged = false;
		if (LOG.isLoggable(Level.INFO)) {
			LOG.log(Level.INFO, "InMemoryAuditSink initialized; maxEvents={0}", maxEvents);
		}
	}

	@Override
	public synchronized void record(AuditEvent event) {
		if (event == null) {
			throw new IllegalArgumentException("event must not be null");
		}
		// Size never goes above maxEvents, so removing one event is enough. For example, with
		// maxEvents 3 and three events stored, the fourth call drops the first.
		if (events.size() >= maxEvents) {
			events.removeFirst();
			if (!overflowLogged) {
				overflowLogged = true;
				if (LOG.isLoggable(Level.WARNING)) {
					LOG.log(Level.WARNING, "InMemoryAuditSink capacity exceeded; dropping oldest events (maxEvents={0})", maxEvents);
				}
			}
		}
		events.addLast(event);
	}

	public synchronized List<AuditEvent> snapshot() {
		return List.copyOf(events);
	}

	@Override
	public synchronized List<AuditEvent> search(AuditQuery query) {
		if (query == null) {
			throw new IllegalArgumentException("query must not be null");
		}
		final List<AuditEvent> out = new ArrayList<>();
		for (AuditEvent e : events) {
			if (e.matches(query)) {
				out.add(e);
			}
		}
		// The result follows auditOrder rather than insertion order.
		out.sort(AuditEvent.auditOrder());
		return List.copyOf(out);
	}

	@Override
	public synchronized Optional<AuditEvent> getById(PkiId eventId) {
		if (eventId == null) {
			throw new IllegalArgumentException("eventId must not be null");
		}
		// Linear scan that returns the first match; if two events share an id, the older retained
		// one wins.
		for (AuditEvent e : this.events) {
			if (AuditEventCodec.eventId(e).equals(eventId)) {
				return Optional.of(e);
			}
		}
		return Optional.empty();
	}

	public int maxEvents() {
		return maxEvents;
	}

	@Override
	public synchronized String toString() {
		return "InMemoryAuditSink[size=" + events.size() + ", maxEvents=" + maxEvents + "]";
	}
}
