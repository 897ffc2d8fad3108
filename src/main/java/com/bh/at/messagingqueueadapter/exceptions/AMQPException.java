package com.bh.at.messagingqueueadapter.exceptions;

/**
 * A broker operation failed.
 */
public class AMQPException extends Exception {

   private final int type;

   /**
    * @param message what failed
    * @param type a {@link MessagingExceptionType} value
    */
   public AMQPException(String message, int type) {
      super(message);
      this.type = type;
   }

   /**
    * @return the {@link MessagingExceptionType} value
    */
   public int getType() {
      return type;
   }
}
