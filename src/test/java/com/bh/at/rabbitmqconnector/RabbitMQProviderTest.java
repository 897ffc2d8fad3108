package com.bh.at.rabbitmqconnector;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.bh.at.messagingqueueadapter.AMQPMessageProperties;
import com.bh.at.messagingqueueadapter.IAMQPMessageProperties;
import com.bh.at.messagingqueueadapter.IReceivedPayload;
import com.bh.at.messagingqueueadapter.exceptions.AMQPException;
import com.bh.at.messagingqueueadapter.exceptions.CommunicationException;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs RabbitMQProvider's jobs against the broker at AMQP_URI; a plain channel checks the broker's state.
 */
class RabbitMQProviderTest {

   private static final String URI = System.getenv().getOrDefault("AMQP_URI", "amqp://guest:guest@localhost:5672");

   private final BlockingQueue<IReceivedPayload> received = new LinkedBlockingQueue<>();

   private final String queue = "test-q-" + UUID.randomUUID();

   private final String exchange = "test-x-" + UUID.randomUUID();

   private RabbitMQProvider provider;

   private Connection admin;

   @BeforeEach
   void connect() throws Exception {
      provider = new RabbitMQProvider(URI);
      provider.initializeConnection(received::add);
      ConnectionFactory factory = new ConnectionFactory();
      factory.setUri(URI);
      admin = factory.newConnection();
   }

   @AfterEach
   void cleanUp() throws Exception {
      provider.closeConnection();
      Channel channel = admin.createChannel();
      channel.queueDelete(queue);
      channel.exchangeDelete(exchange);
      admin.close();
   }

   @Test
   void initializeConnectionFailsOnMalformedUriAndDeadPort() throws Exception {
      assertThrows(AMQPException.class, () -> new RabbitMQProvider("amqp://bad host").initializeConnection(received::add));
      int port;
      try (ServerSocket socket = new ServerSocket(0)) {
         port = socket.getLocalPort();
      }
      RabbitMQProvider dead = new RabbitMQProvider("amqp://guest:guest@localhost:" + port);
      assertThrows(AMQPException.class, () -> dead.initializeConnection(received::add));
   }

   @Test
   void sentMessagesReachTheHandlerWithTheirPropertiesAndAreAcked() throws Exception {
      AMQPMessageProperties sent = new AMQPMessageProperties();
      sent.setExpiration(60000);
      sent.setCorrelationId("correlation");
      sent.setPersistent(2);
      sent.setMessageId("id");
      sent.setType("type");
      sent.setReplyTo("reply");
      sent.setHeaders(Map.of("header", 7));
      sent.setDate(new Date(1_700_000_000_000L));
      provider.sendMessage(queue, "first".getBytes(UTF_8), sent);
      provider.sendMessage(queue, "second".getBytes(UTF_8), null);
      provider.registerReceiver(queue);

      IReceivedPayload first = received.poll(10, TimeUnit.SECONDS);
      IReceivedPayload second = received.poll(10, TimeUnit.SECONDS);
      assertArrayEquals("first".getBytes(UTF_8), first.getBodyInBytes());
      assertEquals("first", first.getBodyInString());
      assertEquals(queue, first.getRoutingKey());
      assertEquals("", first.getExchange());
      assertFalse(first.isRedelivered());
      assertNotNull(first.getConsumerTag());
      IAMQPMessageProperties got = first.getBasicProperties();
      assertEquals(60000, got.getExpiration());
      assertEquals("correlation", got.getCorrelationId());
      assertEquals(2, got.getPersistent());
      assertEquals("id", got.getMessageId());
      assertEquals("type", got.getType());
      assertEquals("reply", got.getReplyTo());
      assertEquals(7, got.getHeaders().get("header"));
      assertEquals(sent.getDate(), got.getDate());

      assertEquals("second", second.getBodyInString());
      assertEquals(2, second.getDeliveryTag());
      assertEquals(0, second.getBasicProperties().getExpiration());
      assertNull(second.getBasicProperties().getCorrelationId());
      assertNull(second.getBasicProperties().getPersistent());
      assertNull(second.getBasicProperties().getHeaders());

      // The ack follows the handler's return on the consumer thread; give it time before closing.
      Thread.sleep(300);
      provider.closeConnection();
      assertEquals(0, admin.createChannel().queueDeclarePassive(queue).getMessageCount());
   }

   @Test
   void createQueueMakesADurableQueueAndFailsOnceClosed() throws Exception {
      provider.createQueue(queue);
      Channel channel = admin.createChannel();
      channel.queueDeclarePassive(queue);
      // Succeeds only if the existing queue is durable too.
      channel.queueDeclare(queue, true, false, false, null);

      provider.closeConnection();
      provider.closeConnection();
      assertThrows(CommunicationException.class, () -> provider.createQueue(queue));
   }

   @Test
   void updateQueueBindingMovesTheHeaderFilter() throws Exception {
      provider.declareExchange(exchange, "headers", false);
      provider.createQueue(queue);
      Channel channel = admin.createChannel();
      channel.confirmSelect();

      provider.UpdateQueueBinding(queue, exchange, "x-match|all", new HashMap<>(), new HashMap<>(Map.of("k", "a")));
      assertEquals(1, countAfterPublishing(channel, "a"));

      provider.UpdateQueueBinding(queue, exchange, "x-match|all", new HashMap<>(Map.of("k", "a")),
            new HashMap<>(Map.of("k", "b")));
      assertEquals(1, countAfterPublishing(channel, "a"));
      assertEquals(2, countAfterPublishing(channel, "b"));

      assertThrows(IllegalArgumentException.class,
            () -> provider.UpdateQueueBinding(queue, exchange, "x-match", new HashMap<>(), new HashMap<>()));
   }

   @Test
   void deleteQueueAndExchangeDeleteRemoveThem() throws Exception {
      provider.declareExchange(exchange, "headers", false);
      provider.createQueue(queue);
      provider.deleteQueue(queue);
      provider.exchangeDelete(exchange);
      assertThrows(IOException.class, () -> admin.createChannel().queueDeclarePassive(queue));
      assertThrows(IOException.class, () -> admin.createChannel().exchangeDeclarePassive(exchange));
   }

   private int countAfterPublishing(Channel channel, String value) throws Exception {
      channel.basicPublish(exchange, "", new AMQP.BasicProperties.Builder().headers(Map.of("k", value)).build(),
            new byte[0]);
      channel.waitForConfirmsOrDie(5000);
      return channel.queueDeclarePassive(queue).getMessageCount();
   }
}
