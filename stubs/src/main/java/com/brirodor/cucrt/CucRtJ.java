/*
 * STAND-IN for com.brirodor.cucrt.CucRtJ, the Java wrapper of the native calculation-unit runtime
 * "cucrtj" (a JNI library), which no package registry serves. This plain Java class holds only the
 * members the server calls or overrides, and reads a small text format of its own instead of the
 * real, binary .mdr files. It is no port of the real engine: a unit's outputs follow from its
 * inputs only in the plainest forms (a copy of an input, the sum of numeric inputs, a default, a
 * record added to a matrix), computed when an output is read. The setters throw
 * CalcUnitOutOfRangeException for a value outside a variable's range, and deSerialize answers
 * false for bytes it cannot read. See the README, section "Stand-ins".
 *
 * The .mdr text format of this stand-in (UTF-8; blank lines and lines starting with '#' are
 * ignored):
 *
 *   MDR 1                                         first line, the format marker
 *   name = Sample                                 the unit's name (required)
 *   editedBy = ... | editedOn = ... | release = ... | license = ...   (optional info fields)
 *   in  AGE   | Age    | U16    | range 0..120 | default 30
 *   in  SEX   | Sex    | U16CAT | cats M=male,F=female | default M
 *   in  INC   | Income | DOUBLE
 *   in  ORD   | Orders | MATRIX | items Amount:DOUBLE,Product:U16CAT(A=Apple/B=Banana):A | max 10
 *   out TOTAL | Total  | DOUBLE | sum AGE,INC     the sum of numeric inputs
 *   out SEX2  | Sex2   | U16CAT | cats M=male,F=female | copy SEX    a copy of an input
 *   out FLAG  | Flag   | BOOL   | default 1       no rule: the output keeps its default
 *   out ORD2  | Ord2   | MATRIX | items Amount:DOUBLE,Product:U16CAT(A=Apple/B=Banana):A | append ORD,INC,SEX
 *
 * A variable line is "in|out ID | alias | type" followed by attributes "range MIN..MAX",
 * "cats ID=Name,...", "default VALUE" (a technical id for U16CAT, ISO text for DATE/TIME/DATETIME,
 * 1/0 for BOOL), "copy ID" and "sum ID,ID,..." (outputs only, naming inputs), and for MATRIX
 * "items Name:TYPE[(ID=Name/...)][:default],..." with optional "max N", "ref N", "limit TEXT";
 * a MATRIX output may "append M,ID,...": the matrix input M with a record of the inputs ID,...
 * (one per item, in item order) added at its end, the first records dropped beyond "max".
 * Types: STRING DOUBLE U32 U16 U16CAT TIME DATE DATETIME MATRIX U8 BOOL. Inputs get the indices
 * 0..countIn-1 in file order, outputs follow. Outputs are computed when they are read.
 *
 * A matrix value is its records, each ended by '|', with the item values separated by ';'
 * ('\' escapes '\', ';' and '|'); categorical items hold technical ids. The matrix updater puts
 * a new record first and drops the last records beyond "max" or beyond the byte limit.
 */
package com.brirodor.cucrt;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance of a calculation unit (or of a matrix reader or updater).
 */
public class CucRtJ
{
private static final String[] TYPE_NAMES = {"STRING", "DOUBLE", "U32", "U16", "U16CAT", "TIME",
    "DATE", "DATETIME", "MATRIX", "U8", "BOOL"};
private static final int STRING = 0, DOUBLE = 1, U32 = 2, U16 = 3, U16CAT = 4, TIME = 5, DATE = 6,
    DATETIME = 7, MATRIX = 8, U8 = 9, BOOL = 10;
private static final int VERSION = 60;

/** kinds of instances */
private static final int UNIT = 0, READER = 1, UPDATER = 2;
/** output rules */
private static final int NONE = 0, COPY = 1, SUM = 2, APPEND = 3;

/** the source type of a sum */
private static final Var SUM_VAR = fixed("", "", DOUBLE, false);

/** true once the library is initialised */
protected static volatile boolean mLibLoaded;

/**
 * Initialise the library.
 *
 * @throws CalcUnitException never in this stand-in
 */
public static synchronized void init() throws CalcUnitException
    {
    mLibLoaded = true;
    }

public static int getLibraryVersion()
    {
    return VERSION;
    }

public static String getLibraryAbout()
    {
    return "cucrtj stand-in (plain Java, no native library)\nversion " + VERSION
           + "\nreads the stand-in's own text .mdr format";
    }

private static final class Var
    {
    String id;
    String alias;
    int type;
    boolean input;
    double min = Double.NaN;
    double max = Double.NaN;
    String[] catIds = new String[0];
    String[] catNames = new String[0];
    Object def;
    int rule = NONE;
    int[] src = new int[0];
    MatrixDef matrix;
    }

private static final class MatrixDef
    {
    int max = 1000;
    int ref = 0;
    String limit = "";
    String items;
    final List<Var> itemVars = new ArrayList<Var>();

    String props()
        {
        return "max=" + max + ";ref=" + ref + ";limit=" + limit + ";items=" + items;
        }

    String signature()
        {
        StringBuilder sb = new StringBuilder();
        for (Var v : itemVars)
            {
            sb.append(v.alias).append(':').append(v.type).append(Arrays.toString(v.catIds))
              .append(Arrays.toString(v.catNames)).append(',');
            }
        return sb.toString();
        }
    }

private int mKind = UNIT;
private String mName;
private final Map<Long, String> mInfo = new HashMap<Long, String>();
private Var[] mVars = new Var[0];
private int mCountIn;
private Object[] mValues = new Object[0];
private boolean[] mIsDefault = new boolean[0];
private MatrixDef mMatrix;
private String mCharset = "UTF-8";

/**
 * Create an empty instance.
 *
 * @throws Exception if the library cannot be initialised
 */
public CucRtJ() throws Exception
    {
    if (!mLibLoaded)
        {
        init();
        }
    }

/**
 * Copy an instance with its current values.
 *
 * @param other the instance to copy
 */
public CucRtJ(CucRtJ other)
    {
    mKind = other.mKind;
    mName = other.mName;
    mInfo.putAll(other.mInfo);
    mVars = other.mVars;
    mCountIn = other.mCountIn;
    mValues = other.mValues.clone();
    mIsDefault = other.mIsDefault.clone();
    mMatrix = other.mMatrix;
    mCharset = other.mCharset;
    }

/**
 * Called for messages of the runtime.
 *
 * @param code     0=error, 1=warn, 2=info, 3=fatal, 4=debug
 * @param function the function that reports
 * @param error    the message
 */
protected void errCallback(int code, String function, String error)
    {
    System.err.println("[cucrtj] " + function + ": " + error);
    }

// ---------------------------------------------------------------- loading

/**
 * Load a unit from the bytes of an .mdr file.
 *
 * @param mdrBytes the bytes
 * @return false if the bytes are no unit this runtime can read
 */
public boolean deSerialize(byte[] mdrBytes)
    {
    try
        {
        String text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(mdrBytes)).toString();
        parseMdr(text);
        return true;
        }
    catch (CharacterCodingException | RuntimeException e)
        {
        errCallback(0, "deSerialize", "cannot read the unit: " + e.getMessage());
        return false;
        }
    }

private void parseMdr(String text)
    {
    String[] lines = text.split("\r?\n");
    int n = 0;
    while (n < lines.length && (lines[n].trim().isEmpty() || lines[n].trim().startsWith("#")))
        {
        n++;
        }
    if (n >= lines.length || !lines[n].trim().equals("MDR 1"))
        {
        throw new IllegalArgumentException("no MDR 1 marker");
        }
    String name = null;
    Map<Long, String> info = new HashMap<Long, String>();
    List<Var> ins = new ArrayList<Var>();
    List<Var> outs = new ArrayList<Var>();
    List<String[]> outRules = new ArrayList<String[]>();
    for (n++; n < lines.length; n++)
        {
        String line = lines[n].trim();
        if (line.isEmpty() || line.startsWith("#"))
            {
            continue;
            }
        if (line.startsWith("in ") || line.startsWith("out "))
            {
            String[] f = line.split("\\|");
            if (f.length < 3)
                {
                throw new IllegalArgumentException("line " + (n + 1) + ": need ID | alias | type");
                }
            Var v = new Var();
            v.input = line.startsWith("in ");
            v.id = f[0].trim().substring(v.input ? 2 : 3).trim();
            v.alias = f[1].trim();
            v.type = typeOf(f[2].trim());
            String[] rule = null;
            String def = null;
            for (int i = 3; i < f.length; i++)
                {
                String a = f[i].trim();
                int sp = a.indexOf(' ');
                String key = sp < 0 ? a : a.substring(0, sp);
                String val = sp < 0 ? "" : a.substring(sp + 1).trim();
                if (key.equals("range"))
                    {
                    String[] mm = val.split("\\.\\.");
                    v.min = Double.parseDouble(mm[0].trim());
                    v.max = Double.parseDouble(mm[1].trim());
                    }
                else if (key.equals("cats"))
                    {
                    setCategories(v, val.split(","));
                    }
                else if (key.equals("default"))
                    {
                    def = val;
                    }
                else if ((key.equals("copy") || key.equals("sum") || key.equals("append") && v.type == MATRIX)
                         && !v.input)
                    {
                    rule = new String[] {key, val};
                    }
                else if (key.equals("items") && v.type == MATRIX)
                    {
                    v.matrix = v.matrix == null ? new MatrixDef() : v.matrix;
                    v.matrix.items = val;
                    }
                else if ((key.equals("max") || key.equals("ref") || key.equals("limit")) && v.type == MATRIX)
                    {
                    v.matrix = v.matrix == null ? new MatrixDef() : v.matrix;
                    if (key.equals("max"))
                        v.matrix.max = Integer.parseInt(val);
                    else if (key.equals("ref"))
                        v.matrix.ref = Integer.parseInt(val);
                    else
                        v.matrix.limit = val;
                    }
                else
                    {
                    throw new IllegalArgumentException("line " + (n + 1) + ": unknown attribute " + key);
                    }
                }
            if (v.type == MATRIX)
                {
                if (v.matrix == null || v.matrix.items == null)
                    throw new IllegalArgumentException("line " + (n + 1) + ": a MATRIX needs items");
                parseItems(v.matrix);
                }
            if (v.type == U16CAT && v.catIds.length == 0)
                {
                throw new IllegalArgumentException("line " + (n + 1) + ": a U16CAT needs cats");
                }
            v.def = def == null ? initialValue(v) : parse(v, def);
            (v.input ? ins : outs).add(v);
            if (!v.input)
                {
                outRules.add(rule);
                }
            }
        else
            {
            int eq = line.indexOf('=');
            if (eq < 0)
                {
                throw new IllegalArgumentException("line " + (n + 1) + ": cannot read " + line);
                }
            String key = line.substring(0, eq).trim();
            String val = line.substring(eq + 1).trim();
            if (key.equals("name"))
                name = val;
            else if (key.equals("editedBy"))
                info.put(8L, val);
            else if (key.equals("editedOn"))
                info.put(16L, val);
            else if (key.equals("release"))
                info.put(256L, val);
            else if (key.equals("license"))
                info.put(512L, val);
            else
                throw new IllegalArgumentException("line " + (n + 1) + ": unknown key " + key);
            }
        }
    if (name == null || name.isEmpty())
        {
        throw new IllegalArgumentException("no name");
        }
    for (int o = 0; o < outs.size(); o++)
        {
        String[] rule = outRules.get(o);
        if (rule != null)
            {
            Var v = outs.get(o);
            v.rule = rule[0].equals("copy") ? COPY : rule[0].equals("sum") ? SUM : APPEND;
            String[] ids = rule[1].split(",");
            v.src = new int[ids.length];
            for (int i = 0; i < ids.length; i++)
                {
                v.src[i] = -1;
                for (int k = 0; k < ins.size(); k++)
                    {
                    if (ins.get(k).id.equals(ids[i].trim()))
                        v.src[i] = k;
                    }
                if (v.src[i] < 0)
                    throw new IllegalArgumentException(v.id + ": no input " + ids[i].trim());
                }
            }
        }
    ins.addAll(outs);
    mKind = UNIT;
    mName = name;
    mInfo.clear();
    mInfo.putAll(info);
    setVariables(ins.toArray(new Var[0]), ins.size() - outs.size());
    }

private static int typeOf(String name)
    {
    for (int i = 0; i < TYPE_NAMES.length; i++)
        {
        if (TYPE_NAMES[i].equals(name))
            return i;
        }
    throw new IllegalArgumentException("unknown type " + name);
    }

private static void setCategories(Var v, String[] cats)
    {
    v.catIds = new String[cats.length];
    v.catNames = new String[cats.length];
    for (int i = 0; i < cats.length; i++)
        {
        String c = cats[i].trim();
        int eq = c.indexOf('=');
        v.catIds[i] = eq < 0 ? c : c.substring(0, eq).trim();
        v.catNames[i] = eq < 0 ? c : c.substring(eq + 1).trim();
        }
    }

private static void parseItems(MatrixDef m)
    {
    m.itemVars.clear();
    for (String item : m.items.split(","))
        {
        Var v = new Var();
        v.input = true;
        v.id = "IDVAR_MATRIXITEM" + (m.itemVars.size() + 1);
        String[] f = item.trim().split(":", 3);
        if (f.length < 2 || f[0].isEmpty())
            throw new IllegalArgumentException("bad matrix item " + item);
        v.alias = f[0];
        String type = f[1];
        int par = type.indexOf('(');
        if (par >= 0 && type.endsWith(")"))
            {
            setCategories(v, type.substring(par + 1, type.length() - 1).split("/"));
            type = type.substring(0, par);
            }
        v.type = typeOf(type);
        if (v.type == MATRIX || (v.type == U16CAT && v.catIds.length == 0))
            throw new IllegalArgumentException("bad matrix item " + item);
        v.def = f.length > 2 ? parse(v, f[2]) : initialValue(v);
        m.itemVars.add(v);
        }
    }

private static MatrixDef parseProps(String props)
    {
    MatrixDef m = new MatrixDef();
    for (String p : props.split(";"))
        {
        int eq = p.indexOf('=');
        if (eq < 0)
            throw new IllegalArgumentException("bad matrix properties " + props);
        String key = p.substring(0, eq);
        String val = p.substring(eq + 1);
        if (key.equals("max"))
            m.max = Integer.parseInt(val);
        else if (key.equals("ref"))
            m.ref = Integer.parseInt(val);
        else if (key.equals("limit"))
            m.limit = val;
        else if (key.equals("items"))
            m.items = val;
        else
            throw new IllegalArgumentException("bad matrix properties " + props);
        }
    if (m.items == null)
        throw new IllegalArgumentException("bad matrix properties " + props);
    parseItems(m);
    return m;
    }

private void setVariables(Var[] vars, int countIn)
    {
    mVars = vars;
    mCountIn = countIn;
    mValues = new Object[vars.length];
    mIsDefault = new boolean[vars.length];
    setDefaultValues();
    }

private static Var fixed(String id, String alias, int type, boolean input)
    {
    Var v = new Var();
    v.id = id;
    v.alias = alias;
    v.type = type;
    v.input = input;
    v.def = initialValue(v);
    return v;
    }

// matrix reader indices
private static final int R_MATRIX = 0, R_RECNO = 1, R_MAX = 2, R_REF = 3, R_LIMIT = 4, R_ITEMS = 5,
    R_COUNT = 6, R_AVAIL = 7, R_FIRST_ITEM = 8;
// matrix updater indices
private static final int U_MATRIX = 0, U_ADD = 1, U_BYTES = 2, U_FIRST_ITEM = 3;

/**
 * Make this instance a matrix reader for a matrix with the given properties.
 *
 * @param matrixProperties the properties, as from {@link #getMatrixProperties(int)}
 * @return false if the properties cannot be read
 */
public boolean deserializeMatrixReader(String matrixProperties)
    {
    try
        {
        MatrixDef m = parseProps(matrixProperties);
        List<Var> vars = new ArrayList<Var>();
        Var mv = fixed("IDVAR_MATRIX", "Matrix", MATRIX, true);
        mv.matrix = m;
        vars.add(mv);
        vars.add(fixed("IDVAR_RECORD_NUMBER", "RecordNumber", U32, true));
        vars.add(fixed("IDVAR_MATRIXPROPERTYMAXRECORDCOUNT", "MaxRecordCount", U32, false));
        vars.add(fixed("IDVAR_MATRIXPROPERTYREFVARINDEX", "RefVarIndex", U32, false));
        vars.add(fixed("IDVAR_MATRIXPROPERTYREFVARLIMIT", "RefVarLimit", STRING, false));
        vars.add(fixed("IDVAR_MATRIXPROPERTYITEMCOUNT", "ItemCount", U32, false));
        vars.add(fixed("IDVAR_RECORD_COUNT", "RecordCount", U32, false));
        vars.add(fixed("IDVAR_AVAILABLE_ITEMS", "AvailableItems", U32, false));
        for (Var item : m.itemVars)
            {
            Var out = copyOf(item);
            out.input = false;
            vars.add(out);
            }
        mKind = READER;
        mMatrix = m;
        mName = "MatrixReader";
        setVariables(vars.toArray(new Var[0]), 2);
        return true;
        }
    catch (RuntimeException e)
        {
        errCallback(0, "deserializeMatrixReader", e.getMessage());
        return false;
        }
    }

/**
 * Make this instance a matrix updater for a matrix with the given properties.
 *
 * @param matrixProperties the properties, as from {@link #getMatrixProperties(int)}
 * @return false if the properties cannot be read
 */
public boolean deserializeMatrixUpdater(String matrixProperties)
    {
    try
        {
        MatrixDef m = parseProps(matrixProperties);
        List<Var> vars = new ArrayList<Var>();
        Var mv = fixed("IDVAR_MATRIX", "Matrix", MATRIX, true);
        mv.matrix = m;
        vars.add(mv);
        vars.add(fixed("IDVAR_PARAMADDRECORD", "AddRecord", BOOL, true));
        vars.add(fixed("IDVAR_PARAMMATRIXBYTELIMIT", "MatrixByteLimit", U32, true));
        for (Var item : m.itemVars)
            {
            vars.add(copyOf(item));
            }
        Var nv = fixed("IDVAR_NEW_MATRIX", "NewMatrix", MATRIX, false);
        nv.matrix = m;
        vars.add(nv);
        vars.add(fixed("IDVAR_NEW_RECORD_COUNT", "NewRecordCount", U32, false));
        vars.add(fixed("IDVAR_INSERT_POSITION", "InsertPosition", U32, false));
        mKind = UPDATER;
        mMatrix = m;
        mName = "MatrixUpdater";
        setVariables(vars.toArray(new Var[0]), U_FIRST_ITEM + m.itemVars.size());
        return true;
        }
    catch (RuntimeException e)
        {
        errCallback(0, "deserializeMatrixUpdater", e.getMessage());
        return false;
        }
    }

private static Var copyOf(Var v)
    {
    Var c = new Var();
    c.id = v.id;
    c.alias = v.alias;
    c.type = v.type;
    c.input = v.input;
    c.min = v.min;
    c.max = v.max;
    c.catIds = v.catIds;
    c.catNames = v.catNames;
    c.def = v.def;
    return c;
    }

/**
 * Release the instance.
 */
public void destroy()
    {
    mVars = new Var[0];
    mValues = new Object[0];
    mIsDefault = new boolean[0];
    mCountIn = 0;
    }

/**
 * @param charset the charset of string values
 * @throws CalcUnitOutOfRangeException for an unknown charset
 */
public void setCharset(String charset) throws CalcUnitOutOfRangeException
    {
    if (!Charset.isSupported(charset))
        {
        throw new CalcUnitOutOfRangeException("unknown charset " + charset);
        }
    mCharset = charset;
    }

public String getInstanceName()
    {
    return mName;
    }

/**
 * @param field 1 = name, 8 = edited by, 16 = edited on, 256 = release, 512 = license
 * @param b     not used by the stand-in
 * @return the text of the field, empty if the unit does not give it
 * @throws CalcUnitOutOfRangeException for an unknown field
 */
public String getInfo(long field, boolean b) throws CalcUnitOutOfRangeException
    {
    if (field == 1L)
        return mName;
    if (field == 8L || field == 16L || field == 256L || field == 512L)
        {
        String s = mInfo.get(field);
        return s == null ? "" : s;
        }
    throw new CalcUnitOutOfRangeException("unknown info field " + field);
    }

// ---------------------------------------------------------------- variable table

public int getVariableCountIn()
    {
    return mCountIn;
    }

public int getVariableCountOut()
    {
    return mVars.length - mCountIn;
    }

public int getVariableCount()
    {
    return mVars.length;
    }

public int getVarDataType(int index)
    {
    return mVars[index].type;
    }

public String getVarNameID(int index)
    {
    return mVars[index].id;
    }

public String getVarName(int index)
    {
    return mVars[index].alias;
    }

public double getVarRangeMin(int index)
    {
    Var v = mVars[index];
    return Double.isNaN(v.min) ? typeMin(v) : v.min;
    }

public double getVarRangeMax(int index)
    {
    Var v = mVars[index];
    return Double.isNaN(v.max) ? typeMax(v) : v.max;
    }

public String getVarRangeIDs(int index)
    {
    return String.join(",", mVars[index].catIds);
    }

public String getVarRange(int index)
    {
    return String.join(",", mVars[index].catNames);
    }

public String getMatrixProperties(int index)
    {
    Var v = mVars[index];
    return v.matrix == null ? null : v.matrix.props();
    }

/**
 * @return -1 = incompatible, 0 = identical, 1 = same items, other properties
 */
public int checkMatrixCompatibility(String props1, String props2)
    {
    try
        {
        MatrixDef m1 = parseProps(props1);
        MatrixDef m2 = parseProps(props2);
        if (m1.props().equals(m2.props()))
            return 0;
        return m1.signature().equals(m2.signature()) ? 1 : -1;
        }
    catch (RuntimeException e)
        {
        return -1;
        }
    }

public boolean isDefault(int index)
    {
    Var v = mVars[index];
    if (v.input)
        return mIsDefault[index];
    if (mKind != UNIT)
        {
        for (int i = 0; i < mCountIn; i++)
            {
            if (!mIsDefault[i])
                return false;
            }
        return true;
        }
    for (int s : v.src)
        {
        if (!mIsDefault[s])
            return false;
        }
    return true;
    }

public void setDefaultValues()
    {
    for (int i = 0; i < mVars.length; i++)
        {
        mValues[i] = mVars[i].def;
        mIsDefault[i] = true;
        }
    }

// ---------------------------------------------------------------- setters

public void setValueString(int index, String value)
    {
    Var v = mVars[index];
    try
        {
        store(index, parse(v, value));
        }
    catch (IllegalArgumentException e)
        {
        errCallback(0, "setValueString", v.id + ": " + e.getMessage());
        }
    }

public void setValueDouble(int index, double value)
    {
    Var v = mVars[index];
    if (value < getVarRangeMin(index) || value > getVarRangeMax(index))
        {
        // The native setter throws from JNI although its Java declaration names no exception;
        // every caller reaches it through Variable.setValue, which declares it.
        CucRtJ.<RuntimeException>sneakyThrow(new CalcUnitOutOfRangeException(outOfRange(index, value)));
        }
    store(index, v.type == DOUBLE ? (Object) value : (Object) Math.round(value));
    }

public void setValueU32(int index, long value) throws CalcUnitOutOfRangeException
    {
    checkRange(index, value);
    store(index, value);
    }

public void setValueU16(int index, int value) throws CalcUnitOutOfRangeException
    {
    checkRange(index, value);
    store(index, (long) value);
    }

public void setValueU8(int index, short value) throws CalcUnitOutOfRangeException
    {
    checkRange(index, value);
    store(index, (long) value);
    }

public void setValueBoolean(int index, boolean value)
    {
    store(index, value ? 1L : 0L);
    }

public void setValueTime(int index, long seconds) throws CalcUnitOutOfRangeException
    {
    checkRange(index, seconds);
    store(index, seconds);
    }

/**
 * @return false if the text cannot be read as a value of the variable's type
 */
public boolean setValueByString(int index, String value) throws CalcUnitOutOfRangeException
    {
    final Object o;
    try
        {
        o = parse(mVars[index], value);
        }
    catch (IllegalArgumentException e)
        {
        return false;
        }
    if (o instanceof Number)
        {
        checkRange(index, ((Number) o).doubleValue());
        }
    store(index, o);
    return true;
    }

@SuppressWarnings("unchecked")
private static <T extends Throwable> void sneakyThrow(Throwable t) throws T
    {
    throw (T) t;
    }

private void store(int index, Object value)
    {
    mValues[index] = value;
    mIsDefault[index] = false;
    }

private void checkRange(int index, double value) throws CalcUnitOutOfRangeException
    {
    if (value < getVarRangeMin(index) || value > getVarRangeMax(index))
        {
        throw new CalcUnitOutOfRangeException(outOfRange(index, value));
        }
    }

private String outOfRange(int index, double value)
    {
    return "value " + new java.math.BigDecimal(value).stripTrailingZeros().toPlainString() + " of " + mVars[index].id
           + " is out of range [" + fmt(getVarRangeMin(index)) + ", " + fmt(getVarRangeMax(index)) + "]";
    }

private static String fmt(double d)
    {
    return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
    }

// ---------------------------------------------------------------- getters

public String getValueAsString(int index)
    {
    return format(mVars[index], value(index));
    }

public double getValueDouble(int index)
    {
    return toDouble(value(index));
    }

public long getValueU32(int index)
    {
    return toLong(value(index));
    }

public int getValueU16(int index)
    {
    return (int) toLong(value(index));
    }

public short getValueU8(int index)
    {
    return (short) toLong(value(index));
    }

public boolean getValueBoolean(int index)
    {
    return toLong(value(index)) != 0;
    }

public long getValueTime(int index)
    {
    return toLong(value(index));
    }

/**
 * The stored value of an input, or the value of an output computed from the inputs now.
 */
private Object value(int index)
    {
    Var v = mVars[index];
    if (v.input)
        return mValues[index];
    if (mKind == READER)
        return readerValue(index);
    if (mKind == UPDATER)
        return updaterValue(index);
    if (v.rule == COPY)
        return convert(mVars[v.src[0]], mValues[v.src[0]], v);
    if (v.rule == SUM)
        {
        double sum = 0;
        for (int s : v.src)
            {
            sum += toDouble(mValues[s]);
            }
        return convert(SUM_VAR, sum, v);
        }
    if (v.rule == APPEND)
        {
        List<List<String>> records = records(String.valueOf(mValues[v.src[0]]));
        List<String> record = new ArrayList<String>();
        for (int k = 0; k < v.matrix.itemVars.size(); k++)
            {
            Var item = v.matrix.itemVars.get(k);
            record.add(format(item, k + 1 < v.src.length ? convert(mVars[v.src[k + 1]], mValues[v.src[k + 1]], item)
                                                          : item.def));
            }
        records.add(record);
        while (records.size() > v.matrix.max)
            {
            records.remove(0);
            }
        return serialize(records);
        }
    return mValues[index];
    }

private Object readerValue(int index)
    {
    switch (index)
        {
        case R_MAX:
            return (long) mMatrix.max;
        case R_REF:
            return (long) mMatrix.ref;
        case R_LIMIT:
            return mMatrix.limit;
        case R_ITEMS:
            return (long) mMatrix.itemVars.size();
        default:
            break;
        }
    List<List<String>> records = records((String) mValues[R_MATRIX]);
    if (index == R_COUNT)
        return (long) records.size();
    long recNo = toLong(mValues[R_RECNO]);
    List<String> record = recNo >= 1 && recNo <= records.size() ? records.get((int) recNo - 1) : null;
    if (index == R_AVAIL)
        return record == null ? 0L : (long) Math.min(record.size(), mMatrix.itemVars.size());
    Var item = mVars[index];
    int k = index - R_FIRST_ITEM;
    if (record == null || k >= record.size())
        return item.def;
    try
        {
        return parse(item, record.get(k));
        }
    catch (IllegalArgumentException e)
        {
        return item.def;
        }
    }

private Object updaterValue(int index)
    {
    List<List<String>> records = records((String) mValues[U_MATRIX]);
    long pos = 0;
    if (toLong(mValues[U_ADD]) != 0)
        {
        List<String> record = new ArrayList<String>();
        for (int i = 0; i < mMatrix.itemVars.size(); i++)
            {
            record.add(format(mVars[U_FIRST_ITEM + i], mValues[U_FIRST_ITEM + i]));
            }
        records.add(0, record);
        pos = 1;
        }
    while (records.size() > mMatrix.max)
        {
        records.remove(records.size() - 1);
        }
    long limit = toLong(mValues[U_BYTES]);
    while (limit > 0 && !records.isEmpty() && serialize(records).length() > limit)
        {
        records.remove(records.size() - 1);
        }
    if (records.isEmpty())
        pos = 0;
    String id = mVars[index].id;
    if (id.equals("IDVAR_NEW_MATRIX"))
        return serialize(records);
    if (id.equals("IDVAR_NEW_RECORD_COUNT"))
        return (long) records.size();
    return pos;
    }

private static List<List<String>> records(String matrix)
    {
    List<List<String>> records = new ArrayList<List<String>>();
    List<String> record = new ArrayList<String>();
    StringBuilder field = new StringBuilder();
    for (int i = 0; matrix != null && i < matrix.length(); i++)
        {
        char c = matrix.charAt(i);
        if (c == '\\' && i + 1 < matrix.length())
            {
            field.append(matrix.charAt(++i));
            }
        else if (c == ';')
            {
            record.add(field.toString());
            field.setLength(0);
            }
        else if (c == '|')
            {
            record.add(field.toString());
            field.setLength(0);
            records.add(record);
            record = new ArrayList<String>();
            }
        else
            {
            field.append(c);
            }
        }
    return records;
    }

private static String serialize(List<List<String>> records)
    {
    StringBuilder sb = new StringBuilder();
    for (List<String> record : records)
        {
        for (int i = 0; i < record.size(); i++)
            {
            if (i > 0)
                sb.append(';');
            sb.append(record.get(i).replace("\\", "\\\\").replace(";", "\\;").replace("|", "\\|"));
            }
        sb.append('|');
        }
    return sb.toString();
    }

// ---------------------------------------------------------------- conversions

private static Object initialValue(Var v)
    {
    switch (v.type)
        {
        case STRING:
        case MATRIX:
            return "";
        case DOUBLE:
            return Double.isNaN(v.min) || v.min <= 0 && v.max >= 0 ? 0.0 : v.min;
        default:
            return Double.isNaN(v.min) || v.min <= 0 && v.max >= 0 ? 0L : (long) v.min;
        }
    }

private static double typeMin(Var v)
    {
    switch (v.type)
        {
        case DOUBLE:
        case TIME:
        case DATE:
        case DATETIME:
            return -Double.MAX_VALUE;
        default:
            return 0;
        }
    }

private static double typeMax(Var v)
    {
    switch (v.type)
        {
        case U32:
            return 4294967295.0;
        case U16:
            return 65535;
        case U16CAT:
            return v.catIds.length - 1;
        case U8:
            return 255;
        case BOOL:
            return 1;
        case STRING:
        case MATRIX:
            return 0;
        default:
            return Double.MAX_VALUE;
        }
    }

/**
 * Read a text as the stored value of a variable.
 *
 * @throws IllegalArgumentException if the text does not fit the type
 */
private static Object parse(Var v, String s)
    {
    s = s == null ? "" : s;
    try
        {
        switch (v.type)
            {
            case STRING:
            case MATRIX:
                return s;
            case DOUBLE:
                return Double.parseDouble(s.trim());
            case U16CAT:
                for (int i = 0; i < v.catIds.length; i++)
                    {
                    if (v.catIds[i].equals(s))
                        return (long) i;
                    }
                throw new IllegalArgumentException("no category " + s);
            case BOOL:
                if (s.equals("1") || s.equalsIgnoreCase("true"))
                    return 1L;
                if (s.equals("0") || s.equalsIgnoreCase("false"))
                    return 0L;
                throw new IllegalArgumentException("no boolean " + s);
            case TIME:
                return (long) LocalTime.parse(s.trim()).toSecondOfDay();
            case DATE:
                return LocalDate.parse(s.trim()).toEpochDay() * 86400L;
            case DATETIME:
                return LocalDateTime.parse(s.trim().replace(' ', 'T')).toEpochSecond(ZoneOffset.UTC);
            default:
                return Long.parseLong(s.trim());
            }
        }
    catch (java.time.format.DateTimeParseException e)
        {
        throw new IllegalArgumentException(e.getMessage());
        }
    }

private static String format(Var v, Object o)
    {
    switch (v.type)
        {
        case STRING:
        case MATRIX:
            return (String) o;
        case DOUBLE:
            return Double.toString(toDouble(o));
        case U16CAT:
            long i = toLong(o);
            return i >= 0 && i < v.catIds.length ? v.catIds[(int) i] : "";
        case TIME:
            return LocalTime.ofSecondOfDay(Math.floorMod(toLong(o), 86400L)).toString();
        case DATE:
            return LocalDate.ofEpochDay(Math.floorDiv(toLong(o), 86400L)).toString();
        case DATETIME:
            return LocalDateTime.ofEpochSecond(toLong(o), 0, ZoneOffset.UTC).toString();
        default:
            return Long.toString(toLong(o));
        }
    }

/**
 * Convert a value of one variable to the stored value of another; what does not fit gives the
 * other's default.
 */
private static Object convert(Var from, Object value, Var to)
    {
    try
        {
        if (to.type == DOUBLE && from.type != U16CAT && value instanceof Number)
            return toDouble(value);
        if (to.type != STRING && to.type != MATRIX && to.type != U16CAT && from.type != U16CAT
            && value instanceof Number)
            return toLong(value);
        return parse(to, format(from, value));
        }
    catch (IllegalArgumentException e)
        {
        return to.def;
        }
    }

private static double toDouble(Object o)
    {
    if (o instanceof Number)
        return ((Number) o).doubleValue();
    try
        {
        return Double.parseDouble(String.valueOf(o).trim());
        }
    catch (NumberFormatException e)
        {
        return 0;
        }
    }

private static long toLong(Object o)
    {
    if (o instanceof Double)
        return Math.round((Double) o);
    if (o instanceof Number)
        return ((Number) o).longValue();
    try
        {
        return Long.parseLong(String.valueOf(o).trim());
        }
    catch (NumberFormatException e)
        {
        return 0;
        }
    }
}
