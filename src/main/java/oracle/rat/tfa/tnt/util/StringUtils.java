package oracle.rat.tfa.tnt.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.tnt.Renderable;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 *  Utilities for manipulating strings.
 */

public class StringUtils
{
  public static final String  TRUNCATE_ELLIPSES   = "(...)";
  public static final String NEW_LINE             = java.lang.System.getProperty("line.separator");
  /**
   * Matches a trimmed frame such as "at a.b.C.m(C.java:12)", "(Native Method)" or "(Unknown
   * Source)". A name containing '/' or ending in "... 5 more" does not match.
   */
  public static final String STACK_TRACE          = "^at [a-zA-Z0-9._$<>]+\\((Native Method|Unknown Source|[a-zA-Z0-9_$]+\\.java:[0-9]+)\\)$";
  private static final Pattern STACK_TRACE_PATTERN = Pattern.compile(STACK_TRACE);

  public static int getWidestWidth(String s1, String s2)
  {
    if (s1 == null && s2 == null)
      return 0;
    else if (s1 == null)
      return s2.length();
    else if (s2 == null)
      return s1.length();
    else
      return s1.length() > s2.length() ? s1.length() : s2.length();
  }

  public static String deriveFromTimeFormat(String timeParameter)
  {
    if (hasValue(timeParameter))
    {
      String[] split = org.apache.commons.lang3.StringUtils.split(timeParameter, ",");
      // A leading ':' counts as no colon. Padding gives "9" → 09:00:00:000, "9:5" → 09:05:00:000
      // and "9:5:3" → 09:05:03:000.
      if (split[0].indexOf(":") > 0)
        return padTimePrefix(split[0]) + (org.apache.commons.lang3.StringUtils.countMatches(split[0], ":") == 1 ? ":00:000" : ":000");
      else 
        return padTimePrefix(split[0]) + ":00:00:000";
    }
    else
      return "00:00:00:000";
  }

  public static String deriveToTimeFormat(String timeParameter)
  {
    if (hasValue(timeParameter))
    {
      String[] split = org.apache.commons.lang3.StringUtils.split(timeParameter, ",");
      String timeString = split[0];
      // With "from,to" the second piece gives the end time. A single piece is used as both ends,
      // so "9" ends at 09:59:59:999.
      if (split.length > 1)
        timeString = split[1];
      if (timeString.indexOf(":") > 0)
        return padTimePrefix(timeString) + (org.apache.commons.lang3.StringUtils.countMatches(timeString, ":") == 1 ? ":59:999" : ":999");
      else 
        return padTimePrefix(timeString) + ":59:59:999";
    }
    else
      return "23:59:59:999";
  }

  private static String padTimePrefix(String timeString)
  {
    String[] split = org.apache.commons.lang3.StringUtils.split(timeString, ":");
    // Only the first three ':' fields are kept, and only one-digit fields are padded.
    if (split.length == 1)
      return padTimePrefixPiece(split[0]);
    else if (split.length == 2)
      return padTimePrefixPiece(split[0]) + ":" + padTimePrefixPiece(split[1]);
    else 
      return padTimePrefixPiece(split[0]) + ":" + padTimePrefixPiece(split[1])  + ":" + padTimePrefixPiece(split[2]);
  }

  private static String padTimePrefixPiece(String timeStringPiece)
  {
    if (timeStringPiece.length() == 1)
      return "0" + timeStringPiece;
    else 
      return timeStringPiece;
  }

  public static void appendIfNotNull(StringBuffer buffer, String text)
  {
    if (text != null)
      buffer.append(text);
  }
  
  public static void renderElement(String elementName, String value, StringBuffer buffer)
  {
    if (StringUtils.hasValue(value))
    {
      buffer.append("<" + elementName + ">");
      // Only the value is escaped, and a blank value omits the element entirely.
      buffer.append(StringEscapeUtils.escapeXml(value));
      buffer.append("</" + elementName + ">");
    }
  }

  public static String concatDirectoryNameAndFileName(String directoryName, String fileName)
  {
    String initialDirectoryName = directoryName;
    String initialFileName = fileName;
    if (!hasValue(initialDirectoryName))
    {
      initialDirectoryName = "";
    }
    if (!hasValue(initialFileName))
    {
      initialFileName = "";
    }
    // A separator is added only when both parts are non-blank and the directory does not already
    // end with one. On Unix, ("/tmp","a") and ("/tmp/","a") both give /tmp/a, and (null,"a") gives
    // a. Whitespace-only parts become "".
    if (
        !("".equals(initialDirectoryName )) 
     && !("".equals(initialFileName     )) 
     && !(directoryName.endsWith(System.getProperty("file.separator")))
       )
    {
      return directoryName + System.getProperty("file.separator") + initialFileName;
    }
    else
    {
      return initialDirectoryName + initialFileName;
    }
  }

  /**
   * This method takes a string and makes it look 'normalized', by lower-casing it, removing the
   * "@<domain name> from it (if there is one) then replacing any '.' chars with '-'
   * chars.
   *
   * @param str The string to be normalized
   * @return String the normalized string
   */
  public static String normalizeString(String str)
  {
    if (!hasValue(str))
      return "";

    String normStr = str.toLowerCase();

    // Everything from the first '@' on is removed, so "Ab.Cd@host" gives "ab-cd".
    if (normStr.indexOf("@") > -1)
    {
      normStr = normStr.substring(0,normStr.indexOf("@"));
    }

    return normStr.replace('.','-');
  }

  public static int getWidestWidth(Collection c)
  {
    if (c ==null)
      return 0;

    int widest = 0;

    for (Object o : c)
    {
      // Elements must be non-null.
      int width = o.toString().length();
      if (width > widest)
        widest = width;
    }

    return widest;
  }

  /**
   * Formats the passed in milliseconds into a string readable by humans
   * @param milliseconds The number of milliseconds to format
   * @return String with a prettified time
   */
  public static String getPrettyTime(long milliseconds)
  {
    // Sub-second remainders are dropped, and zero fields are omitted. 3725000 ms gives "1 hour(s),
    // 2 minute(s), 5 second(s)."; under 1000 ms gives "0 second(s).".
    long seconds = milliseconds/1000;
    long hours = seconds / (60 * 60);
    long minutes = (seconds - (hours * 60 * 60))/60;

    seconds = seconds - ((hours * 60 * 60) + (minutes * 60));
    String prettyFormat = null;

    if (hours != 0)
    {
      prettyFormat = hours + " hour(s)";
    }

    if (minutes != 0)
    {
      if (prettyFormat == null)
        prettyFormat = minutes + " minute(s)";
      else
        prettyFormat += ", " + minutes + " minute(s)";
    }

    if (seconds != 0)
    {
      if (prettyFormat == null)
        prettyFormat = seconds + " second(s)";
      else
        prettyFormat += ", " + seconds + " second(s)";
    }

    String finalFormat;
    if (prettyFormat == null)
      finalFormat = "0 second(s).";
    else
      finalFormat = prettyFormat + ".";

    return finalFormat;
  }

  /**
   * Formats the passed in minutes into a string readable by humans
   * @param usertimeInMinutes The number of minutes to format
   * @return String with a prettified time, or null if the time is zero
   */
  public static String getPrettyMinutes(long usertimeInMinutes)
  {
    long minutes = usertimeInMinutes;
    // 1505 gives "1 day(s), 1 hour(s), 5 minute(s)" with no trailing period. Zero gives null.
    long days = minutes / (60 * 24);
    long hours = (minutes - (days * 60 * 24))/60;

    minutes = minutes - ((days * 60 * 24) + (hours * 60));
    String prettyFormat = null;

    if (days != 0)
    {
      prettyFormat = days + " day(s)";
    }

    if (hours != 0)
    {
      if (prettyFormat == null)
        prettyFormat = hours + " hour(s)";
      else
        prettyFormat += ", " + hours + " hour(s)";
    }

    if (minutes != 0)
    {
      if (prettyFormat == null)
        prettyFormat = minutes + " minute(s)";
      else
        prettyFormat += ", " + minutes + " minute(s)";
    }

    return prettyFormat;
  }

  public static Vector getDelimitedStringAsVector(String str, String delimiter)
  {
    Vector v = new Vector();

    if (str == null)
      return v;

    if (delimiter == null)
      v.add(str);
    else
    {
      // Each character of delimiter is a separator, and empty tokens are dropped, so "a,,b" gives
      // [a, b].
      String[] pieces = org.apache.commons.lang3.StringUtils.split(str, delimiter);
      for (int i = 0; i < pieces.length; i++)
        v.add(pieces[i]);
    }

    return v;
  }
  
  public static String stripNewLines(String line, int length)
  {
    if (line == null)
      return "";

    // NEW_LINE is used as a regex. Text that breaks lines with a different separator stays one
    // line, and trailing empty lines are dropped by split.
    String[] strings = line.split(NEW_LINE);

    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < strings.length; i++ )
    {
      // length caps the number of lines joined. A value of 0 gives "", and a negative value keeps
      // them all.
      if (i == length)
        return sb.toString();

      if (i > 0)
        sb.append(" ");
      sb.append(strings[i].trim());
    }

    return sb.toString();
  }

  public static String indent(int indentCount, String string)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < indentCount; i++)
      sb.append(" ");
    sb.append(string);
    return sb.toString();
  }

  /**
   * Pads the right side of the string with spaces.
   * @param size Length of the desired string.
   * @param string String to be padded.
   * @return padded string.
   */
  public static String rightPad(int size, String string)
  {
    return rightPad(size, string, ' ');
  }

  /**
   * Pads the right side of the string with a char.
   * @param size Length of the desired string.
   * @param string String to be padded.
   * @param pad Char which to pad.
   * @return padded string.
   */
  public static String rightPad(int size, String string, char pad)
  {
    // Longer strings are truncated to size, unlike right(), which leaves them unchanged.
    if (string.length() >= size)
      return string.substring(0, size);

    while (string.length() < size)
      string+=pad;

    return string;
  }

  /**
   * Determines if the string passed to the method is null, empty
   * or blank.
   *
   * @param string A String to test
   * @return true if the string is not null, empty or blank; false otherwise
   */
  public static boolean hasValue(String string)
  {
    if (string == null)
      return false;

    // Whitespace-only strings count as having no value.
    if (string.trim().equals(""))
      return false;

    return true;
  }

  /**
   * A single-line message is returned unchanged. Otherwise empty lines and lines reading "null"
   * are dropped, each run of consecutive stack frames is cut to its first frame, and the output
   * stops at array index maxLines when maxLines > 0.
   */
  public static String prune(String message, int maxLines)
  {
    String[] lines = message.split(NEW_LINE);
    if (lines.length > 1)
      return stripStackTrace(stripNullAndEmptyLines(lines), maxLines);
    else
      return message;
  }

  private static String stripStackTrace(String message, int maxLines)
  {
    String[] lines = message.split(NEW_LINE);

    // Messages of two lines or fewer are left as they are.
    if (lines.length > 2)
    {
      // go from bottom up so the previous line is still intact when it is compared
      for (int i = lines.length - 1; i > 0; i--)
      {
        Matcher m1 = STACK_TRACE_PATTERN.matcher(lines[i-1].trim());
        Matcher m2 = STACK_TRACE_PATTERN.matcher(lines[i].trim());

        if (m1.find() && m2.find())
          lines[i] = null;
      }
      return getStringFromArrayWithNulls(lines, maxLines);
    }
    else
      return message;
  }

  private static String stripNullAndEmptyLines(String[] lines)
  {
    for (int i = 0; i < lines.length; i++)
    {
      if ("".equals(lines[i]) || "null".equals(lines[i]))
        lines[i] = null;
    }
    // Passing -1 applies no line limit at this stage.
    return getStringFromArrayWithNulls(lines, -1);
  }

  private static String getStringFromArrayWithNulls(String[] lines, int maxLines)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < lines.length; i++)
    {
      // The limit counts array positions, including slots already nulled, not the lines written
      // out.
      if (maxLines > 0 && i == maxLines)
        break;
      if (lines[i] != null)
      {
        if (sb.length() > 0)
          sb.append(NEW_LINE);
        sb.append(lines[i]);
      }
    }

    return sb.toString();
  }

  public static String trimSRNoise(String srResponse)
  {
    Pattern ptrn;
    Matcher m;
    String pattern = ".*<p>.*</p>";

    // Without DOTALL the match stays on one line, and the leading .* makes it start at the line's
    // beginning. The first three characters removed are the opening <p> only when the line begins
    // with it, and the last four are the final </p>.
    ptrn = Pattern.compile(pattern);
    m = ptrn.matcher(srResponse);
    if (m.find())
      srResponse = srResponse.substring(m.start() + 3, m.end() - 4);

    return srResponse;
  }


  public static HashMap getSRFields(String srString)
  {
    HashMap hm = new HashMap();
    if (srString.startsWith("SUCCESS:"))
      srString = srString.substring(8).trim();
    else
      srString = srString.trim();

    // Entities are unescaped before splitting on ';', so the ';' ending an entity cannot split a
    // field. A ';' produced by unescaping does split.
    srString = StringEscapeUtils.unescapeHtml3(srString);

    String[] pieces = org.apache.commons.lang3.StringUtils.split(srString, ";");
    for (int i = 0; i < pieces.length; i++)
    {
      String piece = pieces[i].trim();

      int index = piece.indexOf("=");
      if (index > 0)
      {
        if (piece.length() > index + 1)
        {
          // Splitting treats adjacent '=' as one separator, so "a==b" stores b, and "a=b=c" stores
          // only b. A repeated key keeps its last value.
          String[] keyAndValue = org.apache.commons.lang3.StringUtils.split(piece, "=");
          hm.put(keyAndValue[0], keyAndValue[1]);
        }
      }
    }

    return hm;
  }

  public static int extractSRNumber(String srString)
  {
    try
    {
      // With no '=', indexOf gives -1 and the whole string is parsed. Surrounding spaces or any
      // non-digit give -1.
      srString = srString.substring(srString.indexOf("=") +1);
      return Integer.parseInt(srString);
    }
    catch(NumberFormatException n)
    {
      return -1;
    }
  }

  /*
   * Returns the first path segment of the second whitespace-separated token of the line,
   * or null if there is no such token or the segment contains a '.'.
   */
  public static String get1stDirFromRequest(String line)
  {
    String firstDir = null;
    if (line != null)
    {
      String[] pieces = org.apache.commons.lang3.StringUtils.split(line);
      if (pieces.length > 1)
      {
        pieces = org.apache.commons.lang3.StringUtils.split(pieces[1], "/");
        if (pieces.length > 0)
        {
          if (pieces[0].indexOf(".")==-1)
          {
            firstDir = pieces[0];
          }
        }
      }
    }
    return firstDir;
  }

  /**
   * Wraps a string onto multiple lines based on the size specified and returns each line as an
   * element of a list.
   * @param spacerOnFollowingLines Text put in front of the first line; following lines are indented by
   *                               its length instead. If you do not wish to use a spacer, send in an empty string or null.
   * @param maxSize The maximum line length, including the spacer.
   * @param text The String you wish to wrap if length is larger than max size.
   * @param maxNumberOfLines The maximum number of lines you wish to return from the wrapping.
   * @return The wrapped list of Strings.
   */
  public static ArrayList wrap(String spacerOnFollowingLines, String text, int maxSize, int maxNumberOfLines)
  {
    ArrayList wrappedStrings = new ArrayList();
    spacerOnFollowingLines = spacerOnFollowingLines == null ? "" : spacerOnFollowingLines;
    text = text == null ? "" : text;
    // Width available for text on each line. The first two tests below guarantee it is positive
    // before any division. Text comes back as one unwrapped line when spacer plus text is shorter
    // than maxSize, when the spacer fills the width, or, only if the width is at most
    // maxNumberOfLines, when more than maxNumberOfLines chunks would be needed. Example: width 5,
    // maxNumberOfLines 5, 30 chars gives 6 chunks, so one line is returned.
    int middleMaxWrapValue = maxSize - spacerOnFollowingLines.length();
    int textLength = text.length();

    /* no wrapping required */
    if ((spacerOnFollowingLines.length() + textLength < maxSize) || 
         spacerOnFollowingLines.length() >= maxSize ||
          (
           middleMaxWrapValue <= maxNumberOfLines
           &&
           (
            (textLength / middleMaxWrapValue > maxNumberOfLines) ||
            ((textLength / middleMaxWrapValue == maxNumberOfLines) && textLength % middleMaxWrapValue != 0)
           )
          )
       )
    {
      wrappedStrings.add(spacerOnFollowingLines + text);
      return wrappedStrings;
    }


    /* split into chunks of middleMaxWrapValue characters, indenting
       every line after the first by the spacer's length */
    int i = 0;
    int currLineCount = 0;
    boolean continueProcessing = true;
    while (continueProcessing)
    {
      // Cuts at fixed character positions, not at word boundaries. With spacer "> " and maxSize
      // 10, a 20-char text gives "> "+8, "  "+8 and "  "+4.
      String line = text.substring(i);
      if (line.length() > middleMaxWrapValue)
        line = line.substring(0, middleMaxWrapValue);

      if (currLineCount == 0)
        wrappedStrings.add(spacerOnFollowingLines + line);
      else
      {
        if (spacerOnFollowingLines.length() > 0)
        {
          // right(" ", n) yields exactly n spaces, matching the spacer's width.
          wrappedStrings.add(right(" ", spacerOnFollowingLines.length()) + line);
        }
        else
        {
          wrappedStrings.add(line);
        }
      }

      currLineCount++;
      i = middleMaxWrapValue * currLineCount;

      if (i >= text.length())
        continueProcessing = false;
    }

    return wrappedStrings;
  }

  /**
   *  Pads the left side on fldData with spaces to maxLength.
   *
   * @param fldData  A String to have the padding added
   * @param maxLength The length of the String to be returned.  Strings already at least
   * this long are returned unchanged.
   * @return Returns fldData padded with a maximum of maxLength spaces.
   */
  public static String right(String fldData, int maxLength)
  {
    if(fldData.length() >= maxLength)
    {
      return fldData;
    }

    StringBuffer sb = new StringBuffer(maxLength);

    for(int i = (maxLength-fldData.length()); --i >= 0; )
      sb.append(' ');

    sb.append(fldData);
    return(sb.toString());
  }

  public static boolean isDisabled(String str)
  {
    boolean bool = false;
    if (hasValue(str))
      if ((str.trim()).toLowerCase().equals("yes") ||
          (str.trim()).toLowerCase().equals("y") ||
          (str.trim()).toLowerCase().equals("t") ||
          (str.trim()).toLowerCase().equals("true")
         )
        bool = true;

    return bool;
  }

  public static String truncateString(int cutOff, String str)
  {
    // The result is exactly cutOff characters ending in (...), so "abcdefghij" with cutOff 8 gives
    // "abc(...)". cutOff must be at least 5 whenever a string is cut.
    if (str.length() > cutOff && str.length() >= TRUNCATE_ELLIPSES.length())
      return str.substring(0, cutOff - TRUNCATE_ELLIPSES.length()) + TRUNCATE_ELLIPSES;
    else
      return str;
  }

  public static String getConcatenatedSortedElements(Collection c)
  {
    StringBuffer sb = new StringBuffer();
    int i = 0;
    // The list copy leaves the caller's collection unsorted. Elements must be mutually comparable
    // and non-null.
    ArrayList sorted = new ArrayList(c);
    Collections.sort(sorted);
    for (Iterator it = sorted.iterator(); it.hasNext();)
    {
      Object element = it.next();
      if (i > 0)
        sb.append(",");
      sb.append(element.toString());
      i++;
    }

    return sb.toString();
  }

  public static int getWidestLabel(ArrayList renderables)
  {
    int width = 0;
    if (renderables != null)
    {
      for(int i = 0; i < renderables.size(); i++)
      {
        // Entries that are not Renderable are skipped.
        if (renderables.get(i) instanceof Renderable)
        {
          Renderable renderable = (Renderable)renderables.get(i);
          if (renderable.getLabelWidth() > width)
            width = renderable.getLabelWidth();
        }
      }
    }

    return width;

  }

  /**
   * Returns a string with a printable stack trace
   * @param e The Exception to convert into a string
   * @return String The contents of the stack trace
   */
  public static String getStringStackTrace(Throwable e)
  {
    String stackTrace = null;
    if (e != null)
    {
      StringWriter sw = new StringWriter();
      PrintWriter w = new PrintWriter(sw);

      e.printStackTrace(w);

      stackTrace = sw.toString();
    }

    if (stackTrace == null)
      return "";
    else
      return stackTrace;
  }

  /**
   * Trims the string.  If forceToUpper is true, it converts the string to all upper case.  If forceToLower is true
   * it converts it to all lower case.  If you set forceToUpper and forceToLower both to true, it will end up with
   * lower case characters.  Finally, if trailingString is supplied it trims off the trailing string from the main strings.
   * So passing in ("ABCDE123", true, true, "2") would return "abcde1". passing in the same string but false, false and
   * "D" as the arguments will return ABC.
   * @return String returns the updated string.
   */
  public static String trim(String str, boolean forceToUpper, boolean forceToLower, String trailingString)
  {
    // Upper-casing runs before lower-casing, so lower wins. The trailing string is matched
    // case-sensitively against the converted text and cut at its first occurrence.
    return removeTrailingString(trailingString, forceToLower(forceToLower, forceToUpper(forceToUpper, str)));
  }

  private static String removeTrailingString(String trailingString, String str)
  {
    if (trailingString != null && !"".equals(trailingString))
      if (str != null && str.indexOf(trailingString) > -1)
        str = str.substring(0, str.indexOf(trailingString));

    return str;
  }

  private static String forceToLower(boolean forceToLower, String str)
  {
    if (str != null && forceToLower)
      str = str.toLowerCase();

    return str;
  }

  private static String forceToUpper(boolean forceToUpper, String str)
  {
    if (str != null && forceToUpper)
      str = str.toUpperCase();

    return str;
  }

  public static String arrayToString(String[] arr)
  {
    return arrayToString(arr, false);
  }

  /**
   * Transforms an array of strings back into a string.  If any parenthesis in the orginal string are expected to be in the
   * resultant string, true should be sent for the includeParens variable.  If there is more than one element in the array
   * and includeParens is false, the elements are wrapped in parentheses with a comma placed between each element.
   *
 * @param arr a string array to transform
   * @param includeParens whether the elements already carry their own parenthesis
   * @return String this is the string passed in the form of an array that is now in the form of a string
   */
  public static String arrayToString(String[] arr, boolean includeParens)
  {
    if (isArrayNullOrEmpty(arr))
      return null;
    else if (arr.length ==1)
    {
      return arr[0];
    }
    else
    {
      return createStringWithCommaBetweenEachElement(arr, includeParens);
    }
  }

  private static String createStringWithCommaBetweenEachElement(String[] arr, boolean includeParens)
  {
    StringBuffer sb = new StringBuffer();
    // With includeParens true, elements are joined with no comma and no added parentheses, so
    // {"a","b"} gives "ab"; with false it gives "(a,b)".
    if (!includeParens)
      sb.append("(");
    for (int i = 0; i < arr.length; i++)
    {
      sb.append(arr[i]);
      if (i < arr.length - 1)
      {
        if (!includeParens)
          sb.append(",");
      }
    }
    if (!includeParens)
      sb.append(")");

    return sb.toString();
  }

  private static boolean isArrayNullOrEmpty(String[] arr)
  {
    if (arr==null || arr.length == 0)
      return true;
    else
      return false;
  }

  public static String replaceToken(String str, String value)
  {
    return replaceToken(str, value, "(\\$token|\\$\\{token\\})", Pattern.CASE_INSENSITIVE);
  }

  public static String replaceToken(String str, String value, String pattern, int flags)
  {
    if (str == null)
      return null;
    if (value == null)
      value = "";
    Pattern ptrn;
    Matcher m;

    ptrn = Pattern.compile(pattern, flags);
    m = ptrn.matcher(str);
    // replaceAll restarts from the beginning, so the match already found is replaced too. '$' and
    // '\' in value are read as group references and escapes.
    if (m.find())
      str = m.replaceAll(value);

    
    return str;
  }

  /**
   * Parses comma-separated values and inclusive ranges in order, keeping duplicates, so "1-3,7,2"
   * gives [1,2,3,7,2]. Blank pieces are skipped. A bad number or a range with low > high throws
   * IllegalArgumentException.
   */
  public static int[] getIntRanges(String str)
  {
    if (str == null)
      return new int[0];

    String[] pieces = org.apache.commons.lang3.StringUtils.split(str, ",");

    Vector v = new Vector();

    for (int i = 0; i < pieces.length; i++)
    {
      if (hasValue(pieces[i]))
        processIntPiece(pieces, v, i);
    }

    int[] outputArray = new int[v.size()];
    for (int i = 0; i < v.size(); i++)
      outputArray[i] = ((Integer)v.get(i)).intValue();

    return outputArray;
    
  }

  private static void processIntPiece(String[] pieces, Vector v, int i)
  {
    try
    {
      // Any '-' marks a range, so a lone negative value such as -5 splits into one piece and is
      // rejected.
      if (pieces[i].indexOf('-') > -1)
      {
        String[] bounds = org.apache.commons.lang3.StringUtils.split(pieces[i], "-");
        if (bounds.length == 2)
          processIntRange(pieces, v, i, bounds);
        else
          throwBadRangeException(pieces[i]);
      }
      else
        v.add(new Integer(pieces[i].trim()));
    }
    catch(NumberFormatException e)
    {
      throwBadRangeException(pieces[i]);
    }
  }

  private static void processIntRange(String[] pieces, Vector v, int i, String[] bounds)
  {
    int low = Integer.parseInt(bounds[0].trim());
    int high = Integer.parseInt(bounds[1].trim());

    if (low > high)
      throwBadRangeException(pieces[i]);

    for (int j = low; j < high + 1; j++)
      v.add(new Integer(j));
  }

  private static void throwBadRangeException(String range)
  {
    throw new IllegalArgumentException("range " + range + " is not a valid integer range");
  }

  public static String[] getAgentHostNames(Properties props, String prefix)
  {
    if (props == null)
      return new String[0];

    String[] hostNumberLists = org.apache.commons.lang3.StringUtils.split(props.getProperty(prefix + ".host.numbers", ""), "~");

    Object[] hostNumberRanges = new Object[hostNumberLists.length];

    for (int i = 0; i < hostNumberLists.length; i++)
      hostNumberRanges[i] = StringUtils.getIntRanges(hostNumberLists[i]);

    String[] hostNamePrefixArray = org.apache.commons.lang3.StringUtils.split(props.getProperty(prefix + ".host.name.prefix", ""), "~");
    String[] hostNameSuffixArray = org.apache.commons.lang3.StringUtils.split(props.getProperty(prefix + ".host.name.suffix", ".company.com"), "~");
    String[] hostNumberFormatArray = org.apache.commons.lang3.StringUtils.split(props.getProperty(prefix + ".host.number.format", "000"), "~");

    ArrayList hostNamesArry = new ArrayList();
    for (int i = 0; i < hostNamePrefixArray.length; i++)
    {
      int hostNumberRangesPos = deriveArrayPosition(hostNumberRanges, i);
      int hostNameSuffixArrayPos = deriveArrayPosition(hostNameSuffixArray, i);
      int hostNumberFormatArrayPos = deriveArrayPosition(hostNumberFormatArray, i);

      int[] rawHostNumbers;
      if (hostNumberRangesPos > -1)
      {
        rawHostNumbers = (int[])hostNumberRanges[hostNumberRangesPos];
        // A missing or empty range yields the single marker -1, which makes the prefix and suffix
        // a name with no number.
        if (rawHostNumbers.length == 0)
          rawHostNumbers = new int[] {-1};
      }
      else
      {
        rawHostNumbers = new int[] {-1};
      }

      for (int j = 0; j < rawHostNumbers.length; j++)
      {
        hostNamesArry.add(getAgentHostName(props, rawHostNumbers[j], prefix, hostNamePrefixArray[i], hostNameSuffixArray[hostNameSuffixArrayPos], hostNumberFormatArray[hostNumberFormatArrayPos]));
      }

    }

    return (String[])hostNamesArry.toArray(new String[hostNamesArry.size()]);
  }

  private static int deriveArrayPosition(Object[] arr, int i)
  {
    int pos = i;
    if (pos >= arr.length)
      pos = arr.length -1;

    return pos;
  }

  public static String[] getAgentHostNames(Properties props)
  {
    return getAgentHostNames(props, "oracle.rat.tfa.tnt.rmi.agent");
  }

  private static String getAgentHostName(Properties props, int hostNumber, String prefix, String hostNamePrefix, String hostNameSuffix, String hostNumberFormat)
  {
    StringBuffer sb = new StringBuffer();

    sb.append(hostNamePrefix.trim());
    if (hostNumber > -1)
    {
      sb.append(new DecimalFormat(hostNumberFormat.trim()).format(hostNumber));
    }

    if (!hostNameSuffix.trim().equalsIgnoreCase("<none>"))
      sb.append(hostNameSuffix.trim());

    return sb.toString();
  }

  public static String[] getDistributedToasterKeys(Properties props, String prefix)
  {
    return getDistributedKeys(props, "oracle.rat.tfa.tnt.rmi.RemoteToaster.key", prefix);
  }

  public static String[] getDistributedToasterKeys(Properties props)
  {
    return getDistributedKeys(props, "oracle.rat.tfa.tnt.rmi.RemoteToaster.key", "tnt.rmi.agent");
  }

  public static String[] getDistributedOSTaskKeys(Properties props)
  {
    return getDistributedKeys(props, "oracle.rat.tfa.tnt.rmi.RemoteOSTask.key", "tnt.rmi.agent");
  }

  public static String[] getDistributedHeartbeatKeys(Properties props)
  {
    return getDistributedKeys(props, "oracle.rat.tfa.tnt.rmi.RemoteHeartbeat.key", "tnt.rmi.agent");
  }

  public static String[] getDistributedOSTaskKeys(Properties props, String prefix)
  {
    return getDistributedKeys(props, "oracle.rat.tfa.tnt.rmi.RemoteOSTask.key", prefix);
  }

  public static String[] getDistributedKeys(Properties props, String key, String prefix)
  {
    Logger logger = Logger.getLogger("webtools.StringUtils");

    if (props == null)
    {
      logger.warning("Empty distributed key array returned.  Properties object is null, key: " +
                     key + " prefix: " + prefix);
      return new String[0];
    }
    String keyTemplate = props.getProperty(key);
    if (!hasValue(keyTemplate))
    {
      logger.warning("Empty distributed key array returned.  Key is null, prefix: " + prefix);
      return new String[0];
    }

    String[] agentHostNames = StringUtils.getAgentHostNames(props, prefix);

    if (agentHostNames.length == 0)
    {
      logger.warning("Empty distributed key array returned.  Key: " + keyTemplate + ", prefix is empty");
      return new String[0];
    }

    String[] ports = org.apache.commons.lang3.StringUtils.split(props.getProperty(prefix + ".rmi.port", "9500"), "~");

    String[] hostNamePrefixes = org.apache.commons.lang3.StringUtils.split(props.getProperty(prefix + ".host.name.prefix", ""), "~");

    Object[] portHostMappings = deriveRmiPortMappings(ports, hostNamePrefixes);

    String[] retStrings = new String[agentHostNames.length];
    String previousHostNamePrefix = null;
    String port = null;
    for (int i = 0; i < agentHostNames.length; i++)
    {
      boolean found = false;
      int j = 0;

      while (!found)
      {
        String[] map = (String[])portHostMappings[j];
        if (agentHostNames[i].startsWith(map[0]) && map[2].equals("true"))
        {
          // When a host matches a later mapping whose prefix differs from the last one matched,
          // the mapping just before it is set to "false". From then on no host name can match that
          // earlier entry. The port value carries over between iterations, and each host takes the
          // port of the first still-enabled mapping whose prefix it starts with.
          port = mapToRmiPort(portHostMappings, previousHostNamePrefix, j, map);
          previousHostNamePrefix = map[0];
          found = true;
        }

        j++;
      }

      // Host and port go through Matcher.replaceAll, so a '$' or '\' inside them is read as a
      // replacement escape.
      retStrings[i] = replaceToken(keyTemplate, agentHostNames[i], "\\$\\{host\\}", Pattern.CASE_INSENSITIVE);
      retStrings[i] = StringUtils.replaceToken(retStrings[i], port, "\\$\\{port\\}", Pattern.CASE_INSENSITIVE);

      logger.fine("Distributed key generated: " + retStrings[i] + " from key of " + keyTemplate + " using prefix: " + prefix);
    }

    return retStrings;
  }

  private static String mapToRmiPort(Object[] portHostMappings,
                                     String previousHostNamePrefix, int j, String[] map)
  {
    String port = map[1];
    // Mapping 0 is never disabled here, and repeating the same prefix disables nothing.
    if (j != 0 && !map[0].equals(previousHostNamePrefix))
    {
      String[] previousPortHostMap = (String[])portHostMappings[j-1];
      previousPortHostMap[2] = "false";
    }
    return port;
  }

  /**
   * @TODO - handle invalid forms of entries.  An example entry:
   * tnt.rmi.agent.host.name.prefix=h~x+h
   * tnt.rmi.agent.rmi.port=9501~9502
   * the x+h should cause an exception since it is not a valid name
   */
  private static Object[] deriveRmiPortMappings(String[] ports, String[] hostNamePrefixes)
  {
    // Builds one {prefix, port, "true"} triple per host name prefix, in the same order that
    // getAgentHostNames generates hosts. When there are fewer ports than prefixes, the last port
    // is reused, so prefixes a~b~c with ports 9501~9502 give c the port 9502.
    Object[] portHostMappings = new Object[hostNamePrefixes.length];
    for (int i = 0; i < portHostMappings.length; i++)
    {
      String[] map = new String[3];


      map[0] = hostNamePrefixes[i].trim();
      if (i < ports.length)
        map[1] = ports[i];
      else
        map[1] = ports[ports.length -1];

      map[1] = map[1].trim();
      map[2] = "true";

      portHostMappings[i] = map;
    }

    return portHostMappings;
  }

  public static String stripNonValidXMLCharacters(String in)
  {
    StringBuffer out = new StringBuffer();

    if (in == null || "".equals(in))
      return "";

    for (int i = 0; i < in.length(); i++)
    {
      int current = in.codePointAt(i);
      // a supplementary character takes two chars
      i += Character.charCount(current) - 1;

      if ((current == 0x9) ||
          (current == 0xA) ||
          (current == 0xD) ||
          ((current >= 0x20)   && (current <= 0xD7FF)) ||
          ((current >= 0xE000) && (current <= 0xFFFD)) ||
          ((current >= 0x10000) && (current <= 0x10FFFF)))
        out.appendCodePoint(current);
    }
    return out.toString();
  }
}
