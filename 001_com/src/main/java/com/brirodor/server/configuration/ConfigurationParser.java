package com.brirodor.server.configuration;

import com.elsatra.common.ClassLoadException;
import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.elsatra.terminatable.Terminatable;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class parses a configuration notation and instantiates the described hierarchy of objects.
 * <p>
 *
 * The grammar is:
 * <pre>
 *      statement: idOrNumber parameters?
 *      parameters: '(' statementList ')'
 *      statementList: statement (',' statement)*
 *      idOrNumber: Word | Number
 * </pre>
 * <p>
 *
 * If the Word is a known class name, an instance is created with the configuration
 * followed by the parsed parameters as arguments.
 * Otherwise the Word is kept as String and a Number as Double.
 */
public class ConfigurationParser {

    // Parser
    public static Object parse(Profile profile, String what, String notation, Map<String, String> PRIM_MAP, Map<String, String> SHORTCUT_CLASS_NAME_MAP)
                throws ConfigurationException, InterruptedException {
        // The assert runs only with -ea; without it a null argument fails later. The shortcut map
        // may be null.
        assert profile != null && what != null && notation != null && PRIM_MAP != null;

        List<Object> parameterList = new LinkedList<Object>();
        boolean success = false;
        
        try {
            // build parser
            StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(notation));
            // These characters continue a word, so names such as "a_b", "x-y" or "dir/file" stay
            // one token.
            tokenizer.wordChars('@', '@'); // default classname separator
            tokenizer.wordChars('_', '_'); // allow in classnames
            tokenizer.wordChars('-', '-'); // allow in file names
            tokenizer.wordChars('/', '/'); // allow in file names

            // parse
            tokenizer.nextToken(); // init
            // The recursive parse reads the token that is already current, so the tokenizer must
            // be advanced once before this call. An empty notation adds nothing, and get(0) below
            // then throws IndexOutOfBoundsException.
            parse(what, PRIM_MAP, SHORTCUT_CLASS_NAME_MAP, profile, tokenizer, parameterList);
    
            // a plain word or number where a class name was expected means the class is unknown:
            if (parameterList.get(0) instanceof String || parameterList.get(0) instanceof Double) {
                // A name found in neither map, or one whose mapped class fails to load, is kept as
                // a String. It ends up here rather than as a load error.
                throw new ConfigurationException("Probable typo in class name or class not found due to wrong CustomerId, unknown class: " + notation);
            }
            // nothing may follow the definition:
            if (tokenizer.ttype != StreamTokenizer.TT_EOF) {
                // For example, "A(1) B" stops after ')' and reports Word=B.
                throw new ConfigurationException("expected EOF after '" + what + "' definition, found: " 
                        + (tokenizer.ttype == StreamTokenizer.TT_NUMBER ? "Number=" + tokenizer.nval : "Word=" + tokenizer.sval));
            }
            // success is set only at the very end, so any exception, checked or not, leaves it
            // false and the finally block terminates what was built.
            success = true;
        }
        catch (IOException e) {
            // Wrapped as unchecked, so ConfigurationException and InterruptedException remain the
            // only checked exceptions for callers.
            throw new RuntimeException(e);
        }
        finally {
            // fails -> terminate all objects:
            if (!success) {
                // This list holds at most the top-level result. Objects built as parameters were
                // already terminated by the inner level that owned them if that level failed.
                for (Object objParam : parameterList) {
                    if (objParam instanceof Terminatable) {
                        ((Terminatable) objParam).terminate();
                    }
                }
            }
        }
    
        return parameterList.get(0); // return instance of 'what'
    }

    /*
     * statement ::= idOrNumber parameters?
     */
    private static void parse(String what, Map<String, String> PRIM_MAP, Map<String, String> SHORTCUT_CLASS_NAME_MAP, Profile profile, StreamTokenizer tokenizer, List<Object> rvParameterList)
                throws IOException, ConfigurationException, InterruptedException {
        // At EOF nothing is added, so the caller's list gets no entry for this statement.
        if (tokenizer.ttype == StreamTokenizer.TT_EOF) {
            return;
        }

        // save class name for constructor
        String className = tokenizer.sval;
        // sval is null for a number token; that is how a number is told apart from a word below.
        double number = tokenizer.nval;

        // parse name
        tokenizer.nextToken(); // init
        
        // parse parameters
        List<Object> parameters = new LinkedList<Object>();
        boolean success = false;
        // Every constructor receives the configuration of 'what' as its first argument, ahead of
        // the parsed parameters.
        try {
            // first parameter is the configuration of 'what':
            parameters.add(Configuration.valueOf(profile, what));
    
            // parse parameters:
            if (className != null && tokenizer.ttype == '(') { // '(' found, if a class or an id with parameters was found. If a number was found, this path is never entered
                // Consumes '(' before the list. The list leaves ')' as the current token.
                tokenizer.nextToken();
                parameters(what, PRIM_MAP, SHORTCUT_CLASS_NAME_MAP, profile, tokenizer, parameters);
                if (tokenizer.ttype != ')') {
                    throw new ConfigurationException("Expected closing parenthesis, got: " + tokenizer);
                }
                tokenizer.nextToken(); // set parser after ')'.
            }
    
            // instantiate instance:
            if (className != null && ConfigurationParser.isClass(PRIM_MAP, SHORTCUT_CLASS_NAME_MAP, className)) { // if an real instance must be created (No ID, no String, no Number)
                // A known class without parentheses is built with the configuration as its only
                // argument.
                Object instance = createInstance(PRIM_MAP, SHORTCUT_CLASS_NAME_MAP, className, parameters);
                rvParameterList.add(instance);
            } else { // If no real class: Number or constant (ID or String). Class names shall have been handled above:
                // A word that is not a mapped class keeps only its text, and its parenthesised
                // parameters are not used and are terminated. A number is stored as a Double.
                rvParameterList.add(className != null ? className : number);
                for (Object param : parameters.subList(1, parameters.size())) {
                    if (param instanceof Terminatable) {
                        ((Terminatable) param).terminate();
                    }
                }
            }
            success = true;
        }
        finally {
            // Terminates only this statement's parameters. Once the instance is added to the
            // caller's list, cleaning it up is the caller's job.
            if (!success) {
                for (Object param : parameters) {
                    if (param instanceof Terminatable) {
                        ((Terminatable) param).terminate();
                    }
                }
            }
        }
    }

    /*  
     * statementList ::= statement | statement ',' statementList
     */
    private static void parameters(String what, Map<String, String> PRIM_MAP, Map<String, String> SHORTCUT_CLASS_NAME_MAP, Profile profile, StreamTokenizer tokenizer, List<Object> rvParameterList)
                throws IOException, ConfigurationException, InterruptedException {

        // parse
        do {
            // Each statement appends one entry in parse order; that order becomes the constructor
            // argument order.
            parse(what, PRIM_MAP, SHORTCUT_CLASS_NAME_MAP, profile, tokenizer, rvParameterList);

            // next parameter
            if (tokenizer.ttype == ',') { // multiple parameters
                tokenizer.nextToken(); // continue with next parameter
            } else { // single parameter:
                break;
            }
        } while (true);
    }

    /*
     * Instantiate object from definition-name and arguments.
     */
    private static Object createInstance(Map<String, String> PRIM_MAP, Map<String, String> SHORTCUT_CLASS_NAME_MAP, String className, List<Object> parameters) throws ConfigurationException, InterruptedException {
        try {
            // The argument list starts with the configuration, so the target constructor must
            // accept that first.
            return SysTool.getCheckedInstance(getClass(PRIM_MAP, SHORTCUT_CLASS_NAME_MAP, className).getName(), parameters);
        } catch (ClassNotFoundException e) {
            throw new ConfigurationException("could not load class '" + className + "': " + SysTool.getMessageOrStackTrace(e));
        } catch (NoClassDefFoundError e) {
            throw new ConfigurationException("could not load class '" + className + "': " + SysTool.getMessageOrStackTrace(e));
        } catch (ClassLoadException e) {
            // ClassLoadException is reported by its message only; the other two by message or
            // stack trace.
            throw new ConfigurationException("could not load class '" + className + "': " + e.getMessage());
        }
    }

    // return if name is found in PRIM_MAP or in the shortcut map
    private static boolean isClass(Map<String, String> PRIM_MAP, Map<String, String> SHORTCUT_CLASS_NAME_MAP, String name) {
        // Resolves the class fully, so a mapped name whose class cannot be loaded counts as not a
        // class. NoClassDefFoundError is not caught here.
        try {
            getClass(PRIM_MAP, SHORTCUT_CLASS_NAME_MAP, name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
    
    /*
     * return class-object from name found in PRIM_MAP or, if not there, in the shortcut map
     * @param name string to retrieve class
     * @return class
     * @exception ClassNotFoundException if not found
     */
    private static Class<?> getClass(Map<String, String> PRIM_MAP, Map<String, String> SHORTCUT_CLASS_NAME_MAP, String name) throws ClassNotFoundException {
        try {
            // PRIM_MAP wins when both maps hold the name.
            return getClass(PRIM_MAP, name);
        } catch (ClassNotFoundException e) {
            if (SHORTCUT_CLASS_NAME_MAP != null) {
                return getClass(SHORTCUT_CLASS_NAME_MAP, name);
            } else {
                throw e;
            }
        }
    }

    /*
     * return class-object from name found in map.
     */
    private static Class<?> getClass(Map<String, String> map, String name) throws ClassNotFoundException {
        // Only names present in the map are resolved. A fully qualified class name that is not
        // listed is never loaded.
        String className = map.get(name);
        if (className == null) {
            throw new ClassNotFoundException(name);
        }
        // Loads and initializes the class through the class loader of ConfigurationParser.
        return Class.forName(className);
    }
}
