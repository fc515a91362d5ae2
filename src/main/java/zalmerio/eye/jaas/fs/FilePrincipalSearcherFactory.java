package zalmerio.eye.jaas.fs;

import javax.security.auth.callback.CallbackHandler;

import zalmerio.eye.jaas.base.ZalmerioPrincipalSearcherFactory;
import zalmerio.eye.jaas.search.PrincipalSearcher;

/**
 * The FilePrincipalSearcherFactory is a factory to create file principal searchers based on 
 * file configuration
 */
public class FilePrincipalSearcherFactory extends ZalmerioPrincipalSearcherFactory
{
  
  /**
   * Creates a principal searcher from file configuration
   */
  public PrincipalSearcher createPrincipalSearcher(CallbackHandler callbackHandler) {
    
    // The base factory must supply a FilePrincipalSearcher here, or this cast throws
    // ClassCastException.
    FilePrincipalSearcher result = (FilePrincipalSearcher)createPrincipalSearcherInstance();
    FilePrincipalSearcherConfiguration conf = 
        FilePrincipalSearcherConfiguration.createFileConf(getConfPath());
    
    // No searcher is returned unless both the instance and the file configuration were created.
    if(result == null || conf == null)
      return null;
    
    result.setConf(conf);
    return result;
  }  // end of createPrincipalSearcher

  /**
   * Overrides to create the default principal searcher 
   */
  @Override
  protected PrincipalSearcher createDefaultPrincipalSearcherIndtance() {
    // A FilePrincipalSearcher is returned so the cast in createPrincipalSearcher also holds for
    // the default instance.
    return new FilePrincipalSearcher();
  } // end of createDefaultPrincipalSearcherIndtance
  
}  // end of FilePrincipalSearcherFactory
