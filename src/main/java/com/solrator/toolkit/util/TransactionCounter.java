package com.solrator.toolkit.util;

import java.util.Observable;
import java.util.Observer;

/**
 * TransactionCounter class is used to count the number of transactions for different types of operations.
 * <p>
 * The following operations are currently supported for counting and reporting:
 * <p>
 * <ol>
 * <li>LOGIN</li>
 * <li>PKCS7_SIGNING</li>
 * <li>PKCS7_VERIFICATION</li>
 * <li>PKCS7_ENCRYPTION</li>
 * <li>PKCS7_DECRYPTION</li>
 * <li>SSL_MUTUAL_AUTHENTICATION</li>
 * <li>SSL_SERVER_AUTHENTICATION</li>
 * <li>UNKNOWN_TRANSACTION</li>
 * <li>XML_SIGNING</li>
 * <li>XML_VERIFICATION</li>
 * <li>XML_ENCRYPTION</li>
 * <li>XML_DECRYPTION</li>
 * <li>SMIME_SIGNING</li>
 * <li>SMIME_VERIFICATION</li>
 * <li>SMIME_ENCRYPTION</li>
 * <li>SMIME_DECRYPTION</li>
 * </ol>
 * <p>
 * It is a singleton class. The Singleton pattern guarantees a single instance. The getInstance() method returns a handle to the instance.
 * <p>
 * SDK components change the status of this class. This makes it easy to collect statistics as to the number of
 * different types of operations that have been performed. If TransactionCounter has not yet been instantiated then no statistics are collected.
 */

public class TransactionCounter implements Observer {



   /**
    * These values index both counts and TRANSACTION_TYPE; a new type needs the same position in
    * both.
    */
   public static final int LOGIN = 0;
   public static final int PKCS7_SIGNING = 1;
   public static final int PKCS7_VERIFICATION = 2;
   public static final int PKCS7_ENCRYPTION = 3;
   public static final int PKCS7_DECRYPTION = 4;
   public static final int SSL_MUTUAL_AUTHENTICATION = 5;
   public static final int SSL_SERVER_AUTHENTICATION = 6;
   public static final int UNKNOWN_TRANSACTION = 7;
   public static final int XML_SIGNING = 8;
   public static final int XML_VERIFICATION = 9;
   public static final int XML_ENCRYPTION = 10;
   public static final int XML_DECRYPTION = 11;
   public static final int SMIME_SIGNING = 12;
   public static final int SMIME_VERIFICATION = 13;
   public static final int SMIME_ENCRYPTION = 14;
   public static final int SMIME_DECRYPTION = 15;

   public static final String[] TRANSACTION_TYPE = {
       "LOGIN", "PKCS7_SIGNING", "PKCS7_VERIFICATION",
       "PKCS7_ENCRYPTION", "PKCS7_DECRYPTION",
       "SSL_MUTUAL_AUTHENTICATION", "SSL_SERVER_AUTHENTICATION", "UNKNOWN_TRANSACTION",
       "XML_SIGNING", "XML_VERIFICATION", "XML_ENCRYPTION", "XML_DECRYPTION",
       "SMIME_SIGNING", "SMIME_VERIFICATION",
       "SMIME_ENCRYPTION", "SMIME_DECRYPTION"
   };

   /**
    * The array has 16 entries, so valid types are 0 to 15.
    */
   private static final int COUNTER_SIZE = TRANSACTION_TYPE.length;

   /**
    * Static, so the counts are shared by every instance; constructing one clears them for all.
    */
   private static int[] counts = new int[ COUNTER_SIZE ];

   /**
    * Off by default; nothing is counted until setCountingMode(true) is called.
    */
   private static boolean counting = false;
   private static TransactionCounter instance = null;


   /**
    * Constructs a TransactionCounter
    * object.
    */
   protected TransactionCounter()
   {
       clearCounts();
   }

   /**
    * Returns a TransactionCounter.
    * Once TransactionCounter has been instantiated the method to determine the status is TransactionCounter.isOn() <br>
    * The TransactionCounter can be turned off and on by using TransactionCounter.setCountingMode()
    * @return TransactionCounter.
    */
   public static TransactionCounter getInstance()
   {
       // The first call creates the instance and registers it with each SDK counter; registration
       // happens only this once.
       if (instance == null)
       {
          instance = new TransactionCounter();
          // the counters of the SDK components report to the one TransactionCounter
          instance.registerCounter( com.solrator.toolkit.LoginCounter.getInstance() );
          instance.registerCounter( com.solrator.toolkit.PKCS7Counter.getInstance() );
          instance.registerCounter( iaik.smime.SMIMECounter.getInstance() );
          instance.registerCounter( iaik.security.smime.SMIMECounter.getInstance() );
          instance.registerCounter( iaik.ixsil.core.XMLCounter.getInstance() );
          instance.registerCounter( com.solrator.toolkit.xencrypt.core.XMLEncCounter.getInstance() );
          instance.registerCounter( iaik.security.ssl.SSLCounter.getInstance() );
       }
       return instance;
   }

   /**
    * Sets the Counting mode to turn the transaction counting off and on.
    * @param b boolean true for counting on, false for counting off
    */
   public void setCountingMode( boolean b )
   {
       counting = b;
   }

   /**
    * Gets update from SDK components involved with counted operations.
    */
   public void update( Observable o, Object obj )
   {
       // Notifications that are not an Integer, or that arrive while counting is off, are dropped.
       if ( counting && ( obj instanceof Integer ) )
         {
         int i = ( ( Integer )obj ).intValue();
         // Out-of-range values are counted as UNKNOWN_TRANSACTION, e.g. -1 and 16 both add to
         // index 7.
         if ( i < 0 || i >= COUNTER_SIZE )
         {
           i = UNKNOWN_TRANSACTION;
         }
         counts[ i ]++;
         }
   }

   /**
    * Retrieves current count for counted transaction type.
    * <p>
    * The counted transaction types are the transaction constants of this class;
    * an out of range type is treated as UNKNOWN_TRANSACTION.
    * The current count for counted transaction type or zero (0).
    * @param type the type of count.
    */
   public int getCount( int type )
   {
       // An out-of-range type returns the UNKNOWN_TRANSACTION count, not zero.
       if ( type < 0 || type >= COUNTER_SIZE )
       {
           type = UNKNOWN_TRANSACTION;
       }

       return counts[ type ];
   }

   /**
    * Returns the JDK version.
    * @return The JDK version.
    */
   public String getJDKVersion()
   {
       return System.getProperty( "java.version" );
   }

   /**
    * Returns the name of the operating system.
    * @return The name of the OS.
    */
   public String getOSName()
   {
       return System.getProperty( "os.name" );
   }

   /**
    * Retrieves status of counter.
    * @return boolean true for on, false for off.
    */
   public boolean isOn()
   {
       return counting;
   }

   /**
    * Retrieve description of the counter and statistics.
    * @return String containing the current statistics.
    */
   public String toString()
   {
       String dump = "<transaction counting>\n";
       dump = dump + "JDK version = " + getJDKVersion() + "\n";
       dump = dump + "OS name = " + getOSName() + "\n";

       for ( int i = 0; i < COUNTER_SIZE; i++ )
       {
          // The UNKNOWN_TRANSACTION line appears only when its count is above zero; every other
          // type is always listed, even at zero.
          if ( i == UNKNOWN_TRANSACTION )
          {
              if ( getCount( i ) > 0 )
              {
                  dump = dump + TRANSACTION_TYPE[ i ] + " = " + getCount( i ) + "\n";
              }
          }
          else
          {
            dump = dump + TRANSACTION_TYPE[ i ] + " = " + getCount( i ) + "\n";
          }
       }

       return dump;
   }

   /** Setup communication between Observable-Observer.
    * @param observable Observable
    */
   public void registerCounter( Observable observable )
   {
       observable.addObserver( this );
   }

   /**
    * Resets the counts to zeroes. Turning counting off does not reset counts!
    */
   public void reset()
   {
       // Counting mode is left as it is.
       clearCounts();
   }

   private void clearCounts()
   {
       for ( int i = 0; i < COUNTER_SIZE; i++ )
        {
          counts[ i ] = 0;
        }
   }

}
