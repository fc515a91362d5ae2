package zalmerio.config.image.nodes;

public class ConfImageTask
{
}
