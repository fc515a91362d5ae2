package zalmerio.logic.atomic.admin.handlers;

public abstract class BuilderHandlerCreator {
}
