package diagram;

import au.edu.fendatix.csse.tonyj.cider.canvas.InterpretedTokenCanvas;
import au.edu.fendatix.csse.tonyj.cider.interpreter.DiagramInterpreter;

import javax.swing.JFrame;

/**
 * Shows the example grammar's interpreter in a window: boxes and links are added through the
 * canvas, and the interpreter recognises a row, which the canvas draws as well.
 */
public class DiagramExample {

	public static void main(String[] args) {
		DiagramInterpreter interpreter = new DiagramInterpreter();
		InterpretedTokenCanvas canvas = new InterpretedTokenCanvas(400, 300, interpreter);

		// Two linked boxes of colour 1 at nearly the same height make a row.
		BoxToken a = new BoxToken(1, "a", 100, 100, 60, 30);
		BoxToken b = new BoxToken(1, "b", 250, 102, 60, 30);
		canvas.add(a);
		canvas.add(b);
		canvas.add(new LinkToken(1, 175, 101, a, b));
		// A box of colour 2 on its own, and a note (colour 0), stay as they are.
		canvas.add(new BoxToken(2, "c", 120, 200, 60, 30));
		canvas.add(new BoxToken(0, "note", 280, 210, 60, 30));

		interpreter.applyForceDirectedLayout(1);
		interpreter.printForest(System.out);

		JFrame frame = new JFrame("Diagram");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(canvas);
		frame.pack();
		frame.setVisible(true);
	}
}
