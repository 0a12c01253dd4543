package velrerix.utils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>Title: velrerix.utils.TimeFormat</p>
 * <p>Description: Time and date utils. Convert and format functionality.</p>
 * 
 */
public class TimeFormat {

    /** The year of the Epoc. */
    public static final int EPOC_YEAR = 1970;
    /** Gregorian calendar reform year. */
    public static final int GREGORIAN_YEAR = 1582;
    
    /** Count of milliseconds at a year. */
    public static final long MILLIS_OF_YEAR = 31536000000L;
    /** Count of seconds at a year. */
    public static final int SECONDS_OF_YEAR = 31536000;
    /** Count of seconds at a day. */
    public static final int SECONDS_OF_DAY  = 86400;


    /**
     * Returns a formated String representing the seconds in a more human
     * readbable way (working with integer devision).
     * 
     * @param sec  The seconds as <code>long</code>.
     * @return     An human formated String.
     */
    public static String howMuchTime(long sec){
        java.text.NumberFormat nf = java.text.NumberFormat.getInstance();
        nf.setMinimumIntegerDigits(2);
        String s = "";
        // Example: 93784 seconds give d=1, h=2, m=3, s=4, shown as "1 day, 02:03".
        long d  = sec / SECONDS_OF_DAY;
        long r  = sec % SECONDS_OF_DAY;
        long h  = r / 3600;
        r       = r % 3600;
        long m  = r / 60;
        r       = r % 60;
        long s2 = r; 
        if(d > 0) s = s + d + ((d > 1)? " days" : " day") +", ";
        if(h > 0) s = s + nf.format(h) +":";
        s = s + nf.format(m);
        // Seconds appear only below one hour, so 125 gives "02:05" but longer spans end at
        // minutes.
        if (h < 1) s = s + ":" + nf.format(s2);
        return s;
    }


    /**
     * Formats a long value into a human readable <code>String</code> 
     * representation of date and time.
     * 
     * <p>The date/time format is as follows: <br />
     * "yyyy-MM-dd @ HH:mm:ss"</p>
     * 
     * @param time  The time as a long value.
     * @return      The formatted date and time String.
     */
    public static String formatDateAndTime(long time){
        // A new formatter per call, since SimpleDateFormat keeps mutable state and is not
        // thread-safe. It uses the default time zone and locale.
        return new java.text.SimpleDateFormat("yyyy-MM-dd @ HH:mm:ss").format(new java.util.Date(time));
    }

    
    /**
     * Calculates the count of leap years from a base year to an end
     * year (including both years). Years before the Gregorian year
     * '<b>1582</b>' are not supported; in that case <code>0</code> is
     * returned.
     * 
     * @param baseYear  The base year (start year).
     * @param endYear   The end year (current year).
     * @return          Count of leap years from base year to end year
     *                  (including both years).
     * @see java.util.GregorianCalendar#isLeapYear(int)
     */
    public static int getCountOfLeapYears(int baseYear, int endYear){
        // A base year after the end year also gives 0, since the loop never runs.
        if(baseYear < GREGORIAN_YEAR || endYear < GREGORIAN_YEAR)
            return 0;

        int leapCount = 0;

        while(baseYear <= endYear){
            // Gregorian rule: divisible by 400, or by 4 but not by 100. 1896 to 1904 gives 2, as
            // 1900 is not counted.
            if((baseYear % 400) == 0)
                leapCount++;
            else
                if((baseYear % 100) > 0 && (baseYear % 4) == 0)
                    leapCount++;
            baseYear++;
        }
        return leapCount;
    }


}
