package au.edu.fendatix.csse.tonyj.cider.layout;

/**
 * An edge of the graph laid out by ForceDirectedGraph, joining two nodes. The
 * grammar's built-in GraphEdge symbol implements it.
 */

public interface GraphEdgeInt
{
	GraphNodeInt get_node1();

	GraphNodeInt get_node2();
}
