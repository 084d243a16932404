package au.edu.fendatix.csse.tonyj.cider.interpreter;

import java.text.DateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * The Log class implements the logging methods used to write the
 * log files during execution.  Only this Logger is used by the Interpreter.
 */

class Log
{
    /**
     * The LogManager holds loggers only weakly; this reference keeps the level that was set and
     * the file handler, which would otherwise be lost, and the log file rotated, when the logger
     * is collected.
     */
    static private Logger keptLogger;

    static public Logger getLogger()
    {
	// The logger is configured only on first use. Later calls find it registered and return it
	// without adding another handler.
	Logger logger = LogManager.getLogManager().getLogger("au.edu.fendatix.csse.tonyj.cider.interpreter");
	if (logger==null)
	{
	    logger = Logger.getLogger("au.edu.fendatix.csse.tonyj.cider.interpreter");
	    logger.setLevel(Level.INFO);
	    // Records go only to the file handler below, not to parent console handlers.
	    logger.setUseParentHandlers(false);
	    keptLogger = logger;
	    
	    try
	    {
		// Prepare header
		long theTime = System.currentTimeMillis();
		
		Date date = new Date(theTime);
		String logHeader = "CIDER Interpreter Log"+System.getProperty("line.separator")+
		"(CIDER Version "+Interpreter.VERSION+")"+
		System.getProperty("line.separator")+
		"Date: "+(DateFormat.getDateInstance(DateFormat.LONG).format(date))+
		System.getProperty("line.separator")+
		"Time: "+(DateFormat.getTimeInstance(DateFormat.LONG).format(date));
		
		// Rotates between cider0.log and cider1.log, each up to 5*1024*1024 = 5242880 bytes.
		Handler handler = new FileHandler("cider%g.log", 5*1024*1024, 2);
		handler.setFormatter(new CiderFormatter(theTime,logHeader));
		handler.setLevel(Level.ALL);
		logger.addHandler(handler);
	    }
	    catch (Exception e)
	    {
		// Write a warning message
		Error.warn("Logging Handler could not be created: "+e.toString());
     	}
	}
        return logger;
    }
}
