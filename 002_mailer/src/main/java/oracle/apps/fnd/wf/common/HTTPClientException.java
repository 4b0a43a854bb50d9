/*
 * An IOException subtype that carries only a message, so callers can catch it along with other I/O
 * failures.
 */
package oracle.apps.fnd.wf.common;

import java.io.IOException;

/**
 * A page could not be fetched over HTTP (connection, timeout or HTTP status).
 */
public class HTTPClientException extends IOException
{
  public HTTPClientException(String message)
  {
    super(message);
  }
}
