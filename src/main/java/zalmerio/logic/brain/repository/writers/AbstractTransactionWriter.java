/*
 * Base for transaction writers: it holds the session data repository that subclasses write into,
 * leaves writeTransaction to them and gives dispose an empty default to override.
 */
package zalmerio.logic.brain.repository.writers;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.TransactionWrapper;

public abstract class AbstractTransactionWriter implements TransactionWriter {

  public abstract void writeTransaction( TransactionWrapper tranWrapper );

  protected BrainSessionDataRepository rep;

  public BrainSessionDataRepository getRep() {
    return rep;
  }

  public void setRep( BrainSessionDataRepository rep ) {
    this.rep = rep;
  }

  // Release resources such as database connection if there are any
  public void dispose() {
  }
}
