/*
 * Serializes a transaction wrapper, with its edges, into a gzip-compressed Java object file named
 * after the transaction id, inside a per-paradigm subfolder of the transactions directory. Each
 * edge is prepared for serialization first, then the folder is resolved, and the file is written
 * only if that folder already exists. Write errors are printed and not rethrown.
 */
package zalmerio.logic.brain.repository.writers.files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import zalmerio.config.Configuration;
import zalmerio.logic.brain.TransactionWrapper;
import zalmerio.logic.brain.repository.files.TransactionFileHandler;
import zalmerio.logic.brain.repository.writers.AbstractTransactionWriter;
import zalmerio.logic.edge.NodeLogicEdge;

/**
 * Class FileTransactionWriter<br>
 * This writer saves a transaction wrapper, including its edges
 */
public class FileTransactionWriter extends AbstractTransactionWriter {


    //transactions data folder
    protected File repositoryDataDir =
            new File(Configuration.ZALMERIO_ROOT_PATH + "conf/logic/repository/data").getAbsoluteFile();

    //indicate if the transactions data folder was created
    protected boolean dirCreated = false;

    protected TransactionFileHandler getTransactionFileHandler() {
        // Assumes the repository's transaction handler is a TransactionFileHandler; any other
        // handler type throws ClassCastException.
        return (TransactionFileHandler)rep.getTransactionHandler();
    }

    public void writeTransaction(TransactionWrapper tranWrapper) {
        // Without a transaction id there is no file name, so nothing is written.
        if ((tranWrapper.getTran() == null) || (tranWrapper.getTran().getId() == null)) {
            return;
        }

        //we have to prepare the edges information
        Iterator iterator = tranWrapper.getEdges().values().iterator();
        NodeLogicEdge edge = null;
        while (iterator.hasNext()) {
            edge = (NodeLogicEdge)iterator.next();
            // Runs before writeObject so each edge is ready when the whole wrapper graph is
            // serialized.
            edge.prepareSerialize();
        }

        File f = getTransactionFileHandler().getTransactionsDir();
        if (f != null) {
            f = new File(f, tranWrapper.getTran().getTransactionParadigmID());
        }
        // The paradigm folder is never created here; if it is missing, the write is skipped
        // silently. Example: paradigm P1 and id T7 give <transactionsDir>/P1/T7.ser.
        if ((f != null) && f.exists()) {
            //create the file for transaction serialization
            f = new File(f, tranWrapper.getTran().getId() + ".ser");
        ObjectOutputStream out = null;

        try {
            out = new java.io.ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(f)));
            out.writeObject(tranWrapper);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } 

        finally {
            if (out != null) try {
                // Closing also finishes the gzip stream, writing its trailer; without this the
                // file cannot be read back.
                out.close();
            } catch (Exception e) {
                //ignore it
            }
        }
        }

        return;
    }

}
