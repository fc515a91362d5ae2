package zalmerio.eye.smart.magicdir;

public class NamePatternOutput 
{
}
