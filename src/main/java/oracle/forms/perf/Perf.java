package oracle.forms.perf;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class Perf {
    //
    // Class variables
    //
    private static      final String PERFORMANCE_LOG_FILE_NAME = "perf.log";

    private             static int lastInstNum = 0;

    /** The performance log.
     * If non-null the performance log is open.
     */
    private             static FileOutputStream perfOut = null;


    //
    // Instance variables
    //

    /** Elapsed time start for the session, in milliseconds.
     */
    private             long mElapsedStart = 0l;

    private             int mInstNum;

    /** Indicates if the timer is active or not. */
    boolean mTimerActive = false;

    /** Timer start time, in milliseconds */
    private             long mTimerStart = 0l;

    /** Timer total time, converted to milliseconds
     * Active interval time is NOT included
     */
    private             long mTimerTotal = 0l;

    private             long mLastLap = 0l;

    /** "Over threshold" interval time threshold in milliseconds
     */
    private             long mLongLapThreshold = 1000000l;

    private             long mCntLaps = 0l;

    private             long mCntShortLaps = 0l;

    private             long mTimerShortTotal = 0l;

    /** Total number of input bytes */
    private             int mTotalInputBytes;

    private             int mTotalOutputBytes;


    public Perf() {
        this(nextInstNum());
    }


    public Perf(int instNum) {
        mInstNum = instNum;
        mElapsedStart = System.currentTimeMillis();

        mTotalInputBytes = 0;
        mTotalOutputBytes = 0;
    }


    public Perf(String logFileName) {
        this();
        openLog(logFileName);
    }


    public void elapsedMsg(String suffix) {
        String  elapsed = formatMillis(System.currentTimeMillis() - mElapsedStart);

        writeLog("Perf(" + mInstNum + "): " + elapsed + suffix + "\n");
    }


    private String formatMillis(long millis) {
        // Convert from milliseconds to fractional seconds
        // Logic:  convert to string and insert decimal point
        // assuming millis

        StringBuffer    secondsStr = new StringBuffer(Long.toString(millis));
        while(secondsStr.length() < 4)
            secondsStr.insert(0,"0");

        secondsStr.insert(secondsStr.length() - 3,".");
        return secondsStr.toString();
    }


    private static String getCurrentTime() {
        return DateFormat.getDateInstance().format(new Date());

    }


    /**
     * Return a String with full statistics.
     */
    public String getFullStatsMsg() {

        // Prevent divide by zero
        long average = 0l;
        if (mCntShortLaps > 0l) {
            average = mTimerShortTotal / mCntShortLaps;
        }

        StringBuffer buff = new StringBuffer();

        buff.append("            Total duration of network exchanges: ")
            .append(formatMillis(mTimerTotal))
            .append("\n")
            .append("            Total number of network exchanges: ")
            .append(mCntLaps).append(" (")
            .append(mCntLaps - mCntShortLaps)
            .append(" \"long\" ones over ")
            .append(formatMillis(mLongLapThreshold))
            .append(" sec)\n")
            .append("            Average time for one network exchange")
            .append("(excluding long ones): ")
            .append(formatMillis(average))
            .append("\n")
            .append("            Total bytes: sent ")
            .append(mTotalOutputBytes)
            .append(", received ")
            .append(mTotalInputBytes);

        return buff.toString();
    }


    public int getInstNum() {
        return mInstNum;
    }


    /**
     * Return a String with the last interval (or the ongoing one)
     * This is what will be added to the "Info" window.
     * return a string, like : "Forms session: request processed in 0.182sec.
     * Received 72, returned 223 bytes."
     */

    public String getTimerMsg(int bytesRead, int bytesReturned) {
        // If timer still active, use partial time
        long interval = mLastLap;
        if (mTimerActive) {
            interval = System.currentTimeMillis() - mTimerStart;
        }

        StringBuffer buff = new StringBuffer();

        buff.append("Forms session <").append(mInstNum)
            .append(">: request processed in ")
            .append(formatMillis(interval))
            .append(" sec.  Received ")
            .append(bytesRead)
            .append(" bytes, returned ")
            .append(bytesReturned)
            .append(" bytes.");

        return buff.toString();
    }


    /**
     * The number of bytes transferred
     */
    public void incrementByteCounts(int inputBytes, int outputBytes) {
        mTotalInputBytes += inputBytes;
        mTotalOutputBytes += outputBytes;
    }


    private static synchronized int nextInstNum() {
        return ++lastInstNum;
    }


    private static synchronized void openLog(String fileName) {
        if(perfOut == null) {
            try{
                perfOut = new FileOutputStream(fileName);
            } catch (IOException ioe) {
                perfOut = null;
            }
        }
    }


    public void resetElapsed() {
        mElapsedStart = System.currentTimeMillis();
    }


    public void resetTimer() {
        mTimerActive = false;
        mTimerStart = 0l;
        mTimerTotal = 0l;

        mLastLap = 0l;
        mLongLapThreshold = 1000000l;
        mCntLaps = 0l;
        mCntShortLaps = 0l;
        mTimerShortTotal = 0l;
    }


    public void setLongLapThreshold(long longLapThreshold) {
        mLongLapThreshold = longLapThreshold;
    }


    public void startTimer() {
        mTimerActive = true;

        // The start time is taken last for accuracy
        mTimerStart = System.currentTimeMillis();
    }

    public void stopTimer() {
        if (!mTimerActive) {
            return;
        }

        // Calculate the time this lap, add to the total
        mLastLap = System.currentTimeMillis() - mTimerStart;
        mTimerActive = false;

        mTimerTotal += mLastLap;
        mCntLaps++;

        if (mLastLap < mLongLapThreshold) {
            mTimerShortTotal += mLastLap;
            mCntShortLaps++;
        }
    }


    public void timerMsg(int bytesRead, int bytesReturned) {
        writeLog(getTimerMsg(bytesRead, bytesReturned));
    }


    public void timerStatsMsg(String lap) {
        // Prevent divide by zero
        long average = 0l;
        if (mCntShortLaps > 0l) {
            average = mTimerShortTotal / mCntShortLaps;
        }

        writeLog("Total duration of " + lap + "s: " + formatMillis(mTimerTotal));
        writeLog("Total number of " + lap + "s: " + mCntLaps + " (" + (mCntLaps - mCntShortLaps) + " \"long\" ones over " + formatMillis(mLongLapThreshold) + ")");
        writeLog("Average time for one " + lap + " (excluding long ones): " + formatMillis(average));

    }


    public void timerTotalMsg(String suffix) {
        // If timer is still active calculate a partial interval
        long interval = mTimerTotal;
        if (mTimerActive) {
            interval += System.currentTimeMillis() - mTimerStart;
        }

        writeLog("Perf(" + mInstNum + "): " + formatMillis(interval) + " " + suffix + "\n");
    }


    private static synchronized void writeLog(String message) {
        if (perfOut != null) {
            try{
                perfOut.write(message.getBytes());
            } catch (IOException ioe) {
                // Empty
            }
        }

        System.out.println(message);
    }
}
