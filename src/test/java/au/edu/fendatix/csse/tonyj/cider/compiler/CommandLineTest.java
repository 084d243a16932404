/*
 * Runs GrammarConverter, TransformationConverter and Compiler as separate java processes in a
 * fresh copy of the example files, then checks their exit codes, messages and generated files. run
 * returns the exit code and the output as one string, so "0\n" means success with nothing printed,
 * and "1\n" followed by text means a failure and its message.
 */
package au.edu.fendatix.csse.tonyj.cider.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs the converters and the compiler as commands, in a forked JVM, because Error.die exits.
 */
public class CommandLineTest {

	/**
	 * Directory under the working directory where the compiler writes the generated Java sources.
	 */
	static final String PACKAGE = "au/edu/fendatix/csse/tonyj/cider/interpreter/";

	/** Runs main of the class in dir; returns the exit code followed by the combined output. */
	static String run(File dir, String mainClass, String... args) throws Exception {
		// The child uses this JVM's java binary and the test's class path, so it loads the same
		// classes as the test.
		List command = new ArrayList(Arrays.asList(new String[] {
			System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), mainClass }));
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout gives a single stream, and reading all of it before waitFor
		// stops the child from stalling on a full pipe.
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		return process.waitFor() + "\n" + output;
	}

	static File exampleCopy() throws Exception {
		// Each test gets its own temporary directory, so generated files never land in the
		// examples folder.
		File dir = Files.createTempDirectory("cider").toFile();
		for (String name : new String[] { "Cider-0.3.1.dtd", "Diagram.grammar", "Diagram.transformations" })
			Files.copy(Path.of("examples", name), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		return dir;
	}

	@Test
	public void convertsAndCompilesTheExample() throws Exception {
		File dir = exampleCopy();
		assertEquals("0\n", run(dir, GrammarConverter.class.getName(), "Diagram.grammar", "Diagram.xml"));
		assertEquals("0\n", run(dir, TransformationConverter.class.getName(), "Diagram.transformations", "DiagramTransformations.xml"));
		String output = run(dir, Compiler.class.getName(), "Diagram.xml", "DiagramTransformations.xml", "-cbinding", "-controller");
		assertTrue(output, output.startsWith("0\n"));
		assertFalse(output, output.contains("Parser"));
		// The Java classes go under PACKAGE, and the C binding and controller files go at the top
		// of the directory.
		for (String name : new String[] { "DiagramInterpreter", "DiagramSymbolNodeSets", "Box", "Link", "Row", "Note",
				"GraphNode", "GraphEdge", "ProductionRule1", "ProductionRecord2", "TransformationRule3", "DisjunctionRule4",
				"RegularExpression5", "ConstraintExpression1__r_span" })
			assertTrue(name, new File(dir, PACKAGE + name + ".java").isFile());
		for (String name : new String[] { "DiagramInterpreter.h", "DiagramInterpreter.cpp", "DiagramControl.c" })
			assertTrue(name, new File(dir, name).isFile());
	}

	@Test
	public void converterReportsBadInput() throws Exception {
		File dir = exampleCopy();
		Files.writeString(new File(dir, "bad.grammar").toPath(), "grammar = \"Bad\";\nsymbols {\n");
		String output = run(dir, GrammarConverter.class.getName(), "bad.grammar", "bad.xml");
		assertTrue(output, output.startsWith("1\n"));
		assertTrue(output, output.contains("Expecting \"symbol_definitions\" to be defined: line 2"));
		String grammar = new String(Files.readAllBytes(new File(dir, "Diagram.grammar").toPath()));
		Files.writeString(new File(dir, "NoOperator.grammar").toPath(), grammar.replace("a.colour == b.colour", "a.colour b.colour"));
		output = run(dir, GrammarConverter.class.getName(), "NoOperator.grammar", "NoOperator.xml");
		assertTrue(output, output.startsWith("1\n") && output.contains("Expecting a comparison operator in a constraint declaration: line 28"));
		// With one file argument the converter prints its usage and exits with 1.
		output = run(dir, TransformationConverter.class.getName(), "Diagram.transformations");
		assertTrue(output, output.startsWith("1\nUsage"));
	}

	@Test
	public void compilerReportsDuplicateSymbolAndWrongArguments() throws Exception {
		File dir = exampleCopy();
		String grammar = new String(Files.readAllBytes(new File(dir, "Diagram.grammar").toPath()));
		// The repeated Note definition gets through the converter but not the compiler, which
		// reports a Fatal Error naming Note.
		Files.writeString(new File(dir, "Twice.grammar").toPath(),
			grammar.replace("symbol_definitions {", "symbol_definitions {\n\tNote (terminal) shade : int;"));
		assertEquals("0\n", run(dir, GrammarConverter.class.getName(), "Twice.grammar", "Twice.xml"));
		String output = run(dir, Compiler.class.getName(), "Twice.xml");
		assertTrue(output, output.startsWith("1\n"));
		assertTrue(output, output.contains("Fatal Error") && output.contains("Note"));
		// The compiler does not accept -verbose, so it prints its usage.
		output = run(dir, Compiler.class.getName(), "Diagram.xml", "-verbose");
		assertTrue(output, output.startsWith("1\nUsage"));
	}

	@Test
	public void compilerReportsUnclosedSolverBracket() throws Exception {
		File dir = exampleCopy();
		String grammar = new String(Files.readAllBytes(new File(dir, "Diagram.grammar").toPath()));
		// The converter accepts the unclosed bracket; the compiler's error gives a line number and
		// quotes the broken constraint.
		Files.writeString(new File(dir, "Open.grammar").toPath(), grammar.replace("-[b.mid_y] == 0", "-[b.mid_y == 0"));
		assertEquals("0\n", run(dir, GrammarConverter.class.getName(), "Open.grammar", "Open.xml"));
		String output = run(dir, Compiler.class.getName(), "Open.xml");
		assertTrue(output, output.startsWith("1\n--- Fatal Error ---"));
		assertTrue(output, output.contains("Input File Line Number: ") && output.contains("[a.mid_y] + -[b.mid_y == 0"));
	}
}
