package au.edu.fendatix.csse.tonyj.cider.layout;

/**
 * A node of the graph laid out by ForceDirectedGraph. The grammar's built-in
 * GraphNode symbol implements it; its centre is held in constraint variables.
 */

public interface GraphNodeInt
{
	double get_mid_x();

	double get_mid_y();

	void set_mid_x(double value);

	void set_mid_y(double value);
}
