/*
 * A Transaction flagged as a dummy when constructed; while the flag stays set it prints as
 * DummyTran(key), otherwise as a plain Transaction.
 */
package zalmerio.logic.transaction.data;

public class DummyTransaction extends Transaction {

	private static final long serialVersionUID = 2578116802960318410L;
	
	public DummyTransaction(){
		setDummy(true);
	}
	
	@Override
	public String toString(){
		return isDummy()? new StringBuilder("DummyTran").append("(").append(getKey()).append(")").toString()
				: super.toString();
	}
	

}
