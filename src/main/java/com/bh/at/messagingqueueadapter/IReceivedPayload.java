package com.bh.at.messagingqueueadapter;

/**
 * A received message: its body, delivery details and properties.
 */
public interface IReceivedPayload {

   /** @return the message properties, or null when the delivery carried none */
   IAMQPMessageProperties getBasicProperties();

   /** @param basicProperties the message properties */
   void setBasicProperties(IAMQPMessageProperties basicProperties);

   /** @return the body as bytes */
   byte[] getBodyInBytes();

   /** @param bodyInBytes the body as bytes */
   void setBodyInBytes(byte[] bodyInBytes);

   /** @return the body decoded as UTF-8 */
   String getBodyInString();

   /** @param bodyInString the body decoded as UTF-8 */
   void setBodyInString(String bodyInString);

   /** @return the tag of the consumer that received it */
   String getConsumerTag();

   /** @param consumerTag the tag of the consumer that received it */
   void setConsumerTag(String consumerTag);

   /** @return the delivery tag on the channel */
   long getDeliveryTag();

   /** @param deliveryTag the delivery tag on the channel */
   void setDeliveryTag(long deliveryTag);

   /** @return the exchange it was published to, empty for the default exchange */
   String getExchange();

   /** @param exchange the exchange it was published to */
   void setExchange(String exchange);

   /** @return whether it was delivered before */
   boolean isRedelivered();

   /** @param redelivered whether it was delivered before */
   void setRedelivered(boolean redelivered);

   /** @return the routing key it was published with */
   String getRoutingKey();

   /** @param routingKey the routing key it was published with */
   void setRoutingKey(String routingKey);
}
