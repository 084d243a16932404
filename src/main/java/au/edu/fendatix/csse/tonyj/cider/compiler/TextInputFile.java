package au.edu.fendatix.csse.tonyj.cider.compiler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
* This class contains generic file management tools used by the text-to-xml
* translation process.  
*
* @see         TransformationConverter
*/
class TextInputFile {
	/**
	 * Opened read-only in the constructor and closed only in finalize.
	 */
	private RandomAccessFile inputFile;
	private int lineNumber;
	/**
	 * Unconsumed, trimmed remainder of the last line read; each reader method cuts what it parsed
	 * off the front, so a token never spans two lines.
	 */
	private String currentLine;
	private String filename;

	/**
	 * Returned by readLine once the file is exhausted. It is neither empty nor starts with '#', so
	 * the skip loops stop on it, and later reads keep returning it.
	 */
	public static final String EOF = "end-of-file";

	/**
	* Initialize the processor with the name of the file to initially process
	* @param filename of specific file to open.
	*/
	public TextInputFile(String filename) {
		this.filename = filename;
		this.currentLine = "";
		this.lineNumber = 0;
		try {
			this.inputFile = new RandomAccessFile(this.filename, "r");
		} catch (FileNotFoundException ex) {
			Error.die(this, "Could not open file: " + this.filename);
		}
	}

	/**
	* Provide information to other classes on the line that this instance is 
	* currently processing
	* @return the line number currently being processed.
	*/
	public int getLineNumber() {
		return this.lineNumber;
	}

	/**
	* Provide information to other classes on the file currently being read by
	* this instance
	* @return the filename currently being processed
	*/
	public String getFilename() {
		return this.filename;
	}

	/**
	* Read in the next line from the currently open file.
	* @return the next line from the file if available, or EOF if the end of the
	* file has been reached.
	*/
	private String readLine() {
		String line = "";
		try {
			line = this.inputFile.readLine();
			if (line == null) {
				line = EOF;
			} else {
				// Only real lines are counted, so at end of file this stays at the last line of
				// the file.
				this.lineNumber++;
			}
		} catch (IOException ex) {
			// Plus one because the line that failed to read was never counted.
			Error.die(this, "Could not read in line " + (this.lineNumber + 1) + " of file " + this.filename);
		}

		return line;
	}

	/**
	* Determine whether the end of the files has been reached or not. This allows
	* the calling method to decide whether or not to attempt to read in any further
	* data.
	* This method will skip any lines that are blank or are comment lines (they start
	* with a # character).
	* @return true if the end of the file has been reached, or false if there is still
	* data to process in the file.
	*/
	public boolean isEndOfFile() {
		// Blank lines and lines whose trimmed text starts with '#' are skipped; a '#' later in a
		// line is not a comment. Every reader method starts with this same skip.
		while (this.currentLine.equals("") || this.currentLine.startsWith("#")) {
			this.currentLine = this.readLine().trim();
		}

		return this.currentLine.equals(EOF);
	}

	/**
	 * Reads the longest run of letters, digits and _ - + . @ at the start of the line, e.g.
	 * "foo-bar: x" gives "foo-bar" and leaves ": x". An empty run is an input error.
	 */
	public String readStandardToken() {
		String token = "";
		int tokenEnd = 0;

		while (this.currentLine.equals("") || this.currentLine.startsWith("#")) {
			this.currentLine = this.readLine().trim();
		}

		try {
			for (int index = 0; ((index < this.currentLine.length()) &&
						(Character.isLetterOrDigit(this.currentLine.charAt(index)) ||
						this.currentLine.charAt(index) == '_' || this.currentLine.charAt(index) == '-' ||
						this.currentLine.charAt(index) == '+' || this.currentLine.charAt(index) == '.' ||
						this.currentLine.charAt(index) == '@')); index++) {
				tokenEnd = index+1;
			}

			if (tokenEnd > 0) {
				token = this.currentLine.substring(0, tokenEnd);
				this.currentLine = this.currentLine.substring(tokenEnd).trim();
			} else {
				Error.die(this,
					"Expecting a standard token on line " + this.lineNumber +
					" of file " + this.filename);
			}
		} catch (IndexOutOfBoundsException ex) {
			Error.die(this,
				"Error processing line " + this.lineNumber +
				" of file " + this.filename);
		}

		return token;
	}

	/**
	 * Prefix test only; nothing is consumed.
	 */
	public boolean isNextToken(String token) {
		while (this.currentLine.equals("") || this.currentLine.startsWith("#")) {
			this.currentLine = this.readLine().trim();
		}

		return this.currentLine.startsWith(token);
	}

	/**
	 * Consumes the token only when the line starts with it; being a prefix test, it also matches
	 * the start of a longer word.
	 */
	public boolean readNextToken(String token) {
		while (this.currentLine.equals("") || this.currentLine.startsWith("#")) {
			this.currentLine = this.readLine().trim();
		}

		try {
			if (this.currentLine.startsWith(token)) {
				this.currentLine = this.currentLine.substring(token.length()).trim();
				return true;
			}
		} catch (IndexOutOfBoundsException ex) {
			Error.die(this,
				"Error processing line " + this.lineNumber +
				" of file " + this.filename);
		}
		
		return false;		
	}

	public String readQuoteString() {
		int index;
		char quoteChar;
		String value = "";
		
		while (this.currentLine.equals("") || this.currentLine.startsWith("#")) {
			this.currentLine = this.readLine().trim();
		}

		try {
			quoteChar = this.currentLine.charAt(0);
			if (quoteChar != '"' && quoteChar != '\'') {
				Error.die(this,
					"Expecting an opening quote mark on line " + this.lineNumber +
					" of file " + this.filename);
			}
			
			this.currentLine = this.currentLine.substring(1);
			
			index = this.currentLine.indexOf(quoteChar);
			// A quote preceded by a backslash does not close the value, e.g. 'it\'s' yields it\'s
			// before escaping. index > 0 because a quote at 0 closes an empty value.
			while ((index > 0) && (this.currentLine.charAt(index-1) == '\\')) {
				index = this.currentLine.indexOf(quoteChar, index+1);
			}
			if (index == -1) {
				Error.die(this, "Expecting a closing quote mark on line " + this.lineNumber + " of file " + this.filename);
			}

			value = this.currentLine.substring(0, index);
			this.currentLine = this.currentLine.substring(index+1).trim();
		} catch (IndexOutOfBoundsException ex) {
			Error.die(this,
				"Error processing line " + this.lineNumber +
				" of file " + this.filename);
		}

		// The '&' replacement must come first, or the ampersands of the entities added after it
		// would be escaped again.
		return value.replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;").replaceAll("\\'","&apos;").replaceAll("\\\"", "&quot;").replaceAll("'","&apos;").replaceAll("\"","&quot;");
	}

	public String readBracketString() {
		int index;
		String value = "";
		
		while (this.currentLine.equals("") || this.currentLine.startsWith("#")) {
			this.currentLine = this.readLine().trim();
		}

		try {
			if (this.currentLine.charAt(0) != '(') {
				Error.die(this,
					"Expecting an opening bracket on line " + this.lineNumber +
					" of file " + this.filename);
			}
			
			this.currentLine = this.currentLine.substring(1);
			// Brackets do not nest: the first ')' closes the value, so "(a(b)c)" yields "a(b" and
			// leaves "c)".
			index = this.currentLine.indexOf(')');
			if (index == -1) {
				Error.die(this, "Expecting a closing bracket on line " + this.lineNumber + " of file " + this.filename);
			}

			value = this.currentLine.substring(0, index);
			this.currentLine = this.currentLine.substring(index+1).trim();
		} catch (IndexOutOfBoundsException ex) {
			Error.die(this,
				"Error processing line " + this.lineNumber +
				" of file " + this.filename);
		}

		return value;
	}

	public void finalize() {
		try {
			// Null when the constructor could not open the file.
			if (this.inputFile != null) {
				this.inputFile.close();
			}
		} catch (IOException ex) {
			/* We tried to close the file, so there is nothing left to do.*/
		}
	}
}
