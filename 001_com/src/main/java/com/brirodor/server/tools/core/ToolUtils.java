package com.brirodor.server.tools.core;

import com.elsatra.common.ClassLoadException;
import com.elsatra.common.SysTool;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Helpers to create instances by class name with string parameters, and to format values as
 * upper-case hex.
 */
public class ToolUtils {

    public static final String DEF_SERVER_INI = "server.ini";

    // //////////////////////////////////////////////////////////////////////////
    // S T A T I C I N S T A N C E C R E A T I O N H E L P E R S
    // //////////////////////////////////////////////////////////////////////////

    /**
     * supports the instantiation of defined io classes. Class parameter can
     * consist of a complete name or just the class name, optionally followed by
     * comma separated string parameters in braces, e.g. MQueue(1000). If the
     * class name contains no package, it is formatted into the passed default
     * package pattern.
     *
     * @param toolClassDef
     *            class name (use the previous information) of subclass to
     *            create
     * @param defPackage
     *            format pattern used to build the full class name, if
     *            toolClassDef does not contain a package
     * @return new instance of passed class name
     * @throws ClassLoadException
     *             on class errors while initiating new instance
     */
    public static <T> T getCheckedInstance(String toolClassDef, String defPackage) throws ClassLoadException, InterruptedException {
        String tmpClassDef = null;
        String[] tmpClassParams = null;
        List<Object> params = new ArrayList<Object>();
        int idxOfBrace = 0;
        int idxOfClosingBrace = 0;
        int len = 0;

        // A name that fails this check ends in the ClassLoadException at the end of the method.
        if (SysTool.trim2Null(toolClassDef) != null) {
            idxOfBrace = toolClassDef.indexOf("(");
            idxOfClosingBrace = toolClassDef.indexOf(")");
            // Only the first "(" and the first ")" count. If either is missing, the whole string
            // is used as the class name.
            if (idxOfBrace < 0 || idxOfClosingBrace < 0) {
                // no parameters included
                tmpClassDef = toolClassDef;
            } else {
                // load parameters as long as included
                tmpClassDef = toolClassDef.substring(0, idxOfBrace);
                // "MQueue(1000, x)" yields the trimmed Strings "1000" and "x". Parameters are
                // always Strings, and empty braces "()" yield one empty String.
                tmpClassParams = toolClassDef.substring(idxOfBrace + 1,
                    idxOfClosingBrace).split(",");
                len = tmpClassParams.length;
                for (int i = 0; i < len; i++) {
                    params.add(tmpClassParams[i].trim());
                }
            }
            // check if classname has a package -> supply a default otherwise
            if (tmpClassDef.indexOf(".") == -1) {
                // defPackage must hold a %s for the simple name, e.g. "a.b.%s" with "MQueue" gives
                // "a.b.MQueue".
                tmpClassDef = String.format(defPackage, tmpClassDef);
            }
            return getCheckedInstance(tmpClassDef, params);
        }
        throw new ClassLoadException("could not load class without a name");
    }

    /**
     * supports the instantiation of defined io classes. Pass a classname with
     * its package tree.
     *
     * @param toolClassDef
     *            class name of subclass to create
     * @param params
     *            optional parameters to include for create
     * @return new instance of passed class
     * @throws ClassLoadException
     *             on class errors while initiating new instance
     */
    public static <T> T getCheckedInstance(String toolClassDef, List<Object> params) throws ClassLoadException, InterruptedException {
        Object[] paramObjArray = null;
        List<Object> params2Use = new LinkedList<Object>(params);
        List<Object> superfluousParams = null;
        List<Object> useParams = null;
        // find correct constructor (try passing one param less for each trial,
        // reusing
        // removed params as "merged" parameter array of last param)
        try {
            // With params [a, b] the tries are (a, b), then (a, b, []), then (a, [b]), then ([a,
            // b]), and then it gives up. The first try adds no trailing array. The second adds an
            // empty one. Each later try moves the last plain parameter to the front of the
            // trailing array.
            for (;;) {
                useParams = new ArrayList<Object>(params2Use);
                if (superfluousParams != null) {
                    // toArray() yields an Object[], so a trailing array only matches a constructor
                    // whose last parameter accepts Object[] (e.g. Object...).
                    useParams.add(superfluousParams.toArray());
                }
                try {
                    Class<T> c = (Class<T>)Class.forName(toolClassDef);
                    paramObjArray = useParams.toArray();
                    return getBestConstructor(c, getClasses(paramObjArray)).newInstance(paramObjArray);
                } catch (NoSuchMethodException e) {
                    // adjust parameter array for try
                    if (superfluousParams == null) {
                        superfluousParams = new LinkedList<Object>();
                    } else if (params2Use.size() == 0) {
                        // Thrown inside the try, so the outer NoSuchMethodException handler turns
                        // it into a ClassLoadException.
                        throw new NoSuchMethodException("Could not find any " + toolClassDef
                            + " constructor that fits the passed parameters: " + params);
                    } else {
                        // remove last param and add it as first to "superfluous"
                        superfluousParams.add(0, params2Use.get(params2Use.size() - 1));
                        params2Use.remove(params2Use.size() - 1);
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            throw new ClassLoadException(e.getMessage());
        } catch (InvocationTargetException e) {
            // Unwraps the constructor's own failure. Interrupts and runtime exceptions are
            // rethrown unchanged, and other checked exceptions become ClassLoadException. Anything
            // else is not an Exception, so it must be an Error.
            Throwable cause = e.getCause();
            if (cause instanceof InterruptedException) {
                throw (InterruptedException)cause;
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException)cause;
            } else if (cause instanceof Exception) {
                throw new ClassLoadException(cause.getMessage());
            } else {
                throw (Error)cause;
            }
        } catch (IllegalAccessException e) {
            throw new ClassLoadException(e.getMessage());
        } catch (NoSuchMethodException e) {
            throw new ClassLoadException(e.getMessage());
        } catch (InstantiationException e) {
            throw new ClassLoadException(e.getMessage());
        } catch (ClassCastException e) {
            throw new ClassLoadException(e.getMessage());
        }
    }

    /**
     * extract an array of classes out an array of objects
     *
     * @param params
     *            array of parameters which shall be converted into a class
     *            array. IMPORTANT: Arrays are casted to object - use the result
     *            carefully. the information about an array is lost
     * @return array of classes addressed by passed parameters
     */
    public static Class<?>[] getClasses(Object[] params) {
        Class<?>[] paramTypes;
        int len;

        if (params == null) {
            paramTypes = new Class[0];
        } else {
            len = params.length;
            paramTypes = new Class[len];
            for (int i = 0; i < len; i++) {
                // Each entry contributes its runtime class. A null entry throws
                // NullPointerException, and a primitive constructor parameter such as int never
                // matches, because Integer.class is not assignable to int.class.
                paramTypes[i] = params[i].getClass();
            }
        }

        return paramTypes;
    }

    @SuppressWarnings("unchecked")
    private static <T> Constructor<T> getBestConstructor(Class<T> clazz, Class<?>[] inputParamTypes) throws NoSuchMethodException {
        Constructor<T> bestConstructor = null;
        int bestDistance = Integer.MAX_VALUE;
        // Only public constructors are considered.
        for (Constructor<?> candidateConstructor : clazz.getConstructors()) {
            int candidateDistance = getDistance(candidateConstructor.getParameterTypes(), inputParamTypes);
            // getDistance returns only 0 or -1, so the first fitting constructor wins.
            // getConstructors() returns them in no specified order.
            if (candidateDistance >= 0 && candidateDistance < bestDistance) {
                bestDistance = candidateDistance;
                bestConstructor = (Constructor<T>)candidateConstructor;
            }
        }
        if (bestConstructor == null) {
            throw new NoSuchMethodException("No valid constructors for " + clazz + " matching " + Arrays.toString(inputParamTypes));
        }
        return bestConstructor;
    }

    /**
     * Returns 0 when the counts match, array-ness matches per position and each input type is
     * assignable to the declared type. Otherwise it returns -1.
     */
    private static int getDistance(Class<?>[] superTypes, Class<?>[] subTypes) {
        int length = superTypes.length;
        if (length != subTypes.length) {
            return -1;
        }
        for (int i = 0; i < length; i++) {
            // Object.class accepts Object[].class, so without this check a trailing array could
            // land in a plain Object parameter and the other way round.
            if (superTypes[i].isArray() != subTypes[i].isArray()) {
                return -1;
            }
        }
        for (int i = 0; i < length; i++) {
            if (!superTypes[i].isAssignableFrom(subTypes[i])) {
                return -1;
            }
        }
        return 0;
    }

    private static final char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    public static String toHexString(byte b) {
        String s = "";
        // Masking drops the sign extension of negative bytes: (byte)0xAB gives "AB", and -1 gives
        // "FF".
        s += HEX_CHARS[(b & 0xF0) >> 4];
        s += HEX_CHARS[b & 0x0F];
        return s;
    }

    /**
     * Always four digits, e.g. 0x0A1F gives "0A1F".
     */
    public static String toHexString(short s) {
        String result = "";
        result += toHexString((byte)((s & 0xFF00) >> 8));
        result += toHexString((byte)(s & 0xFF));
        return result;
    }

    /**
     * Unlike the byte and short forms, this has no zero padding: 10 gives "A" and -1 gives
     * "FFFFFFFF".
     */
    public static String toHexString(int i) {
        return Integer.toHexString(i).toUpperCase();
    }
}
