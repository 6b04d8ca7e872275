/*
 * Turns a textual key definition such as "const(a) list(b)" into a chain of builders, outermost
 * first. parse splits the definition into parts with KEY_DEF_PATTERN, createBuilder wraps them
 * around a SingleValueBuilder starting from the last part, and createSingleBuilder maps each part
 * to one builder by its type name and parameter count. Bad type names, parameter counts, lengths,
 * data types and date formats are reported as EnrichmentListException. The case flag goes into
 * every string parser, and the list separator only into the list builder.
 */
package com.brirodor.server.provider.enrichmentlist.builders;

import com.elsatra.common.SysTool;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListException;
import com.brirodor.server.provider.enrichmentlist.core.KeyParser;
import com.brirodor.server.provider.enrichmentlist.keyparsers.KeyParsers;
import com.brirodor.server.provider.enrichmentlist.keyparsers.KeyParsers.DateType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Factory to create {@link EnrichmentListBuilder}s.
 */
public class EnrichmentListBuilderFactory
{
  /**
   * Matches either a type name with a parenthesised parameter list, whose text may hold word
   * characters, whitespace, commas, colons, quotes, hyphens, slashes, backslashes and dots, or a
   * bare token of word characters, hyphens and dots; text between matches, such as spaces, is
   * skipped.
   */
  private static final Pattern KEY_DEF_PATTERN=Pattern.compile("(\\w+\\([\\w\\s,:'\"\\-\\/\\\\.]+\\))|([\\w\\-\\.]+)");
  private static final String[] EMPTY_ARRAY=new String[0];
  private enum Type
  {
    /**
     * Names are matched case-insensitively against the text before the opening parenthesis, so
     * lessOrEquals and LESSOREQUALS both select LESSOREQUALS.
     */
    CONST, NOT, LIST, LEFT, RIGHT, LESSTHAN, LESSOREQUALS, GREATERTHAN, GREATEROREQUALS, RANGE, RANGESTRING, RANGELONG, VALIDFROM, VALIDUNTIL;
  }

  private EnrichmentListBuilderFactory()
  {
    //prevent instantiation
  }

  /**
   * Creates and returns a builder matching the given type.
   * @param type the type of the enrichment list type, e.g. "const(4)"
   * @param isCaseSensitive true if keys or key parts are case-sensitive, false if not
   * @param listSeparator the list separator to be used if type is "list", ignored otherwise
   * @return a builder matching the given type
   * @throws EnrichmentListException if an invalid type is given or a key type instantiation fails
   */
  public static EnrichmentListBuilder createBuilder(String type, boolean isCaseSensitive, char listSeparator) throws EnrichmentListException
  {
    final String[] typeParts=parse(type);

    // Iterating from the last part makes the first part the outermost builder, so its key fields
    // come first in the key columns. Example: "const(a) list(b)" yields
    // ConstBuilder(ListBuilder(SingleValueBuilder)). A null definition gives no parts, and the
    // single-value builder itself is returned.
    EnrichmentListBuilder builder=SingleValueBuilder.getInstance();
    for(int i=typeParts.length-1; i>=0; i--)
    {
      builder=createSingleBuilder(builder, typeParts[i], isCaseSensitive, listSeparator);
    }

    return builder;
  }

  private static String[] parse(String keyDefinition)
  {
    if(keyDefinition==null)
    {
      return EMPTY_ARRAY;
    }
    final List<String> typeList=new ArrayList<>();
    final Matcher matcher=KEY_DEF_PATTERN.matcher(keyDefinition);
    while(matcher.find())
    {
      // Group 1 holds a parenthesised part and group 2 a bare token; each match sets exactly one
      // of them.
      typeList.add(matcher.group(1)!=null?matcher.group(1):matcher.group(2));
    }

    return typeList.toArray(EMPTY_ARRAY);
  }

  private static EnrichmentListBuilder createSingleBuilder(EnrichmentListBuilder childBuilder, String keyDefinition, boolean isCaseSensitive, char listSeparator) throws EnrichmentListException
  {
    Type type;
    final String[] params;

    //split into type and parameters
    final int paramStartIndex=keyDefinition.indexOf('(');
    final int paramEndIndex=keyDefinition.indexOf(')');
    // A bare token is shorthand for const with that token as its only key field, so "id" behaves
    // like "const(id)".
    if(paramStartIndex<0 && paramEndIndex<0)
    {
      //if there is no opening and no closing parenthesis at all, then it is the const type with exactly one parameter
      type=Type.CONST;
      params=new String[]{keyDefinition.trim()};
    }
    else
    {
      // Parts taken from the first pattern alternative carry both parentheses, so paramStartIndex
      // is non-negative here.
      final String typeName=keyDefinition.substring(0, paramStartIndex);
      try
      {
        type=Type.valueOf(typeName.toUpperCase());
      }
      catch(IllegalArgumentException e)
      {
        // The name is reported as written, not upper-cased.
        throw new EnrichmentListException("invalid type '"+typeName+"'");
      }

      // Parameters are the comma-separated text between the parentheses, each trimmed, so
      // "const(a, b)" gives the fields a and b.
      params=SysTool.getTokens(keyDefinition.substring(paramStartIndex+1, paramEndIndex), ',');
      for(int i=0; i<params.length; i++)
      {
        params[i]=params[i].trim();
      }
    }

    switch(type)
    {
      case CONST:
      {
        // const and not use every parameter as a key field.
        return new ConstBuilder(childBuilder, params, KeyParsers.getStringParser(isCaseSensitive));
      }
      case NOT:
      {
        return new NotBuilder(childBuilder, params, KeyParsers.getStringParser(isCaseSensitive));
      }
      case LIST:
      {
        // list takes a single field, and listSeparator is used only by this builder.
        if(params.length>1)
        {
          throw new EnrichmentListException("invalid key '"+keyDefinition+"': too many arguments");
        }
        return new ListBuilder(childBuilder, params[0], listSeparator, KeyParsers.getStringParser(isCaseSensitive));
      }
      case LEFT:
      {
        // One parameter selects the generic left builder; two select a fixed-length one whose
        // second parameter must parse as an int, as in "left(code, 3)". Any other count, zero
        // included, is rejected.
        switch(params.length)
        {
          case 1:
          {
            return new LeftGenericBuilder(childBuilder, params[0], KeyParsers.getStringParser(isCaseSensitive));
          }
          case 2:
          {
            try
            {
              return new LeftBuilder(childBuilder, params[0], Integer.parseInt(params[1]), KeyParsers.getStringParser(isCaseSensitive));
            }
            catch(NumberFormatException e)
            {
              throw new EnrichmentListException("invalid key '"+keyDefinition+"': invalid length '"+params[1]+"'");
            }
          }
          default:
          {
            throw new EnrichmentListException("invalid key '"+keyDefinition+"': too many arguments");
          }
        }
      }
      case RIGHT:
      {
        // Same parameter rules as left: one field for the generic form, or a field plus an int
        // length for the fixed form.
        switch(params.length)
        {
          case 1:
          {
            return new RightGenericBuilder(childBuilder, params[0], KeyParsers.getStringParser(isCaseSensitive));
          }
          case 2:
          {
            try
            {
              return new RightBuilder(childBuilder, params[0], Integer.parseInt(params[1]), KeyParsers.getStringParser(isCaseSensitive));
            }
            catch(NumberFormatException e)
            {
              throw new EnrichmentListException("invalid key '"+keyDefinition+"': invalid length '"+params[1]+"'");
            }
          }
          default:
          {
            throw new EnrichmentListException("invalid key '"+keyDefinition+"': too many arguments");
          }
        }
      }
      case LESSTHAN:
      case LESSOREQUALS:
      {
        // The layout is field, data type and, for date only, a format: "lessThan(amount, long)" or
        // "lessOrEquals(day, date, fmt)". This check only guarantees params[1] exists; each data
        // type then checks its exact count.
        if(params.length<2)
        {
          throw new EnrichmentListException("invalid key '"+keyDefinition+"': wrong number of arguments");
        }
        // Both type names share LessThanBuilder, and incEq selects the inclusive comparison for
        // LESSOREQUALS.
        final boolean incEq=type==Type.LESSOREQUALS;
        final DateType dateType;
        try
        {
          // The data type name is case-insensitive; an unknown name is reported together with the
          // parameter as written.
          dateType=DateType.valueOf(params[1].toUpperCase());
        }
        catch(IllegalArgumentException e)
        {
          throw new EnrichmentListException("invalid key '"+keyDefinition+"': invalid data type: "+params[1]);
        }

        final KeyParser keyParser;
        switch(dateType)
        {
          case STRING:
          {
            if(params.length!=2)
            {
              throw new EnrichmentListException("invalid key '"+keyDefinition+"': wrong number of arguments");
            }
            keyParser=KeyParsers.getStringParser(isCaseSensitive);
            break;
          }
          case LONG:
          {
            if(params.length!=2)
            {
              throw new EnrichmentListException("invalid key '"+keyDefinition+"': wrong number of arguments");
            }
            keyParser=KeyParsers.getLongParser();
            break;
          }
          case DOUBLE:
          {
            if(params.length!=2)
            {
              throw new EnrichmentListException("invalid key '"+keyDefinition+"': wrong number of arguments");
            }
            keyParser=KeyParsers.getDoubleParser();
            break;
          }
          case DATE:
          {
            if(params.length!=3)
            {
              throw new EnrichmentListException("invalid key '"+keyDefinition+"': wrong number of arguments");
            }
            try
            {
              // An IllegalArgumentException from getDateParser is reported as an invalid date
              // format.
              keyParser=KeyParsers.getDateParser(params[2]);
            }
            catch(IllegalArgumentException e)
            {
              throw new EnrichmentListException("invalid key '"+keyDefinition+"': invalid date format: "+params[2]);
            }
            break;
          }
          default:
          {
            // Reached only if DateType has a value not handled above.
            throw new RuntimeException("unknown datatype: "+dateType);
          }
        }
        return new LessThanBuilder(childBuilder, params[0], keyParser, incEq);
      }
      case GREATERTHAN:
      case GREATEROREQUALS:
      {
        // Mirrors the less-than branch but builds a GreaterThanBuilder; incEq is true only for
        // GREATEROREQUALS.
        if(params.length<2)
        {
          throw new EnrichmentListException("invalid key '"+keyDefinition+"': wrong number of arguments");
        }
        final boolean incEq=type==Type.GREATEROREQUALS;
        final DateType dateType;
        try
        {
          dateType=DateType.valueOf(params[1].toUpperCase());
        }
        catch(IllegalArgumentException e)
        {
          throw new EnrichmentListException("invalid key '"+keyDefinition+"': invalid data type: "+params[1]);
        }

        final KeyParser keyParser;
        switch(dateType)
        {
          case STRING:
          {
            if(params.length!=2)
            {
              throw new EnrichmentListException("invalid key '"+keyDefinition+"': wrong number of arguments");
            }
            keyParser=KeyParsers.getStringParser(isCaseSensitive);
            break;
          }
          case LONG:
          {
            if(params.length!=2)
            {
              throw new EnrichmentListException("invalid key '"+keyDefinition+"': wrong number of arguments");
            }
            keyParser=KeyParsers.getLongParser();
            break;
          }
          case DOUBLE:
          {
            if(params.length!=2)
            {
              throw new EnrichmentListException("invalid key '"+keyDefinition+"': wrong number of arguments");
            }
            keyParser=KeyParsers.getDoubleParser();
            break;
          }
          case DATE:
          {
            if(params.length!=3)
            {
              throw new EnrichmentListException("invalid key '"+keyDefinition+"': wrong number of arguments");
            }
            try
            {
              keyParser=KeyParsers.getDateParser(params[2]);
            }
            catch(IllegalArgumentException e)
            {
              throw new EnrichmentListException("invalid key '"+keyDefinition+"': invalid date format: "+params[2]);
            }
            break;
          }
          default:
          {
            throw new RuntimeException("unknown datatype: "+dateType);
          }
        }
        return new GreaterThanBuilder(childBuilder, params[0], keyParser, incEq);
      }
      case RANGE:
      {
        // range takes two field names, then the data type, then a format for date only, as in
        // "range(a, b, long)"; only date needs four parameters.
        if(params.length<3)
        {
          throw new EnrichmentListException("invalid key '"+keyDefinition+"': wrong number of arguments");
        }
        final DateType dateType;
        try
        {
          dateType=DateType.valueOf(params[2].toUpperCase());
        }
        catch(IllegalArgumentException e)
        {
          throw new EnrichmentListException("invalid key '"+keyDefinition+"': invalid data type: "+params[2]);
        }

        switch(dateType)
        {
          case STRING:
          {
            if(params.length!=3)
            {
              throw new EnrichmentListException("invalid key '"+keyDefinition+"': wrong number of arguments");
            }
            // String ranges use the generic RangeBuilder, and the case setting is applied through
            // the string parser.
            return new RangeBuilder<String>(childBuilder, params[0], params[1], KeyParsers.getStringParser(isCaseSensitive));
          }
          case LONG:
          {
            if(params.length!=3)
            {
              throw new EnrichmentListException("invalid key '"+keyDefinition+"': wrong number of arguments");
            }
            return new RangeLongBuilder(childBuilder, params[0], params[1], KeyParsers.getLongParser());
          }
          case DOUBLE:
          {
            if(params.length!=3)
            {
              throw new EnrichmentListException("invalid key '"+keyDefinition+"': wrong number of arguments");
            }
            return new RangeDoubleBuilder(childBuilder, params[0], params[1], KeyParsers.getDoubleParser());
          }
          case DATE:
          {
            if(params.length!=4)
            {
              throw new EnrichmentListException("invalid key '"+keyDefinition+"': wrong number of arguments");
            }
            final KeyParser dateParser;
            try
            {
              dateParser=KeyParsers.getDateParser(params[3]);
            }
            catch(IllegalArgumentException e)
            {
              throw new EnrichmentListException("invalid key '"+keyDefinition+"': invalid date format: "+params[3]);
            }
            // Dates reuse RangeLongBuilder, with the date parser in place of the long parser.
            return new RangeLongBuilder(childBuilder, params[0], params[1], dateParser);
          }
          default:
          {
            throw new RuntimeException("unknown datatype: "+dateType);
          }
        }
      }
      case RANGESTRING:
      {
        if(params.length!=2)
        {
          throw new EnrichmentListException("invalid key '"+keyDefinition+"': wrong number of arguments");
        }
        // rangeString(a, b) is shorthand for range(a, b, string), and rangeLong below is the same
        // for the long type.
        return new RangeBuilder<String>(childBuilder, params[0], params[1], KeyParsers.getStringParser(isCaseSensitive));
      }
      case RANGELONG:
      {
        if(params.length!=2)
        {
          throw new EnrichmentListException("invalid key '"+keyDefinition+"': wrong number of arguments");
        }
        return new RangeLongBuilder(childBuilder, params[0], params[1], KeyParsers.getLongParser());
      }
      case VALIDFROM:
      {
        // validFrom and validUntil take a field and a date format, exactly two parameters.
        if(params.length!=2)
        {
          throw new EnrichmentListException("invalid key '"+keyDefinition+"': wrong number of arguments");
        }
        final KeyParser dateParser;
        try
        {
          dateParser=KeyParsers.getDateParser(params[1]);
        }
        catch(IllegalArgumentException e)
        {
          throw new EnrichmentListException("invalid key '"+keyDefinition+"': invalid date format: "+params[1]);
        }
        return new ValidFromBuilder(childBuilder, params[0], dateParser);
      }
      case VALIDUNTIL:
      {
        if(params.length!=2)
        {
          throw new EnrichmentListException("invalid key '"+keyDefinition+"': wrong number of arguments");
        }
        final KeyParser dateParser;
        try
        {
          dateParser=KeyParsers.getDateParser(params[1]);
        }
        catch(IllegalArgumentException e)
        {
          throw new EnrichmentListException("invalid key '"+keyDefinition+"': invalid date format: "+params[1]);
        }
        return new ValidUntilBuilder(childBuilder, params[0], dateParser);
      }
      default:
      {
        // Reached only if a Type constant is added without a case here.
        throw new RuntimeException("unknown type: "+type);
      }
    }
  }
}
