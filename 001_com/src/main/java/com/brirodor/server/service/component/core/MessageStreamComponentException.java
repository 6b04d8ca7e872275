/*
 * ComponentException subtype carrying only a message; it adds no fields or behavior.
 */
package com.brirodor.server.service.component.core;

import com.brirodor.server.service.component.ComponentException;

public class MessageStreamComponentException extends ComponentException {

   public MessageStreamComponentException(String message) {
      super(message);
   }
}
