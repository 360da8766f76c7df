package com.solrator.toolkit.util;

import java.util.Date;
import java.util.TimeZone;

/**
 * Internal class representing time as UTC time.
 * <br><br>
 * ZuluTime subtracts the current time zone offset from a give time Date object.
 *
 */
public final class ZuluTime {
     // -------------------------------------------------------------------------
     // Private attributes
     // -------------------------------------------------------------------------
     // Current time
     long time = 0;

     /**
      * Subtracts the current time zone offset from the given Date object.
      *
      * @param   date current time
      */
     public ZuluTime(Date date) {
          // Get the time
          time = date.getTime();
          // Subtract the time zone offset from mills
          time -= TimeZone.getDefault().getRawOffset();
          // Check for daylight offset
          if (TimeZone.getDefault().inDaylightTime(date))
               // Subtract daylight offset from mills
               time -= 3600000;
     }

     // -------------------------------------------------------------------------
     // Public class methods
     // -------------------------------------------------------------------------

     /**
      * Returns UTC time in milliseconds
      *
      * @return  UTC time in milliseconds
      */
     public long getTime() {
          // This is the local wall-clock reading expressed as milliseconds with the offset
          // removed, not the epoch value from Date.
          return time;
     }
}
