package jalnoren.pki.impl.audit;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import jalnoren.pki.api.FormatId;
import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.audit.AuditEvent;
import jalnoren.pki.api.audit.Principal;
import jalnoren.pki.api.audit.Purpose;

/**
 * Package-private codec for {@link AuditEvent} instances.
 *
 * <p>The codec produces a deterministic canonical byte representation and must not be interpreted as a signing or integrity mechanism.</p>
 *
 */
final class AuditEventCodec {

	private AuditEventCodec() {
	}

	/**
	 * Computes a canonical event identifier.
	 *
	 * <p>The identifier is derived from a SHA-256 hash over the canonical encoding and must not be interpreted as protection against manipulation.</p>
	 *
	 * @param event audit event
	 * @return event identifier
	 */
	static PkiId eventId(AuditEvent event) {
		// The id depends only on event content, so two events with identical fields and details
		// get the same id.
		if(event == null)
			throw new IllegalArgumentException("event must not be null");

		byte[] bytes = canonicalBytes(event);
		// The SHA-256 digest is 32 bytes, which toHex turns into a 64-character lowercase id.
		byte[] digest = sha256(bytes);
		return new PkiId(toHex(digest));
	}

	/**
	 * Produces canonical bytes used for hashing.
	 *
	 * <p>The canonical encoding contains stable fields only and must not depend on wall-clock formatting.</p>
	 *
	 * @param event audit event
	 * @return canonical bytes
	 */
	static byte[] canonicalBytes(AuditEvent event) {
		if(event == null)
			throw new IllegalArgumentException("event must not be null");

		StringBuilder sb = new StringBuilder(256);

		// Instant.toString is ISO-8601 in UTC, so the text does not depend on locale or time zone.
		sb.append("time=").append(event.time().toString()).append('\n');
		sb.append("category=").append(event.category()).append('\n');
		sb.append("action=").append(event.action()).append('\n');
		sb.append("principal.type=").append(event.principal().type()).append('\n');
		sb.append("principal.name=").append(event.principal().name()).append('\n');
		sb.append("purpose=").append(event.purpose().value()).append('\n');

		Optional<PkiId> objectId = event.objectId();
		// An absent object id is written as an empty value. The line is still emitted, so the
		// field positions stay fixed.
		sb.append("objectId=").append(objectId.isPresent() ? objectId.get().value() : "").append('\n');

		Optional<FormatId> formatId = event.formatId();
		sb.append("formatId=").append(formatId.isPresent() ? formatId.get().value() : "").append('\n');

		/*
		 * Canonicalize details deterministically by key.
		 */
		TreeMap<String,String> sorted = new TreeMap<>();
		// TreeMap orders the details by key. The same details in any insertion order give
		// identical bytes, and therefore the same id.
		sorted.putAll(event.details());

		for(Map.Entry<String,String> e : sorted.entrySet()) {
			sb.append("d.").append(e.getKey()).append('=').append(e.getValue()).append('\n');
		}

		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Encodes a single log line.
	 *
	 * <p>The line format is stable and deterministic and must not be interpreted as a general-purpose export format.</p>
	 *
	 * @param event audit event
	 * @return log line (newline terminated)
	 */
	static String encodeLine(AuditEvent event) {
		if(event == null)
			throw new IllegalArgumentException("event must not be null");

		StringBuilder sb = new StringBuilder(256);

		// The time is written unescaped. Instant.toString never contains '|', '\\' or line breaks.
		sb.append("t=").append(event.time().toString()).append('|');
		sb.append("c=").append(escape(event.category())).append('|');
		sb.append("a=").append(escape(event.action())).append('|');
		sb.append("pt=").append(escape(event.principal().type())).append('|');
		sb.append("pn=").append(escape(event.principal().name())).append('|');
		sb.append("pu=").append(escape(event.purpose().value())).append('|');
		// An absent id is written as "oid=". decodeLine maps the resulting blank value back to
		// Optional.empty().
		sb.append("oid=").append(escape(event.objectId().isPresent() ? event.objectId().get().value() : "")).append('|');
		sb.append("fid=").append(escape(event.formatId().isPresent() ? event.formatId().get().value() : "")).append('|');

		/*
		 * Encode details deterministically sorted by key.
		 */
		TreeMap<String,String> sorted = new TreeMap<>();
		sorted.putAll(event.details());

		// Details form the ninth '|' field, written as comma-separated key=value pairs. With no
		// details, the line ends in a bare '|' before the newline.
		boolean first = true;
		for(Map.Entry<String,String> e : sorted.entrySet()) {
			if(!first) {
				sb.append(',');
			}
			first = false;
			sb.append(escape(e.getKey())).append('=').append(escape(e.getValue()));
		}

		sb.append('\n');
		return sb.toString();
	}

	/**
	 * Decodes a single log line.
	 *
	 * <p>The method strictly accepts the stable format produced by {@link #encodeLine(AuditEvent)}.</p>
	 *
	 * @param line log line
	 * @return audit event
	 */
	static AuditEvent decodeLine(String line) {
		if((line == null) || line.isBlank())
			throw new IllegalArgumentException("line must not be null/blank");

		// Only the line break written by encodeLine is removed; escape leaves no other one in the
		// line, and spaces belong to the values.
		String trimmed = line.replaceAll("[\r\n]+$", "");
		// Only unescaped '|' separate fields, and trailing empty fields are kept, so an empty
		// details field still appears as parts[8].
		String[] parts = splitUnescaped(trimmed, '|');

		/*
		 * Expected order: t|c|a|pt|pn|pu|oid|fid|details
		 */
		Instant time = Instant.parse(value(parts, "t"));
		String category = unescape(value(parts, "c"));
		String action = unescape(value(parts, "a"));
		Principal principal = new Principal(unescape(value(parts, "pt")), unescape(value(parts, "pn")));
		Purpose purpose = new Purpose(unescape(value(parts, "pu")));

		String oid = unescape(value(parts, "oid"));
		Optional<PkiId> objectId = oid.isBlank() ? Optional.empty() : Optional.of(new PkiId(oid));

		String fid = unescape(value(parts, "fid"));
		Optional<FormatId> formatId = fid.isBlank() ? Optional.empty() : Optional.of(new FormatId(fid));

		// Details are read by position, while the other fields are found by their key prefix.
		Map<String,String> details = decodeDetails(parts.length > 8 ? parts[8] : "");

		// Map.copyOf gives the event an immutable details map.
		return new AuditEvent(time, category, action, principal, purpose, objectId, formatId, Map.copyOf(details));
	}

	private static Map<String,String> decodeDetails(String detailsPart) {
		Map<String,String> details = new TreeMap<>();

		if((detailsPart == null) || detailsPart.isBlank())
			return details;

		/*
		 * Details are encoded as k=v pairs separated by commas, each part individually escaped.
		 */
		String[] kvs = splitUnescaped(detailsPart, ',');
		for(String kv : kvs) {
			int idx = indexOfUnescaped(kv, '=', 0);
			// A pair with no '=' or with nothing before it is skipped rather than failing the
			// whole line.
			if(idx <= 0)
				continue;

			String k = unescape(kv.substring(0, idx));
			// Only the first unescaped '=' splits a pair. For a repeated key, the later pair wins.
			String v = unescape(kv.substring(idx + 1));
			if(k.isBlank())
				continue;

			details.put(k, v);
		}

		return details;
	}

	/**
	 * The scan returns the first part carrying the prefix. The header fields come before the
	 * details, so they are matched first.
	 */
	private static String value(String[] parts, String key) {
		String prefix = key + "=";
		for(String p : parts) {
			if(p.startsWith(prefix))
				return p.substring(prefix.length());
		}
		throw new IllegalArgumentException("Missing required field: " + key);
	}

	private static String escape(String s) {
		// Backslashes must be doubled first. Otherwise, the backslashes added by the later
		// replacements would be doubled as well.
		String x = s.replace("\\", "\\\\");
		x = x.replace("|", "\\|");
		x = x.replace(",", "\\,");
		x = x.replace("=", "\\=");
		x = x.replace("\n", "\\n");
		x = x.replace("\r", "\\r");
		return x;
	}

	/**
	 * Index of the first {@code c} at or after {@code from} that no backslash escapes, or -1.
	 */
	private static int indexOfUnescaped(String s, char c, int from) {
		for(int i = from; i < s.length(); i++) {
			char ch = s.charAt(i);
			if(ch == '\\')
				i++;
			else if(ch == c)
				return i;
		}
		return -1;
	}

	/**
	 * Splits at every unescaped {@code sep}, keeping empty parts; the parts keep their escapes.
	 */
	private static String[] splitUnescaped(String s, char sep) {
		List<String> parts = new ArrayList<>();
		int start = 0;
		for(int idx = indexOfUnescaped(s, sep, 0); idx >= 0; idx = indexOfUnescaped(s, sep, start)) {
			parts.add(s.substring(start, idx));
			start = idx + 1;
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[0]);
	}

	private static String unescape(String s) {
		StringBuilder out = new StringBuilder(s.length());
		boolean esc = false;

		for(int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);

			if(!esc) {
				if(ch == '\\') {
					esc = true;
					continue;
				}
				out.append(ch);
				continue;
			}

			// After a backslash, 'n' and 'r' become line breaks and any other character is kept
			// literally, so "\\\\" yields one backslash. A trailing lone backslash is dropped.
			esc = false;

			if(ch == 'n') {
				out.append('\n');
			}
			else if(ch == 'r') {
				out.append('\r');
			}
			else {
				out.append(ch);
			}
		}

		return out.toString();
	}

	/*
	 * Hashing helpers
	 */

	private static byte[] sha256(byte[] input) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			return md.digest(input);
		}
		catch(NoSuchAlgorithmException ex) {
			// Every Java platform is required to provide SHA-256, so this is reported as an
			// illegal state rather than a checked error.
			throw new IllegalStateException("SHA-256 not available", ex);
		}
	}

	private static String toHex(byte[] bytes) {
		char[] hex = new char[bytes.length * 2];
		char[] alphabet = "0123456789abcdef".toCharArray();

		for(int i = 0; i < bytes.length; i++) {
			// The mask turns a signed byte into the range 0 to 255. For example, byte -81 becomes
			// 175 (0xAF), which encodes as "af".
			int v = bytes[i] & 0xFF;
			hex[i * 2] = alphabet[v >>> 4];
			hex[i * 2 + 1] = alphabet[v & 0x0F];
		}

		return new String(hex);
	}
}
