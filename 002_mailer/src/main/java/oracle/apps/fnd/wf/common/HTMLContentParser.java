package oracle.apps.fnd.wf.common;

/**
 * A parser of HTML pages that hands the tags it reads to its tag listeners.
 */
public interface HTMLContentParser
{
}
