package com.bh.at.messagingqueueadapter;

import java.util.Date;
import java.util.Map;

/**
 * Implementation of {@link IAMQPMessageProperties}
 */
public class AMQPMessageProperties implements IAMQPMessageProperties {

   private int expiration;

   private String correlationId;

   private Integer persistent;

   private String messageId;

   private String type;

   private String replyTo;

   private Map<String, Object> headers;

   private Date date;

   /** {@inheritDoc} */
   @Override
   public int getExpiration() {
      return expiration;
   }

   /** {@inheritDoc} */
   @Override
   public void setExpiration(int expiration) {
      this.expiration = expiration;
   }

   /** {@inheritDoc} */
   @Override
   public String getCorrelationId() {
      return correlationId;
   }

   /** {@inheritDoc} */
   @Override
   public void setCorrelationId(String correlationId) {
      this.correlationId = correlationId;
   }

   /** {@inheritDoc} */
   @Override
   public Integer getPersistent() {
      return persistent;
   }

   /** {@inheritDoc} */
   @Override
   public void setPersistent(Integer persistent) {
      this.persistent = persistent;
   }

   /** {@inheritDoc} */
   @Override
   public String getMessageId() {
      return messageId;
   }

   /** {@inheritDoc} */
   @Override
   public void setMessageId(String messageId) {
      this.messageId = messageId;
   }

   /** {@inheritDoc} */
   @Override
   public String getType() {
      return type;
   }

   /** {@inheritDoc} */
   @Override
   public void setType(String type) {
      this.type = type;
   }

   /** {@inheritDoc} */
   @Override
   public String getReplyTo() {
      return replyTo;
   }

   /** {@inheritDoc} */
   @Override
   public void setReplyTo(String replyTo) {
      this.replyTo = replyTo;
   }

   /** {@inheritDoc} */
   @Override
   public Map<String, Object> getHeaders() {
      return headers;
   }

   /** {@inheritDoc} */
   @Override
   public void setHeaders(Map<String, Object> headers) {
      this.headers = headers;
   }

   /** {@inheritDoc} */
   @Override
   public Date getDate() {
      return date;
   }

   /** {@inheritDoc} */
   @Override
   public void setDate(Date date) {
      this.date = date;
   }
}
