/*
 * Defines how each supported value class is written to and read back from the stream. Each
 * constant pairs a Java class name with the one-byte type id sent in config blocks. The writer
 * picks a constant by the value's class name, and the reader picks one by the received id. Values
 * are packed back to back with no length or separator, so each readValue must consume exactly the
 * bytes its writeValue produced. Several constants reuse the LONG, STRING, BOOLEAN or INTEGER
 * encoding, and names or ids with no match fall back to UNKNOWN.
 */
package com.brirodor.server.io.s2s;

import com.elsatra.FormatedDate;
import com.elsatra.FormatedDateTime;
import com.elsatra.FormatedTime;
import com.brirodor.server.cuc.runtime.VariableBool;
import com.brirodor.server.cuc.runtime.VariableCategorical;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

import org.joda.time.tz.FixedDateTimeZone;

public enum VarType {
    /**
     * Writes the text of toString, so it accepts any object, and UNKNOWN relies on that.
     */
    STRING(String.class.getName(), 1) {
        @Override
        public void writeValue(DataOutputStream dos, Object value) throws IOException {
            S2SUTFConverter.writeUTF(dos, value.toString());
        }

        @Override
        public Object readValue(DataInputStream dis) throws IOException {
            return S2SUTFConverter.readUTF(dis);
        }
    },
    /**
     * The fixed-width primitives use the big-endian DataOutputStream encodings: 1 byte for byte
     * and boolean, 2 for char and short, 4 for int and float, and 8 for long and double.
     */
    CHARACTER(Character.class.getName(), 2) {
        @Override
        public void writeValue(DataOutputStream dos, Object value) throws IOException {
            dos.writeChar((Character) value);
        }

        @Override
        public Object readValue(DataInputStream dis) throws IOException {
            return dis.readChar();
        }
    },
    BYTE(Byte.class.getName(), 3) {
        @Override
        public void writeValue(DataOutputStream dos, Object value) throws IOException {
            dos.writeByte((Byte) value);
        }

        @Override
        public Object readValue(DataInputStream dis) throws IOException {
            return dis.readByte();
        }
    },
    SHORT(Short.class.getName(), 4) {
        @Override
        public void writeValue(DataOutputStream dos, Object value) throws IOException {
            dos.writeShort((Short) value);
        }

        @Override
        public Object readValue(DataInputStream dis) throws IOException {
            return dis.readShort();
        }
    },
    INTEGER(Integer.class.getName(), 5) {
        @Override
        public void writeValue(DataOutputStream dos, Object value) throws IOException {
            dos.writeInt((Integer) value);
        }

        @Override
        public Object readValue(DataInputStream dis) throws IOException {
            return dis.readInt();
        }
    },
    LONG(Long.class.getName(), 6) {
        @Override
        public void writeValue(DataOutputStream dos, Object value) throws IOException {
            dos.writeLong((Long) value);
        }

        @Override
        public Object readValue(DataInputStream dis) throws IOException {
            return dis.readLong();
        }
    },
    DOUBLE(Double.class.getName(), 7) {
        @Override
        public void writeValue(DataOutputStream dos, Object value) throws IOException {
            dos.writeDouble((Double) value);
        }

        @Override
        public Object readValue(DataInputStream dis) throws IOException {
            return dis.readDouble();
        }
    },
    FLOAT(Float.class.getName(), 8) {
        @Override
        public void writeValue(DataOutputStream dos, Object value) throws IOException {
            dos.writeFloat((Float) value);
        }

        @Override
        public Object readValue(DataInputStream dis) throws IOException {
            return dis.readFloat();
        }
    },
    BOOLEAN(Boolean.class.getName(), 9) {
        @Override
        public void writeValue(DataOutputStream dos, Object value) throws IOException {
            dos.writeBoolean((Boolean) value);
        }

        @Override
        public Object readValue(DataInputStream dis) throws IOException {
            return dis.readBoolean();
        }
    },
    /**
     * The date-like types travel as the long from getTime and are rebuilt through their long
     * constructor, so only that value crosses the stream and nothing else the object holds is
     * sent.
     */
    FORMATED_DATE_TIME(FormatedDateTime.class.getName(), 10) {
        @Override
        public void writeValue(DataOutputStream dos, Object value) throws IOException {
            LONG.writeValue(dos, ((FormatedDateTime) value).getTime());
        }

        @Override
        public Object readValue(DataInputStream dis) throws IOException {
            return new FormatedDateTime((Long) LONG.readValue(dis));
        }
    },
    FORMATED_DATE(FormatedDate.class.getName(), 11) {
        @Override
        public void writeValue(DataOutputStream dos, Object value) throws IOException {
            LONG.writeValue(dos, ((FormatedDate) value).getTime());
        }

        @Override
        public Object readValue(DataInputStream dis) throws IOException {
            return new FormatedDate((Long) LONG.readValue(dis));
        }
    },
    FORMATED_TIME(FormatedTime.class.getName(), 12) {
        @Override
        public void writeValue(DataOutputStream dos, Object value) throws IOException {
            LONG.writeValue(dos, ((FormatedTime) value).getTime());
        }

        @Override
        public Object readValue(DataInputStream dis) throws IOException {
            return new FormatedTime((Long) LONG.readValue(dis));
        }
    },
    /**
     * Matching is by exact class name, so a Date subclass lands here only if no other constant
     * names its class, and any subclass not listed goes to UNKNOWN.
     */
    DATE(Date.class.getName(), 13) {
        @Override
        public void writeValue(DataOutputStream dos, Object value) throws IOException {
            LONG.writeValue(dos, ((Date) value).getTime());
        }

        @Override
        public Object readValue(DataInputStream dis) throws IOException {
            return new Date((Long) LONG.readValue(dis));
        }
    },
    /**
     * Timestamp.getTime carries whole milliseconds only, so the finer nanosecond part does not
     * survive the round trip.
     */
    SQL_TIMESTAMP(java.sql.Timestamp.class.getName(), 14) {
        @Override
        public void writeValue(DataOutputStream dos, Object value) throws IOException {
            LONG.writeValue(dos, ((java.sql.Timestamp) value).getTime());
        }

        @Override
        public Object readValue(DataInputStream dis) throws IOException {
            return new java.sql.Timestamp((Long) LONG.readValue(dis));
        }
    },
    SQL_DATE(java.sql.Date.class.getName(), 15) {
        @Override
        public void writeValue(DataOutputStream dos, Object value) throws IOException {
            LONG.writeValue(dos, ((java.sql.Date) value).getTime());
        }

        @Override
        public Object readValue(DataInputStream dis) throws IOException {
            return new java.sql.Date((Long) LONG.readValue(dis));
        }
    },
    /**
     * Sent as the zone id text and rebuilt with forID. An id that forID rejects raises
     * IllegalArgumentException, which the reader reports as an IOException.
     */
    FIXED_DATE_TIME_ZONE(org.joda.time.tz.FixedDateTimeZone.class.getName(), 16) {
        @Override
        public void writeValue(DataOutputStream dos, Object value) throws IOException {
            STRING.writeValue(dos, ((org.joda.time.tz.FixedDateTimeZone) value).getID());
        }

        @Override
        public Object readValue(DataInputStream dis) throws IOException {
            return org.joda.time.tz.FixedDateTimeZone.forID((String) STRING.readValue(dis));
        }
    },
    /**
     * Reduced to a single boolean byte through toBoolean and rebuilt with valueOf.
     */
    VARIABLE_BOOL(VariableBool.Value.class.getName(), 17) {
        @Override
        public void writeValue(DataOutputStream dos, Object value) throws IOException {
            BOOLEAN.writeValue(dos, ((VariableBool.Value) value).toBoolean());
        }

        @Override
        public Object readValue(DataInputStream dis) throws IOException {
            return VariableBool.Value.valueOf((Boolean) BOOLEAN.readValue(dis));
        }
    },
    /**
     * Four fields are written back to back: the index as an int, then the id, the name and the
     * value-type name as strings. readValue takes them in the same order, and valueOf throws
     * IllegalArgumentException for a type name the receiving enum lacks.
     */
    VARIABLE_CATEGORICAL(VariableCategorical.Value.class.getName(), 18) {
        @Override
        public void writeValue(DataOutputStream dos, Object value) throws IOException {
            VariableCategorical.Value val = (VariableCategorical.Value) value;
            INTEGER.writeValue(dos, val.getIndex());
            STRING.writeValue(dos, val.getId());
            STRING.writeValue(dos, val.getName());
            STRING.writeValue(dos, val.getValueType().name());
        }

        @Override
        public Object readValue(DataInputStream dis) throws IOException {
            int idx = (Integer) INTEGER.readValue(dis);
            String id = (String) STRING.readValue(dis);
            String name = (String) STRING.readValue(dis);
            VariableCategorical.ValueType valueType = VariableCategorical.ValueType.valueOf((String) STRING.readValue(dis));
            return new VariableCategorical.Value(idx, id, name, valueType);
        }
    },
    /**
     * Fallback for class names and ids that have no match. The value is written as its toString
     * text and read back as a String, so the receiver gets text rather than the original type.
     */
    UNKNOWN("", 19) {
        @Override
        public void writeValue(DataOutputStream dos, Object value) throws IOException {
            STRING.writeValue(dos, value);
        }

        @Override
        public Object readValue(DataInputStream dis) throws IOException {
            return STRING.readValue(dis);
        }
    };

    /**
     * Compared case-insensitively against the runtime class name of a value being written.
     */
    private final String mClassName;
    /**
     * The ids 1 to 19 are all distinct, so get(int) matches at most one constant, and the id is
     * sent as one byte in the config block.
     */
    private final int mTypeId;

    VarType(String className, int id) {
        mClassName = className;
        mTypeId = id;
    }

    public abstract void writeValue(DataOutputStream dos, Object value) throws IOException;

    public abstract Object readValue(DataInputStream dis) throws IOException;

    /**
     * Linear scan over the constants. An unlisted id returns UNKNOWN instead of throwing, which is
     * why the reader decodes values of unrecognised types as text.
     */
    public static VarType get(int id) {
        for (VarType type : VarType.values()) {
            if (type.mTypeId == id) return type;
        }
        return UNKNOWN;
    }

    /**
     * Returns the first constant in declaration order whose class name matches, or UNKNOWN when
     * none does.
     */
    public static VarType get(String name) {
        for (VarType type : VarType.values()) {
            if (type.mClassName.equalsIgnoreCase(name)) return type;
        }
        return UNKNOWN;
    }

    public int getId() {
        return mTypeId;
    }
}
