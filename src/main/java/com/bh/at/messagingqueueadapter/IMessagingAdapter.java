package com.bh.at.messagingqueueadapter;

import com.bh.at.messagingqueueadapter.exceptions.AMQPException;
import com.bh.at.messagingqueueadapter.exceptions.CommunicationException;

import java.io.IOException;
import java.util.Map;

/**
 * A connection to a message broker: queues, exchanges, sending and receiving.
 */
public interface IMessagingAdapter {

   /**
    * Connect to the broker and prepare the consumer that hands each delivery to the handler.
    *
    * @param receivedHandler called with every message received
    * @throws AMQPException if the connection cannot be made
    */
   void initializeConnection(IReceivedHandler receivedHandler) throws AMQPException;

   /**
    * Start consuming the given queue with the handler given at connection.
    *
    * @param queueName the queue to consume
    * @throws AMQPException if the broker refuses the consumer
    */
   void registerReceiver(String queueName) throws AMQPException;

   /**
    * Send a message to a queue through the default exchange.
    *
    * @param queueName the queue, declared if missing
    * @param message the body
    * @param amqpMessageProperties the message properties, or null for none
    * @throws AMQPException if the message cannot be sent
    */
   void sendMessage(String queueName, byte[] message, IAMQPMessageProperties amqpMessageProperties)
         throws AMQPException;

   /**
    * Declare a durable queue.
    *
    * @param queueName the queue
    * @throws CommunicationException if the broker cannot be reached or refuses it
    */
   void createQueue(String queueName) throws CommunicationException;

   /**
    * Move a queue's header binding on an exchange from the old filter to the new one.
    *
    * @param QueueName the queue
    * @param EndpointName the exchange
    * @param FilterFormater "key|value" added to both filters, such as "x-match|all"
    * @param OldFilterOptions the headers bound so far, empty for none
    * @param NewFilterOptions the headers to bind
    * @throws IOException if the broker refuses the binding
    */
   void UpdateQueueBinding(String QueueName, String EndpointName, String FilterFormater,
         Map<String, Object> OldFilterOptions, Map<String, Object> NewFilterOptions) throws IOException;

   /**
    * Declare an exchange.
    *
    * @param exchange the exchange name
    * @param type the exchange type, such as "headers"
    * @param durable whether it survives a broker restart
    * @throws AMQPException if the broker refuses it
    */
   void declareExchange(String exchange, String type, boolean durable) throws AMQPException;

   /**
    * Delete a queue.
    *
    * @param queueName the queue
    * @throws AMQPException if the broker refuses it
    */
   void deleteQueue(String queueName) throws AMQPException;

   /**
    * Delete an exchange.
    *
    * @param exchangeName the exchange
    * @throws AMQPException if the broker refuses it
    */
   void exchangeDelete(String exchangeName) throws AMQPException;
}
