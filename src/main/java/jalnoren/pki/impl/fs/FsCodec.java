/*
 * Turns a single value into bytes and back for the filesystem store, using a self-describing
 * tagged format. encode passes the value to writeAnyCompact, which writes the marker byte and a
 * tag and then dispatches on the runtime type. Lists, sets, optionals and record components
 * recurse into writeAnyCompact, so every nested value carries its own marker and tag. decode
 * mirrors this: readAny checks the marker, readByTag picks the reader, and the result is checked
 * against the type the caller asked for. Enum, record and fallback values store a class name that
 * is loaded again on read, so those classes must be reachable by that name.
 */
package jalnoren.pki.impl.fs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import jalnoren.core.io.Util;

/**
 * Minimal binary codec for filesystem storage.
 *
 * <p>Supported types:
 * <ul>
 *   <li><b>COMPACT ONLY</b>: String, Integer, Long, Instant, Duration, Boolean, byte[],
 *       List, Set, Optional</li>
 *   <li><b>Enums and records</b>: written with their type name, followed by the ordinal
 *       or by the encoded record components</li>
 *   <li><b>ANY other value type</b>: written as a length-delimited UTF-8 string
 *       (must support inverse creation via {@code X.of(String)}, {@code X.valueOf(String)}
 *       or a public {@code X(String)} constructor, otherwise decoding fails)</li>
 * </ul>
 */
final class FsCodec {

    /** Maximum byte length for strings, byte arrays, and type names (UTF-8). */
    private static final int MAX_STRING_BYTES = 256 * 1024;

    /** Mapping of primitive types to their wrapper classes. */
    private static final Map<Class<?>, Class<?>> PRIMITIVE_TO_WRAPPER = Map.of(
        Boolean.TYPE, Boolean.class,
        Byte.TYPE, Byte.class,
        Short.TYPE, Short.class,
        Integer.TYPE, Integer.class,
        Long.TYPE, Long.class,
        Character.TYPE, Character.class,
        Float.TYPE, Float.class,
        Double.TYPE, Double.class
    );

    /**
     * Written in front of every value, nested ones included, and checked by readAny on each read.
     * The tag values below are stored in the data, so changing one makes earlier output
     * unreadable. For example, Boolean true encodes as FF 04 01 and an empty Optional as FF 0D 00.
     */
    private static final int MAGIC_COMPACT = 0xFF;
    private static final int TAG_STRING = 0x01;
    private static final int TAG_INT = 0x02;
    private static final int TAG_LONG = 0x03;
    private static final int TAG_BOOL = 0x04;
    private static final int TAG_BYTES = 0x05;
    private static final int TAG_INSTANT = 0x06;
    private static final int TAG_DURATION = 0x07;
    private static final int TAG_ENUM = 0x08;
    private static final int TAG_RECORD = 0x09;
    private static final int TAG_FALLBACK_STRING = 0x0A;
    private static final int TAG_LIST = 0x0B;
    private static final int TAG_SET = 0x0C;
    private static final int TAG_OPTIONAL = 0x0D;

    private FsCodec() {
    }

    /**
     * Encodes a value to a byte array.
     *
     * <p>On-disk format:
     * <pre>
     * [MAGIC(0xFF)] [TAG] [payload...]
     * </pre>
     *
     * <p>Fallback (non-listed types): stored as a UTF-8 string. Decoding requires an inverse factory:
     * {@code X.of(String)} or {@code X.valueOf(String)}.
     *
     * @param <T> value type
     * @param value value (non-null)
     * @return encoded bytes
     */
    static <T> byte[] encode(T value) {
        // The format has no tag for null, so null is refused here and, inside containers and
        // records, by the element checks.
        Objects.requireNonNull(value, "value");
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            writeAnyCompact(bos, value);
            return bos.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("encoding failed: " + value.getClass().getName(), e);
        }
    }

    /**
     * Decodes a value from a byte array and verifies it matches the expected type.
     *
     * @param <T> expected value type
     * @param data encoded bytes
     * @param expectedType expected type (non-null)
     * @return decoded value
     * @throws IllegalStateException if decoding fails or type does not match
     */
    static <T> T decode(byte[] data, Class<T> expectedType) {
        Objects.requireNonNull(data, "data");
        Objects.requireNonNull(expectedType, "expectedType");
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            // A decoded type that does not fit makes readAny throw IllegalStateException directly.
            // A wrong marker byte or an unknown tag also arrives unwrapped as
            // IllegalStateException. Input that ends before a marker or tag raises IOException and
            // is wrapped below.
            Object decoded = readAny(bis, expectedType);
            return expectedType.cast(decoded);
        } catch (IOException e) {
            throw new IllegalStateException("decoding failed: " + expectedType.getName(), e);
        }
    }

    /**
     * Writes a compact (tagged) encoding for a supported value type using Util primitives only.
     */
    private static void writeAnyCompact(OutputStream out, Object value) throws IOException {
        Objects.requireNonNull(out, "out");
        Objects.requireNonNull(value, "value");

        out.write(MAGIC_COMPACT);

        // Cases are tried in order, so an object that is both a List and a Set is written as a
        // list. A record or enum implementing one of these collection interfaces also takes the
        // collection path. Byte, Short, Character, Float and Double have no case here and reach
        // writeComplexCompact.
        switch (value) {
            case String s -> writeStringCompact(out, s);
            case Integer i -> writeIntegerCompact(out, i);
            case Long l -> writeLongCompact(out, l);
            case Boolean b -> writeBooleanCompact(out, b);
            case byte[] bytes -> writeBytesCompact(out, bytes);
            case Instant instant -> writeInstantCompact(out, instant);
            case Duration duration -> writeDurationCompact(out, duration);
            case List<?> list -> writeListCompact(out, list);
            case Set<?> set -> writeSetCompact(out, set);
            case Optional<?> optional -> writeOptionalCompact(out, optional);
            default -> writeComplexCompact(out, value);
        }
    }

    private static void writeStringCompact(OutputStream out, String value) throws IOException {
        out.write(TAG_STRING);
        // The limit is on the UTF-8 byte count, not the char count. For example, 140,000 copies of
        // 'é' make 280,000 bytes and exceed 262,144, though the string has only 140,000 chars.
        checkLength(value.getBytes(StandardCharsets.UTF_8).length);
        Util.writeUTF8(out, value);
    }

    private static void writeIntegerCompact(OutputStream out, Integer value) throws IOException {
        out.write(TAG_INT);
        Util.writePack7I(out, value);
    }

    private static void writeLongCompact(OutputStream out, Long value) throws IOException {
        out.write(TAG_LONG);
        Util.writePack7L(out, value);
    }

    private static void writeBooleanCompact(OutputStream out, Boolean value) throws IOException {
        out.write(TAG_BOOL);
        // One byte, 1 or 0; the reader treats any nonzero byte as true.
        out.write(value ? 1 : 0);
    }

    private static void writeBytesCompact(OutputStream out, byte[] value) throws IOException {
        out.write(TAG_BYTES);
        checkLength(value.length);
        Util.write(out, value);
    }

    /** Writes keep the bound that reads apply, so a value that could not be read back is refused. */
    private static void checkLength(int length) throws IOException {
        if (length > MAX_STRING_BYTES) {
            throw new IOException("length " + length + " exceeds limit " + MAX_STRING_BYTES);
        }
    }

    private static void writeInstantCompact(OutputStream out, Instant value) throws IOException {
        out.write(TAG_INSTANT);
        // Seconds go out through Util.writeLong, and the nano adjustment, which is 0 to
        // 999,999,999 for an Instant, through Util.writePack7I.
        Util.writeLong(out, value.getEpochSecond());
        Util.writePack7I(out, value.getNano());
    }

    private static void writeDurationCompact(OutputStream out, Duration value) throws IOException {
        out.write(TAG_DURATION);
        // For a negative duration the seconds are rounded down and the nanos stay positive.
        // Duration.ofMillis(-1) is stored as -1 seconds and 999,000,000 nanos, which
        // Duration.ofSeconds rebuilds as -1 ms.
        Util.writeLong(out, value.getSeconds());
        Util.writePack7I(out, value.getNano());
    }

    private static void writeListCompact(OutputStream out, List<?> list) throws IOException {
        out.write(TAG_LIST);
        // The count comes before the elements so the reader knows how many values follow. If a
        // null element is hit midway, encode throws and the partly filled buffer is never
        // returned.
        Util.writePack7I(out, list.size());
        for (Object element : list) {
            Objects.requireNonNull(element, "list element must not be null");
            writeAnyCompact(out, element);
        }
    }

    private static void writeSetCompact(OutputStream out, Set<?> set) throws IOException {
        out.write(TAG_SET);
        // Sorting a copy gives the written element order a fixed rule, instead of depending on the
        // set's own iteration order.
        List<Object> ordered = new ArrayList<>(set.size());
        ordered.addAll(set);
        sortSetElementsDeterministically(ordered);
        Util.writePack7I(out, ordered.size());
        for (Object element : ordered) {
            Objects.requireNonNull(element, "set element must not be null");
            writeAnyCompact(out, element);
        }
    }

    private static void sortSetElementsDeterministically(List<Object> ordered) {
        // Elements of one Comparable class use their natural order. Otherwise the key is class
        // name, colon, toString, so Integer 2 and String "a" compare as "java.lang.Integer:2"
        // against "java.lang.String:a", and the Integer comes first. A null sorts first so the
        // sort itself does not fail; the write loop then rejects it.
        ordered.sort((a, b) -> {
            if (a == b) {
                return 0;
            }
            if (a == null) {
                return -1;
            }
            if (b == null) {
                return 1;
            }
            if (a instanceof Comparable && a.getClass() == b.getClass()) {
                @SuppressWarnings("unchecked")
                Comparable<Object> comparable = (Comparable<Object>) a;
                return comparable.compareTo(b);
            }
            return stableSortKey(a).compareTo(stableSortKey(b));
        });
    }

    private static void writeOptionalCompact(OutputStream out, Optional<?> optional) throws IOException {
        out.write(TAG_OPTIONAL);
        // A flag byte, 1 for present and 0 for empty, precedes the optional's value.
        if (optional.isPresent()) {
            out.write(1);
            Object element = optional.get();
            Objects.requireNonNull(element, "optional element must not be null");
            writeAnyCompact(out, element);
        } else {
            out.write(0);
        }
    }

    /**
     * Enums are checked before records; anything that is neither falls back to its string form. A
     * constant with a body of its own is a subclass, so an enum is named by its declaring class.
     */
    private static void writeComplexCompact(OutputStream out, Object value) throws IOException {
        Class<?> type = value instanceof Enum<?> e ? e.getDeclaringClass() : value.getClass();
        if (type.isEnum()) {
            writeEnumCompact(out, type, value);
            return;
        }
        if (type.isRecord()) {
            writeRecordCompact(out, type, value);
            return;
        }
        writeFallbackStringCompact(out, type, value);
    }

    private static void writeEnumCompact(OutputStream out, Class<?> type, Object value) throws IOException {
        out.write(TAG_ENUM);
        // The declaring class name and the ordinal are stored, not the constant's name. Reordering
        // or inserting constants in the enum therefore changes which constant older data decodes
        // to.
        Util.writeUTF8(out, type.getName());
        Enum<?> enumValue = (Enum<?>) value;
        Util.writePack7I(out, enumValue.ordinal());
    }

    private static void writeRecordCompact(OutputStream out, Class<?> type, Object value) throws IOException {
        out.write(TAG_RECORD);
        Util.writeUTF8(out, type.getName());

        // Components are written in the order getRecordComponents reports, which is their
        // declaration order. readRecordCompact relies on the same order to feed the canonical
        // constructor.
        RecordComponent[] components = type.getRecordComponents();
        Util.writePack7I(out, components.length);
        for (RecordComponent component : components) {
            Object componentValue = invokeRecordAccessor(type, component, value);
            // Null components are refused because the format has no null tag.
            Objects.requireNonNull(componentValue,
                "record component " + type.getName() + "." + component.getName());
            writeAnyCompact(out, componentValue);
        }
    }

    private static Object invokeRecordAccessor(Class<?> type, RecordComponent component, Object value) {
        try {
            Method accessor = component.getAccessor();
            // Accessor failures, such as IllegalAccessException for a record that reflection may
            // not reach, become IllegalStateException, which encode does not wrap.
            return accessor.invoke(value);
        } catch (IllegalAccessException | InvocationTargetException ex) {
            throw new IllegalStateException(
                "record encode failed: " + type.getName() + "." + component.getName(), ex);
        }
    }

    private static void writeFallbackStringCompact(OutputStream out, Class<?> type, Object value) throws IOException {
        out.write(TAG_FALLBACK_STRING);
        Util.writeUTF8(out, type.getName());
        // The class name is stored so the reader can find a factory, and toString must yield text
        // that the type's of, valueOf or String constructor accepts. A Double 1.5 is stored as
        // java.lang.Double and 1.5, and Double.valueOf restores it.
        Util.writeUTF8(out, value.toString());
    }

    private static String stableSortKey(Object o) {
        // Combines class name and toString so that values of different classes still compare by a
        // string order. It is used only when natural ordering does not apply.
        return o.getClass().getName() + ":" + o.toString();
    }

    /**
     * Decodes a single value and verifies its decoded type matches {@code expectedType}.
     */
    private static Object readAny(InputStream in, Class<?> expectedType) throws IOException {
        Objects.requireNonNull(in, "in");
        Objects.requireNonNull(expectedType, "expectedType");

        // Input that ends before the marker or the tag raises IOException, while a wrong marker
        // raises IllegalStateException.
        int first = in.read();
        if (first < 0) {
            throw new IOException("unexpected EOF");
        }
        if (first != MAGIC_COMPACT) {
            throw new IllegalStateException("file mismatch, MAGIC byte expected=" + MAGIC_COMPACT + " but found=" + first);
        }

        int tag = in.read();
        if (tag < 0) {
            throw new IOException("unexpected EOF");
        }
        Object value = readByTag(in, tag);

        // This check also runs for nested values. Record components are checked against their
        // declared type, but container elements are read against Object, so any decoded value
        // passes there.
        if (!isTypeCompatible(expectedType, value.getClass())) {
            throw new IllegalStateException(
                "type mismatch, expected " + expectedType.getName() + " but decoded " + value.getClass().getName());
        }

        return value;
    }

    private static Object readByTag(InputStream in, int tag) throws IOException {
        switch (tag) {
            case TAG_STRING -> {
                return readStringCompact(in);
            }
            case TAG_INT -> {
                return readIntegerCompact(in);
            }
            case TAG_LONG -> {
                return readLongCompact(in);
            }
            case TAG_BOOL -> {
                return readBooleanCompact(in);
            }
            case TAG_BYTES -> {
                return readBytesCompact(in);
            }
            case TAG_INSTANT -> {
                return readInstantCompact(in);
            }
            case TAG_DURATION -> {
                return readDurationCompact(in);
            }
            case TAG_ENUM -> {
                return readEnumCompact(in);
            }
            case TAG_RECORD -> {
                return readRecordCompact(in);
            }
            case TAG_FALLBACK_STRING -> {
                return readFallbackStringCompact(in);
            }
            case TAG_LIST -> {
                return readListCompact(in);
            }
            case TAG_SET -> {
                return readSetCompact(in);
            }
            case TAG_OPTIONAL -> {
                return readOptionalCompact(in);
            }
            // An unknown tag is reported as a format error, like a marker mismatch, rather than as
            // IOException.
            default -> throw new IllegalStateException("unknown compact tag: " + tag);
        }
    }

    private static String readStringCompact(InputStream in) throws IOException {
        return Util.readUTF8(in, MAX_STRING_BYTES);
    }

    private static int readIntegerCompact(InputStream in) throws IOException {
        return Util.readPack7I(in);
    }

    private static long readLongCompact(InputStream in) throws IOException {
        return Util.readPack7L(in);
    }

    private static boolean readBooleanCompact(InputStream in) throws IOException {
        int value = in.read();
        if (value < 0) {
            throw new IOException("unexpected EOF");
        }
        return value != 0;
    }

    private static byte[] readBytesCompact(InputStream in) throws IOException {
        // Reads of strings, byte arrays and type names are bounded by MAX_STRING_BYTES (256 * 1024
        // = 262144 bytes). Strings and byte arrays are bounded alike when written.
        return Util.read(in, MAX_STRING_BYTES);
    }

    private static Instant readInstantCompact(InputStream in) throws IOException {
        long seconds = Util.readLong(in);
        int nanos = Util.readPack7I(in);
        // Instant.ofEpochSecond folds a nano value outside 0 to 999,999,999 into the seconds
        // instead of rejecting it. A result beyond Instant's range throws DateTimeException.
        return Instant.ofEpochSecond(seconds, nanos);
    }

    private static Duration readDurationCompact(InputStream in) throws IOException {
        long seconds = Util.readLong(in);
        int nanos = Util.readPack7I(in);
        return Duration.ofSeconds(seconds, nanos);
    }

    private static Object readEnumCompact(InputStream in) throws IOException {
        // The type name is read, loaded and checked before the ordinal, so an unknown or non-enum
        // class fails before the ordinal is read.
        String enumTypeName = Util.readUTF8(in, MAX_STRING_BYTES);
        Class<?> enumType = loadClass(enumTypeName);
        if (!enumType.isEnum()) {
            throw new IllegalStateException("encoded enum type is not an enum: " + enumTypeName);
        }
        int ordinal = Util.readPack7I(in);
        Object[] constants = enumType.getEnumConstants();
        // The range test turns a bad ordinal, such as 3 for a three-constant enum, into
        // IllegalStateException instead of an array index exception.
        if (constants == null || ordinal < 0 || ordinal >= constants.length) {
            throw new IllegalStateException("invalid enum ordinal " + ordinal + " for " + enumTypeName);
        }
        return constants[ordinal];
    }

    private static Object readRecordCompact(InputStream in) throws IOException {
        String recordTypeName = Util.readUTF8(in, MAX_STRING_BYTES);
        Class<?> recordType = loadClass(recordTypeName);
        if (!recordType.isRecord()) {
            throw new IllegalStateException("encoded record type is not a record: " + recordTypeName);
        }

        int componentCount = Util.readPack7I(in);
        RecordComponent[] components = recordType.getRecordComponents();
        // A count that differs from the current record declaration is refused before any component
        // is read. For example, data with 3 components cannot be read into a 4-component record.
        if (components.length != componentCount) {
            throw new IllegalStateException("record component count mismatch for " + recordTypeName
                + ", expected " + components.length + " but encoded " + componentCount);
        }

        Class<?>[] constructorTypes = new Class<?>[components.length];
        Object[] constructorArgs = new Object[components.length];
        for (int i = 0; i < components.length; i++) {
            RecordComponent component = components[i];
            constructorTypes[i] = component.getType();
            // Each component is read against its declared type. For an int component, the decoded
            // Integer passes through the primitive-to-wrapper check, and newInstance unboxes it
            // for the constructor.
            constructorArgs[i] = readAny(in, constructorTypes[i]);
        }

        try {
            // The parameter types select the canonical constructor. Anything it throws, including
            // validation in a compact constructor, arrives wrapped in InvocationTargetException
            // and becomes IllegalStateException.
            return recordType.getDeclaredConstructor(constructorTypes).newInstance(constructorArgs);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("record decode failed for " + recordTypeName, ex);
        }
    }

    private static Object readFallbackStringCompact(InputStream in) throws IOException {
        String typeName = Util.readUTF8(in, MAX_STRING_BYTES);
        String value = Util.readUTF8(in, MAX_STRING_BYTES);
        // Both strings are consumed before the class is loaded, so the stream is already past this
        // value if loading fails.
        Class<?> type = loadClass(typeName);

        // A static of or valueOf is preferred. The public String constructor is tried only when
        // findStringFactory returns null.
        Method stringFactory = findStringFactory(type);
        if (stringFactory != null) {
            try {
                return stringFactory.invoke(null, value);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("from-string factory failed for " + type.getName(), ex);
            }
        }

        try {
            return type.getConstructor(String.class).newInstance(value);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(
                "unsupported value type without from-string factory: " + type.getName(), ex);
        }
    }

    private static Object readListCompact(InputStream in) throws IOException {
        int size = Util.readPack7I(in);
        // A negative decoded size makes the ArrayList constructor throw IllegalArgumentException.
        // Elements are read against Object, so any tagged value is accepted, and the returned list
        // is unmodifiable.
        List<Object> out = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            Object element = readAny(in, Object.class);
            out.add(element);
        }
        return List.copyOf(out);
    }

    private static Object readSetCompact(InputStream in) throws IOException {
        int size = Util.readPack7I(in);
        // Duplicates in the data collapse here, so the result can be smaller than the stored
        // count. Set.copyOf returns an unmodifiable set with unspecified iteration order, so the
        // sorted write order is not kept.
        Set<Object> out = new LinkedHashSet<>(size);
        for (int i = 0; i < size; i++) {
            Object element = readAny(in, Object.class);
            out.add(element);
        }
        return Set.copyOf(out);
    }

    private static Object readOptionalCompact(InputStream in) throws IOException {
        int present = in.read();
        if (present < 0) {
            throw new IOException("unexpected EOF");
        }
        // Zero means empty; any other byte is read as present.
        if (present == 0) {
            return Optional.empty();
        }
        Object element = readAny(in, Object.class);
        return Optional.of(element);
    }

    private static boolean isTypeCompatible(Class<?> expectedType, Class<?> actualType) {
        // Covers ordinary subtypes and Object. The two wrapper lookups let a primitive expected
        // type such as int.class accept a decoded Integer, and the reverse.
        if (expectedType.isAssignableFrom(actualType)) {
            return true;
        }
        Class<?> expectedWrapper = PRIMITIVE_TO_WRAPPER.get(expectedType);
        if (expectedWrapper != null && expectedWrapper == actualType) {
            return true;
        }
        Class<?> actualWrapper = PRIMITIVE_TO_WRAPPER.get(actualType);
        return actualWrapper != null && actualWrapper == expectedType;
    }

    private static Class<?> loadClass(String typeName) {
        Objects.requireNonNull(typeName, "typeName");
        // The thread's context loader is tried first; without one, the loader that defined this
        // codec class is used. Passing false to Class.forName means loading alone does not run
        // static initializers.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = MethodHandles.lookup().lookupClass().getClassLoader();
        }
        try {
            return Class.forName(typeName, false, cl);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("unknown encoded type: " + typeName, e);
        }
    }

    private static Method findStringFactory(Class<?> type) {
        try {
            Method of = type.getMethod("of", String.class);
            // getMethod sees only public methods, and the return type must be exactly the type
            // itself, so a factory declared to return a supertype is skipped.
            if (java.lang.reflect.Modifier.isStatic(of.getModifiers()) && of.getReturnType() == type) {
                return of;
            }
        } catch (NoSuchMethodException ignored) {
            // continue
        }

        try {
            Method valueOf = type.getMethod("valueOf", String.class);
            if (java.lang.reflect.Modifier.isStatic(valueOf.getModifiers()) && valueOf.getReturnType() == type) {
                return valueOf;
            }
        } catch (NoSuchMethodException ignored) {
            // none
        }

        // null tells the caller to fall back to a public String constructor.
        return null;
    }
}
