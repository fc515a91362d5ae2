package zalmerio.eye.data.index.adapters.defaultadapter.tokenFilters;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Filter whose regex can be set from the "pattern" XML attribute. next() passes only tokens that
 * match it, by default those that contain a latin letter.
 */
public class ZalmerioPatternTokenFilter extends ZalmerioTokenFilter {
  public static final String PATTERN = "pattern";
  
  public ZalmerioPatternTokenFilter() {
  }

  public ZalmerioPatternTokenFilter(TokenStream in) {
    super(in);
  }

  Pattern p = Pattern.compile(".*[a-zA-Z]+.*");
  
  // passes only tokens matching the pattern
  final public Token next() throws IOException {
    for (Token token = input.next(); token != null; token = input.next()) {
      if (p.matcher(token.termText()).matches()) {
        return token;
      }
    }
    
    return null;
  }

  public Element getConfiguration(Document doc) {
    return null;
  }

  public void setConfiguration(Element elem) {
      super.setConfiguration(elem);
      String pattern = elem != null ? elem.getAttribute(PATTERN) : null;
      
      // DOM getAttribute returns "" for an absent attribute, so an absent or empty attribute keeps
      // the default pattern. An invalid regex throws PatternSyntaxException.
      if (pattern != null && !pattern.equals("")) {
        p = Pattern.compile(pattern);
        
      }
  }

}
