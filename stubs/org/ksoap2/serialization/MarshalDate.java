// Stand-in for ksoap2-android's org.ksoap2.serialization.MarshalDate: java.util.Date as an
// xsd:dateTime in ISO 8601 form (written in UTC).
package org.ksoap2.serialization;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MarshalDate implements Marshal {

    public String writeInstance(Object value) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format((Date) value);
    }

    /** Text with an offset or "Z" keeps it; text without one is taken as UTC. */
    public Object readInstance(String text) {
        String s = text.trim();
        try {
            return Date.from(OffsetDateTime.parse(s).toInstant());
        } catch (RuntimeException withoutOffset) {
            return Date.from(LocalDateTime.parse(s).toInstant(ZoneOffset.UTC));
        }
    }

    public void register(SoapSerializationEnvelope envelope) {
        envelope.addMapping(envelope.xsd, "dateTime", Date.class, this);
    }
}
