// Stand-in for ksoap2-android's org.ksoap2.serialization.Marshal: writes and reads the text of
// one XML schema type that the envelope does not handle itself.
package org.ksoap2.serialization;

public interface Marshal {

    /** The element text for the value. */
    String writeInstance(Object value);

    /** The value for the element text. */
    Object readInstance(String text);

    void register(SoapSerializationEnvelope envelope);
}
