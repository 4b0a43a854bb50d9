/*
 * Rewrites the address-bearing attributes of HTML tags as a tag reader streams a page, so the page
 * can be sent as MIME content whose links still resolve and whose images and stylesheets can go
 * along as parts. initialize keeps the content parser and registers a filter for eight tag types.
 * Each matching tag then reaches tagFound, which picks an edit by tag type. The edit helpers build
 * an absolute address from the parser's base address, sometimes ask the server for a content type,
 * register resources with the parser, and put the rewritten tag text into the reader's tag cache.
 * Tags named fwk-error or fwk-error-detail instead pass error text to the parser.
 */
package oracle.apps.fnd.wf.mailer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.mail.internet.ParseException;

import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.wf.common.GenericHTMLContentParser;
import oracle.apps.fnd.wf.common.GenericHTMLTagEventListener;
import oracle.apps.fnd.wf.common.GenericHTMLTagFilter;
import oracle.apps.fnd.wf.common.HTMLContentParser;
import oracle.apps.fnd.wf.common.HTMLResource;
import oracle.apps.fnd.wf.common.HTMLTag;
import oracle.apps.fnd.wf.common.HTMLTagEvent;
import oracle.apps.fnd.wf.common.HTMLTagFilter;
import oracle.apps.fnd.wf.common.HTMLTagReader;
import oracle.apps.fnd.wf.common.MIMEUtils;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * An instance can be used only after initialize has supplied a URLMIMEContent parser, since every
 * tag handler reads or writes that parser.
 */
public final class URLMIMETagListener extends GenericHTMLTagEventListener
{
  public static final String RCS_ID=
   "$Header: URLMIMETagListener.java 26.7 2005/03/04 08:13:01 jdoe noship $";
  /**
   * Evaluated once, when the class loads, recording RCS_ID under the mailer's version key.
   */
  public static final boolean RCS_ID_RECORDED = VersionInfo.recordClassVersion
    (RCS_ID, "oracle.apps.fnd.mailer");

  /**
   * The fully qualified class name plus a dot, put before method names so each log line names
   * where it came from.
   */
  private static final String CLASS_PREFIX = URLMIMETagListener.class.getName() + ".";

  /**
   * State shared by all handlers: it supplies base addresses and the attach switches, holds the
   * resources collected for the message, and receives error text. It is null until initialize
   * runs.
   */
  private URLMIMEContent mContentParser;
  /**
   * Connect and read timeout in seconds, used by every network check.
   */
  private int mTimeout;

  // Constructors
  public URLMIMETagListener(Log pLog)
  {
    super(pLog);
    // Twenty seconds, and nothing in this class changes it afterwards.
    mTimeout = 20;
  }

  // Public Methods for Superclass
  public final void tagFound(HTMLTagEvent pEvent)
    throws MalformedURLException, IOException
  {
    // Called for each tag that passes the filter set in initialize. The case labels are the same
    // eight codes listed there, so a new case needs its code added to that list as well.
    // MalformedURLException and IOException from the edit helpers pass straight out to the caller.
    final String METHOD_NAME = CLASS_PREFIX +
      "tagFound(HTMLTagEvent) ";
    getLog().write(this, METHOD_NAME+"BEGIN", Log.PROCEDURE);
    HTMLTag  tag     = pEvent.getTag();
    int      tagType = tag.getTagType();
    String   attrVal = null;
    getLog().write(this, METHOD_NAME+"TAG {"+tag.toString()+"}", Log.STATEMENT);

    switch(tagType)
    {
      default:
        break;

      // Make src references absolute
      case 31:
        // A src value here is only made absolute and is never fetched or attached, whatever the
        // images switch says.
        attrVal = HTMLTagReader.getAttribute(tag.getTag(), "src");
        if (attrVal != null)
        {
          getLog().write(this, METHOD_NAME+"src attr {"+attrVal+"}",
            Log.STATEMENT);
          editURLRef(pEvent, attrVal);
        }
        break;

      // Obtain IDNAMES  & Locations for images
      case 39:
      case 42:
      case 73:
        attrVal = HTMLTagReader.getAttribute(tag.getTag(), "src");
        if (attrVal != null)
        {
          getLog().write(this, METHOD_NAME+"src attr {"+attrVal+"}",
            Log.STATEMENT);
          // The parser's images switch picks the path: editImageRef may fetch the target and embed
          // it as a cid: part, while editURLRef only rewrites the address.
          if(mContentParser.isImagesAttached())
            editImageRef(pEvent, attrVal);
          else
            editURLRef(pEvent, attrVal);
        }
        break;

      // Style and background images
      case 96:
        // style goes to editStyleRef, which acts only on a background-image:url(...) value.
        // background then follows the same attach-or-link choice as src.
        attrVal = HTMLTagReader.getAttribute(tag.getTag(), "style");
        if (attrVal != null)
        {
          getLog().write(this, METHOD_NAME+"style attr {"+attrVal+"}",
            Log.STATEMENT);
          editStyleRef(pEvent, attrVal);
        }
        attrVal = HTMLTagReader.getAttribute(tag.getTag(), "background");
        if (attrVal != null)
        {
          getLog().write(this, METHOD_NAME+"background attr {"+attrVal+"}",
            Log.STATEMENT);
          if(mContentParser.isImagesAttached())
            editImageRef(pEvent, attrVal);
          else
            editURLRef(pEvent, attrVal);
        }
        break;

      // Capture framework error responses and detail messages
      case 62:
        String detail   = null;
        String attrName = null;
        String error    = null;
        // Only the name values fwk-error and fwk-error-detail matter. Any other name, or no name,
        // leaves the tag alone, and the two tags may arrive in either order.
        attrVal = HTMLTagReader.getAttribute(tag.getTag(), "name");
        if (attrVal != null)
        {
          if(attrVal.equals("fwk-error"))
          {
            getLog().write(this, "fwk-error detected", Log.STATEMENT);
            attrName = "content";
            error = "Unhandled exception in the Oracle Applications" +
                    " Framework layer -> {" +
                   HTMLTagReader.getAttribute(tag.getTag(), attrName) +
                    "}";
            getLog().write(this, METHOD_NAME+error, Log.ERROR);
            // The error text wraps the tag's content attribute in braces. If that attribute is
            // missing, string concatenation inserts the text null.
            mContentParser.setError(error);
            // Only supply a default detail when none has been reported
            if(mContentParser.getErrorDetail() == null)
            {
              detail = "The details of the unhandled Oracle Applications" +
                       " Framework exception did not provide any further" +
                       " details Ensure that the FND:Diagnostics profile" +
                       " option is enabled.";
              mContentParser.setErrorDetail(detail);
            }
          }
          else if(attrVal.equals("fwk-error-detail"))
          {
            getLog().write(this, "fwk-error-detail detected", Log.STATEMENT);
            attrName = "content";
            // The length test is on the whole tag text, not on the content attribute. A
            // 1500-character tag gives a message holding its first 1024 characters, markup
            // included, while a shorter tag gives just the content value.
            if( tag.getTag().length() > 1024 )
            {
              detail = "The reported stack trace is too large to be processed."+
                       " Partial content -> {" +
                       tag.getTag().substring(0,1024) + "}";
            }
            else
              detail = HTMLTagReader.getAttribute(tag.getTag(), attrName);

            // Also reached when a short tag has no content attribute. A detail set here replaces
            // any default stored earlier by the fwk-error branch, so the reported detail wins
            // whichever tag comes first.
            if(detail == null)
            {
              detail = "The details of the unhandled Oracle Applications" +
                       " Framework exception did not provide any further" +
                       " details. Ensure that the FND:Diagnostics profile" +
                       " option is enabled.";
            }
            getLog().write(this, METHOD_NAME+detail, Log.ERROR);
            mContentParser.setErrorDetail(detail);
          }
        }
        break;

      // Gather information about hypertext references
      case 101:
        // Hypertext references
        attrVal = HTMLTagReader.getAttribute(tag.getTag(), "href");
        // An href is only made absolute, so linked pages are never fetched.
        if (attrVal != null)
        {
          getLog().write(this, METHOD_NAME+"href attr {"+attrVal+"}",
          Log.STATEMENT);
          editURLRef(pEvent, attrVal);
        }
        break;

      // Link Tag for stylesheets
      case 61:
        // Link tags need their rel and type attributes checked before any edit, so they go to
        // their own handler.
        handleLinkTag(pEvent);
        break;
    }
    getLog().write(this, METHOD_NAME+"END", Log.PROCEDURE);
  }

  // Initialize method
  public final void initialize(HTMLContentParser contentParser)
  {
    // Must run before any tag is delivered, because tagFound and every helper dereference
    // mContentParser. The cast throws ClassCastException if another HTMLContentParser type is
    // passed.
    final String METHOD_NAME = "initialize(HTMLContentParser) ";
    getLog().write(this, CLASS_PREFIX+METHOD_NAME+"BEGIN", Log.PROCEDURE);
    getLog().write(this, CLASS_PREFIX+METHOD_NAME+"content parser {"
      +contentParser.toString()+"}", Log.PROCEDURE);
    // Keep the content parser
    mContentParser = (URLMIMEContent) contentParser;
    // Setup the filter
    HTMLTagFilter tf = null;
    // Codes of the tag types this listener handles, matching the case labels in tagFound one for
    // one.
    int[] tagList = new int[] {62,  //For fwk-generated error
                               73,
                               39,
                               42,
                               101,
                               61,  //For stylesheet url
                               96,
                               31};
    tf = new GenericHTMLTagFilter(tagList);
    addHTMLTagFilter(tf);
    getLog().write(this, CLASS_PREFIX+METHOD_NAME+"END", Log.PROCEDURE);
  }

  // Private Methods
  private final void handleLinkTag(HTMLTagEvent pEvent)
    throws MalformedURLException, IOException
  {
    // With stylesheets disabled the tag is blanked. When rel is something other than stylesheet,
    // the href is made absolute. When rel is stylesheet and the type's subtype is css, the href is
    // attached or made absolute. Every other case, including a missing rel or type, leaves the tag
    // as it is.
    final String METHOD_NAME = CLASS_PREFIX +
      "handleLinkTag(HTMLTagEvent) ";
    HTMLTag  tag       = pEvent.getTag();
    String   attrVal   = null;
    // Check if style sheets are allowed
    if(!mContentParser.isStylesheetEnabled())
    {
      // The event's source is the reader that delivered the tag. An empty cache replaces the tag's
      // text with nothing, which drops the stylesheet link from the output.
      HTMLTagReader tgRdr = (HTMLTagReader) pEvent.getSource();
      // Set the tag cache to an empty string buffer
      tgRdr.setTagCache(new StringBuffer());
      return;
    }

    attrVal = HTMLTagReader.getAttribute(tag.getTag(), "rel");
    getLog().write(this, METHOD_NAME+"rel attr {"+attrVal+"}",
    Log.STATEMENT);
    // rel is compared case-insensitively, so STYLESHEET takes the else branch. A multi-word rel
    // such as alternate stylesheet does not equal stylesheet, so it counts as some other rel.
    if (attrVal != null && !attrVal.toLowerCase().equals("stylesheet"))
    {
      attrVal = HTMLTagReader.getAttribute(tag.getTag(), "href");
      getLog().write(this, METHOD_NAME+"href attr {"+attrVal+"}",
      Log.STATEMENT);
      if (attrVal != null)
      {
        getLog().write(this, METHOD_NAME+"href attr {"+attrVal+"}",
        Log.STATEMENT);
        editURLRef(pEvent, attrVal);
      }
    }
    else if(attrVal != null)
    {
      attrVal = HTMLTagReader.getAttribute(tag.getTag(), "type");
      getLog().write(this, METHOD_NAME+"type attr {"+attrVal+"}",
      Log.STATEMENT);
      if( attrVal != null)
      {
        try
        {
          // getSubType works on the lowered value, so a type of text/CSS gives css. A value it
          // cannot parse throws ParseException, and the tag is kept unchanged.
          String subType = MIMEUtils.getSubType(attrVal.toLowerCase());
          if(subType.equals("css"))
          {
            attrVal = HTMLTagReader.getAttribute(tag.getTag(), "href");
            if (attrVal != null)
            {
              getLog().write(this, METHOD_NAME+"href attr {"+attrVal+"}",
              Log.STATEMENT);
              // The parser's stylesheet switch chooses between fetching the sheet as a cid: part
              // and only rewriting its address.
              if(mContentParser.isStylesheetAttached())
                editStylesheetRef(pEvent, attrVal);
              else
                editURLRef(pEvent, attrVal);
            }
          }
        }
        catch(ParseException pe)
        {
          getLog().write(this, METHOD_NAME+"Unalbe to determine content "+
          "type for stylesheet. leaving reference as is",
            Log.UNEXPECTED);
        }
      }
    }
    return;
  }

  private final void editImageRef(HTMLTagEvent pEvent, String pAttrValue)
    throws MalformedURLException, IOException
  {
    // Resolves an image reference to either an embedded cid: part or an absolute URL. A value the
    // parser already knows reuses its resource with no network access; any other value is checked
    // for a content type.
    final String METHOD_NAME = CLASS_PREFIX +
      "editImageRef(HTMLTagEvent, String) ";
    getLog().write(this, METHOD_NAME+"BEGIN", Log.PROCEDURE);
    HTMLTag  tag = pEvent.getTag();
    StringBuffer strb = null;
    String address    = null;
    HTMLTagReader tgRdr = null;
    HTMLResource  res   = null;
    // containsResource and getResource are asked about the attribute value as written, not about
    // the absolute address built below.
    if(mContentParser.containsResource(pAttrValue))
    {
      getLog().write(this, METHOD_NAME+"Resource already exists", Log.PROCEDURE);
      res = mContentParser.getResource(pAttrValue);
      // isAttachable chooses the replacement: cid: plus the resource's id name for an attached
      // part, or the resource's absolute URL otherwise.
      if(res.isAttachable())
      {
        // Replace the attribute value with id reference
        strb = new StringBuffer(GenericHTMLContentParser.alterTag(
          tag.getTag(), pAttrValue, "cid:"+res.getIdName()));
        tgRdr = (HTMLTagReader) pEvent.getSource();
        tgRdr.setTagCache(strb);
      }
      else
      {
        // Replace the attribute value with url refrence
        strb = new StringBuffer(GenericHTMLContentParser.alterTag(
          tag.getTag(), pAttrValue, res.getResourceUrl().toExternalForm()));
        tgRdr = (HTMLTagReader) pEvent.getSource();
        tgRdr.setTagCache(strb);
      }
      return;
    }

    // Empty and javascript: values, in any case, fall through with no cache set, so the tag keeps
    // its text. Unlike in editURLRef, absolute http: values are not excluded and go on to be
    // checked.
    if(pAttrValue != null && !pAttrValue.equals("")&&
       !pAttrValue.toLowerCase().startsWith("javascript:"))
    {
      //Construct absolute URL
      String lbase = mContentParser.retrieveBaseAddress(pAttrValue);
      // Joins base and value with one slash in the usual cases: base B/ with /p gives B/p, base B
      // with p gives B/p, and base B/ with p gives B/p. An empty base leaves just p, which new URL
      // rejects unless p names its own protocol.
      if(pAttrValue.startsWith("/") && lbase.endsWith("/"))
        address = lbase+pAttrValue.substring(1);
      else if(lbase != null && !lbase.equals("") &&
              !pAttrValue.startsWith("/") && !lbase.endsWith("/"))
        address = lbase+"/"+pAttrValue;
      else
        address = lbase+pAttrValue;
      // An address with no known protocol throws MalformedURLException here, and it propagates out
      // of tagFound.
      URL imageURL = new URL(address);
      URLConnection uc     = openConnection(imageURL, mTimeout);
      if(uc == null)
      {
        getLog().write(this, METHOD_NAME+
          "Unable to make a connection to "+imageURL.toString()+
          ". Leaving as a reference",
          Log.UNEXPECTED);
        //Save the url
        res = new HTMLResource(imageURL, address, false);
        // Recorded with the extra flag set to false, and the tag gets the absolute URL in place of
        // the value as written.
        mContentParser.addResource(res);
        //Put url back into tag
        strb = new StringBuffer(GenericHTMLContentParser.alterTag(
        tag.getTag(), pAttrValue, imageURL.toExternalForm()));
        tgRdr = (HTMLTagReader) pEvent.getSource();
        tgRdr.setTagCache(strb);
        return;
      }
      // Reading the content type is what contacts the server. Only the type is wanted, so the
      // connection is let go.
      String contentType = uc.getContentType();
      if(uc instanceof HttpURLConnection)
        ((HttpURLConnection)uc).disconnect();
      if(contentType == null)
      {
        getLog().write(this, METHOD_NAME+
        "Image URL does not return a content-typ. "+
        "Leaving as a reference",
        Log.UNEXPECTED);
        //Save the url
        res = new HTMLResource(imageURL, address, false);
        mContentParser.addResource(res);
        //Put url back into tag
        strb = new StringBuffer(GenericHTMLContentParser.alterTag(
          tag.getTag(), pAttrValue, imageURL.toExternalForm()));
        tgRdr = (HTMLTagReader) pEvent.getSource();
        tgRdr.setTagCache(strb);
        return;
      }
      // Any type starting with image, in any case, such as image/png, becomes an attached part.
      // addResource returns the id name used in the cid: reference.
      if(contentType.toLowerCase().startsWith("image"))
      {
        res = new HTMLResource(imageURL, address);
        // Add the resource to the content parser
        String idName = mContentParser.addResource(res);
        /* Refer to that image */
        strb = new StringBuffer(GenericHTMLContentParser.alterTag(
          tag.getTag(), pAttrValue, "cid:"+idName));

        tgRdr = (HTMLTagReader) pEvent.getSource();
        tgRdr.setTagCache(strb);
      }
      else
      {
        // Here the resource is not added to the parser; the tag just gets its absolute URL.
        res = new HTMLResource(imageURL, address);
        //Put url back into tag
        strb = new StringBuffer(GenericHTMLContentParser.alterTag(
        tag.getTag(), pAttrValue, res.getResourceUrl().toExternalForm()));
        tgRdr = (HTMLTagReader) pEvent.getSource();
        tgRdr.setTagCache(strb);
      }
      return;
    }
  }

  private final void editURLRef(HTMLTagEvent pEvent, String pAttrValue)
    throws MalformedURLException, IOException
  {
    // Rewrites a reference to its absolute form with no network access and no resource
    // registration. editStylesheetRef also falls back on it when a check gives nothing usable.
    final String METHOD_NAME = CLASS_PREFIX +
      "editURLRef(HTMLTagEvent, String) ";
    getLog().write(this, METHOD_NAME+"BEGIN", Log.PROCEDURE);
    HTMLTag  tag = pEvent.getTag();
    StringBuffer strb = null;
    String address    = null;
    HTMLTagReader tgRdr = null;

    if(pAttrValue == null)
      return;
    String lowerAttrVal = pAttrValue.toLowerCase();
    // Empty values, mailto: and javascript: links, and http: and https: addresses in any case
    // are treated as final. For these the tag cache is not set, so the tag keeps its original
    // text.
    if(!lowerAttrVal.equals("") && !lowerAttrVal.startsWith("http:") &&
       !lowerAttrVal.startsWith("https:")&&
       !lowerAttrVal.startsWith("javascript:")&&
       !lowerAttrVal.startsWith("mailto:"))
    {
      //Construct absolute URL
      String lbase = mContentParser.retrieveBaseAddress(pAttrValue);
      // Same one-slash join as in editImageRef, so base B with p gives B/p.
      if(pAttrValue.startsWith("/") && lbase.endsWith("/"))
        address = lbase+pAttrValue.substring(1);
      else if(lbase != null && !lbase.equals("") &&
              !pAttrValue.startsWith("/") && !lbase.endsWith("/"))
        address = lbase+"/"+pAttrValue;
      else
        address = lbase+pAttrValue;
      // toExternalForm gives the text that replaces the original value. alterTag receives the
      // value as written so it can locate it in the tag.
      URL httpURL = new URL(address);
      strb = new StringBuffer(GenericHTMLContentParser.alterTag(
        tag.getTag(), pAttrValue, httpURL.toExternalForm()));
      tgRdr = (HTMLTagReader) pEvent.getSource();
      tgRdr.setTagCache(strb);
    }
    return;
  }

 private final void editStylesheetRef(HTMLTagEvent pEvent, String pAttrValue)
   throws MalformedURLException, IOException
 {
   // Attaches a stylesheet as a cid: part whenever its server reports a content type. When there
   // is no connection or no type, the same value goes to editURLRef, which makes it absolute
   // without attaching it.
   final String METHOD_NAME = CLASS_PREFIX +
     "editStylesheetRef(HTMLTagEvent, String) ";
   getLog().write(this, METHOD_NAME+"BEGIN", Log.PROCEDURE);
   HTMLTag  tag = pEvent.getTag();
   StringBuffer strb = null;
   String address    = null;
   HTMLTagReader tgRdr = null;
   String contentType= null;
   URLConnection uc     = null;

   if(pAttrValue == null)
     return;
   String lowerAttrVal = pAttrValue.toLowerCase();
   // Unlike in editURLRef, http: and https: values are not skipped, so absolute stylesheet
   // addresses are checked and attached too.
   if(!lowerAttrVal.equals("")&&
      !lowerAttrVal.startsWith("javascript:")&&
      !lowerAttrVal.startsWith("mailto:"))
   {
     //Construct absolute URL
     String lbase = mContentParser.retrieveBaseAddress(pAttrValue);
     // Same one-slash join as the other helpers.
     if(pAttrValue.startsWith("/") && lbase.endsWith("/"))
       address = lbase+pAttrValue.substring(1);
     else if(lbase != null && !lbase.equals("") &&
             !pAttrValue.startsWith("/") && !lbase.endsWith("/"))
       address = lbase+"/"+pAttrValue;
     else
       address = lbase+pAttrValue;
     URL httpURL = new URL(address);
     uc     = openConnection(httpURL, mTimeout);
     if(uc == null)
     {
       getLog().write(this, METHOD_NAME+
         "Unable to make a connection to "+httpURL.toString()+
         ". Leaving as a reference",
         Log.UNEXPECTED);
       //Resave the url
       editURLRef(  pEvent,   pAttrValue);
       return;
     }
     // The type is only logged; a null type is the only reason to fall back here.
     contentType = uc.getContentType();
     if(uc instanceof HttpURLConnection)
       ((HttpURLConnection)uc).disconnect();
     if(contentType == null)
     {
       getLog().write(this, METHOD_NAME+
         "URL does not return a content-type. Leaving reference",
         Log.UNEXPECTED);
       editURLRef(pEvent, pAttrValue);
       return;
     }
     getLog().write(this, METHOD_NAME+
       "href has a target type of {"+contentType+"}", Log.STATEMENT);
     getLog().write(this, METHOD_NAME+"Saving stylesheet information",
                    Log.STATEMENT);
     // The two-argument constructor is used here, as for attached images, and the id name from
     // addResource forms the cid: reference.
     HTMLResource res = new HTMLResource(httpURL, address);
     String idName = mContentParser.addResource(res);
     strb = new StringBuffer(GenericHTMLContentParser.alterTag(
       tag.getTag(), pAttrValue, "cid:"+idName));
     tgRdr = (HTMLTagReader) pEvent.getSource();
     tgRdr.setTagCache(strb);
   }
   return;
 }


 private final void editStyleRef(HTMLTagEvent pEvent, String pAttrValue)
   throws MalformedURLException, IOException
 {
   // Acts only on a style value that starts with background-image:url( in any case. Other style
   // content, including properties placed before it, leaves the tag untouched. The extracted
   // location is checked like an image and becomes a cid: part when the server reports an image
   // type.
   final String METHOD_NAME = CLASS_PREFIX +
     "editStyleRef(HTMLTagEvent, String) ";
   getLog().write(this, METHOD_NAME+"BEGIN", Log.PROCEDURE);
   HTMLTag  tag = pEvent.getTag();
   StringBuffer strb = null;
   String address    = null;
   HTMLTagReader tgRdr = null;
   String loc          = null;

   if(pAttrValue != null && !pAttrValue.equals("")&&
      pAttrValue.toLowerCase().startsWith("background-image:url("))
   {
     try
     {
       String tmpStr = "background-image:url";
       // The pattern is case-insensitive and non-greedy, so it stops at the first ");". A value
       // without a closing ");" leaves the tag unchanged. The start offset skips the 20 characters
       // of tmpStr plus the opening parenthesis, and the end leaves out the closing ");".
       RE re = new RE(tmpStr+"\\(.*?\\);",
         RE.MATCH_CASEINDEPENDENT);
       if(re.match(pAttrValue))
       {
         // For background-image:url(a.gif); the match runs from 0 to 28, so the substring runs
         // from 21 to 26 and gives a.gif.
         loc = pAttrValue.substring(re.getParenStart(0)+
           tmpStr.length()+1, re.getParenEnd(0)-2);
       }
       else
         return;
     }
     catch(RESyntaxException rse)
     {
       // A pattern that fails to compile leaves the tag unchanged.
       loc = null;
       return;
     }
     //Construct absolute URL
     String lbase = mContentParser.retrieveBaseAddress(loc);
     if(loc.startsWith("/") && lbase.endsWith("/"))
       address = lbase+loc.substring(1);
     else if(lbase != null && !lbase.equals("") &&
             !loc.startsWith("/") && !lbase.endsWith("/"))
       address = lbase+"/"+loc;
     else
       address = lbase+loc;
     URL imageURL = new URL(address);
     URLConnection uc     = openConnection(imageURL, mTimeout);
     if(uc == null)
     {
       getLog().write(this, METHOD_NAME+
         "Unable to make a connection to "+imageURL.toString()+
         ". Leaving as a reference",
         Log.UNEXPECTED);
       //Set the url back into the string buffer
       strb = new StringBuffer(GenericHTMLContentParser.alterTag(
         tag.getTag(), loc, imageURL.toExternalForm()));
       tgRdr = (HTMLTagReader) pEvent.getSource();
       tgRdr.setTagCache(strb);
       return;
     }
     String contentType = uc.getContentType();
     if(uc instanceof HttpURLConnection)
       ((HttpURLConnection)uc).disconnect();
     if(contentType == null)
     {
       getLog().write(this, METHOD_NAME+
         "Image URL does not return a content-type. "+
         "Leaving as a reference",
         Log.UNEXPECTED);
       //Set the url back into the string buffer
       strb = new StringBuffer(GenericHTMLContentParser.alterTag(
         tag.getTag(), loc, imageURL.toExternalForm()));
       tgRdr = (HTMLTagReader) pEvent.getSource();
       tgRdr.setTagCache(strb);
       return;
     }
     // Each replacement targets loc, the bare location, so the url(...); wrapper stays in place
     // and only its contents change.
     if(contentType.toLowerCase().startsWith("image"))
     {
       HTMLResource res = new HTMLResource(imageURL, address);
       // Add the resource to the content parser
       String idName = mContentParser.addResource(res);
       /* Refer to that image */
       strb = new StringBuffer(GenericHTMLContentParser.alterTag(
         tag.getTag(), loc, "cid:"+idName));
       tgRdr = (HTMLTagReader) pEvent.getSource();
       tgRdr.setTagCache(strb);
     }
     else
     {
       //Set the url back into the string buffer
       strb = new StringBuffer(GenericHTMLContentParser.alterTag(
         tag.getTag(), loc, imageURL.toExternalForm()));
       tgRdr = (HTMLTagReader) pEvent.getSource();
       tgRdr.setTagCache(strb);
     }
     return;
   }
 }

  private final void editScriptTag(HTMLTagEvent pEvent)
    throws MalformedURLException, IOException
  {
    final String METHOD_NAME = CLASS_PREFIX +
      "editScriptTag(HTMLTagEvent) ";
    getLog().write(this, METHOD_NAME+"BEGIN", Log.PROCEDURE);
    HTMLTag  tag = pEvent.getTag();
    StringBuffer strb = null;
    HTMLTagReader tgRdr = null;
    String loc          = null;
    //Treat this as a comment to avoid the scripts being executed
    strb = new StringBuffer(GenericHTMLContentParser.alterTag(
      tag.getTag(), "SCRIPT", "COMMENT"));
    tgRdr = (HTMLTagReader) pEvent.getSource();
    tgRdr.setTagCache(strb);
  }

  private final void editScriptStartTag(HTMLTagEvent pEvent)
    throws MalformedURLException, IOException
  {
    final String METHOD_NAME = CLASS_PREFIX +
      "editScriptStartTag(HTMLTagEvent) ";
    getLog().write(this, METHOD_NAME+"BEGIN", Log.PROCEDURE);
    HTMLTag  tag = pEvent.getTag();
    StringBuffer strb = null;
    HTMLTagReader tgRdr = null;
    String loc          = null;
    strb = new StringBuffer(GenericHTMLContentParser.alterTag(
      tag.getTag(), "<SCRIPT>", "<!-- "));
    tgRdr = (HTMLTagReader) pEvent.getSource();
    tgRdr.setTagCache(strb);
  }

  private final void editScriptEndTag(HTMLTagEvent pEvent)
    throws MalformedURLException, IOException
  {
    final String METHOD_NAME = CLASS_PREFIX +
      "editScriptEndTag(HTMLTagEvent) ";
    getLog().write(this, METHOD_NAME+"BEGIN", Log.PROCEDURE);
    HTMLTag  tag = pEvent.getTag();
    StringBuffer strb = null;
    HTMLTagReader tgRdr = null;
    String loc          = null;
    //Treat this as a comment to avoid the scripts being executed
    strb = new StringBuffer(GenericHTMLContentParser.alterTag(
      tag.getTag(), "</SCRIPT>", " -->"));
    tgRdr = (HTMLTagReader) pEvent.getSource();
    tgRdr.setTagCache(strb);
  }

  private final void editNoScriptTag(HTMLTagEvent pEvent)
    throws MalformedURLException, IOException
  {
    final String METHOD_NAME = CLASS_PREFIX +
      "editNoScriptTag(HTMLTagEvent) ";
    getLog().write(this, METHOD_NAME+"BEGIN", Log.PROCEDURE);
    HTMLTag  tag = pEvent.getTag();
    StringBuffer strb = null;
    HTMLTagReader tgRdr = null;
    String loc          = null;
    //Treat this as a comment to avoid the scripts being executed
    strb = new StringBuffer(GenericHTMLContentParser.alterTag(
      tag.getTag(), "NOSCRIPT", "COMMENT"));
    tgRdr = (HTMLTagReader) pEvent.getSource();
    tgRdr.setTagCache(strb);
  }

  private URLConnection openConnection(URL url, int timeout)
    throws IOException
  {
    // Opening the connection does not yet contact the server; that happens when the content type
    // is read, waiting up to timeout seconds.
    URLConnection connection = url.openConnection();
    // setConnectTimeout and setReadTimeout take milliseconds, so the default of 20 seconds becomes
    // 20000 ms for connecting and again for reading.
    connection.setConnectTimeout(timeout * 1000);
    connection.setReadTimeout(timeout * 1000);
    return(connection);
  }
}
