package zalmerio.logic.ui.conf;

public class ParadigmInfo {
}
