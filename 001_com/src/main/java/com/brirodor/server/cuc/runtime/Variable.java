package com.brirodor.server.cuc.runtime;

import com.brirodor.cucrt.CalcUnitOutOfRangeException;

/**
 * Representation of a Variable (superclass).
 * A Variable can be, for example, one of the following:<ul>
 *   <li>{@link VariableBool boolean}</li>
 *   <li>{@link VariableCategorical categorical}</li>
 *   <li>{@link VariableDouble numeric}</li>
 *   <li>{@link VariableString string}</li>
 * </ul>
 */
public abstract class Variable
{
/**
 * The datatypes of a Variable.
 */
public static enum Datatype
    {
    /** invalid type */
    UNKNOWN  ("DT_UNKNOWN",   -1),

    /** standard type  */
    STRING   ("DT_STRING",     0),
    /** basic numeric type */
    MATRIX   ("DT_MATRIX",     8),

    /** basic numeric type */
    DOUBLE   ("DT_DOUBLE",     1),
    /** numeric subtype */
    U32      ("DT_U32",        2),
    /** numeric subtype */
    U16      ("DT_U16",        3),

    /** categorical = U16 with meta info type */
    U16CAT   ("DT_U16CAT",     4),

    /** boolean subtype */
    U8       ("DT_U8",         9),
    /** boolean = U8 with meta info type */
    BOOL     ("DT_BOOL",      10),
    
    /** meta info type */
    TIME     ("DT_TIME",       5),
    /** meta info type */
    DATE     ("DT_DATE",       6),
    /** meta info type */
    DATETIME ("DT_DATETIME",   7);

    /**
     * The declaration order differs from the native ids, e.g. MATRIX is declared third but has id
     * 8. Use getType(), never ordinal(), when talking to the runtime.
     */
    private final String mName;
    private final int    mType;

    /** Constructor. */
    private Datatype(String name, int type)
        {
        mName = name;
        mType = type;
        }

    /**
     * Get the name of this Datatype.
     * 
     * @return the name of this Datatype
     */
    public String getName()
        {
        return mName;
        }

    /**
     * Get the internal id of this Datatype.
     * 
     * @return the id of this Datatype
     */
    public int getType()
        {
        return mType;
        }

    /**
     * Textual representation of this Datatype.
     * 
     * @return the representation of this Datatype as a String
     */
    @Override
    public String toString()
        {
        return mName;
        }

    } // end of enum Datatype

/**
 * Generate a Variable for a specified index and instance of a calculation unit.
 * 
 * @param  cucrt   the calculation unit instance for which a Variable will be
 *                 created
 * @param  index   the index of the Variable to be created
 * 
 * @return a Variable instance, or {@code null} for an unknown datatype
 */
public static Variable getInstance(CucRuntime cucrt, final int index)
    {
    // The assert runs only with assertions enabled. Otherwise a null runtime fails with
    // NullPointerException on the next line.
    assert cucrt != null;

    Variable result = null;

    // Native id 10 maps to VariableBool and 9 to VariableU8. UNKNOWN (-1) and any id not listed
    // here return null, so callers must check the result.
    switch(cucrt.getVarDataType(index))
        {
        case 0 :  /*DT_STRING = 0 */
            result = new VariableString(cucrt, index, Datatype.STRING);
            break;

        case 1 :  /* DT_DOUBLE = 1 */
            result = new VariableDouble(cucrt, index, Datatype.DOUBLE);
            break;

        case 2 :  /* DT_U32 = 2 */
            result = new VariableU32(cucrt, index, Datatype.U32);
            break;

        case 3 :  /* DT_U16 = 3 */
            result = new VariableU16(cucrt, index, Datatype.U16);
            break;

        case 4 :  /* DT_U16 +C = 4 */
            result = new VariableCategorical(cucrt, index, Datatype.U16CAT);
            break;

        case 10: /* DT_U8 + C = 10 */
            result = new VariableBool(cucrt, index, Datatype.BOOL);
            break;

        case 5 :  /* DT_TIME = 5 */
            result = new VariableTime(cucrt, index, Datatype.TIME);
            break;

        case 6 :  /* DT_DATE = 6 */
            result = new VariableDate(cucrt, index, Datatype.DATE);
            break;

        case 7 :  /* DT_DATETIME = 7 */
            result = new VariableDateTime(cucrt, index, Datatype.DATETIME);
            break;

        case 8 : /* DT_MATRIX = 8 */
            result = new VariableMatrix(cucrt, index, Datatype.MATRIX);
            break;

        case 9 :  /* DT_U8 = 9  */
            result = new VariableU8(cucrt, index, Datatype.U8);
            break;

        default:
            break;
        }

    return(result);
    }


private final Datatype mType;
private final String mId;
private final String mName;
/**
 * Subclasses use the index to address the native variable. The Variable keeps no runtime
 * reference, so every access needs a runtime passed in.
 */
protected final int mIndex;

/**
 * generates a Variable substituted by a real calculation unit object.
 * 
 * @param cucrt  the specified instance of a calculation unit
 * @param index  the index of the specified Variable
 * @param type   the type of the object to be generated
 */
protected Variable(CucRuntime cucrt, int index, Datatype type)
    {
    if (cucrt == null)
        {
        throw new NullPointerException("cannot initialize variable: no CalcUnit instance");
        }

    // The index must satisfy 0 <= index < getVariableCount() of the given runtime. It is checked
    // once, here, and not again by later calls.
    if ((index < 0) || (index >= cucrt.getVariableCount()))
        {
        throw new IllegalStateException("cannot initialize variable: index [" + index
                                        + "] is not on the I/O interface of the CalcUnit instance");
        }

    // get the variable id and name
    mId = cucrt.getVarNameID(index);
    mName = cucrt.getVarName(index);

    mIndex = index;
    mType = type;
    }

/**
 * Retrieve the index of this Variable.
 * 
 * @return the index of this Variable
 */
public int getIndex()
    {
    return mIndex;
    }

/**
 * Retrieve the id of this Variable.
 * 
 * @return the id of this Variable
 */
public String getID()
    {
    return mId;
    }

/**
 * Retrieve the name of this Variable.
 * 
 * @return the name of this Variable
 */
public String getName()
    {
    return mName;
    }

/**
 * Retrieve the datatype of this Variable.
 * 
 * @return the datatype of this Variable
 */
public Datatype getType()
    {
    return mType;
    }

/**
 * Retrieve the minimum value of this Variable.
 * 
 * @param cucrt  the specified calculation unit instance
 * 
 * @return the minimum value of this Variable
 */
public double getMin(CucRuntime cucrt)
    {
    // The value is read from whichever runtime is passed, which may differ from the one used at
    // construction, e.g. a copy made with the copy constructor.
    return cucrt.getVarRangeMin(mIndex);
    }

/**
 * Retrieve the maximum value of this Variable.
 * 
 * @param cucrt  the specified calculation unit instance
 * 
 * @return the maximum value of this Variable
 */
public double getMax(CucRuntime cucrt)
    {
    return cucrt.getVarRangeMax(mIndex);
    }

/**
 * Check whether the value of this Variable is default.
 * 
 * @param cucrt  the specified calculation unit instance
 * 
 * @return {@code true} if the value is default, {@code false} otherwise
 */
public boolean isDefault(CucRuntime cucrt)
    {
    return cucrt.isDefault(mIndex);
    }

/**
 * Set the value of this Variable.
 * The type of the value may vary depending on which implemented subclass is referenced.
 * 
 * @param cucrt  the specified calculation unit instance
 * @param value  the value to be set <br>
 *               There are different types of values: <ul>
 *                <li>{@link VariableBool boolean} Value</li>
 *                <li>{@link VariableCategorical Integer}</li>
 *                <li>{@link VariableDouble Double}</li>
 *                <li>{@link VariableString String}</li>
 *                <li>{@link VariableMatrix Matrix}</li>
 *               </ul>
 *               Calling this method on a wrong value will cause a
 *               {@link IncompatibleTypeException}.<br>
 *               Trying to pass illegal content will cause a
 *               {@link CalcUnitOutOfRangeException}.
 * 
 * @throws CalcUnitOutOfRangeException if an illegal value is set
 * @throws IncompatibleTypeException   if the wrong type was specified
 */
public abstract void 
setValue(CucRuntime cucrt, Object value) throws CalcUnitOutOfRangeException, IncompatibleTypeException;

/**
 * Get the current value of the underlying calculation engine variable.
 * 
 * @param cucrt  the specified calculation unit instance
 * 
 * @return the value of the underlying calculation engine variable
 */
public abstract Object getValue(CucRuntime cucrt);

@Override
public String toString()
    {
    StringBuilder sb = new StringBuilder();

    sb.append("ID=").append(mId);
    sb.append(", name=").append(mName);
    sb.append(", type=").append(mType);
    sb.append(", index=").append(mIndex);

    return sb.toString();
    }

@Override
public boolean equals(Object obj)
    {
    // check that the variant objects are of the same type ...
    if (!(obj instanceof Variable))
        {
        return false;
        }

    Variable var = (Variable)obj;

    // check their variable ids for equality
    if (!mId.equals(var.getID()))
        {
        return false;
        }

    // check their data types for equality
    if (mType != var.getType())
        {
        return false;
        }

    return true;
    }

@Override
public int hashCode()
    {
    // The result is 31 * (31 * 17 + idHash) + typeHash. Enum hashCode is identity-based, so hash
    // values differ between JVM runs and must not be persisted.
    int hash = 17; /* prime */

    // mId is dereferenced here and in equals, so both require a non-null id.
    hash = (31 * hash) + mId.hashCode();
    hash = (31 * hash) + mType.hashCode();

    return hash;
    }

} // end of abstract class Variable
