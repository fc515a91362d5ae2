/*
 * Builds transaction writers bound to one session data repository. It picks a file writer when the
 * configured transaction builder is the XML one and a database writer otherwise, then hands the
 * writer the factory's repository.
 */
package zalmerio.logic.brain.repository.writers;

import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.admin.xml.transaction.XMLTransactionsParadigmBuilder;
import zalmerio.logic.brain.repository.writers.files.FileTransactionWriter;

public class DefaultTransactionWriterFactory implements TransactionWriterFactory {

  protected BrainSessionDataRepository rep;

  public TransactionWriter createTransactionWriter() {
    TransactionWriter res = createSimpleTransactionWriter();
    // Each writer gets the repository the factory holds at that moment; a later setRep does not
    // reach writers already made.
    if(res != null)
      res.setRep(rep);
    return res;
  }

  protected TransactionWriter createSimpleTransactionWriter() {
    BrainConfigurationRepository configRep = BrainConfigurationRepository.getRepository();
    if (configRep.getTranConfigBuilder() instanceof XMLTransactionsParadigmBuilder) {
      return new FileTransactionWriter();
    }
   	return new DBTransactionWriter();
  }

  public BrainSessionDataRepository getRep() {
    return rep;
  }

  public void setRep(BrainSessionDataRepository rep) {
    this.rep = rep;
  }
}
