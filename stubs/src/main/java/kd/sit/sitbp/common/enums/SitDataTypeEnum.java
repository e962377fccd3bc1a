// Stand-in for the shared tax library's data types of tax items (sitbs_datatype ids): a stored
// item value is converted to the type's value (a number, text or date); empty gives null.
package kd.sit.sitbp.common.enums;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;

public enum SitDataTypeEnum {
    NUMBER(1010L),
    AMOUNT(1020L),
    TEXT(1030L),
    DATE(1040L);

    private final long id;

    SitDataTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public static SitDataTypeEnum getEnumById(Long dataTypeId) {
        return Arrays.stream(values()).filter(type -> dataTypeId != null && type.id == dataTypeId).findFirst().orElse(null);
    }

    public Object convert(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        switch (this) {
            case NUMBER:
            case AMOUNT:
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
            case DATE:
                try {
                    return value instanceof java.util.Date ? value : new SimpleDateFormat("yyyy-MM-dd").parse(value.toString().trim());
                } catch (ParseException e) {
                    throw new IllegalArgumentException("Not a date: " + value);
                }
            default:
                return value.toString();
        }
    }
}
