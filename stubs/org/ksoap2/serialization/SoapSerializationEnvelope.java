// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope: writes a
// SoapObject as the SOAP-encoded body (each property with its xsi:type, null as i:null) and reads
// the reply body into SoapObject / SoapPrimitive values.
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope extends SoapEnvelope {

    private static class Mapping {
        final String namespace;
        final String name;
        final Class<?> clazz;
        final Marshal marshal;

        Mapping(String namespace, String name, Class<?> clazz, Marshal marshal) {
            this.namespace = namespace;
            this.name = name;
            this.clazz = clazz;
            this.marshal = marshal;
        }
    }

    private final ArrayList<Mapping> mappings = new ArrayList<>();

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** Lets the marshal write values of clazz and read elements typed namespace:name. */
    public void addMapping(String namespace, String name, Class<?> clazz, Marshal marshal) {
        mappings.add(new Mapping(namespace, name, clazz, marshal));
    }

    @Override
    protected void writeBody(StringBuilder sb) {
        SoapObject request = (SoapObject) bodyOut;
        String prefix;
        if (dotNet) {
            // The service namespace becomes the default one, so the parameters fall in it too.
            sb.append('<').append(request.getName()).append(" xmlns=\"").append(escape(request.getNamespace())).append('"');
            prefix = "";
        } else {
            sb.append("<n0:").append(request.getName()).append(" xmlns:n0=\"").append(escape(request.getNamespace())).append('"');
            prefix = "n0:";
        }
        sb.append(" id=\"o0\" c:root=\"1\">");
        for (int i = 0; i < request.getPropertyCount(); i++) {
            PropertyInfo info = request.properties.get(i);
            writeProperty(sb, info.getName(), info.getValue());
        }
        sb.append("</").append(prefix).append(request.getName()).append('>');
    }

    private void writeProperty(StringBuilder sb, String name, Object value) {
        if (value == null) {
            // Null is written as i:null whatever the version in this stub, where ksoap2 writes
            // i:nil for a SOAP 1.2 envelope.
            sb.append('<').append(name).append(" i:null=\"true\" />");
            return;
        }
        String type;
        String text;
        if (value instanceof String) {
            type = "string";
            text = (String) value;
        } else if (value instanceof Integer) {
            type = "int";
            text = value.toString();
        } else if (value instanceof Long) {
            type = "long";
            text = value.toString();
        } else if (value instanceof Boolean) {
            type = "boolean";
            text = value.toString();
        } else {
            Mapping mapping = mappingFor(value.getClass());
            // A nested SoapObject, a Vector or a mapping outside the xsd namespace throws here in
            // this stub, where ksoap2 writes them as child elements or with that mapping's own
            // type prefix.
            if (mapping == null || !xsd.equals(mapping.namespace)) {
                throw new RuntimeException("Cannot serialize: " + value);
            }
            type = mapping.name;
            text = mapping.marshal.writeInstance(value);
        }
        sb.append('<').append(name).append(" i:type=\"d:").append(type).append("\">")
                .append(escape(text)).append("</").append(name).append('>');
    }

    private Mapping mappingFor(Class<?> clazz) {
        for (Mapping mapping : mappings) {
            if (mapping.clazz.isAssignableFrom(clazz)) {
                return mapping;
            }
        }
        return null;
    }

    private Mapping mappingFor(String namespace, String name) {
        for (Mapping mapping : mappings) {
            if (mapping.name.equals(name) && mapping.namespace.equals(namespace)) {
                return mapping;
            }
        }
        return null;
    }

    /** A SOAP Fault is reported as an IOException carrying its faultstring. */
    @Override
    protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            bodyIn = null;
            return;
        }
        // A Fault throws at once in this stub as a plain IOException, leaving bodyIn as it was;
        // ksoap2 stores a SoapFault in bodyIn and throws it from getResponse.
        if ("Fault".equals(parser.getName()) && env.equals(parser.getNamespace())) {
            SoapObject fault = (SoapObject) read(parser, true);
            throw new IOException("SOAP fault: " + fault.getPropertySafelyAsString("faultstring"));
        }
        bodyIn = read(parser, true);
    }

    /**
     * Reads the element at the parser's start tag. One with child elements becomes a SoapObject
     * (named after the element at the top, "anyType" below), one with text a SoapPrimitive (or the
     * marshal's value for its xsi:type), an empty one an empty "anyType" SoapObject, and one marked
     * nil null.
     */
    private Object read(XmlPullParser parser, boolean top) throws IOException, XmlPullParserException {
        String namespace = parser.getNamespace();
        if ("true".equals(parser.getAttributeValue(xsi, "nil")) || "true".equals(parser.getAttributeValue(xsi, "null"))) {
            skip(parser);
            return null;
        }
        String typeNamespace = xsd;
        String typeName = "string";
        String type = parser.getAttributeValue(xsi, "type");
        if (type != null) {
            int colon = type.indexOf(':');
            typeName = type.substring(colon + 1);
            typeNamespace = parser.getNamespace(colon < 0 ? "" : type.substring(0, colon));
        }

        SoapObject object = top ? new SoapObject(namespace, parser.getName()) : null;
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                if (object == null) {
                    object = new SoapObject(namespace, "anyType");
                }
                PropertyInfo info = new PropertyInfo();
                info.name = parser.getName();
                info.namespace = parser.getNamespace();
                info.value = read(parser, false);
                info.type = info.value == null ? PropertyInfo.OBJECT_CLASS : info.value.getClass();
                object.addProperty(info);
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", parser, null);
            }
        }
        if (object != null) {
            return object;
        }
        if (text.length() == 0) {
            return new SoapObject(namespace, "anyType");
        }
        Mapping mapping = typeNamespace == null ? null : mappingFor(typeNamespace, typeName);
        if (mapping != null) {
            return mapping.marshal.readInstance(text.toString());
        }
        return new SoapPrimitive(typeNamespace, typeName, text.toString());
    }
}
