/*
 * Splits a query-parser CharStream into single tokens separated by whitespace or by configured
 * special characters. getNextToken first returns any buffered token. If none is left, it skips
 * delimiters, reads up to the next delimiter, and wraps the stream's current image in a Token with
 * its begin and end columns. An empty image yields null.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.queryParser.CharStream;

import zalmerio.eye.data.index.SearchEngineManager;

public class ZalmeRioTokenizerReader {
  protected CharStream cs; 
  protected char curChar;
  protected char []delimeters;
  protected Token[] tokens;
  protected int currToken = -1;
  
  protected Logger log = Logger.getLogger(getClass());
  
  public ZalmeRioTokenizerReader(CharStream cs){
	this.cs = cs;
    init();
  }
  protected void init(){
    // SearchEngineManager must already be configured when this object is built. A null setting
    // leaves only whitespace as delimiters.
    String delims  = SearchEngineManager.getInstance().getConfiguration().getIndexSpecialChars();
    if (delims != null){
      setDelimetersChars(delims);
    }
	
  }
  public void setDelimetersChars(String chars){
	this.delimeters = new char[chars.length()];
	for(int i = 0; i < delimeters.length;i++)
	  delimeters[i] = chars.charAt(i);
  }
  
  public Token getNextToken(){
	Token token = getCurrentToken();
	if (token != null)
	  return token;
	int curPos = 0;
	tokens = null;
	currToken = -1;
	try{
	  curChar = cs.BeginToken();
	  while(curChar != -1 && isCharDelimeter(curChar))
		curChar = cs.BeginToken();
	  
	  curChar = cs.readChar();
	  while(curChar != -1 ){
		if (isCharDelimeter(curChar)){
		  // Steps back so the delimiter is not part of this token's image and the next call's skip
		  // loop consumes it.
		  cs.backup(1);
		  break;
		}else
		  curChar = cs.readChar();
	  }
	}catch(IOException e){
	  // end of input ends the current token
	} 
    
    updateTokens();
	return getCurrentToken();
  }
  /**
   * Returns the buffered token and advances past it. With the single-token array, the second call
   * returns null, which forces a fresh read.
   */
  protected Token getCurrentToken(){
	if (tokens == null || currToken < 0 || currToken >= tokens.length )
	  return null;
	return tokens[currToken++];
  }
  protected boolean isCharDelimeter(char c){
	if (c == ' ' || c == '\r' || c == '\n' || c == '\t')
	  return true;
	if (delimeters != null){
	  
	  for(int i = 0;i<delimeters.length;i++){
	    if (c == delimeters[i])
		  return true;
	  }
	}else
		return false;
	return false;
  }
  protected void updateTokens(){
	
	String str = cs.GetImage();
	// An empty image leaves tokens null, so getNextToken returns null.
	if (str.length() == 0)
	  return;	
	tokens = new Token[]{new Token(str,cs.getBeginColumn(),cs.getEndColumn())};  
	currToken = 0;
  }
}
