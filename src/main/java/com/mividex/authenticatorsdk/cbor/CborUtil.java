/*
 * An instance wraps one InputStream, and decode pulls whole items from it a byte at a time.
 * decodeItem builds the CborValue tree and recurses into arrays, maps and tags. The static encode
 * side never touches that stream: encodeItem writes each head through writeHead, and for maps it
 * encodes every entry separately so the keys can be sorted as bytes before any are written. toMap
 * and toList walk a decoded tree and return plain Java collections, so callers never handle
 * CborValue objects.
 */
package com.mividex.authenticatorsdk.cbor;

import com.mividex.authenticatorsdk.cbor.model.CborArray;
import com.mividex.authenticatorsdk.cbor.model.CborBool;
import com.mividex.authenticatorsdk.cbor.model.CborBytes;
import com.mividex.authenticatorsdk.cbor.model.CborInt;
import com.mividex.authenticatorsdk.cbor.model.CborMap;
import com.mividex.authenticatorsdk.cbor.model.CborSimple;
import com.mividex.authenticatorsdk.cbor.model.CborText;
import com.mividex.authenticatorsdk.cbor.model.CborValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads CBOR items of definite length from a stream, writes Java values as CTAP2 canonical CBOR,
 * and turns decoded items into plain Java values.
 */
public final class CborUtil {
    /**
     * Read byte by byte, with no buffering; this class never closes it.
     */
    private final InputStream input;

    public CborUtil(InputStream input) {
        this.input = input;
    }

    /**
     * @return every top-level item up to the end of the stream
     */
    public List<CborValue> decode() throws CborException {
        List<CborValue> items = new ArrayList<>();
        int initial;
        // Only an end before an item's first byte stops the loop, because read(true) returns -1
        // there; an end inside an item throws.
        while ((initial = read(true)) >= 0) {
            items.add(decodeItem(initial));
        }
        return items;
    }

    /**
     * With endAllowed false, -1 is never returned, so callers can treat the result as a byte value
     * from 0 to 255.
     */
    private int read(boolean endAllowed) throws CborException {
        try {
            int b = input.read();
            if (b < 0 && !endAllowed) {
                throw new CborException("Unexpected end of CBOR data");
            }
            return b;
        } catch (IOException e) {
            // Only the message is kept; the IOException is not attached as the cause.
            throw new CborException(e.getMessage());
        }
    }

    private long readArgument(int additional) throws CborException {
        // Values 0..23 are stored in the initial byte itself, e.g. 0x05 gives 5.
        if (additional < 24) {
            return additional;
        }
        // Values 28..31, including 31 for indefinite length, fail here, so streamed strings,
        // arrays and maps cannot be decoded.
        if (additional > 27) {
            throw new CborException("Unsupported additional information: " + additional);
        }
        // Values 24..27 mean 1, 2, 4 or 8 following big-endian bytes; for 26, 1 << (26 - 24) = 4.
        int size = 1 << (additional - 24);
        long value = 0;
        for (int i = 0; i < size; i++) {
            value = (value << 8) | read(false);
        }
        // Only an 8-byte argument with its top bit set can turn negative in a long, and a long
        // cannot hold it.
        if (value < 0) {
            throw new CborException("Integer too large");
        }
        return value;
    }

    private byte[] readBytes(long length) throws CborException {
        // A Java array takes an int size, so a declared length above Integer.MAX_VALUE cannot be
        // allocated.
        if (length > Integer.MAX_VALUE) {
            throw new CborException("String too long");
        }
        byte[] bytes = new byte[(int) length];
        // A stream shorter than the declared length throws the end-of-data error instead of
        // returning a short array.
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) read(false);
        }
        return bytes;
    }

    private CborValue decodeItem(int initial) throws CborException {
        // initial is 0..255, so the top three bits give a major type of 0..7; 0xA2 gives major 5
        // (map) with additional 2.
        int major = initial >> 5;
        int additional = initial & 0x1F;
        // Major 7 is handled before readArgument because its low bits name a value, not a length:
        // 0xF4 false, 0xF5 true, 0xF6 null, 0xF7 undefined. Floats and all other simple values are
        // rejected.
        if (major == 7) {
            switch (additional) {
                case 20:
                    return new CborBool(false);
                case 21:
                    return new CborBool(true);
                case 22:
                    return CborSimple.NULL;
                case 23:
                    return CborSimple.UNDEFINED;
                default:
                    throw new CborException("Unsupported simple or float value: " + additional);
            }
        }
        long argument = readArgument(additional);
        switch (major) {
            case 0:
                return new CborInt(argument);
            case 1:
                // Negative integers are encoded as -1 - n: 0x20 gives -1, and 0x38 0x63 gives
                // argument 99, so -100.
                return new CborInt(-1 - argument);
            case 2:
                return new CborBytes(readBytes(argument));
            case 3:
                // The argument counts UTF-8 bytes, not characters.
                return new CborText(new String(readBytes(argument), StandardCharsets.UTF_8));
            case 4: {
                List<CborValue> elements = new ArrayList<>();
                // The argument counts elements, and each is decoded in full before the next, so
                // nesting is read depth first.
                for (long i = 0; i < argument; i++) {
                    elements.add(decodeItem(read(false)));
                }
                return new CborArray(elements);
            }
            case 5: {
                CborMap map = new CborMap();
                // The argument counts key/value pairs, with each key read before its value; a
                // repeated integer key replaces the earlier value, because CborInt compares by
                // number.
                for (long i = 0; i < argument; i++) {
                    CborValue key = decodeItem(read(false));
                    map.put(key, decodeItem(read(false)));
                }
                return map;
            }
            default: {
                // Any remaining major type (6) is a tag: the argument is the tag number and goes
                // on the item that follows; CborSimple constants drop it.
                CborValue tagged = decodeItem(read(false));
                tagged.setTag(argument);
                return tagged;
            }
        }
    }

    /**
     * Encodes a Map, Integer, Long, Byte (as an unsigned int), byte[], String or Boolean. Map keys
     * are sorted in CTAP2 canonical order: by major type, then encoded length, then bytes. A null
     * object gives no bytes at all; a null inside a map is CBOR null.
     */
    public static byte[] encode(Object object) throws CborException {
        return object == null ? new byte[0] : encodeItem(object);
    }

    private static byte[] encodeItem(Object object) throws CborException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encodeItem(out, object);
        return out.toByteArray();
    }

    private static void encodeItem(ByteArrayOutputStream out, Object object) throws CborException {
        if (object == null) {
            out.write(0xF6);
        } else if (object instanceof Integer || object instanceof Long) {
            // Both widths go through long, so one branch covers both.
            long value = ((Number) object).longValue();
            if (value >= 0) {
                writeHead(out, 0, value);
            } else {
                // Negatives use major 1 with -1 - value: -5 becomes argument 4, the single byte
                // 0x24; Long.MIN_VALUE maps to Long.MAX_VALUE without overflow.
                writeHead(out, 1, -1 - value);
            }
        } else if (object instanceof Byte) {
            // The 0xFF mask reads the byte as unsigned, so (byte) 0xFF is written as 255 (0x18
            // 0xFF), not -1.
            writeHead(out, 0, (Byte) object & 0xFF);
        } else if (object instanceof byte[]) {
            byte[] bytes = (byte[]) object;
            writeHead(out, 2, bytes.length);
            out.write(bytes, 0, bytes.length);
        } else if (object instanceof String) {
            byte[] bytes = ((String) object).getBytes(StandardCharsets.UTF_8);
            // The head holds the UTF-8 byte count, so "é" has length 2.
            writeHead(out, 3, bytes.length);
            out.write(bytes, 0, bytes.length);
        } else if (object instanceof Boolean) {
            out.write((Boolean) object ? 0xF5 : 0xF4);
        } else if (object instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) object;
            List<byte[][]> entries = new ArrayList<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Keys are encoded first because canonical order compares encoded keys, not Java
                // values.
                entries.add(new byte[][]{encodeItem(entry.getKey()), encodeItem(entry.getValue())});
            }
            // Example: keys 100 and 10 encode as 0x18 0x64 and 0x0A; both are major 0, so the
            // shorter 0x0A comes first. Any integer key sorts before any text key.
            Collections.sort(entries, (a, b) -> compareKeys(a[0], b[0]));
            writeHead(out, 5, entries.size());
            for (byte[][] entry : entries) {
                out.write(entry[0], 0, entry[0].length);
                out.write(entry[1], 0, entry[1].length);
            }
        } else {
            // Any other type, e.g. a List, is rejected.
            throw new CborException("Cannot encode " + object.getClass().getName());
        }
    }

    private static int compareKeys(byte[] a, byte[] b) {
        // Each encoded key has at least its head byte, so a[0] always exists.
        int majorA = (a[0] & 0xFF) >> 5;
        int majorB = (b[0] & 0xFF) >> 5;
        if (majorA != majorB) {
            return majorA - majorB;
        }
        // Within one major type, a shorter encoding comes first, so 23 (0x17) precedes 24 (0x18
        // 0x18).
        if (a.length != b.length) {
            return a.length - b.length;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                // Bytes compare as unsigned, so 0x80 sorts after 0x7F.
                return (a[i] & 0xFF) - (b[i] & 0xFF);
            }
        }
        return 0;
    }

    /**
     * Writes the major type with its argument in the shortest form.
     */
    private static void writeHead(ByteArrayOutputStream out, int major, long argument) {
        int type = major << 5;
        // For major 0: 23 is 0x17, 200 is 0x18 0xC8, and 500 is 0x19 0x01 0xF4.
        if (argument < 24) {
            out.write(type | (int) argument);
        } else if (argument <= 0xFF) {
            out.write(type | 24);
            out.write((int) argument);
        } else if (argument <= 0xFFFF) {
            out.write(type | 25);
            // write(int) keeps only the low 8 bits, so the shifted values need no mask.
            out.write((int) (argument >> 8));
            out.write((int) argument);
        } else if (argument <= 0xFFFFFFFFL) {
            out.write(type | 26);
            for (int shift = 24; shift >= 0; shift -= 8) {
                out.write((int) (argument >> shift));
            }
        } else {
            out.write(type | 27);
            for (int shift = 56; shift >= 0; shift -= 8) {
                out.write((int) (argument >> shift));
            }
        }
    }

    /**
     * Converts a decoded item: integers to Integer (Long when out of int range), bytes to byte[],
     * text to String, booleans to Boolean, arrays to List, maps to Map, null and undefined to null.
     */
    private static Object toJava(CborValue value) {
        if (value instanceof CborInt) {
            long number = ((CborInt) value).getValue();
            // The cast round trip tests whether the value fits in an int: 5 becomes Integer 5,
            // while 3000000000 stays a Long.
            return number == (int) number ? (Object) (int) number : (Object) number;
        } else if (value instanceof CborBytes) {
            return ((CborBytes) value).getBytes();
        } else if (value instanceof CborText) {
            return ((CborText) value).getValue();
        } else if (value instanceof CborBool) {
            // == works because CborBool always holds one of the shared CborSimple constants.
            return ((CborBool) value).getValue() == CborSimple.TRUE;
        } else if (value instanceof CborArray) {
            return toList((CborArray) value);
        } else if (value instanceof CborMap) {
            return toMap((CborMap) value);
        }
        // CborSimple null and undefined become Java null; tags are lost in the conversion.
        return null;
    }

    /**
     * @return the map's entries converted as toJava does; an empty map for null
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> toMap(CborMap map) {
        // LinkedHashMap keeps the entries in decoded order.
        Map<Object, Object> result = new LinkedHashMap<>();
        if (map != null) {
            for (CborValue key : map.keys()) {
                // Keys that become equal in Java, such as two text keys with the same string,
                // merge into one entry that keeps the later value.
                result.put(toJava(key), toJava(map.get(key)));
            }
        }
        return (Map<K, V>) result;
    }

    /**
     * @return the elements converted as toJava does; an empty list for null
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> toList(CborArray array) {
        List<Object> result = new ArrayList<>();
        if (array != null) {
            for (CborValue element : array.getValue()) {
                result.add(toJava(element));
            }
        }
        return (List<T>) result;
    }

    public static List<String> toStringList(CborArray array) {
        // Elements are not type-checked; a non-String element fails only when the caller reads it
        // as a String.
        return toList(array);
    }

    public static List<Integer> toIntegerList(CborArray array) {
        // Integers outside int range come back as Long, so reading one as Integer throws
        // ClassCastException.
        return toList(array);
    }
}
