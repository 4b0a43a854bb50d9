package oracle.apps.fnd.wf.mailer;

import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.VersionInfo;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 ** This class parses templated emails. This is a specialized instance of
 ** EmailParser.
 **/
public class TemplatedEmailParser extends EmailParser
{

  // This is used by the versioning system to identify this class.
  public static final String RCS_ID = "$Header: TemplatedEmailParser.java 26.11 2004/08/06 11:52:07 jdoe ship $";
  /**
   * Initializing this field makes the recordClassVersion call run once, when the class loads.
   */
  public static final boolean RCS_ID_RECORD =
          VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.mailer");

  /**
   ** Constants used for identifying the caller
   **/
  private static final String CLASS_PREFIX = TemplatedEmailParser.class.getName()+".";


  /**
   ** Parses the body for the corresponding prompt and sets the value.
   ** @param body The StringBuffer which contains the body of the message.
   ** @param resp The Response information for the prompt and value.
   **/
  void parseValue(StringBuffer body, Response resp) throws ResponseException
  {
    final String METHOD_NAME = CLASS_PREFIX + "parseValue(StringBuffer, "+
                               "Response)";

    // Check to see if value has already been extracted.
    if (resp.getValue() == null)
    {
      // Any non-null value ends the work here, including the empty string set on a miss, so each
      // Response is parsed at most once.
      String bodyStr = body.toString();
      String prompt = resp.getPrompt();
      StringBuffer rePrompt = new StringBuffer();

      // Search offset into the body. It only moves forward past each rejected candidate, so the
      // loop ends once no later match exists.
      int pos = 0;
      int promptPos = 0;
      int colonPos = 0;
      // True while inside a run of white-space, so that a run of any length yields a single \s+.
      // For example, "DUE  DATE" becomes DUE\s+DATE.
      boolean whiteSpace = false;

      // This variable is used to store the pattern for the regular expression.
      String pattern = null;

      // Only a bad pattern is caught here. It is logged at level 6 and rethrown as
      // ResponseException, and the value stays null.
      try
      {
        // Convert the literal prompt to regular expression. This involves
        // passing the prompt through the RE.simplePatternToFullRegularExpression
        // method. It will be case-insensitive and still looks for white-space,
        // so we need to replace all series of white-space with \s+ which is
        // wild-card for white-space.

        String fullPrompt = RE.simplePatternToFullRegularExpression(prompt.toUpperCase());

        // Iterate over the prompt characters. We are only interested in white-
        // space.

        for (int i = 0; i < fullPrompt.length(); i++)
        {
          // Only replace the whitespace. We don't care about any other
          // characters. But if longer series of white-space are present, we
          // replace all should only appear once.

          if (Character.isWhitespace(fullPrompt.charAt(i)))
          {
            // ONLY replace the whitespace if it hasn't been replaced yet.

            if (!whiteSpace)
            {
              // Set the boolean and append the white space wildcard.
              whiteSpace = true;
              rePrompt.append("\\s+");
            }

          } // if
          else // If it is not white-space.
          {
            whiteSpace = false; // Reset this variable.
            rePrompt.append(fullPrompt.charAt(i));
          }

        } // for

        // Parameterize the regular expression.
        pattern = "\\s*("+rePrompt.toString()+")\\s*:\\s*['\"\\[].*";

        // A candidate needs the prompt, optional white-space, a colon and then an opening single
        // quote, double quote or '['. A prompt followed by a bare value is not matched.
        if (mIsLogEnabled[Log.STATEMENT])
          getLogger().write(METHOD_NAME, "Pattern -> "+pattern, Log.STATEMENT);

        // Compile the pattern.
        RE regExp = new RE (pattern);

        // Matching runs on an upper-cased copy of the body, which with the upper-cased prompt
        // makes the search case-insensitive. The offsets found there are then used on the original
        // body.
        if (mIsLogEnabled[Log.STATEMENT])
          getLogger().write(METHOD_NAME, "BODY -> "+body+" POS -> "+pos, Log.STATEMENT);

        // If no values are returned, set value to empty string.
        if (!regExp.match(body.toString().toUpperCase()))
        {
          // No candidate anywhere. The empty string marks the prompt as handled, so it is not
          // searched for again.
          resp.setValue(new String(""));
          return;
        }

        if (mIsLogEnabled[Log.STATEMENT])
          getLogger().write(METHOD_NAME, "Candidate found", Log.STATEMENT);

        /*

        * MAIN parsing section.
        */

        while (regExp.match(body.toString().toUpperCase(), pos))
        {
          if (mIsLogEnabled[Log.STATEMENT])
            getLogger().write(METHOD_NAME, "Pattern matched -> "+regExp.getParen(0), Log.STATEMENT);

          // Start of the whole match, which may include white-space before the prompt because of
          // the leading \s*. The trim() below drops it.
          promptPos = regExp.getParenStart(0);

          // Obtain the substring after the given prompt string. Otherwise
          // it will match the prompt as occuring later in the body. Here we need
          // to trim all the white space so that we can work correctly with the
          // individual characters.

          bodyStr = body.toString().substring(promptPos).trim();
          // Where the trimmed text starts in the body.
          int bodyStrPos = body.toString().indexOf(bodyStr, promptPos);

          if (mIsLogEnabled[Log.STATEMENT])
            getLogger().write(METHOD_NAME, "PAREN(0): "+bodyStr, Log.STATEMENT);

          // Find the next colon ':' after the end of the key name as it stands in
          // the body (paren 1). This will make sure we don't pick up colons along the way.

          colonPos = bodyStr.indexOf(':', regExp.getParenEnd(1) - bodyStrPos);

          // If there are no colons following the key name, then set the value
          // to an empty string.
          if (colonPos < 0)
          {
            // Reached when no colon lies at or after the prompt's length in the trimmed text. The
            // method returns here without trying later matches.
            if (mIsLogEnabled[Log.STATEMENT])
              getLogger().write(METHOD_NAME, "No colon found", Log.STATEMENT);

            resp.setValue(new String(""));
            return;
          }

          // A value that fails to parse blanks the response and moves on to the next occurrence of
          // the prompt. A later good value overwrites the blank.
          try
          {
            // Invoke the method for parsing the response string characters.
            StringBuffer value = parseValue(bodyStr, colonPos+1);

            // If value is not null then we set it. Otherwise we don't do
            // anything. Since nothing may be returned.

            if (value != null)
            {
              // The value found is set and trimmed except for a blank value is
              // present in that case we set it to blank

              if (mIsLogEnabled[Log.STATEMENT])
                getLogger().write(METHOD_NAME, "Setting value -> "+value.toString().trim(), Log.STATEMENT);

              // Only the text between the delimiters is stored, trimmed. For example, Name: ' Bob
              // ' gives "Bob".
              resp.setValue(value.toString().trim());

              if (mIsLogEnabled[Log.STATEMENT])
                getLogger().write(METHOD_NAME, "Value set -> "+resp.toString(), Log.STATEMENT);

              // Splits the matched prompt in the caller's buffer so this occurrence no longer
              // matches. With "Name" at offset 10, colonPos is 4 and the marker goes in at 13,
              // turning "Name:" into "Nam~%~e:".
              body.insert(bodyStrPos+colonPos-1,"~%~");
              return;

            } // if

          }
          catch (ResponseException re)
          {
            // Set the value to blank for every unparseable response.
            // We expect the response value to be parseable though.

            resp.setValue(new String());

            if (mIsLogEnabled[Log.STATEMENT])
              getLogger().write(METHOD_NAME, "Continuing on...", Log.STATEMENT);
          }

          // Skips past this occurrence. With promptPos 10 and the prompt "Name", the next search
          // starts at 15.
          pos = promptPos + prompt.length()+1;

      } // while
    }
    catch (RESyntaxException rse) // Exception in regular expresions.
    {
      getLogger().write(METHOD_NAME, "Syntax error in regular expression ["+pattern+"] -> "+rse.toString(), Log.UNEXPECTED);
      throw new ResponseException(rse.toString());
    }

  } // if
  }

  /**
   ** Parses a response value found in the bodyStr. The parsing starts from
   ** the given position.
   ** @param bodyStr String from which the individual responses are parsed.
   ** @param pos Starting position for parsing the string.
   **
   ** @return The response string value which was found.
   **/
  private StringBuffer parseValue(String bodyStr, int pos)
    throws ResponseException
  {
    // The caller passes pos just after the colon. Only white-space may come before the opening
    // delimiter, and the value ends at the first matching closer; any text after it is ignored.
    // This method returns the token or throws, never null.
    final String METHOD_NAME = CLASS_PREFIX + "parseValue(String, "+
                         "String, int)";

    // Resp will be the buffer which contains the parsed value.
    StringBuffer token = new StringBuffer();

    // Set all the flags to their default values.
    char[] chArr = bodyStr.toCharArray();
    // Number of open delimiters. It only ever holds 0 or 1, since an opener is accepted only while
    // delState is 0 and the first closer ends the scan.
    int lexState = 0;         // Initial state.
    // 2 is double quote and 3 is square brace. Once set, it stays until the scan ends.
    int delState = 0;         // 0 - initial, 1 - single quote
    boolean done = false;

    // Iterate over the characters starting from the given position until the
    // closing delimiter is found.

    for (int i = pos; !done && i < bodyStr.length(); i++)
    {
      // Obtain the character.
      char c = chArr[i];

      // For each character determine the lexical state.
      switch(c)
      {
        // Inside double quotes or brackets a single quote is plain text, so "it's" keeps its
        // apostrophe.
        case '\'': // Single Quote

          // Determine lexical state.
          if (delState == 0)       // It is a starting/opening quote
          {
            if (mIsLogEnabled[Log.STATEMENT])
              getLogger().write(METHOD_NAME, "OPEN Single Quote", Log.STATEMENT);

            // Increment state.
            lexState++;

            // Set the flag for ending quote denotation.
            delState = 1;

          } // if
          else if (delState == 1)  // It is a closing quote.
          {
            if (mIsLogEnabled[Log.STATEMENT])
              getLogger().write(METHOD_NAME, "CLOSE Single Quote", Log.STATEMENT);

            // Decrement state.
            lexState--;

            // Mark the end.
            done = true;

          } // else if
          else // Delimit inside a double quote.
          {
            // Includes another single quote character.
            token.append(c);
          }

          break;

        case '"' :

          // Double quote delimiter.
          if (delState == 0)    // It is an opening quote.
          {
            if (mIsLogEnabled[Log.STATEMENT])
              getLogger().write(METHOD_NAME, "OPEN Double Quote", Log.STATEMENT);

            // Increment state.
            lexState++;

            // Set the flag for ending quote denotation.
            delState = 2;
          }
          else if (delState == 2)  // It is a closing quote.
          {
            if (mIsLogEnabled[Log.STATEMENT])
              getLogger().write(METHOD_NAME, "CLOSE Double Quote", Log.STATEMENT);

            // Decrement state.
            lexState--;

            // Mark the end.
            done = true;
          }
          else // Delimited by a single quote.
          {
            token.append(c);
          }

          break;

        // Brackets do not nest. [a[b]c] gives a[b, because the first ] closes the value.
        case '[' : // Opening square brace delimiter.

          // Determine lexical state for this character.
          if (delState == 0)   // Opening delimiter.
          {
            if (mIsLogEnabled[Log.STATEMENT])
              getLogger().write(METHOD_NAME, "OPEN Square Brace", Log.STATEMENT);

            lexState++;
            delState = 3;     // 3 is for square brace.
          }
          else
          {
            token.append(c);
          }

          break;

        // A ] is plain text unless a [ opened the value. Before any opener it is appended rather
        // than rejected.
        case ']' :
          if (delState == 3)     // Closing delimiter found.
          {
            if (mIsLogEnabled[Log.STATEMENT])
              getLogger().write(METHOD_NAME, "CLOSE Square Brace", Log.STATEMENT);

            // Decrement delimiter.
            lexState--;

            // Mark this value as the end.
            done = true;
          }
          else
          {
            // Append the character.
            token.append(c);
          }

          break;

        // The next character is taken literally whatever it is, so 'it\'s' gives it's. This also
        // applies before the opening delimiter, where no syntax check is made.
        case '\\' :

          // Insert the escaped character after discarding current char.
          if (mIsLogEnabled[Log.STATEMENT])
            getLogger().write(METHOD_NAME, "Char escape", Log.STATEMENT);

          // Increment the position.
          i++;

          // A trailing escape leaves the value unterminated.
          if (i >= chArr.length)
            break;

          // This is also added if it lies within the body.
          token.append(chArr[i]);
          break;

        // Before an opener only white-space is allowed. After it, every character is kept, line
        // breaks included.
        default:

          // Any other characters. We NEVER throw away white-space since there
          // may be valid white-space. In particular line breaks.

          if (lexState == 0 && !Character.isWhitespace(c))
          {
            getLogger().write(METHOD_NAME, "SYNTAX error in response value", Log.ERROR);
            throw new ResponseException("ResponseException -> Syntax error in resposne");
          }
          else if (lexState > 0)
          {
            token.append(c);
          }

        } // switch

    } // for

    // We've reached driven outside the delimiters. Hence we stop looking for
    // values.

    if (lexState == 0 && done)
    {
      // An empty pair such as '' returns an empty buffer.
      if (mIsLogEnabled[Log.STATEMENT])
        getLogger().write(METHOD_NAME, "Value Found -> "+token.toString(), Log.STATEMENT);

      return token;
    }
    else
    {
      // Reached when the text ends before the matching closer, for example on an unclosed quote or
      // a trailing backslash.
      getLogger().write(METHOD_NAME, "SYNTAX error in response value", Log.ERROR);
      throw new ResponseException("ResponseException -> Syntax error in resposne");
    }

  }
}
