package com.bh.at.rabbitmqconnector;

import com.bh.at.messagingqueueadapter.AMQPMessageProperties;
import com.bh.at.messagingqueueadapter.IAMQPMessageProperties;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Example: sends every argument after the first to the queue the first names, then prints them as
 * they come back from the broker. The broker URI is read from AMQP_URI.
 */
public class Example {

   /**
    * @param args the queue name, then the messages
    * @throws Exception if the broker fails or the messages do not come back within 10 seconds
    */
   public static void main(String[] args) throws Exception {
      String uri = System.getenv().getOrDefault("AMQP_URI", "amqp://guest:guest@localhost:5672");
      CountDownLatch pending = new CountDownLatch(args.length - 1);
      RabbitMQProvider provider = new RabbitMQProvider(uri);
      provider.initializeConnection(payload -> {
         IAMQPMessageProperties properties = payload.getBasicProperties();
         System.out.println("received on " + payload.getRoutingKey() + ": " + payload.getBodyInString()
               + " (correlationId " + properties.getCorrelationId() + ", headers " + properties.getHeaders() + ")");
         pending.countDown();
      });
      try {
         provider.createQueue(args[0]);
         for (int i = 1; i < args.length; i++) {
            AMQPMessageProperties properties = new AMQPMessageProperties();
            properties.setCorrelationId("example-" + i);
            properties.setHeaders(Map.of("index", i));
            properties.setDate(new Date());
            provider.sendMessage(args[0], args[i].getBytes(StandardCharsets.UTF_8), properties);
         }
         provider.registerReceiver(args[0]);
         if (!pending.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException(pending.getCount() + " messages did not come back");
         }
      } finally {
         provider.closeConnection();
      }
   }
}
