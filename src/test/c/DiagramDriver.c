/* Drives the generated C binding of the example grammar; run it beside the jars. */
#include <stdio.h>
#include "DiagramInterpreter.h"

static void added(DiagramInterpreter * interp, DiagramSymbol * symbol)
{
	printf("added %s\n", Diagram_getSymbolName(interp, symbol));
}

static void removed(DiagramInterpreter * interp, DiagramSymbol * symbol)
{
	printf("removed %s\n", Diagram_getSymbolName(interp, symbol));
}

int main(void)
{
	JavaVM * jvm;
	JNIEnv * env;
	JavaVMOption options[1];
	JavaVMInitArgs vm_args;
	options[0].optionString = "-Djava.class.path=.:CiderCore-0.3.1.jar:DiagramInterpreter.jar";
	vm_args.version = JNI_VERSION_1_8;
	vm_args.options = options;
	vm_args.nOptions = 1;
	vm_args.ignoreUnrecognized = JNI_FALSE;
	if (JNI_CreateJavaVM(&jvm, (void **)&env, &vm_args) < 0)
		return 2;

	DiagramInterpreter * interp = Diagram_create(jvm, NULL);
	Diagram_setLoggingLevel(interp, DIAGRAM_LOGLEVEL_SEVERE);
	Diagram_set_symbolAdded_callback(interp, added);
	Diagram_set_symbolRemoved_callback(interp, removed);

	DiagramSymbol * a = Diagram_Box_create(interp, 1, "left", 0.0, 0.0, 20.0, 10.0);
	DiagramSymbol * b = Diagram_Box_create(interp, 1, "right", 60.0, 8.0, 20.0, 10.0);
	DiagramSymbol * l = Diagram_Link_create(interp, 1, 30.0, 4.0, a, b);
	printf("created %d %d %d terminal %d\n", Diagram_getSymbolType(interp, a) == DIAGRAM_BOX_SYMBOL,
		Diagram_getSymbolType(interp, l) == DIAGRAM_LINK_SYMBOL, Diagram_getSymbolCount(interp),
		Diagram_isSymbolTerminal(interp, l));
	printf("node2 is b %d\n", (*env)->IsSameObject(env, Diagram_Link_get_node2(interp, l), b));

	Diagram_addTerminalSymbol(interp, a);
	Diagram_addTerminalSymbol(interp, b);
	Diagram_addTerminalSymbol(interp, l);
	Diagram_Box_set_label(interp, b, "moved");
	printf("label %s\n", Diagram_Box_get_label(interp, b));
	jobject link = (*env)->NewLocalRef(env, l);
	Diagram_removeTerminalSymbol(interp, l);
	printf("link reference deleted %d\n", !(*env)->IsSameObject(env, l, link));

	Diagram_destroy(interp);
	(*jvm)->DestroyJavaVM(jvm);
	printf("done\n");
	return 0;
}
