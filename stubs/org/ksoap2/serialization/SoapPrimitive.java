// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapPrimitive: the text of a reply
// element that holds no child elements, with the XML type it was given (xsd:string if none).
package org.ksoap2.serialization;

public class SoapPrimitive {
    private final String namespace;
    private final String name;
    private final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public String toString() {
        return value;
    }
}
