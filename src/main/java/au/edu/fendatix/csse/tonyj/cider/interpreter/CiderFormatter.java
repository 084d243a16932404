/*
 * A logging Formatter that renders each LogRecord as a dashed block of labelled lines, giving
 * times relative to a start time set at construction, and supplies the given head text as the
 * handler's header.
 */
package au.edu.fendatix.csse.tonyj.cider.interpreter;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

class CiderFormatter extends Formatter {

    private long startTime;
    private String newline = System.getProperty("line.separator");
    private String head;

    public CiderFormatter(long startTime, String head) {
        this.startTime = startTime;
        this.head = head;
    }

    /* Formats the logrecord into a nicely readable result */
    public String format(LogRecord r) {
        String result = "";
        result += "----------" + newline;
        result += "Log entry: " + r.getSequenceNumber() + newline;
        // Elapsed time since startTime, so a record stamped 1500 ms with startTime 1000 prints
        // "500ms".
        result += "Time:      " + (r.getMillis()-startTime) + "ms" + newline;
        result += "Level:     " + r.getLevel().getName() + newline;        
        result += "Class:     " + r.getSourceClassName() + newline;
        result += "Method:    " + r.getSourceMethodName() + newline;
        // This line appears only when the record carries a Throwable.
        if (r.getThrown() != null) result += "Throwable: " + r.getThrown().toString() + newline;
        result += "Message:   " + formatMessage(r) + newline;
        return result;
    }

    public String getHead(Handler h) {return head + newline;}

}
