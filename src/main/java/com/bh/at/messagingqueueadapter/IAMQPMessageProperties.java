package com.bh.at.messagingqueueadapter;

import java.util.Date;
import java.util.Map;

/**
 * The properties of a message sent or received.
 */
public interface IAMQPMessageProperties {

   /** @return the time to live in milliseconds, 0 for none */
   int getExpiration();

   /** @param expiration the time to live in milliseconds, 0 for none */
   void setExpiration(int expiration);

   /** @return the correlation id */
   String getCorrelationId();

   /** @param correlationId the correlation id */
   void setCorrelationId(String correlationId);

   /** @return the AMQP delivery mode (1 non-persistent, 2 persistent), null when unset */
   Integer getPersistent();

   /** @param persistent the AMQP delivery mode (1 non-persistent, 2 persistent), null for unset */
   void setPersistent(Integer persistent);

   /** @return the message id */
   String getMessageId();

   /** @param messageId the message id */
   void setMessageId(String messageId);

   /** @return the message type */
   String getType();

   /** @param type the message type */
   void setType(String type);

   /** @return the queue to reply to */
   String getReplyTo();

   /** @param replyTo the queue to reply to */
   void setReplyTo(String replyTo);

   /** @return the headers */
   Map<String, Object> getHeaders();

   /** @param headers the headers */
   void setHeaders(Map<String, Object> headers);

   /** @return the timestamp */
   Date getDate();

   /** @param date the timestamp */
   void setDate(Date date);
}
