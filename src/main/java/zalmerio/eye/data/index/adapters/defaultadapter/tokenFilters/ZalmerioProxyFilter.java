/*
 * Passes each distinct term text through once and drops later repeats. The seen set lives as long
 * as the filter and is never cleared, so a reused instance still drops terms seen in earlier
 * streams.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.tokenFilters;

import java.io.IOException;
import java.util.HashSet;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;

public class ZalmerioProxyFilter extends ZalmerioTokenFilter {
  HashSet terms = new HashSet();
  
  public ZalmerioProxyFilter() {
  }

  public ZalmerioProxyFilter(TokenStream in) {
    super(in);
  }

  // returns only terms not seen before
  public Token next(final Token reusableToken) throws IOException {
    for (Token t = input.next(reusableToken); t != null; t = input.next(reusableToken)) {
      String termText = new String(t.termBuffer(), 0, t.termLength());
      if (!terms.contains(termText)) {
        terms.add(termText);
        return t;
      }
    }
    
    return null;
  }
}
