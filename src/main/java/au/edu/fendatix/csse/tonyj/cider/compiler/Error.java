/*
 * Reports compiler problems on standard error and names the class of the object passed in. Both
 * die variants print and then end the JVM with exit status 1, so they never return; warn prints
 * only while the static warningsOn flag is true.
 */
package au.edu.fendatix.csse.tonyj.cider.compiler;

public class Error
{
   /**
    * Public and mutable; setting it false silences warn but has no effect on die.
    */
   public static boolean warningsOn = true;



   public static void die(Object obj, String errorMessage)
   {
      System.err.println("--- Fatal Error ---");
      System.err.println("   Class: " + obj.getClass().getName());
      System.err.println("   Description: " + errorMessage);
      System.exit(1);
   }



   public static void die(Object obj, String lineNumber, String errorMessage)
   {
      System.err.println("--- Fatal Error ---");
      System.err.println("   Class: " + obj.getClass().getName());
      System.err.println("   Input File Line Number: " + lineNumber);
      System.err.println("   Description: " + errorMessage);
      System.exit(1);
   }



   public static void warn(Object obj, String errorMessage)
   {
      if (warningsOn) {
         System.err.println("--- Warning ---");
         System.err.println("   Class: " + obj.getClass().getName());
         System.err.println("   Description: " + errorMessage);
      }
   }



}
