/*
 * Writes each audit event as one line on standard output: a UTC ISO-8601 timestamp followed by
 * key=value pairs for category, action, principal type and name, and purpose.
 */
package jalnoren.pki.impl.audit;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.logging.Logger;

import jalnoren.pki.api.audit.AuditEvent;
import jalnoren.pki.spi.audit.AuditSink;

/**
 * Simple audit {@link AuditSink} that prints compact per-event information to standard output.
 */
public final class StdoutAuditSink implements AuditSink {

	private static final DateTimeFormatter TS =
			DateTimeFormatter.ISO_INSTANT.withZone(ZoneOffset.UTC);

	private static final Logger LOG = Logger.getLogger(StdoutAuditSink.class.getName());

	public StdoutAuditSink() {
		LOG.info("initialized");
	}

	@Override
	public void record(AuditEvent event) {
		Objects.requireNonNull(event, "event");

		final String line =
				TS.format(event.time())
				+ " category=" + safe(event.category())
				+ " action=" + safe(event.action())
				+ " principalType=" + safe(event.principal().type())
				+ " principalName=" + safe(event.principal().name())
				+ " purpose=" + safe(event.purpose().value());

		System.out.println(line);
	}

	/**
	 * A null becomes an empty string, and CR and LF become spaces. A value therefore cannot split
	 * one event across output lines.
	 */
	private static String safe(String s) {
		if (s == null) {
			return "";
		}
		// Keep lines single-record; remove newlines.
		return s.replace('\n', ' ').replace('\r', ' ');
	}
}
