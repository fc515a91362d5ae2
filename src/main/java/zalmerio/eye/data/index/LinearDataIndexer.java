/*
 * Abstract index adapter that opens a Lucene IndexWriter on a path and feeds it documents;
 * subclasses supply the text to index through getNextReader.
 */
package zalmerio.eye.data.index;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;

public abstract  class LinearDataIndexer extends IndexAdapter {
  protected LinearBrowsingManager lbm;
  protected int version;
  protected IndexWriter writer;
  
  public LinearDataIndexer(String path, Analyzer a, boolean create, LinearBrowsingManager lbm) throws IOException{
	  this(path, a, create);
	  this.lbm = lbm;
  }
  
  public LinearDataIndexer(String path, Analyzer a, boolean create) throws IOException{
	  // With create true the writer starts a new index at the path, replacing any existing one;
	  // the four-argument constructor sets lbm only after this succeeds.
	  writer = new IndexWriter(path, a, create);
  }  
  
  public synchronized void close() throws IOException{
     writer.close();
  }
  
  public synchronized void optimize() throws IOException{
	  writer.optimize();
  }
  
  public void addDocument(Document doc) throws IOException{
    writer.addDocument(doc);
    
  }
 
  public abstract Reader getNextReader();
  
 
}
