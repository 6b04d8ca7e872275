package com.brirodor.server.cuc.runtime;

/**
 * Representation of a boolean variant Variable.
 */
public class VariableBool extends Variable
{
/**
 * Representation of a boolean variant
 */
public static class Value
    {
    /**
     * These two instances are shared: valueOf always returns one of them, so getValue never
     * allocates a new one.
     */
    private final static Value TRUE = new Value(true);

    private final static Value FALSE = new Value(false);

    private final boolean value;

    private Value(boolean value)
        {
        this.value = value;
        }

    public static Value valueOf(boolean value)
        {
        return (value ? TRUE : FALSE);
        }

    @Override
    public String toString()
        {
        // "1" and "0" match what setValue accepts, so a value round-trips through its string form.
        return (value ? "1" : "0");
        }

    @Override
    public boolean equals(Object obj)
        {
        if (obj instanceof Value)
            {
            return (((Value)obj).value == value);
            }

        return false;
        }

    @Override
    public int hashCode()
        {
        return Boolean.valueOf(value).hashCode();
        }

    public boolean toBoolean()
        {
        return value;
        }
    } // end of inner Value class


protected VariableBool(CucRuntime cucrt, int index, Variable.Datatype type)
    {
    super(cucrt, index, type);
    }

/**
 * Set the value of this Variable.
 * 
 * @param cucrt  the specified calculation unit instance
 * @param value  the value to be set
 */
@Override
public void setValue(CucRuntime cucrt, Object value)
    {
    if (value instanceof Boolean)
        {
        cucrt.setValueBoolean(mIndex, (Boolean)value);
        }
    else
        {
        // Non-Boolean values go through toString, so null throws NullPointerException. An empty
        // string leaves the variable unchanged. "1" or "true" in any case means true; anything
        // else, e.g. "yes", sets false.
        final String s = value.toString();

        if (!s.isEmpty())
            {
            cucrt.setValueBoolean(mIndex, (s.equals("1") || s.equalsIgnoreCase("true")));
            }
        }
    }

/**
 * Retrieve the value of this Variable.
 * 
 * @param  cucrt the specified calculation unit instance
 * 
 * @return the value of this Variable
 */
@Override
public Value getValue(CucRuntime cucrt)
    {
    final boolean value = cucrt.getValueBoolean(mIndex);

    return Value.valueOf(value);
    }

} // end of class VariableBool
