package au.edu.fendatix.csse.tonyj.cider.interpreter;

/**
 * The NativeGrammarSymbolListener class is used by the native code
 * layer of this library to implement the GrammarSymbolListener interface
 * defined in this package.
 */

public class NativeGrammarSymbolListener implements GrammarSymbolListener
{
	/**
	 * Implemented in a native library that must be loaded before any event arrives, or an
	 * UnsatisfiedLinkError is thrown. Only the symbol is passed on, not the event.
	 */
	private native void native_symbolAdded(GrammarSymbol symbol);
	private native void native_symbolRemoved(GrammarSymbol symbol);
	private native void native_symbolModified(GrammarSymbol symbol);

	/**
	 * The native hooks to the symbolAdded, symbolRemoved and
	 * symbolModified methods of the GrammarSymbolListener interface.
	 */

	public void symbolAdded(GrammarSymbolEvent e)
	{
		native_symbolAdded(e.getGrammarSymbol());
	}

	public void symbolRemoved(GrammarSymbolEvent e)
	{
		native_symbolRemoved(e.getGrammarSymbol());
	}

	public void symbolModified(GrammarSymbolEvent e)
	{
		native_symbolModified(e.getGrammarSymbol());
	}
}
