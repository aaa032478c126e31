package com.calnera.util;

import com.calnera.client.fcs.Mime64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Values kept as the text of a named child element, XML text output, and zlib compression of
 * XML text (UTF-8).
 */
public class MxXMLUtils {
    private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    /**
     * Sets the text of the first child named tag, adding the child if there is none. A null
     * value gives an empty text.
     */
    public static void setElementValue(final Element parent, final String tag, final String value) {
        Element child = parent.getChild(tag);
        if (child == null) {
            child = new Element(tag);
            parent.addContent(child);
        }
        child.setText(value == null ? "" : value);
    }

    public static void setElementValue(final Element parent, final String tag, final long value) {
        setElementValue(parent, tag, String.valueOf(value));
    }

    public static void setElementValue(final Element parent, final String tag, final boolean value) {
        setElementValue(parent, tag, String.valueOf(value));
    }

    /**
     * Stores the value as Mime64 of its Java serialization; null gives an empty text.
     */
    public static void setElementValue(final Element parent, final String tag, final Serializable value) throws IOException {
        String text = "";
        if (value != null) {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            text = Mime64.encode(bytes.toByteArray());
        }
        setElementValue(parent, tag, text);
    }

    /**
     * The text of the first child named tag, or "" when the parent or the child is missing.
     */
    public static String getElementValue(final Element parent, final String tag) {
        final Element child = parent == null ? null : parent.getChild(tag);
        return child == null ? "" : child.getText();
    }

    /** -1 when the child is missing or its text is not a number. */
    public static long getElementValueLong(final Element parent, final String tag) {
        try {
            return Long.parseLong(getElementValue(parent, tag).trim());
        }
        catch (NumberFormatException e) {
            return -1L;
        }
    }

    /** True when the text is "true" in any case; false when the child is missing. */
    public static boolean getElementValueBoolean(final Element parent, final String tag) {
        return "true".equalsIgnoreCase(getElementValue(parent, tag).trim());
    }

    /**
     * The object stored by setElementValue(Element, String, Serializable), or null when the child
     * is missing, empty or does not hold one.
     */
    public static Object getElementValueObject(final Element parent, final String tag) {
        final String text = getElementValue(parent, tag);
        if (text.trim().isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Mime64.decode(text)))) {
            return in.readObject();
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * The element as XML text, its content kept as is. With withDeclaration the text starts with
     * an XML declaration, making it a document of its own.
     */
    public static String toString(final Element e, final boolean withDeclaration) {
        final String xml = new XMLOutputter(Format.getRawFormat()).outputString(e);
        return withDeclaration ? XML_DECLARATION + xml : xml;
    }

    public static byte[] deflate(final String xml) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    public static String inflate(final byte[] data) throws IOException {
        return new String(inflateToByteArray(data), StandardCharsets.UTF_8);
    }

    public static byte[] inflateToByteArray(final byte[] data) throws IOException {
        try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }

    /**
     * Joins a base URL and a page with one "/". A page that is an absolute URL is returned as is;
     * no page gives "".
     */
    public static String buildURL(final String base, final String page) {
        if (page == null || page.isEmpty()) {
            return "";
        }
        if (page.contains("://") || base == null || base.isEmpty()) {
            return page;
        }
        if (base.endsWith("/") && page.startsWith("/")) {
            return base + page.substring(1);
        }
        if (base.endsWith("/") || page.startsWith("/")) {
            return base + page;
        }
        return base + "/" + page;
    }
}
