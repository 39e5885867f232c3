// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapObject: a named element with ordered,
// named properties. A request's SoapObject is written by SoapSerializationEnvelope; a reply is read
// into SoapObjects (elements with children, or empty ones, named "anyType") and SoapPrimitives
// (elements holding text).
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {

    protected String namespace;
    protected String name;
    protected ArrayList<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        properties.add(propertyInfo);
        return this;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo propertyInfo = new PropertyInfo();
        propertyInfo.name = name;
        propertyInfo.type = value == null ? PropertyInfo.OBJECT_CLASS : value.getClass();
        propertyInfo.value = value;
        return addProperty(propertyInfo);
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public Object getProperty(int index) {
        return properties.get(index).getValue();
    }

    private PropertyInfo find(String name) {
        for (PropertyInfo propertyInfo : properties) {
            if (name.equals(propertyInfo.getName())) {
                return propertyInfo;
            }
        }
        return null;
    }

    public boolean hasProperty(String name) {
        return find(name) != null;
    }

    /** The value of the first property of that name; throws when there is none. */
    public Object getProperty(String name) {
        PropertyInfo propertyInfo = find(name);
        if (propertyInfo == null) {
            throw new RuntimeException("illegal property: " + name);
        }
        return propertyInfo.getValue();
    }

    public String getPropertyAsString(String name) {
        return String.valueOf(getProperty(name));
    }

    /** "" instead of an exception when the property is absent. */
    public String getPropertySafelyAsString(String name) {
        PropertyInfo propertyInfo = find(name);
        if (propertyInfo == null || propertyInfo.getValue() == null) {
            return "";
        }
        return propertyInfo.getValue().toString();
    }

    /** The value when it is a primitive; "" when it is an element without text. */
    public Object getPrimitiveProperty(String name) {
        Object value = getProperty(name);
        if (value == null || value instanceof SoapObject) {
            return "";
        }
        return value;
    }

    /** The primitive's text, or "" when the property is absent or holds no text. */
    public String getPrimitivePropertySafelyAsString(String name) {
        PropertyInfo propertyInfo = find(name);
        if (propertyInfo == null || propertyInfo.getValue() == null || propertyInfo.getValue() instanceof SoapObject) {
            return "";
        }
        return propertyInfo.getValue().toString();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(name).append("{");
        for (PropertyInfo propertyInfo : properties) {
            sb.append(propertyInfo.getName()).append("=").append(propertyInfo.getValue()).append("; ");
        }
        return sb.append("}").toString();
    }
}
