/*
 * A PrintWriter that normalises line endings: \r\n and lone \r both become \n. print and println
 * then split on \n and emit each piece with super.println, so each line ends with the platform
 * separator. Any write error ends the program through Error.die.
 */
package au.edu.fendatix.csse.tonyj.cider.compiler;

import java.io.PrintWriter;
import java.io.Writer;

class PrintWriterNL extends PrintWriter
{
   public PrintWriterNL(Writer writer)
   {
      super(writer);
   }



   public PrintWriterNL(Writer writer, boolean flush)
   {
      super(writer, flush);
   }
   
   
   
   private String processNewlines(String str)
   {
      String out = "";
      try {
         for (int i=0; i < str.length(); i++) {
            // \r\n is tested before a lone \r, and i skips the \n, so "a\r\nb" becomes "a\nb" and
            // not two breaks.
            if (str.startsWith("\r\n", i)) {
               out += "\n";
               i++;
            } else if (str.startsWith("\r", i)) {
               out += "\n";
            } else {
               out += str.charAt(i);
            }
         }
      } catch (IndexOutOfBoundsException e) {
         return out;
      }
      
      return out;
   }
   
   
   
   public void println(String str)
   {
      str = processNewlines(str);
      
      int index = str.indexOf("\n");
      while (index != -1) {
         super.println(str.substring(0, index));
         str = str.substring(index+1);
         index = str.indexOf("\n");
      }
      
      super.println(str);
      
      if (checkError()) Error.die(this, "Error occurred when printing output");
   }
   
   
   
   public void print(String str)
   {
      str = processNewlines(str);
      
      int index = str.indexOf("\n");
      while (index != -1) {
         super.println(str.substring(0, index));
         str = str.substring(index+1);
         index = str.indexOf("\n");
      }
      
      // Text after the last \n is printed with no line end, so print("a\nb") writes a, a
      // separator, then b.
      super.print(str);
      
      if (checkError()) Error.die(this, "Error occurred when printing output");
   }
   

   
}
