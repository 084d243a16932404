package au.edu.fendatix.csse.tonyj.cider.interpreter;

import java.util.HashSet;
import java.util.Set;

/**
 * A ProductionNode is one accepted production in the parse forest: its record,
 * the nodes of the symbols it consumed and the nodes of the symbols it produced.
 */

class ProductionNode
{
	private ProductionRecord record;
	private Set inputSymbolNodes;
	private Set outputSymbolNodes = new HashSet();

	ProductionNode(ProductionRecord record, Set inputSymbolNodes)
	{
		this.record = record;
		this.inputSymbolNodes = inputSymbolNodes;
	}

	ProductionRecord getRecord()
	{
		return record;
	}

	Set getInputSymbolNodes()
	{
		return inputSymbolNodes;
	}

	Set getOutputSymbolNodes()
	{
		return outputSymbolNodes;
	}
}
