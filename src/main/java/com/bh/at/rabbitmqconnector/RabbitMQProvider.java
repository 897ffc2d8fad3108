/*
 * Adapts the RabbitMQ Java client to the IMessagingAdapter contract: initializeConnection opens
 * one connection and one channel from a URI, and every later publish, consume, declare, bind and
 * delete call uses that channel. A single consumer turns each incoming delivery into an
 * IReceivedPayload, hands it to the caller's handler and then acknowledges it. Outgoing messages
 * go to the default exchange, with properties copied from IAMQPMessageProperties. channel and
 * consumer stay null until initializeConnection succeeds, so it must run first, and
 * closeConnection releases both. Most client IOExceptions are rethrown as AMQPException or
 * CommunicationException.
 */
package com.bh.at.rabbitmqconnector;

import com.bh.at.messagingqueueadapter.AMQPMessageProperties;
import com.bh.at.messagingqueueadapter.IAMQPMessageProperties;
import com.bh.at.messagingqueueadapter.IMessagingAdapter;
import com.bh.at.messagingqueueadapter.IReceivedHandler;
import com.bh.at.messagingqueueadapter.IReceivedPayload;
import com.bh.at.messagingqueueadapter.ReceivedPayload;
import com.bh.at.messagingqueueadapter.exceptions.AMQPException;
import com.bh.at.messagingqueueadapter.exceptions.CommunicationException;
import com.bh.at.messagingqueueadapter.exceptions.MessagingExceptionType;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;
import com.rabbitmq.client.impl.DefaultExceptionHandler;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link IMessagingAdapter}
 *
 * @see {@link IMessagingAdapter}
 */
public class RabbitMQProvider implements IMessagingAdapter {

   private static final Logger LOG = LoggerFactory.getLogger(RabbitMQProvider.class);

   /**
    * The only channel, shared by every operation in this class; it is set in initializeConnection
    * and closed in closeConnection.
    */
   private Channel channel;

   /**
    * Built in initializeConnection and attached to queues by registerReceiver, so every registered
    * queue delivers through the same handler.
    */
   private DefaultConsumer consumer;

   private String connectionString;

   private static final String SOURCE_ID_KEY = "SourceId";

   ConnectionFactory connFactory = new ConnectionFactory();

   /**
    * Stays null until newConnection succeeds, and is reset to null when initialization fails.
    */
   Connection connection = null;

   public RabbitMQProvider(String connectionString) {
      this.connectionString = connectionString;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void initializeConnection(IReceivedHandler receivedHandler) throws AMQPException {
      // Set only as the last step of the try block, so any exception, including runtime ones not
      // listed in the catch, leaves it false and makes the finally block close the connection.
      boolean executedSuccessfully = false;
      try {
         // setUri parses the URI and configures TLS for secure schemes, which is where the
         // URISyntaxException, NoSuchAlgorithmException and KeyManagementException in the catch
         // come from.
         connFactory.setUri(connectionString);
         connFactory.setExceptionHandler(new DefaultExceptionHandler());
         connection = connFactory.newConnection();
         channel = connection.createChannel();

         consumer = new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties,
                  byte[] body) {
               // A null basicProperties is allowed here and just leaves the payload's properties
               // unset.
               IReceivedPayload payload = extractBasicDeliveryProperties(envelope, properties, body, consumerTag);
               // The handler runs before the ack, so an exception thrown by the handler skips the
               // acknowledgement and the message stays unacknowledged.
               receivedHandler.handle(payload);

               try {
                  // With multiple set to true, this acknowledges this delivery and every earlier
                  // unacknowledged delivery on the channel, not just this one.
                  channel.basicAck(envelope.getDeliveryTag(), true);
               } catch (IOException e) {
                  // A failed ack is only logged, and the handler has already processed the
                  // message.
                  LOG.info(e.getMessage());
               }
            }
         };

         executedSuccessfully = true;
      }

      // Failed to connect to AMQP server / Channel Close Error / Time-out operation
      catch (IOException | URISyntaxException | TimeoutException | NoSuchAlgorithmException | NullPointerException | KeyManagementException | ShutdownSignalException e) {
         //@formatter:off
         throw new AMQPException(e.getMessage(),
                                 MessagingExceptionType.UNKNOWN.getValue());
         //@formatter:on
      } finally {
         if (!executedSuccessfully) {
            try {
               // If newConnection itself failed, connection is still null, and the resulting
               // NullPointerException is caught and logged below.
               connection.close();
               connection = null;
            } catch (IOException | NullPointerException e) {
               LOG.error("Error in initializeConnection method ", e);
            }

         }
      }

   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void registerReceiver(String queueName) throws AMQPException {

      try {
         // autoAck is false because the consumer acknowledges each message itself after the
         // handler returns.
         channel.basicConsume(queueName, false, consumer);

      } catch (IOException e) {
         throw new AMQPException(e.getMessage(),
               MessagingExceptionType.UNKNOWN.getValue());
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void sendMessage(String queueName, byte[] message, IAMQPMessageProperties amqpMessageProperties)
         throws AMQPException {

      try {
         // The queue is declared durable, non-exclusive and not auto-deleted before every publish;
         // declaring an existing queue with the same arguments has no effect, so repeated sends
         // are fine.
         channel.queueDeclare(queueName, true, false, false, Collections.emptyMap());
         AMQP.BasicProperties basicProperties = null;

         // With no properties given, basicProperties stays null and the message is published
         // without any.
         if (amqpMessageProperties != null) {
            AMQP.BasicProperties.Builder builder = new AMQP.BasicProperties().builder();
            fillBasicProperties(builder, amqpMessageProperties);
            basicProperties = builder.build();
         }
         // The empty exchange name is the default exchange, which routes by queue name, so the
         // routing key queueName delivers straight to the queue declared above.
         channel.basicPublish("", queueName, basicProperties, message);
      } catch (IOException e) {
         throw new AMQPException(e.getMessage(), MessagingExceptionType.UNKNOWN.getValue());
      }

   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void createQueue(String queueName) throws CommunicationException {
      try {
         // AlreadyClosedException is unchecked and is thrown when the channel has been closed, so
         // it is caught alongside IOException and both become a CommunicationException.
         channel.queueDeclare(queueName, true, false, false, null);
      } catch (AlreadyClosedException | IOException e) {
         throw new CommunicationException(e.getMessage());
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void UpdateQueueBinding(String QueueName, String EndpointName, String FilterFormater,
         Map<String, Object> OldFilterOptions, Map<String, Object> NewFilterOptions) throws IOException {
      // The pipe is escaped because split takes a regex. For example, "key|value" gives
      // ["key","value"], and any segments after the second are ignored.
      String[] headerXmatchType = FilterFormater.split("\\|");

      // A string without a pipe, such as "key", gives one element and is rejected here; "key|"
      // also gives one element, because split drops trailing empty strings.
      if (headerXmatchType.length < 2) {
         throw new IllegalArgumentException("Few arguments in Filter formator");
      }

      // The pair is added to both caller-supplied maps, so the caller sees them changed after the
      // call returns.
      OldFilterOptions.put(headerXmatchType[0], headerXmatchType[1]);
      NewFilterOptions.put(headerXmatchType[0], headerXmatchType[1]);

      // The old binding is removed only when the old options held at least one entry besides the
      // pair just added; otherwise only the new binding is made.
      if (OldFilterOptions.size() > 1) {
         channel.queueUnbind(QueueName, EndpointName, "", OldFilterOptions);
      }

      // The routing key is empty, so matching rests on the header arguments in NewFilterOptions.
      channel.queueBind(QueueName, EndpointName, "", NewFilterOptions);

   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void declareExchange(String exchange, String type, boolean durable) throws AMQPException {
      try {
         channel.exchangeDeclare(exchange, type, durable);
      } catch (IOException e) {
         throw new AMQPException(e.getMessage(), MessagingExceptionType.UNKNOWN.getValue());
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void deleteQueue(String queueName) throws AMQPException {
      try {
         channel.queueDelete(queueName);
         LOG.info("Queue" + queueName + " deleted successfully");
      } catch (IOException e) {
         throw new AMQPException(e.getMessage(), MessagingExceptionType.UNKNOWN.getValue());

      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void exchangeDelete(String exchangeName) throws AMQPException {
      try {
         channel.exchangeDelete(exchangeName);
         LOG.info("Exchange" + exchangeName + " deleted successfully");
      } catch (IOException e) {
         throw new AMQPException(e.getMessage(), MessagingExceptionType.UNKNOWN.getValue());
      }
   }

   /**
    * Extract the following properties from {@link Envelope} and
    * {@link com.rabbitmq.client.AMQP.BasicProperties} and wrap it in
    * {@link IReceivedPayload}.
    * 
    * <li>consumerTag</li> <li>body</li> <li>basicProperties</li>
    * <li>deliveryTag</li> <li>exchange</li><li>isRedelivered</li>
    * <li>routingKey</li> <li>bodyAsString</li>
    * 
    * @param envelope source of the delivery tag, exchange, redelivery flag and routing key
    * @param basicProperties {@link IReceivedPayload#getBasicProperties()}
    * @param body {@link IReceivedPayload#getBodyInBytes()}
    * @param consumerTag {@link IReceivedPayload#getConsumerTag()}
    * @return {@link IReceivedPayload}
    */
   private IReceivedPayload extractBasicDeliveryProperties(Envelope envelope,
         AMQP.BasicProperties basicProperties, byte[] body, String consumerTag) {
      IReceivedPayload payload = new ReceivedPayload();

      if (basicProperties != null) {
         payload.setBasicProperties(new AMQPMessageProperties());
         fillAMQPMessageProperties(basicProperties, payload.getBasicProperties());
      }

      // The body is always decoded as UTF-8, whatever content encoding the message declares;
      // malformed bytes become replacement characters, and the raw bytes are still kept below.
      String message = new String(body, StandardCharsets.UTF_8);

      payload.setBodyInBytes(body);
      payload.setBodyInString(message);
      payload.setConsumerTag(consumerTag);
      payload.setDeliveryTag(envelope.getDeliveryTag());
      payload.setExchange(envelope.getExchange());
      payload.setRedelivered(envelope.isRedeliver());
      payload.setRoutingKey(envelope.getRoutingKey());

      return payload;
   }

   /**
    * Fill the IAMQPMessageProperties object inside {@link IReceivedPayload} with
    * properties from {@link BasicProperties}.
    * 
    * @param basicProperties {@link BasicProperties} object to get the
    *        properties of the message
    * @param msgProperties {@link IAMQPMessageProperties} object to be filled from
    *        the basic properties
    */
   private void fillAMQPMessageProperties(AMQP.BasicProperties basicProperties, IAMQPMessageProperties msgProperties) {
      if (basicProperties.getExpiration() != null) {
         // The expiration arrives as a string, and a non-numeric value throws
         // NumberFormatException out of handleDelivery before the handler or the ack run.
         msgProperties.setExpiration(Integer.parseInt(basicProperties.getExpiration()));
      }
      if (basicProperties.getCorrelationId() != null) {
         msgProperties.setCorrelationId(basicProperties.getCorrelationId());
      }
      if (basicProperties.getDeliveryMode() != null) {
         msgProperties.setPersistent(basicProperties.getDeliveryMode());
      }
      if (basicProperties.getMessageId() != null) {
         msgProperties.setMessageId(basicProperties.getMessageId());
      }
      if (basicProperties.getType() != null) {
         msgProperties.setType(basicProperties.getType());
      }
      if (basicProperties.getReplyTo() != null) {
         msgProperties.setReplyTo(basicProperties.getReplyTo());
      }
      if (basicProperties.getHeaders() != null) {
         msgProperties.setHeaders(basicProperties.getHeaders());
      }
      if (basicProperties.getTimestamp() != null) {
         msgProperties.setDate(basicProperties.getTimestamp());
      }
   }

   /**
    * Fill the {@link BasicProperties} object with properties from
    * {@link IAMQPMessageProperties}.
    *
    * @param builder {@link com.rabbitmq.client.AMQP.BasicProperties.Builder} to
    *        use the AMQP builder
    * @param msgProperties {@link IAMQPMessageProperties} to get the properties
    *        of the message
    */
   private void fillBasicProperties(AMQP.BasicProperties.Builder builder, IAMQPMessageProperties msgProperties) {
      // Zero or a negative value means no expiration is set, so a value of 5000 is sent as "5000"
      // while 0 is left out.
      if (msgProperties.getExpiration() > 0) {
         builder.expiration(String.valueOf(msgProperties.getExpiration()));
      }
      // These setters are called even when the source value is null, which leaves that property
      // unset in the built properties.
      builder.correlationId(msgProperties.getCorrelationId());
      builder.deliveryMode(msgProperties.getPersistent());
      builder.messageId(msgProperties.getMessageId());
      builder.type(msgProperties.getType());
      builder.replyTo(msgProperties.getReplyTo());

      // The message always carries a headers map, which is empty when the source has none; when
      // the source has headers they are copied, so later changes to the source map do not reach
      // the built properties.
      Map<String, Object> headers = new HashMap<>();

      if (msgProperties.getHeaders() != null) {
         headers = new HashMap<>(msgProperties.getHeaders());
      }

      builder.headers(headers);

      if (msgProperties.getDate() != null) {
         builder.timestamp(msgProperties.getDate());
      }
   }

   /**
    * Release connection and channel
    * 
    */
   public void closeConnection() {
      try {
         // Each close is guarded by both a null check and isOpen, so calling this before
         // initialization or twice does nothing. The channel is closed before its connection.
         if (channel != null && channel.isOpen()) {
            channel.close();
         }

         if (connection != null && connection.isOpen()) {
            connection.close();
         }
      } catch (TimeoutException | IOException e) {
         // The channel and connection share one try block, so an exception while closing the
         // channel skips closing the connection.
         LOG.error("Error in closeConnection method ", e);
      }
   }
}
