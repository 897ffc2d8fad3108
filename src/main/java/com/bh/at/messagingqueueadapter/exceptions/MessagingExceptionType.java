package com.bh.at.messagingqueueadapter.exceptions;

/**
 * Kinds of messaging failure, carried as an int by {@link AMQPException}.
 */
public enum MessagingExceptionType {
   /** A failure of no known kind. */
   UNKNOWN(0);

   private final int value;

   MessagingExceptionType(int value) {
      this.value = value;
   }

   /**
    * @return the int carried by {@link AMQPException}
    */
   public int getValue() {
      return value;
   }
}
