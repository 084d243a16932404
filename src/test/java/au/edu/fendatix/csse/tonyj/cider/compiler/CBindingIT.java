package au.edu.fendatix.csse.tonyj.cider.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * Builds the example grammar's C binding, the driver in src/test/c and the controller skeleton
 * against the packaged jar with gcc and g++, as the README does, and runs them as child processes.
 */
public class CBindingIT {

	/** Runs the command with sh in dir, with JAVA_HOME set to this JDK; returns its output. */
	static String sh(File dir, String command) throws Exception {
		ProcessBuilder builder = new ProcessBuilder("sh", "-c", command).directory(dir).redirectErrorStream(true);
		builder.environment().put("JAVA_HOME", System.getProperty("java.home"));
		Process process = builder.start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(command + "\n" + output, 0, process.waitFor());
		return output;
	}

	@Test
	public void bindingDriverAndControllerBuildAndRun() throws Exception {
		File dir = Files.createTempDirectory("cbinding").toFile();
		for (String name : new String[] { "examples/Cider-0.3.1.dtd", "examples/Diagram.grammar",
				"target/CiderCore-0.3.1.jar", "src/test/c/DiagramDriver.c" })
			Files.copy(Path.of(name), dir.toPath().resolve(Path.of(name).getFileName()));
		String java = "$JAVA_HOME/bin/java -cp CiderCore-0.3.1.jar ";
		String link = " -L$JAVA_HOME/lib/server -ljvm -Wl,-rpath,$JAVA_HOME/lib/server -o ";
		// The grammar names the example's drawable classes, which compile with the generated ones.
		sh(dir, "cp -r " + new File("examples/diagram").getAbsolutePath() + " ."
			+ " && " + java + GrammarConverter.class.getName() + " Diagram.grammar Diagram.xml"
			+ " && " + java + Compiler.class.getName() + " Diagram.xml -cbinding -controller"
			+ " && $JAVA_HOME/bin/javac -nowarn -cp CiderCore-0.3.1.jar -d classes $(find au diagram -name '*.java')"
			+ " && $JAVA_HOME/bin/jar cf DiagramInterpreter.jar -C classes ."
			+ " && JNI=\"-I$JAVA_HOME/include -I$JAVA_HOME/include/linux\""
			+ " && g++ -c $JNI DiagramInterpreter.cpp && gcc -c $JNI DiagramControl.c && gcc -c $JNI DiagramDriver.c"
			+ " && g++ DiagramControl.o DiagramInterpreter.o" + link + "DiagramControl"
			+ " && g++ DiagramDriver.o DiagramInterpreter.o" + link + "DiagramDriver");

		String output = sh(dir, "./DiagramDriver");
		// Two boxes and a link made through the binding, with the link's node2 the second box.
		assertTrue(output, output.contains("created 1 1 3 terminal 1\nnode2 is b 1\n"));
		// Callbacks: the terminals, then the row they form; removing the link removes the row.
		assertTrue(output, output.contains("added Box\nadded Box\nadded Link\nadded Row\n"));
		assertTrue(output, output.contains("label moved\n"));
		assertTrue(output, output.contains("removed Link\n") && output.contains("removed Row\n") && output.endsWith("done\n"));
		// The binding deletes the global reference of a removed symbol.
		assertTrue(output, output.contains("link reference deleted 1\n"));
		sh(dir, "./DiagramControl");
		assertTrue(new File(dir, "cider0.log").isFile());
	}
}
