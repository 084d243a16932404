package au.edu.fendatix.csse.tonyj.cider.interpreter;

/**
 * Error is a class that contains methods to handle fatal errors
 * and warnings in the interpreter.  It will simply convert the
 * string into a print statement and output to the standard error.
 *
 */

class Error {

    /**
     * Never returns: it exits the JVM with status 1 after printing.
     */
    public static void die(String message) {
        System.err.println("");
        System.err.println("--- Fatal Error ---");
        System.err.println(message);
        System.err.println("");
        // A new Throwable records the call site, so the trace shows where die was called.
        outputStackTrace(new Throwable());
        System.err.println("");
        System.exit(1);
    }

    /**
     * Unlike die, execution continues.
     */
    public static void warn(String message) {
        System.err.println("");
        System.err.println("--- Warning ---");
        System.err.println(message);
    }

    public static void outputStackTrace(Throwable e) {
        e.printStackTrace(System.err);
    }

}
