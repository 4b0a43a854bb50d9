package oracle.apps.fnd.wf.mailer;

import com.sun.java.util.collections.ArrayList;

import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.VersionInfo;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

/**
 * Reads response values straight from the email body, one per line or per delimited block, in the
 * order the responses query returns them.
 */
public class DirectEmailParser extends EmailParser
{
    //RCS Tag
    public static final String RCS_ID="$Header: DirectEmailParser.java 26.9 2004/06/30 17:03:11 devuser ship $";
    public static final boolean RCS_ID_RECORD = VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.mailer");

    //Constants
    private static final String CLASS_PREFIX = DirectEmailParser.class.getName() + ".";

    //Public methods
    /**
     * This method parses the email body into one value per response
     * and, for each Response object in responseList, calls setValue()
     * to give the Response object its content and adds an ATTRIBUTE
     * element for it to the response element. What is being done is
     * logged if logging is enabled.
     * <br><br>
     * The method uses a specialized lexer (see parseValue) to parse
     * the email body in order to extract the content of all Responses
     * simultaneously.
     * <br><br>
     * If there are more token strings than the number of response
     * nodes, they are ignored and do not put anything into the XML.
     * If there are fewer, the remaining Response nodes get no
     * ATTRIBUTE element.
     * <br><br>
     *
     * @param body - the message body from the incoming email.
     * @param responseList An array list object that should contain
     * instances of a Response object.
     * @param response The element in the parent document to
     * which child attributes need to be added.
     * @throws EmailParserException
     * @see oracle.apps.fnd.wf.mailer.Response
     * @see oracle.apps.fnd.wf.mailer.EmailParser
     */
    void checkResponses(StringBuffer body, ArrayList responseList,
              Element response)
        throws EmailParserException
    {
        String METHOD_NAME = CLASS_PREFIX +
                "checkResponses(StringBuffer body, " +
                "ArrayList responseList, Element response) ";
        ArrayList responseLines = null;
        Response resp = null;
        StringBuffer respLine = null;
        XMLDocument doc = (XMLDocument)getDocument();
        try
        {
            // parseValue stops after responseList.size() values, so any further text is never
            // split into values.
            responseLines = parseValue(body.toString(), responseList.size());
            // Pairs the i-th value with the i-th Response, so a value's position in the body
            // decides which attribute it fills.
            for(int i=0; i<responseList.size() && i<responseLines.size(); i++)
            {
                resp = (Response)responseList.get(i);
                respLine = (StringBuffer)responseLines.get(i);
                if (mIsLogEnabled[Log.STATEMENT])
                {
                    getLogger().write(METHOD_NAME, "Setting value -> "
                            + resp.toString() + " "
                            + respLine,
                            Log.STATEMENT);
                }
                setValue(resp, respLine);
                Element responseAttr = doc.createElement("ATTRIBUTE");
                responseAttr.setAttribute("name", resp.getName());
                responseAttr.setAttribute("type", resp.getType());
                responseAttr.setAttribute("format", resp.getFormat());
                responseAttr.appendChild(doc.createTextNode(resp.getValue()));
                response.appendChild(responseAttr);
            }
        }
        catch (ResponseException re)
        {
            getLogger().write(METHOD_NAME,
                    "ResponseException -> "
                    + re.toString(), Log.UNEXPECTED);
            // Any invalid value aborts the whole body, but attributes already appended to response
            // stay there.
            throw new EmailParserException("Response Exception -> "
                    + re.toString());
        }
    }

    /**
     * This method implements a lexer for the body text.
     * The lexer understands the following character sequences:<br>
     * '\n' - applies as a token delimiter each time new-line is
     * encountered outside of a valid lexical token. Inside of a lexical
     * token, the text is kept as-is.<br>
     * ' - opens or closes a lexical token. Note that the opening tick
     * must be the first non-whitespace character of a line.<br>
     * " - opens or closes a lexical token in the same way as '.<br>
     * [ - opens a lexical token, which ] closes. Like ' the
     * opening brace must be the first non-whitespace character of a
     * line.<br>
     * \ - this character forces the following character to be copied
     * literally without any special interpretation. Its primary purpose
     * is to allow the user to embed the special characters '"[]\n in
     * the token text.<br>
     * @param bodyStr - the message body from the incoming email.
     * @param responseCount - the maximum number of values to return.
     * @return ArrayList - An array list of StringBuffer objects where
     * each StringBuffer is a value of a response.
     * @throws ResponseException if a token is left open
     * @see oracle.apps.fnd.wf.mailer.EmailParser
     */
    private ArrayList parseValue(String bodyStr, int responseCount)
        throws ResponseException
    {
        String METHOD_NAME = CLASS_PREFIX + "parseValue(String)";
        StringBuffer token = new StringBuffer();
        char[] chArr = bodyStr.toCharArray();
        final int LEX_ZERO = 0;
        final int LEX_SQUOTE = 1;
        final int LEX_DQUOTE = 2;
        final int LEX_SBRACE = 3;
        // lexState counts open delimiters and delState names the one that is open. A delimiter
        // opens only when delState is zero, so lexState is only ever 0 or 1.
        int lexState = LEX_ZERO;
        int delState = LEX_ZERO;
        // Stays true until the first non-whitespace character after a value-ending newline;
        // delimiters open only while it is true.
        boolean lineStart = true;
        ArrayList responseLines = new ArrayList();
        // Example with two responses: "'a\nb'\nc\n" gives "a\nb" and "c"; the quoted newline stays
        // inside the first value.
        for(int i=0; i<bodyStr.length() && responseLines.size()<responseCount; i++)
        {
            char c = chArr[i];
            switch(c)
            {
                case '\n':
                    // A newline inside an open delimiter is kept in the value. Otherwise it ends
                    // the current value, even an empty one.
                    if (delState > 0)
                    {
                    if (mIsLogEnabled[Log.STATEMENT])
                    {
                        getLogger().write(METHOD_NAME, "Newline (cont) " + i, Log.STATEMENT);
                    }
                    token.append(c);
                    lineStart = false;
                    }
                    else
                    {
                        if (mIsLogEnabled[Log.STATEMENT])
                        {
                            getLogger().write(METHOD_NAME, "Newline (New response) " + i
                                + " -> " + token, Log.STATEMENT);
                        }
                        responseLines.add(token);
                        token = new StringBuffer();
                        lineStart = true;
                    }
                    break;
                case '\'':
                    // A quote acts as a delimiter only at line start or while its own kind is
                    // open. Elsewhere, including inside other delimiters, it is plain text.
                    if (delState == LEX_ZERO && lineStart)
                    {
                        if (mIsLogEnabled[Log.STATEMENT])
                        {
                            getLogger().write(METHOD_NAME, "OPEN Single Quote", Log.STATEMENT);
                        }
                        lexState ++;
                        delState = LEX_SQUOTE;
                    }
                    else if (delState == LEX_SQUOTE)
                    {
                        if (mIsLogEnabled[Log.STATEMENT])
                        {
                            getLogger().write(METHOD_NAME, "CLOSE Single Quote", Log.STATEMENT);
                        }
                        lexState --;
                        delState = LEX_ZERO;
                    }
                    else
                    {
                        token.append(c);
                    }
                    lineStart = false;
                    break;
                case '"':
                    if (delState == LEX_ZERO && lineStart)
                    {
                        if (mIsLogEnabled[Log.STATEMENT])
                        {
                            getLogger().write(METHOD_NAME, "OPEN Double Quote", Log.STATEMENT);
                        }
                        lexState ++;
                        delState = LEX_DQUOTE;
                    }
                    else if (delState == LEX_DQUOTE)
                    {
                        if (mIsLogEnabled[Log.STATEMENT])
                        {
                            getLogger().write(METHOD_NAME, "CLOSE Double Quote", Log.STATEMENT);
                        }
                        lexState --;
                        delState = LEX_ZERO;
                    }
                    else
                    {
                        token.append(c);
                    }
                    lineStart = false;
                    break;
                case '[':
                    if (delState == LEX_ZERO && lineStart)
                    {
                        if (mIsLogEnabled[Log.STATEMENT])
                        {
                            getLogger().write(METHOD_NAME, "OPEN Square Brace", Log.STATEMENT);
                        }
                        lexState ++;
                        delState = LEX_SBRACE;
                    }
                    else
                    {
                        token.append(c);
                    }
                    lineStart = false;
                    break;
                case ']':
                    // Outside a square-bracket token, ']' is kept as text.
                    if (delState == LEX_SBRACE)
                    {
                        if (mIsLogEnabled[Log.STATEMENT])
                        {
                            getLogger().write(METHOD_NAME, "CLOSE Square Brace", Log.STATEMENT);
                        }
                        lexState --;
                        delState = LEX_ZERO;
                    }
                    else
                    {
                        token.append(c);
                    }
                    lineStart = false;
                    break;
                case '\\':
                    if (mIsLogEnabled[Log.STATEMENT])
                    {
                        getLogger().write(METHOD_NAME, "Escape", Log.STATEMENT);
                    }
                    // The escaped character is appended as-is, so it cannot open, close or end a
                    // value. A trailing backslash adds nothing.
                    i++;
                    if (i < chArr.length)
                    {
                        token.append(chArr[i]);
                    }
                    lineStart = false;
                    break;
                default:
                    token.append(c);
                        // Leading whitespace is appended but keeps lineStart true, so "  'x'"
                        // still opens a quote; setValue trims it later.
                        if (!Character.isWhitespace(c) && lineStart)lineStart = false;
                    break;
            }
        }
        // Values end only outside delimiters, so stopping at responseCount always leaves lexState
        // at zero. This fails only when the body ends with a delimiter still open.
        if (lexState != LEX_ZERO)
        {
            getLogger().write(METHOD_NAME, "SYNTAX error in response value", Log.ERROR);
            throw new ResponseException("ResponseException -> Syntax error in resposne");
        }
        // The last value need not end with a newline.
        if (token.length() > 0 && responseLines.size() < responseCount)
        {
            responseLines.add(token);
        }
        return(responseLines);
    }

    /**
     * Sets the trimmed value on the response object passed in.
     * @throws ResponseException
     */
    private void setValue(Response resp, StringBuffer value)
        throws ResponseException
    {
        String METHOD_NAME = CLASS_PREFIX + "setValue(StringBuffer, Response)";
        if (mIsLogEnabled[Log.STATEMENT])
        {
            getLogger().write(METHOD_NAME, "Setting value -> "
                    + value.toString().trim(),
                    Log.STATEMENT);
        }
        // Trimming removes the leading whitespace parseValue keeps before delimiters and any
        // trailing whitespace such as a carriage return.
        resp.setValue(value.toString().trim());
    }

    /**
     * The bind :1 takes a notification id. Ordering by WMA.SEQUENCE fixes which response each body
     * value fills. FORM and URL attributes are excluded, so they never take a value.
     */
    protected void init() throws EmailParserException {
        StringBuffer respSQL = new StringBuffer();
        respSQL.append("select WMA.NAME, WMA.TYPE, WMA.FORMAT, ");
        respSQL.append(" WMA.DISPLAY_NAME,  ");
        respSQL.append(" decode(type, 'DATE', to_char(date_default, format), ");
        respSQL.append(" 'NUMBER',  ");
        respSQL.append(" to_char(number_default), text_default) DEFAULT_VALUE ");
        respSQL.append(" from  ");
        respSQL.append(" WF_NOTIFICATION_ATTRIBUTES WNA, ");
        respSQL.append(" WF_NOTIFICATIONS WN,  ");
        respSQL.append(" WF_MESSAGE_ATTRIBUTES_VL WMA  ");
        respSQL.append(" where ");
        respSQL.append(" WNA.NOTIFICATION_ID = :1 ");
        respSQL.append(" and   ");
        respSQL.append(" WN.NOTIFICATION_ID = WNA.NOTIFICATION_ID ");
        respSQL.append(" and   ");
        respSQL.append(" WN.MESSAGE_TYPE = WMA.MESSAGE_TYPE  ");
        respSQL.append(" and   ");
        respSQL.append(" WN.MESSAGE_NAME = WMA.MESSAGE_NAME ");
        respSQL.append(" and   ");
        respSQL.append(" WMA.NAME = WNA.NAME  ");
        respSQL.append(" and   ");
        respSQL.append(" WMA.SUBTYPE = 'RESPOND'  ");
        respSQL.append(" and   ");
        respSQL.append(" WMA.TYPE not in ('FORM', 'URL') ");
        respSQL.append(" order ");
        respSQL.append(" by WMA.SEQUENCE ");
        setResponsesSQL(respSQL.toString());
    }
}
