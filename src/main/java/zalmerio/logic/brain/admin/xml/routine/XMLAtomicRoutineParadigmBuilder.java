package zalmerio.logic.brain.admin.xml.routine;

public class XMLAtomicRoutineParadigmBuilder extends zalmerio.logic.brain.admin.xml.routine.XMLRoutineParadigmBuilder {
}
