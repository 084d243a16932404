package au.edu.fendatix.csse.tonyj.cider.layout;

import au.edu.fendatix.csse.tonyj.cider.interpreter.GrammarSymbolEvent;
import au.edu.fendatix.csse.tonyj.cider.interpreter.GrammarSymbolListener;
import au.edu.fendatix.csse.tonyj.cider.interpreter.Interpreter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * ForceDirectedGraph lays out the graph nodes and edges of an interpreter as a
 * spring model. Every pair of nodes repels with averageWeight / distance^2, and
 * each edge pulls its two nodes towards idealDistance with half the difference
 * on each end. In each iteration a node moves by tension times its force, at
 * most idealDistance, through its mid_x and mid_y constraint variables, so the
 * constraint solver keeps the grammar's constraints while the layout runs.
 */

public class ForceDirectedGraph implements GrammarSymbolListener
{
	private double idealDistance;
	private double averageWeight;
	private double tension;
	private List nodes = new ArrayList();
	private List edges = new ArrayList();

	public void setParameters(double idealDistance, double averageWeight, double tension)
	{
		this.idealDistance = idealDistance;
		this.averageWeight = averageWeight;
		this.tension = tension;
	}

	public void symbolAdded(GrammarSymbolEvent event)
	{
		Object symbol = event.getGrammarSymbol();
		if ((symbol instanceof GraphNodeInt) && !nodes.contains(symbol)) nodes.add(symbol);
		if ((symbol instanceof GraphEdgeInt) && !edges.contains(symbol)) edges.add(symbol);
	}

	public void symbolRemoved(GrammarSymbolEvent event)
	{
		nodes.remove(event.getGrammarSymbol());
		edges.remove(event.getGrammarSymbol());
	}

	public void symbolModified(GrammarSymbolEvent event)
	{
	}

	/**
	 * Runs the given number of layout iterations, solving the constraints after each.
	 */
	public void applyVisualLayout(Interpreter interpreter, int iterations)
	{
		for (int n = 0; n < iterations; n++)
		{
			int count = nodes.size();
			double x[] = new double[count], y[] = new double[count];
			double fx[] = new double[count], fy[] = new double[count];
			for (int i = 0; i < count; i++)
			{
				x[i] = ((GraphNodeInt) nodes.get(i)).get_mid_x();
				y[i] = ((GraphNodeInt) nodes.get(i)).get_mid_y();
			}
			for (int i = 0; i < count; i++)
				for (int j = i + 1; j < count; j++)
				{
					double dx = x[i] - x[j], dy = y[i] - y[j];
					if (dx * dx + dy * dy < 1e-4)
					{
						// Nodes on the same spot are pushed apart in a direction set by their order.
						dx = 0.01;
						dy = 0.01 * (j - i);
					}
					double d = Math.sqrt(dx * dx + dy * dy), f = averageWeight / (d * d);
					fx[i] += f * dx / d; fy[i] += f * dy / d;
					fx[j] -= f * dx / d; fy[j] -= f * dy / d;
				}
			for (Iterator e = edges.iterator(); e.hasNext();)
			{
				GraphEdgeInt edge = (GraphEdgeInt) e.next();
				int a = nodes.indexOf(edge.get_node1()), b = nodes.indexOf(edge.get_node2());
				if ((a < 0) || (b < 0) || (a == b)) continue;
				double dx = x[b] - x[a], dy = y[b] - y[a];
				double d = Math.max(Math.sqrt(dx * dx + dy * dy), 1e-6), f = (d - idealDistance) / 2;
				fx[a] += f * dx / d; fy[a] += f * dy / d;
				fx[b] -= f * dx / d; fy[b] -= f * dy / d;
			}
			boolean autoSolving = interpreter.isAutoConstraintSolvingOn();
			interpreter.setAutoConstraintSolving(false);
			for (int i = 0; i < count; i++)
			{
				double step = tension * Math.sqrt(fx[i] * fx[i] + fy[i] * fy[i]);
				double scale = (step > idealDistance) ? idealDistance / step : 1.0;
				GraphNodeInt node = (GraphNodeInt) nodes.get(i);
				node.set_mid_x(x[i] + tension * fx[i] * scale);
				node.set_mid_y(y[i] + tension * fy[i] * scale);
			}
			interpreter.setAutoConstraintSolving(autoSolving);
			interpreter.resolve();
		}
		if (interpreter.getJComponent() != null) interpreter.getJComponent().repaint();
	}
}
