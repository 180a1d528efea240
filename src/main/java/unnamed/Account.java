package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import phone.Midlet;

/**
 * Coins bought by premium text message, and the game's link sent to a friend (WMA). The three
 * price labels, their message numbers and the message text come from the .jad:
 * Provider-Price / Provider-Price2 / Provider-Price3 (a missing one is "0": the menu disables it),
 * Provider-Number / Provider-Number2 / Provider-Number3 and Provider-Text.
 * send() answers whether the message went out; it never pretends.
 */
public final class Account {
   private static final String[] SUFFIXES = new String[]{"", "2", "3"};

   public static String[] optionLabels = new String[]{"0", "0", "0"};
   public static String[] optionCodes = new String[]{"", "", ""};
   public static String targetAddress = "";

   private static String destination = null;
   private static String text = null;

   public Account() {
   }

   public static void prepare() {
      for (int i = 0; i < 3; ++i) {
         String label = property("Provider-Price" + SUFFIXES[i]);
         optionLabels[i] = label != null ? label : "0";
         String number = property("Provider-Number" + SUFFIXES[i]);
         optionCodes[i] = number != null ? number : "";
      }
      String body = property("Provider-Text");
      targetAddress = body != null ? body : "";
   }

   private static String property(String key) {
      String value = Midlet.instance.getAppProperty(key);
      if (value != null) {
         value = value.trim();
         if (value.length() == 0) {
            value = null;
         }
      }
      return value;
   }

   /** The next message: to destination (a phone number), saying text. */
   public static void setRequest(String destination, String text) {
      Account.destination = destination;
      Account.text = text;
   }

   /** Sends the message set by setRequest; true only when it was sent. Blocks. */
   public static boolean send() {
      MessageConnection connection = null;
      try {
         if (destination == null || destination.length() == 0) {
            return false;
         }
         connection = (MessageConnection) Connector.open("sms://" + destination);
         TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
         message.setPayloadText(text);
         connection.send(message);
         return true;
      } catch (Throwable e) {
         Loader.log("Send failed: " + e);
         return false;
      } finally {
         if (connection != null) {
            try {
               connection.close();
            } catch (Throwable e) {
            }
         }
      }
   }
}
