/*
 * Stand-in for the vendor's AQ JMS session (outside code that cannot be had): the two calls the
 * code makes beyond javax.jms. Sessions come from AQjmsTopicConnectionFactory.
 */
package oracle.jms;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSession;

public interface AQjmsSession extends TopicSession {
  /** The topic of the queue owner.queueName. */
  Topic getTopic(String owner, String queueName) throws JMSException;

  /** Removes the durable subscriber of the topic. */
  void unsubscribe(Topic topic, String subscriberName) throws JMSException;
}
