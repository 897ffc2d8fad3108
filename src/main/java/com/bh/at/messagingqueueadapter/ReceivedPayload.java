package com.bh.at.messagingqueueadapter;

/**
 * Implementation of {@link IReceivedPayload}
 */
public class ReceivedPayload implements IReceivedPayload {

   private IAMQPMessageProperties basicProperties;

   private byte[] bodyInBytes;

   private String bodyInString;

   private String consumerTag;

   private long deliveryTag;

   private String exchange;

   private boolean redelivered;

   private String routingKey;

   /** {@inheritDoc} */
   @Override
   public IAMQPMessageProperties getBasicProperties() {
      return basicProperties;
   }

   /** {@inheritDoc} */
   @Override
   public void setBasicProperties(IAMQPMessageProperties basicProperties) {
      this.basicProperties = basicProperties;
   }

   /** {@inheritDoc} */
   @Override
   public byte[] getBodyInBytes() {
      return bodyInBytes;
   }

   /** {@inheritDoc} */
   @Override
   public void setBodyInBytes(byte[] bodyInBytes) {
      this.bodyInBytes = bodyInBytes;
   }

   /** {@inheritDoc} */
   @Override
   public String getBodyInString() {
      return bodyInString;
   }

   /** {@inheritDoc} */
   @Override
   public void setBodyInString(String bodyInString) {
      this.bodyInString = bodyInString;
   }

   /** {@inheritDoc} */
   @Override
   public String getConsumerTag() {
      return consumerTag;
   }

   /** {@inheritDoc} */
   @Override
   public void setConsumerTag(String consumerTag) {
      this.consumerTag = consumerTag;
   }

   /** {@inheritDoc} */
   @Override
   public long getDeliveryTag() {
      return deliveryTag;
   }

   /** {@inheritDoc} */
   @Override
   public void setDeliveryTag(long deliveryTag) {
      this.deliveryTag = deliveryTag;
   }

   /** {@inheritDoc} */
   @Override
   public String getExchange() {
      return exchange;
   }

   /** {@inheritDoc} */
   @Override
   public void setExchange(String exchange) {
      this.exchange = exchange;
   }

   /** {@inheritDoc} */
   @Override
   public boolean isRedelivered() {
      return redelivered;
   }

   /** {@inheritDoc} */
   @Override
   public void setRedelivered(boolean redelivered) {
      this.redelivered = redelivered;
   }

   /** {@inheritDoc} */
   @Override
   public String getRoutingKey() {
      return routingKey;
   }

   /** {@inheritDoc} */
   @Override
   public void setRoutingKey(String routingKey) {
      this.routingKey = routingKey;
   }
}
