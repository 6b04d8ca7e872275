package com.brirodor.dataformat.base24.iso;

import com.brirodor.dataformat.base24.TokenData;
import com.brirodor.dataformat.iso8583.IsoField;
import com.brirodor.dataformat.iso8583.IsoFieldDescription;

/**
 * Field description for ISO 8583 fields that contain token data.
 * 
 */
public class Base24IsoFieldDescription extends IsoFieldDescription<TokenData> {

    /**
     * Constructor.
     * 
     * @param description the field description that defines generic characteristics shared by all fields of the same type.
     * @param dataType the field data type.
     */
    public Base24IsoFieldDescription(IsoFieldDescription<?> description, Base24IsoDataType dataType) {
        // Takes index, description, length encoder and maximum length from the generic
        // description, and replaces only the data type with the token data type.
        super(description.getIndex(), description.getDescription(), dataType, description.getVariableLengthEncoder(), description.getMaxLength());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.brirodor.dataformat.iso8583.IsoFieldDescription#newField()
     */
    @Override
    public IsoBase24Field newField() {
        // Each call returns a new field bound to this description.
        return new IsoBase24Field(this);
    }

    /**
     * Field to contain token data.
     * 
     */
    private static final class IsoBase24Field extends IsoField<TokenData> {

        /**
         * Constructor.
         * 
         * @param description the field description.
         */
        public IsoBase24Field(Base24IsoFieldDescription description) {
            super(description);
        }
    }
}
