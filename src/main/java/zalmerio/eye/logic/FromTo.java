package zalmerio.eye.logic;

public class FromTo {
}
