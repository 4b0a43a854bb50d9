/*
 * Scans message content, as it is written to this stream, for a reference of the form
 * NID[nid/accessKey@node], optionally followed by [version], without tokenizing the whole message.
 * Each write keeps the last three chunks in rolling byte buffers and joins them oldest first into
 * a sample, so a reference split across writes is still seen. The sample is also offered to the
 * shared ActionPatternList until an action matches. Once a reference parses, its values are stored
 * and every later write returns at once, so the getters and toString give the first match.
 */
package oracle.apps.fnd.wf.mailer;

import com.sun.java.util.collections.Arrays;

import java.io.IOException;
import java.io.OutputStream;

import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.cp.gsc.Logger;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * OutputStream used to parse the NID from the message content as it
 * is written, without having to tokenize the whole message. When the
 * NID is matched, its parsed values are kept and can be read back.
 */

public final class NIDParserStream extends OutputStream {
	
    public static final String  RCS_ID =
      "$Header: NIDParserStream.java 26.4 2005/02/16 13:48:42 devuser1 noship $";
    public static final boolean RCS_ID_RECORD =
      VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.mailer");

    private static final String CLASS_PREFIX = NIDParserStream.class.getName() + ".";
    private boolean[] mIsLogEnabled = null;

    // This pattern expects the NID upper cased
    private static final String PATTERN_0 = "NID\\[(.+|\\s*)\\]";
    
    // NID format: NID[<nid>/<accessKey>@<nodeName>], optionally followed by [<version>]
    private static final String PATTERN_1 = "NID\\[([0-9]+?)/([0-9]+?)@([a-zA-Z0-9_]{1,8})"
                                            + "(\\](\\s*\\[([2-4]??))\\s*)?" 
                                            + "\\]";
    
    /**
     * Three chunks of at least 1024 bytes each; every buffer grows to the largest write seen.
     */
    private static final int ROLLING_BUFFER_SIZE = 1024;
    private static final int ROLLING_BUFFERS = 3;

    /**
     * False until the first write finishes; decides whether a larger write may replace the buffers
     * outright or must copy their contents.
     */
    private boolean mInUse;
    private String mServerNodeName;
    private RE mRegExp0;
    private RE mRegExp1;
    private StringBuffer mBuffer; 
    private byte[][] mBuffers;
    private int[] mOff;
    private int[] mLen;
    /**
     * Number of earlier chunks held, from 0 up to ROLLING_BUFFERS - 1; it starts at the field
     * default of 0 and initialize does not reset it.
     */
    private int mBufferIndex;
    private int mMaxBuffSize;
    private int mNid;
    private String mAccessKey;
    private String mNodeName;
    private int mVersion;
    private ActionPatternList mActionPatternList;
    private String mPatternAction;
    private Logger mLogger;
    /**
     * Once true, write ignores all further data, so the parsed values stay fixed.
     */
    private boolean mNidFound;
      
    public NIDParserStream(String serverNodeName, Logger logger) throws IOException {
        try {
            mRegExp0 = new RE(PATTERN_0);
            mRegExp1 = new RE(PATTERN_1);
        } catch(RESyntaxException e){
            // Pattern syntax failures are reported as IOException, the only checked exception the
            // constructor declares.
            throw new IOException("Unable to initialize RE caused by " + e.toString());
        }
        mServerNodeName = serverNodeName;
        mLogger = logger;
        mActionPatternList = ActionPatternList.getInstance();
        initialize();
    }

    protected final void finalize() throws Throwable {
        release();
    }

    void initialize() {

        final String METHOD_NAME = CLASS_PREFIX + "initialize";
        // Calls the logger directly, so the stream requires a non-null logger.
        mIsLogEnabled = getLogger().getLogEnabledState();

        mBuffer = new StringBuffer();
        mNidFound = false;
        mPatternAction = null;
        mNid = 0;
        mAccessKey = null;
        mNodeName = null;
        mVersion = 0;
        mMaxBuffSize = ROLLING_BUFFER_SIZE;
        mBuffers = new byte[ROLLING_BUFFERS][ROLLING_BUFFER_SIZE];
        mOff = new int[ROLLING_BUFFERS];
        mLen = new int[ROLLING_BUFFERS];
        for(int i = 0; i < ROLLING_BUFFERS; i++) {
            Arrays.fill(mBuffers[i], 0, ROLLING_BUFFER_SIZE, (byte)0);
        }
		mInUse = false;
    }

    void release() {
		// Only drops the action list reference; the buffers and parsed values remain readable.
		mActionPatternList = null;
    }
    
 	/**
 	 * close and flush do nothing, since the stream writes to no sink.
 	 */
 	public  void close() {
        final String METHOD_NAME = CLASS_PREFIX + "close()";
    }

	public  void flush() {
        final String METHOD_NAME = CLASS_PREFIX + "flush()";
    }
    
  	public  void write(byte[] b) throws IOException {
        final String METHOD_NAME = CLASS_PREFIX + "write(byte[])";
        write(b, 0, b.length);
    }
 
  	public void write(byte[] b, int off, int len) throws IOException {

        final String METHOD_NAME = CLASS_PREFIX + "write(byte[], int, int)";

		if(mNidFound) {
			return;
		}

		// Example: if the first write is 4096 bytes, all three buffers are replaced by empty
		// 4096-byte arrays with no copy, because nothing is stored yet. A 4096-byte write after
		// smaller ones instead copies each buffer's bytes into the larger arrays.
		if(!mInUse && len > mMaxBuffSize) {
            if(mIsLogEnabled[Log.STATEMENT]){
                getLogger().write(METHOD_NAME, "Resetting the buffer size to {" + len + "}", Log.STATEMENT);
            }
			// !mInUse --> means that it is the first time is called
    		mBuffers = new byte[ROLLING_BUFFERS][len];
			mMaxBuffSize = len;
		} else if(mInUse && len > mMaxBuffSize) {
            if(mIsLogEnabled[Log.STATEMENT]){
                getLogger().write(METHOD_NAME, "Resizing the buffer size to {" + len + "}", Log.STATEMENT);
            }
			// mInUse --> means that is not the first time is called and the len is bigger that...
			byte[][] temp = new byte[ROLLING_BUFFERS][len];
			for(int i = 0; i < ROLLING_BUFFERS; i++) {
				System.arraycopy(mBuffers[i], 0, temp[i], 0, mBuffers[i].length);
			}
			mBuffers = temp;
			//bigger than max known
			mMaxBuffSize = len;
		}

        String str = null;			
		StringBuffer strb = new StringBuffer();

        // Shift the previous buffers down
		if(mBufferIndex > 0) {
			// Moves each stored chunk one slot older, dropping the oldest when all three slots are
			// full. The moved chunks are appended to the sample from oldest to newest before the
			// new chunk goes into slot 0.
			for(int j = mBufferIndex; j > 0; j--) {
				mLen[j] = mLen[j -1];
				mOff[j] = mOff[j-1];
				System.arraycopy(mBuffers[j-1], 0, mBuffers[j], 0, mLen[j-1]);
                    strb.append(new String(mBuffers[j], 0, mLen[j]));
			}
		}
		
		// Insert the buffer values
		mLen[0] = len;
		mOff[0] = off;
		System.arraycopy(b, off, mBuffers[0], 0, len);
       	// Bytes become characters through the platform default charset.
       	strb.append(new String(mBuffers[0], 0, len));

        // Increment the buffer index
		mBufferIndex = (mBufferIndex == (ROLLING_BUFFERS -1)) ? (ROLLING_BUFFERS -1) : mBufferIndex + 1;

		String sampleStr = strb.toString();

		if(mPatternAction == null) {
			// Set the action only the first time
			setPatternAction(mActionPatternList.match(mServerNodeName, sampleStr));
            if(mPatternAction != null && mIsLogEnabled[Log.STATEMENT]){
			    getLogger().write(METHOD_NAME, "Matched pattern for action {" + mPatternAction + "}", Log.STATEMENT);
            }
        }

		// This pattern expects upper case NID
		str = filterValue(sampleStr.toUpperCase());

		if(mRegExp0.match(str)) {

            if(mIsLogEnabled[Log.STATEMENT]) {
                getLogger().write(METHOD_NAME, "Candidate NID {" + mRegExp0.getParen(0) + "}", Log.STATEMENT);
            }

			String paren0 = mRegExp0.getParen(0); 

			// Validate that the NID does not contain blanks in it
			boolean containsWhitespace = false;
			for(int i = 0; i < paren0.length(); i++) {
				if(Character.isWhitespace(paren0.charAt(i))) {
					containsWhitespace = true;
					break;
				}
			}
			if(containsWhitespace) {
                if(mIsLogEnabled[Log.ERROR]){
        			getLogger().write(METHOD_NAME, "Candidate NID contains whitespace. Rejecting.", Log.ERROR);
                }
				mNidFound = false;
				mNid = 0;
				mAccessKey = null;
				mNodeName = null;
				mVersion = 0;
				return;
			}

			// PATTERN_1 is applied to the text PATTERN_0 matched. Example: a sample of
			// nid[123/456@node1] [3] becomes NID[123/456@NODE1][3], giving nid 123, access key
			// 456, node NODE1 and version 3.
			if(mRegExp1.match(mRegExp0.getParen(0))) {
				// Then NID is well formed [0-9]+?/[0-9]+?@[a-zA-Z0-9_]{1..8}
				mNidFound = true;
				int count = mRegExp1.getParenCount();
				try {
					if(mIsLogEnabled[Log.EXCEPTION]) {
						getLogger().write(METHOD_NAME, "Parsed NID {" + mRegExp0.getParen(0) + "}", Log.STATEMENT);
					}
					// group parentesis count
					// 0 - NID[NID/ACCESSKEY@NODE] [VERSION]
					// 1 - NID
					// 2 - ACCESSKEY
					// 3 - NODE
					// 4 - ] [VERSION
					// 5 - [VERSION
					// 6 - VERSION
					switch(count) {
					// A group count of 7 means the bracketed version group took part. An empty
					// version digit makes parseInt throw, and the handler below turns that into a
					// reset.
					case 7: // Format: NID[<NID>/<ACCESSKEY>@<NODE>] [VERSION]
						mVersion = Integer.parseInt(mRegExp1.getParen(6));
						// Fall through
					case 4: // Format:NID[<NID>/<ACCESSKEY>@<NODE>]
						mNid = Integer.parseInt(mRegExp1.getParen(1));
						mAccessKey = mRegExp1.getParen(2);
						mNodeName = mRegExp1.getParen(3);
						break;
					// Any other group count leaves the candidate unaccepted, so later writes keep
					// searching.
					default:
						mNidFound = false;
						break;
					}
                    if(mNidFound) {
					    // Only an accepted reference is recorded for toString.
					    mBuffer.append(mRegExp1.getParen(0));
                    }
                } catch(NumberFormatException nfe) {
					// Problems formating integers!!!!
					mNidFound = false;
					mNid = 0;
					mAccessKey = null;
					mNodeName = null;
					mVersion = 0;
					// Ignore
				}
			} //if(mRegExp1.match(mRegExp0.getParen(0))
		} else { // if(mRegExp0.match(..
			// No candidate in the current window, so the parsed values stay at their defaults and
			// the next write searches again.
			mNidFound = false;
			mNid = 0;
			mAccessKey = null;
			mNodeName = null;
			mVersion = 0;
		}
		mInUse = true;
	}
  	
	public  void write(int b) throws IOException {
        final String METHOD_NAME = CLASS_PREFIX + "write(int)";
        Integer i = new Integer(b);
        // Only the low eight bits of b are written, as a one-byte chunk through the array path.
        byte[] bytes = {i.byteValue() };
        write(bytes);
    }
    
	public String toString() {
        // Empty until a reference is accepted; after that, the full matched text, such as
        // NID[123/456@NODE1][3].
        return mBuffer.toString();
    }

	int getNid() {
		return mNid;
	}
	
	String getAccessKey() {
		return mAccessKey;
	}
	
	String getNodeName() {
		return mNodeName;
	}
	
	int getVersion() {
		return mVersion;
	}

    // Remove all white space
	private static final String filterValue(final String value) {

		// Drops every whitespace character; the whiteSpace flag does not change the output.
		StringBuffer val = new StringBuffer();
		boolean whiteSpace = false;
		for(int i = 0; i < value.length(); i++) {

			if(Character.isWhitespace(value.charAt(i))) {
				if(!whiteSpace) {
					whiteSpace = true;
				}
			} else {
				whiteSpace = false;
				val.append(value.charAt(i));
			}
		}
		return val.toString();
	}

	final void setPatternAction(String patternResult){
		// Keeps the first non-null action; null results and any later results are ignored.
		if(mPatternAction != null || patternResult == null) {
			return;
		} else {
			mPatternAction = patternResult;
		}
	}

	final String getPatternAction(){
		return mPatternAction;
	}
	
	private final Logger getLogger() {
		return mLogger;
	}
}
