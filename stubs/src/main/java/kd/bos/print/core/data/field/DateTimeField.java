// Stand-in for the host platform's date-time print field (its value prints as "yyyy-MM-dd HH:mm:ss...").
package kd.bos.print.core.data.field;

import java.sql.Timestamp;
import java.util.Date;

public class DateTimeField extends Field {
    public DateTimeField(Date value) {
        super(value == null ? null : new Timestamp(value.getTime()));
    }
}
