package au.edu.fendatix.csse.tonyj.cider.interpreter;

import java.util.EventListener;

/**
 * The GrammarSymbolListener interface.
 *
 * Adding an interface to your class means you can fire events to the class
 * when symbols are added, removed or modified.
 *
 */

public interface GrammarSymbolListener extends EventListener {

    /**
     * Each method matches one GrammarSymbolEvent type constant.
     */
    void symbolAdded(GrammarSymbolEvent event);

    void symbolRemoved(GrammarSymbolEvent event);

    void symbolModified(GrammarSymbolEvent event);
}
