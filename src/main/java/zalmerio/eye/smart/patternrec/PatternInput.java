package zalmerio.eye.smart.patternrec;

public class PatternInput 
{
}
