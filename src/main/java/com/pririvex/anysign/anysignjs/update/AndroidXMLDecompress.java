package com.pririvex.anysign.anysignjs.update;

import android.util.Log;

import java.nio.charset.StandardCharsets;

/**
 * Turns Android binary XML (the compiled AndroidManifest.xml of an apk) back into text XML.
 *
 * The binary file is a tree of chunks, each starting with a header of uint16 type, uint16 header
 * size and uint32 chunk size, all little-endian. The outer XML chunk holds a string pool (UTF-8 or
 * UTF-16) and the tree nodes, among them the start and end of each element with its attributes.
 * Attributes are written without their namespace prefix ("versionName"), so the caller reads them
 * with namespace processing off. Bytes that are not binary XML, or hold no element, give "".
 */
public final class AndroidXMLDecompress {
    private static final String TAG = "ANYSIGN_UPDT";

    private static final int RES_STRING_POOL_TYPE = 0x0001;
    private static final int RES_XML_TYPE = 0x0003;
    private static final int RES_XML_START_ELEMENT_TYPE = 0x0102;
    private static final int RES_XML_END_ELEMENT_TYPE = 0x0103;

    private static final int UTF8_FLAG = 1 << 8;

    private static final int TYPE_REFERENCE = 0x01;
    private static final int TYPE_STRING = 0x03;
    private static final int TYPE_INT_HEX = 0x11;
    private static final int TYPE_INT_BOOLEAN = 0x12;

    private AndroidXMLDecompress() {
    }

    public static String decompressXML(byte[] xml) {
        try {
            if (u16(xml, 0) != RES_XML_TYPE)
                return "";
            StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            String[] strings = new String[0];
            int elements = 0;
            int end = Math.min(i32(xml, 4), xml.length);
            for (int pos = u16(xml, 2); pos + 8 <= end; pos += i32(xml, pos + 4)) {
                int type = u16(xml, pos);
                int body = pos + u16(xml, pos + 2);
                if (i32(xml, pos + 4) < 8)
                    return "";
                if (type == RES_STRING_POOL_TYPE) {
                    strings = readStringPool(xml, pos);
                } else if (type == RES_XML_START_ELEMENT_TYPE) {
                    out.append('<').append(strings[i32(xml, body + 4)]);
                    int attributeStart = u16(xml, body + 8);
                    int attributeSize = u16(xml, body + 10);
                    int attributeCount = u16(xml, body + 12);
                    for (int i = 0; i < attributeCount; i++) {
                        int a = body + attributeStart + i * attributeSize;
                        out.append(' ').append(strings[i32(xml, a + 4)]).append("=\"")
                                .append(escape(attributeValue(xml, a, strings))).append('"');
                    }
                    out.append(">\n");
                    elements++;
                } else if (type == RES_XML_END_ELEMENT_TYPE) {
                    out.append("</").append(strings[i32(xml, body + 4)]).append(">\n");
                }
            }
            return elements == 0 ? "" : out.toString();
        } catch (RuntimeException e) {
            Log.e(TAG, "AndroidXMLDecompress: cannot read binary XML: " + e.toString());
            return "";
        }
    }

    private static String[] readStringPool(byte[] xml, int pos) {
        int count = i32(xml, pos + 8);
        boolean utf8 = (i32(xml, pos + 16) & UTF8_FLAG) != 0;
        int stringsStart = pos + i32(xml, pos + 20);
        int offsets = pos + u16(xml, pos + 2);
        String[] strings = new String[count];
        for (int i = 0; i < count; i++) {
            int p = stringsStart + i32(xml, offsets + i * 4);
            if (utf8) {
                // the length in UTF-16 units, then the length in bytes, each in one or two bytes
                if ((xml[p++] & 0x80) != 0)
                    p++;
                int length = xml[p++] & 0xFF;
                if ((length & 0x80) != 0)
                    length = ((length & 0x7F) << 8) | (xml[p++] & 0xFF);
                strings[i] = new String(xml, p, length, StandardCharsets.UTF_8);
            } else {
                // the length in UTF-16 units, in one or two uint16
                int length = u16(xml, p);
                p += 2;
                if ((length & 0x8000) != 0) {
                    length = ((length & 0x7FFF) << 16) | u16(xml, p);
                    p += 2;
                }
                strings[i] = new String(xml, p, length * 2, StandardCharsets.UTF_16LE);
            }
        }
        return strings;
    }

    /**
     * The raw string when the attribute has one, else its typed value: a string, a reference
     * "@0x7f040001", a hex or decimal integer, or a boolean.
     */
    private static String attributeValue(byte[] xml, int a, String[] strings) {
        int raw = i32(xml, a + 8);
        if (raw >= 0 && raw < strings.length)
            return strings[raw];
        int data = i32(xml, a + 16);
        switch (xml[a + 15] & 0xFF) {
            case TYPE_STRING:
                return strings[data];
            case TYPE_REFERENCE:
                return String.format("@0x%08x", data);
            case TYPE_INT_HEX:
                return String.format("0x%08x", data);
            case TYPE_INT_BOOLEAN:
                return data != 0 ? "true" : "false";
            default:
                return String.valueOf(data);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static int u16(byte[] xml, int pos) {
        return (xml[pos] & 0xFF) | ((xml[pos + 1] & 0xFF) << 8);
    }

    private static int i32(byte[] xml, int pos) {
        return u16(xml, pos) | (u16(xml, pos + 2) << 16);
    }
}
