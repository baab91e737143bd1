package com.pririvex.anysign.anysignjs.update;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Turns Android binary XML (the compiled AndroidManifest.xml of an apk) back into text XML.
 *
 * The binary file is a tree of chunks, each starting with a header of uint16 type, uint16 header
 * size and uint32 chunk size, all little-endian. The outer XML chunk holds a string pool (UTF-8 or
 * UTF-16), a resource map (attribute resource ids by string index) and the tree nodes: start and
 * end of a namespace, start and end of an element (with its attributes) and character data.
 *
 * Output rules, chosen so UpdateFromStorageReceiver can read the root tag with namespace
 * processing off and getAttributeValue(null, "versionName"):
 * <ul>
 * <li>attributes are written without their namespace prefix ("versionName", not
 * "android:versionName"); only when that name is already taken on the same element does the
 * prefix stay. Namespace declarations are kept as xmlns attributes on the element they start at;</li>
 * <li>typed values are written as aapt shows them: strings as they are, decimal and hex integers
 * ("0x0000000a"), booleans ("true"/"false"), references "@0x7f040001", attribute references
 * "?0x01010036", colors "#aarrggbb", floats, dimensions ("16.0dip") and fractions ("50.0%");</li>
 * <li>everything outside printable ASCII is written as a character reference, so the text reads
 * the same whatever charset it is turned into bytes with.</li>
 * </ul>
 * Bytes that are not binary XML, or that hold no element, give "". A file cut short keeps what was
 * read and closes the elements still open.
 */
public final class AndroidXMLDecompress {
    private static final String TAG = "ANYSIGN_UPDT";

    private static final int RES_NULL_TYPE = 0x0000;
    private static final int RES_STRING_POOL_TYPE = 0x0001;
    private static final int RES_XML_TYPE = 0x0003;
    private static final int RES_XML_START_NAMESPACE_TYPE = 0x0100;
    private static final int RES_XML_END_NAMESPACE_TYPE = 0x0101;
    private static final int RES_XML_START_ELEMENT_TYPE = 0x0102;
    private static final int RES_XML_END_ELEMENT_TYPE = 0x0103;
    private static final int RES_XML_CDATA_TYPE = 0x0104;
    private static final int RES_XML_RESOURCE_MAP_TYPE = 0x0180;

    private static final int UTF8_FLAG = 1 << 8;
    private static final int NO_INDEX = 0xFFFFFFFF;

    private static final int TYPE_NULL = 0x00;
    private static final int TYPE_REFERENCE = 0x01;
    private static final int TYPE_ATTRIBUTE = 0x02;
    private static final int TYPE_STRING = 0x03;
    private static final int TYPE_FLOAT = 0x04;
    private static final int TYPE_DIMENSION = 0x05;
    private static final int TYPE_FRACTION = 0x06;
    private static final int TYPE_DYNAMIC_REFERENCE = 0x07;
    private static final int TYPE_DYNAMIC_ATTRIBUTE = 0x08;
    private static final int TYPE_INT_DEC = 0x10;
    private static final int TYPE_INT_HEX = 0x11;
    private static final int TYPE_INT_BOOLEAN = 0x12;
    private static final int TYPE_FIRST_COLOR_INT = 0x1c;
    private static final int TYPE_LAST_COLOR_INT = 0x1f;

    private static final String[] DIMENSION_UNITS = {"px", "dip", "sp", "pt", "in", "mm"};
    private static final float[] RADIX_MULTS = {
            1.0f / (1 << 8), 1.0f / (1 << 15), 1.0f / (1 << 23), 1.0f / (1L << 31)};

    /**
     * Names of common manifest attributes, used when a file keeps only the resource id of an
     * attribute and an empty name.
     */
    private static final Map<Integer, String> KNOWN_ATTRS = new HashMap<>();

    static {
        KNOWN_ATTRS.put(0x01010003, "name");
        KNOWN_ATTRS.put(0x0101021b, "versionCode");
        KNOWN_ATTRS.put(0x0101021c, "versionName");
        KNOWN_ATTRS.put(0x0101020c, "minSdkVersion");
        KNOWN_ATTRS.put(0x01010270, "targetSdkVersion");
        KNOWN_ATTRS.put(0x01010001, "label");
        KNOWN_ATTRS.put(0x01010002, "icon");
        KNOWN_ATTRS.put(0x01010000, "theme");
        KNOWN_ATTRS.put(0x01010010, "exported");
        KNOWN_ATTRS.put(0x0101000e, "enabled");
        KNOWN_ATTRS.put(0x01010006, "permission");
        KNOWN_ATTRS.put(0x01010024, "value");
    }

    private AndroidXMLDecompress() {
    }

    public static String decompressXML(byte[] xml) {
        if (xml == null || xml.length < 8)
            return "";
        try {
            return new Decoder(xml).decode();
        } catch (RuntimeException e) {
            Log.e(TAG, "AndroidXMLDecompress: cannot read binary XML: " + e.toString());
            return "";
        }
    }

    /**
     * Thrown for data that does not follow the format.
     */
    private static final class FormatException extends RuntimeException {
        FormatException(String message) {
            super(message);
        }
    }

    private static final class Decoder {
        private final byte[] buf;
        private final int end;
        private String[] strings = new String[0];
        private int[] resourceIds = new int[0];
        private final StringBuilder out = new StringBuilder();
        private final Deque<String> openTags = new ArrayDeque<>();
        /** namespace uri -> prefix, for every namespace in scope */
        private final Map<String, String> prefixes = new HashMap<>();
        /** declarations waiting for the next start tag, as prefix and uri pairs */
        private final List<String[]> pendingNamespaces = new ArrayList<>();
        private boolean tagOpen = false;
        private int elements = 0;

        Decoder(byte[] buf) {
            this.buf = buf;
            int declared;
            if (u16(0) != RES_XML_TYPE)
                throw new FormatException("not binary XML, type 0x" + Integer.toHexString(u16(0)));
            int headerSize = u16(2);
            declared = i32(4);
            if (headerSize < 8 || declared < headerSize)
                throw new FormatException("bad XML chunk header");
            // A cut-short file declares more than it holds; read what is there.
            this.end = (int) Math.min((long) declared & 0xFFFFFFFFL, buf.length);
        }

        String decode() {
            out.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            int pos = u16(2);
            while (pos + 8 <= end) {
                int type = u16(pos);
                int headerSize = u16(pos + 2);
                long size = (long) i32(pos + 4) & 0xFFFFFFFFL;
                if (headerSize < 8 || size < headerSize)
                    throw new FormatException("bad chunk header at " + pos);
                if (pos + size > end) {
                    Log.w(TAG, "AndroidXMLDecompress: data ends inside a chunk at " + pos);
                    break;
                }
                readChunk(type, pos, headerSize, (int) size);
                pos += (int) size;
            }
            if (elements == 0)
                return "";
            closeStartTag(false);
            while (!openTags.isEmpty()) {
                out.append("</").append(openTags.pop()).append(">\n");
            }
            return out.toString();
        }

        private void readChunk(int type, int pos, int headerSize, int size) {
            switch (type) {
                case RES_STRING_POOL_TYPE:
                    readStringPool(pos, headerSize, size);
                    break;
                case RES_XML_RESOURCE_MAP_TYPE: {
                    int count = (size - headerSize) / 4;
                    resourceIds = new int[count];
                    for (int i = 0; i < count; i++)
                        resourceIds[i] = i32(pos + headerSize + i * 4);
                    break;
                }
                case RES_XML_START_NAMESPACE_TYPE: {
                    String prefix = string(i32(pos + headerSize));
                    String uri = string(i32(pos + headerSize + 4));
                    if (uri != null) {
                        if (!isXmlName(prefix))
                            prefix = "ns" + prefixes.size();
                        prefixes.put(uri, prefix);
                        pendingNamespaces.add(new String[]{prefix, uri});
                    }
                    break;
                }
                case RES_XML_END_NAMESPACE_TYPE:
                    // Prefixes stay known; later elements of the file may still use them.
                    break;
                case RES_XML_START_ELEMENT_TYPE:
                    readStartElement(pos + headerSize);
                    break;
                case RES_XML_END_ELEMENT_TYPE:
                    readEndElement(pos + headerSize);
                    break;
                case RES_XML_CDATA_TYPE: {
                    String text = string(i32(pos + headerSize));
                    if (text != null && !openTags.isEmpty()) {
                        closeStartTag(true);
                        out.append(escape(text, false));
                    }
                    break;
                }
                case RES_NULL_TYPE:
                default:
                    // Unknown chunks are skipped by their size.
                    break;
            }
        }

        private void readStringPool(int pos, int headerSize, int size) {
            int count = i32(pos + 8);
            int flags = i32(pos + 16);
            int stringsStart = i32(pos + 20);
            if (count < 0 || headerSize + (long) count * 4 > size)
                throw new FormatException("bad string pool");
            boolean utf8 = (flags & UTF8_FLAG) != 0;
            strings = new String[count];
            for (int i = 0; i < count; i++) {
                int offset = pos + stringsStart + i32(pos + headerSize + i * 4);
                if (offset < pos || offset >= pos + size)
                    throw new FormatException("string " + i + " is outside its pool");
                strings[i] = utf8 ? utf8String(offset) : utf16String(offset);
            }
        }

        private String utf8String(int offset) {
            // the length in UTF-16 units, then the length in bytes, each in one or two bytes
            int p = offset;
            int b = u8(p++);
            if ((b & 0x80) != 0)
                p++;
            int length = u8(p++);
            if ((length & 0x80) != 0)
                length = ((length & 0x7F) << 8) | u8(p++);
            check(p, length);
            return new String(buf, p, length, java.nio.charset.StandardCharsets.UTF_8);
        }

        private String utf16String(int offset) {
            // the length in UTF-16 units, in one or two uint16
            int p = offset;
            int length = u16(p);
            p += 2;
            if ((length & 0x8000) != 0) {
                length = ((length & 0x7FFF) << 16) | u16(p);
                p += 2;
            }
            check(p, length * 2);
            char[] chars = new char[length];
            for (int i = 0; i < length; i++)
                chars[i] = (char) u16(p + i * 2);
            return new String(chars);
        }

        private void readStartElement(int ext) {
            String name = string(i32(ext + 4));
            if (!isXmlName(name))
                throw new FormatException("element without a readable name");
            int attributeStart = u16(ext + 8);
            int attributeSize = u16(ext + 10);
            int attributeCount = u16(ext + 12);
            if (attributeSize < 20 && attributeCount > 0)
                throw new FormatException("bad attribute size");

            closeStartTag(true);
            indent();
            out.append('<').append(name);
            for (String[] ns : pendingNamespaces) {
                out.append(" xmlns:").append(ns[0]).append("=\"")
                        .append(escape(ns[1], true)).append('"');
            }
            pendingNamespaces.clear();

            Set<String> used = new HashSet<>();
            for (int i = 0; i < attributeCount; i++) {
                int a = ext + attributeStart + i * attributeSize;
                String attrName = attributeName(i32(a + 4));
                if (attrName == null)
                    continue;
                if (!used.add(attrName)) {
                    // The plain name is taken, so this one keeps its namespace prefix.
                    String uri = string(i32(a));
                    String prefix = uri == null ? null : prefixes.get(uri);
                    if (prefix == null || !used.add(prefix + ":" + attrName))
                        continue;
                    attrName = prefix + ":" + attrName;
                }
                String value = attributeValue(i32(a + 8), u8(a + 15), i32(a + 16));
                out.append(' ').append(attrName).append("=\"").append(escape(value, true)).append('"');
            }
            openTags.push(name);
            tagOpen = true;
            elements++;
        }

        private void readEndElement(int ext) {
            if (openTags.isEmpty())
                throw new FormatException("end tag without a start tag");
            String name = openTags.pop();
            if (tagOpen) {
                out.append("/>\n");
                tagOpen = false;
            } else {
                indent();
                out.append("</").append(name).append(">\n");
            }
        }

        private String attributeName(int index) {
            String name = string(index);
            if ((name == null || name.isEmpty()) && index >= 0 && index < resourceIds.length) {
                int id = resourceIds[index];
                name = KNOWN_ATTRS.containsKey(id) ? KNOWN_ATTRS.get(id)
                        : String.format(Locale.ENGLISH, "attr_0x%08x", id);
            }
            return isXmlName(name) ? name : null;
        }

        private String attributeValue(int rawValue, int dataType, int data) {
            if (rawValue != NO_INDEX) {
                String raw = string(rawValue);
                if (raw != null)
                    return raw;
            }
            switch (dataType) {
                case TYPE_NULL:
                    return "";
                case TYPE_REFERENCE:
                case TYPE_DYNAMIC_REFERENCE:
                    return data == 0 ? "@null" : String.format(Locale.ENGLISH, "@0x%08x", data);
                case TYPE_ATTRIBUTE:
                case TYPE_DYNAMIC_ATTRIBUTE:
                    return String.format(Locale.ENGLISH, "?0x%08x", data);
                case TYPE_STRING: {
                    String s = string(data);
                    return s == null ? "" : s;
                }
                case TYPE_FLOAT:
                    return String.valueOf(Float.intBitsToFloat(data));
                case TYPE_DIMENSION: {
                    int unit = data & 0xF;
                    return complexToFloat(data) + (unit < DIMENSION_UNITS.length ? DIMENSION_UNITS[unit] : "");
                }
                case TYPE_FRACTION:
                    return complexToFloat(data) * 100 + ((data & 0xF) == 1 ? "%p" : "%");
                case TYPE_INT_DEC:
                    return String.valueOf(data);
                case TYPE_INT_HEX:
                    return String.format(Locale.ENGLISH, "0x%08x", data);
                case TYPE_INT_BOOLEAN:
                    return data != 0 ? "true" : "false";
                default:
                    if (dataType >= TYPE_FIRST_COLOR_INT && dataType <= TYPE_LAST_COLOR_INT)
                        return String.format(Locale.ENGLISH, "#%08x", data);
                    return String.format(Locale.ENGLISH, "0x%08x", data);
            }
        }

        private float complexToFloat(int complex) {
            return (complex & 0xFFFFFF00) * RADIX_MULTS[(complex >> 4) & 3];
        }

        /**
         * Ends a pending start tag with ">" when content or a child follows.
         */
        private void closeStartTag(boolean newLine) {
            if (tagOpen) {
                out.append(newLine ? ">\n" : ">");
                tagOpen = false;
            }
        }

        private void indent() {
            for (int i = 0; i < openTags.size(); i++)
                out.append("  ");
        }

        private String string(int index) {
            if (index < 0 || index >= strings.length)
                return null;
            return strings[index];
        }

        private void check(int pos, int length) {
            if (pos < 0 || length < 0 || pos + length > buf.length)
                throw new FormatException("read past the end at " + pos);
        }

        private int u8(int pos) {
            check(pos, 1);
            return buf[pos] & 0xFF;
        }

        private int u16(int pos) {
            check(pos, 2);
            return (buf[pos] & 0xFF) | ((buf[pos + 1] & 0xFF) << 8);
        }

        private int i32(int pos) {
            check(pos, 4);
            return (buf[pos] & 0xFF) | ((buf[pos + 1] & 0xFF) << 8)
                    | ((buf[pos + 2] & 0xFF) << 16) | ((buf[pos + 3] & 0xFF) << 24);
        }
    }

    /**
     * Names are written as they are, so only plain ASCII names are taken: a letter or "_", then
     * letters, digits, "_", "-" or ".".
     */
    private static boolean isXmlName(String name) {
        if (name == null || name.isEmpty())
            return false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean letter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_';
            boolean other = (c >= '0' && c <= '9') || c == '-' || c == '.';
            if (!(letter || (i > 0 && other)))
                return false;
        }
        return true;
    }

    /**
     * Escapes XML specials; everything outside printable ASCII becomes a character reference.
     * Control characters XML 1.0 cannot hold are dropped.
     */
    private static String escape(String s, boolean attribute) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); ) {
            int c = s.codePointAt(i);
            i += Character.charCount(c);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append(attribute ? "&quot;" : "\"");
                    break;
                case '\n':
                case '\r':
                case '\t':
                    if (attribute)
                        sb.append("&#").append(c).append(';');
                    else
                        sb.append((char) c);
                    break;
                default:
                    if (c < 0x20 || (c >= 0xD800 && c <= 0xDFFF) || c == 0xFFFE || c == 0xFFFF)
                        break;
                    if (c < 0x7F)
                        sb.append((char) c);
                    else
                        sb.append("&#x").append(Integer.toHexString(c)).append(';');
                    break;
            }
        }
        return sb.toString();
    }
}
